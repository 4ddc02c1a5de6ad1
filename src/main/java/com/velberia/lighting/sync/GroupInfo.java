/*
 * Holds a group-list response: a result string and the groups returned.
 */
package com.velberia.lighting.sync;

import com.velberia.lighting.db.WpsGroup;

import java.util.List;

public class GroupInfo {
    //{'groups': [], 'result': 'EXCEPTION'}
    public String result;
    public List<WpsGroup> groups;
}
