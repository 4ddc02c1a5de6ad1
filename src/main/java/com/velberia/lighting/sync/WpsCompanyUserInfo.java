/*
 * Gson-mapped department member. Every field, including user_id and company_id, is read as a
 * String, while WpsCompanyInfo holds company_id as a long.
 */
package com.velberia.lighting.sync;

import com.google.gson.annotations.SerializedName;

public class WpsCompanyUserInfo {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("company_id")
    public String companyId;
    @SerializedName("department_id")
    public String departmentId;
    @SerializedName("department_name")
    public String departmentName;
    @SerializedName("nickname")
    public String nickname;
    @SerializedName("wps_id")
    public String wpsId;
    @SerializedName("phone")
    public String phone;
    @SerializedName("avatar")
    public String avatar;
}
