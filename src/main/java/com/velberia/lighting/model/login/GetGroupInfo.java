package com.velberia.lighting.model.login;

/**
 * Reply of /group/get; no caller reads its contents.
 */
public class GetGroupInfo {
}
