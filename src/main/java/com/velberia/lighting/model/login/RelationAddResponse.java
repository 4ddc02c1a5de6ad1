package com.velberia.lighting.model.login;

/**
 * Reply of /users/relation/add; callers only check the result code.
 */
public class RelationAddResponse {
}
