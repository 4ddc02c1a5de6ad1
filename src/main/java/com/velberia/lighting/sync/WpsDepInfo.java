/*
 * Gson-mapped department node. Each node nests child departments in subDepInfo and lists its own
 * members, so the company tree is walked recursively.
 */
package com.velberia.lighting.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WpsDepInfo {
    @SerializedName("department_id")
    public String id;

    @SerializedName("name")
    public String name;

    private long parentId;

    @SerializedName("departments")
    public List<WpsDepInfo> subDepInfo;

    @SerializedName("members")
    public List<WpsCompanyUserInfo> members;

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
