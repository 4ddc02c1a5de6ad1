/*
 * Holds a group-member response: a result string and the members returned.
 */
package com.velberia.lighting.sync;

import com.velberia.lighting.db.WpsGroupUser;

import java.util.List;

public class GroupUserInfo {
    //{'result': 'EXCEPTION', 'members': []}
    public String result;
    public List<WpsGroupUser> members;
}
