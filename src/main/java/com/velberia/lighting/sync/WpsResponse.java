package com.velberia.lighting.sync;

/**
 * Plain reply of the account host, "ok" in result on success.
 */
public class WpsResponse {
    public String result;
}
