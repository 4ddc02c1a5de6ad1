package com.velberia.lighting.model.login;

/**
 * Reply of /users/relation/delete; callers only check the result code.
 */
public class RelationDeleteResponse {
}
