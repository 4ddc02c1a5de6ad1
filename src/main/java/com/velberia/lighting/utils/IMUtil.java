/*
 * Builds a default group chat name from member display names, using at most five names.
 * getDefaultGroupNameByMembers collects the non-empty display names and passes them to
 * getDefaultGroupNameByMembersNames. That method joins the names with spaces and appends three
 * dots when the list is longer than the limit.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.lighting.db.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * IM通信相关的工具类
 */
public class IMUtil {

    public static final int GROUP_MEMBERS_MAX_NUM = 200;
    public static final String GROUP_MEMBER_NAME_SEPARATOR = " ";
    public static final int GROUP_NAME_MAX_LEN = 5; 

    static public String getDefaultGroupNameByMembers(List<ContactInfo> groupMembers) {
        String rst = null;
        // A null or empty member list gives null rather than an empty name.
        if (groupMembers == null || groupMembers.size() == 0) {
            rst = null;
        }
        else {
            List<String> groupMembersNames = new ArrayList<String>();
            for (ContactInfo member : groupMembers) {
                if (!TextUtils.isEmpty(member.getNameForDisplay())) {
                    groupMembersNames.add(member.getNameForDisplay());
                }
            }
            rst = getDefaultGroupNameByMembersNames(groupMembersNames);
        }
        return rst;
    }

    /**
     * 默认群名创建规则：
     * 群名称最多为5个好友，如果群成员不足5个，名称会显示所有成员名称，如果大于5
     * 个，显示5个名称，后加…，如：张三 李四 王五 赵六 周七
     **/
    static public String getDefaultGroupNameByMembersNames(List<String> membersNames) {
        String rst = null;
        if (membersNames == null || membersNames.size() == 0) {
            rst = null;
        }
        else {
            StringBuffer rstSb = new StringBuffer();
            int memberNum = 0;
            // The loop stops after five non-empty names or at the end of the list; empty names are
            // skipped and do not count toward the five.
            for (int i=0; 
                 memberNum < GROUP_NAME_MAX_LEN && i < membersNames.size();
                 ++i) {
                if (!TextUtils.isEmpty(membersNames.get(i))) {
                    rstSb.append(membersNames.get(i));
                    rstSb.append(GROUP_MEMBER_NAME_SEPARATOR);
                    ++memberNum;
                }
            }
            
            // Removes the separator left after the last appended name; if every name was empty,
            // nothing was appended and the result is an empty string.
            if (rstSb.length() > 0) {
                rstSb.delete(
                        rstSb.length()-GROUP_MEMBER_NAME_SEPARATOR.length(),
                        rstSb.length());
            }
            
            // The dots depend on the size of the whole list, including empty entries, not on how
            // many names were appended; for example, six non-empty names give five joined names
            // followed by three dots.
            if (membersNames.size() > GROUP_NAME_MAX_LEN) {
                rstSb.append("...");
            }
            
            rst = rstSb.toString();
        }
        return rst;
    }

    static public void startGroupChat(final Context context, final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
        }
    }
}
