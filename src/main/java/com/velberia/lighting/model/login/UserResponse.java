package com.velberia.lighting.model.login;

import java.util.List;

/**
 * Reply of /users/query and /users/query_from_wpsid.
 */
public class UserResponse {
    private List<UserInfo> users;

    public List<UserInfo> getUsers() {
        return users;
    }
}
