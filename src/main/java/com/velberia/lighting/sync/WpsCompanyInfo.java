/*
 * Gson-mapped company record returned by company_tree; its departments list is the root of a
 * recursive WpsDepInfo tree.
 */
package com.velberia.lighting.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WpsCompanyInfo {
    @SerializedName("company_id")
    public long companyId;

    @SerializedName("admin_id")
    public long adminId;

    @SerializedName("name")
    public String name;

    @SerializedName("departments")
    public List<WpsDepInfo> departments;
}
