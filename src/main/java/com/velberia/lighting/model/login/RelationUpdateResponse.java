package com.velberia.lighting.model.login;

/**
 * Reply of /users/relation/update; callers only check the result code.
 */
public class RelationUpdateResponse {
}
