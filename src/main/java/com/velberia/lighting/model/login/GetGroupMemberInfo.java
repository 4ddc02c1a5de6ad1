/*
 * Declares an empty class with no fields or methods.
 */
package com.velberia.lighting.model.login;

public class GetGroupMemberInfo {
}
