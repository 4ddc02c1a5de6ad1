/*
 * Gson model of one group returned by the group request; WpsGroupCache parses groupid as an int to
 * key its member lists.
 */
package com.velberia.lighting.db;

import com.google.gson.annotations.SerializedName;

public class WpsGroup {
    public String groupid;
    @SerializedName("groupType")
    public String groupType;
    public String name;
    public long ctime;
    public long utime;
    public long mtime;
    public String creator;
    @SerializedName("creatorNickname")
    public String creator_nickname;
    public String status;
    @SerializedName("memberCount")
    public int member_count;
    @SerializedName("noteCount")
    public int note_count;
    @SerializedName("fileCount")
    public int file_count;
    public int leftday;
    @SerializedName("rootFileCount")
    public int root_file_count;
    public int price;
    @SerializedName("warningMsg")
    public String warning_msg;
    @SerializedName("helpLink")
    public String help_link;
    @SerializedName("remainFileCount")
    public int remain_file_count;
}
