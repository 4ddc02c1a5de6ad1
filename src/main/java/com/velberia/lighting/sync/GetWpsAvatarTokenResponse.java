package com.velberia.lighting.sync;

/**
 * Reply of the account host's avatar upload-token request; no caller reads it yet.
 */
public class GetWpsAvatarTokenResponse {
}
