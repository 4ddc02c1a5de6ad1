/*
 * Builds display text for tasks and decides which actions a task list row offers. The name helpers
 * resolve people through stored users, relations and the company contact cache. The date helpers
 * pick a reminder time and format it by the task's repeat mode. The should/is predicates compare a
 * ListTask's creator, receiver count, status and timing against the current user's server id, and
 * the isNew variants report when a predicate turns true between an old and a new copy of the same
 * row. addMember rewrites a task's receiver list so only the chosen contact stays active.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.db.WpsCompanyContactCache;
import com.velberia.lighting.db.WpsGroupCache;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.WpsCompanyUserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TaskUtils {
    public static final String MEM_SEP = ", ";

    public static String getRemindTypeDisplayString(Context context, Task item) {
        // Only emergency tasks with SMS or call notification get a label; all other tasks yield
        // null.
        if (item.isEmergency()) {
            switch (item.mNotifyType) {
                case Task.NOTIFY_TYPE_SMS:
                    return context.getString(R.string.remind_type_SMS);
                case Task.NOTIFY_TYPE_CALL:
                    return context.getString(R.string.remind_type_call);
                default:
                    break;
            }
        }
        return null;
    }

    public static String getReciverDisplayString(Context context, Task task) {
        String receiversString = "";
        String ownerServerID = task.mCreator;
        // The result is a single name, not a joined list, and it stays empty when there are no
        // receivers.
        if (task.getReceivers().size() > 0) {
            for (User u : task.getReceivers()) {
                // A receiver known only by mWpsUserId, with no server id and no phone, is shown by
                // its cached nickname or the raw id. The loop goes on, so a later receiver can
                // replace this text.
                if (!TextUtils.isEmpty(u.mWpsUserId) && TextUtils.isEmpty(u.mServerId) && TextUtils.isEmpty(u.mPhone)) {
                    WpsCompanyUserInfo wpsComapnyInfo = WpsCompanyContactCache.getInstance().findUserByWpsId(u.mWpsUserId);
                    if (wpsComapnyInfo != null && !TextUtils.isEmpty(wpsComapnyInfo.nickname)) {
                        receiversString = wpsComapnyInfo.nickname;
                    } else {
                        receiversString = u.mWpsUserId;
                    }
                } else {
                    // operation 3 marks a removed receiver
                    if (u.mOperation != User.TYPE_OPERATION_DEL) {
                        if (!TextUtils.isEmpty(u.mNickName)) {
                            receiversString = u.mNickName;
                        } else {
                            receiversString = u.mPhone;
                        }
                        // A note name stored for this creator and receiver overrides nickname and
                        // phone. The break makes the first regular receiver not marked deleted the
                        // final answer.
                        Relation rel = Relation.restoreRelationWithUserIDAndFriendID(context, ownerServerID, u.mServerId);
                        if (rel != null && !TextUtils.isEmpty(rel.mNoteName)) {
                            receiversString = rel.mNoteName;
                        }
                        break;
                    }
                }
            }
        }
        return receiversString;
    }

    public static String getMemberDisplayString(Context context, Task task) {
        String ownerServerID = task.mCreator;
        // A task without a creator is treated as created by the user id from
        // getLatestUserServerID.
        if (TextUtils.isEmpty(ownerServerID)) {
            ownerServerID = MailPrefs.get(context).getLatestUserServerID();
        }
        User user = User.restoreContentWithServerId(context, ownerServerID);
        String sender = "";
        if (user != null) {
            if (!TextUtils.isEmpty(user.mNickName)) {
                sender = user.mNickName;
            } else {
                sender = user.mPhone;
            }
        }
        String receivers = getReciverDisplayString(context, task);
        // Both parts are needed for the joined form: sender A and receiver B give "A, B". With no
        // receiver text the result is empty even when a sender exists.
        if (!TextUtils.isEmpty(sender) && !TextUtils.isEmpty(receivers)) {
            return sender + MEM_SEP + receivers;
        }
        return receivers;
    }

    public static boolean shouldShowRemind(ListTask listTask, String currentUserSID) {
        // The creator must be the current user and the last reminder more than 60*1000 ms old. A
        // row last reminded 30 s ago gives false; one reminded 61 s ago gives true.
        return listTask != null && listTask.mType != Task.TaskType.TASK_TYPE_CARE && (isSent(listTask, currentUserSID))
                && listTask.mLastRemindTime < System.currentTimeMillis() - (60 * 1000) && listTask.mStatus == Task.STATUS_NORMAL;
    }

    public static boolean shouldShowArchive(ListTask listTask, String currentUserSID) {
        // listTask is dereferenced directly, so callers pass a non-null row; isNewShowArchive
        // checks both rows first.
        return (listTask.mStatus > Task.STATUS_NORMAL && !(isRecv(listTask, currentUserSID)));
    }

    public static boolean isSent(ListTask listTask, String currentUserSID) {
        // Both this and isRecv need at least one receiver and a creator, so a task with no
        // receivers is neither sent nor received. The comparison ignores case, and a null
        // currentUserSID never matches, which makes such rows count as received.
        return listTask != null && listTask.mReceiverCount > 0 && !TextUtils.isEmpty(listTask.mCreator)
                && listTask.mCreator.equalsIgnoreCase(currentUserSID);
    }

    public static boolean isRecv(ListTask listTask, String currentUserSID) {
        return listTask != null && listTask.mReceiverCount > 0 && !TextUtils.isEmpty(listTask.mCreator)
                && !listTask.mCreator.equalsIgnoreCase(currentUserSID);
    }

    public static boolean shouldShowConfirm(ListTask listTask, String currentUserSID) {
        // An mReply of 1 or a zero remind count hides the confirm action.
        return listTask != null && listTask.mType != Task.TaskType.TASK_TYPE_CARE && isRecv(listTask, currentUserSID)
                && listTask.mRemindCount > 0 && listTask.mReply != 1 && listTask.mStatus == Task.STATUS_NORMAL;
    }

    public static boolean isNewShowConfirm(ListTask oldLT, ListTask newLT, String currentUserSID) {
        // True only on a transition: the same row id must go from not showing confirm to showing
        // it. A row that already showed it gives false.
        return oldLT != null && newLT != null && oldLT.mId == newLT.mId && !shouldShowConfirm(oldLT, currentUserSID)
                && shouldShowConfirm(newLT, currentUserSID);
    }

    public static boolean isNewShowArchive(ListTask oldLT, ListTask newLT, String currentUserSID) {
        return oldLT != null && newLT != null && oldLT.mId == newLT.mId && !shouldShowArchive(oldLT, currentUserSID)
                && shouldShowArchive(newLT, currentUserSID);
    }

    public static boolean isNewShowRemind(ListTask oldLT, ListTask newLT, String currentUserSID) {
        return oldLT != null && newLT != null && oldLT.mId == newLT.mId && !shouldShowRemind(oldLT, currentUserSID)
                && shouldShowRemind(newLT, currentUserSID);
    }

    public static Sound getTaskSound(Context context, Task item) {
        // An id of -1 or below means no chosen sound, so the default from preferences is used.
        if (item.mSoundId > -1) {
            return Sound.restoreContentWithId(context, item.mSoundId);
        } else
            return ToDoSharedPreference.getInstance(context).getDefaultSound(context);

    }

    public static String getTaskSoundString(Context context, Task item) {
        // Unlike getTaskSound, this gives an empty string, not the default sound's title, when no
        // sound is chosen or its row is missing.
        if (item.mSoundId > -1) {
            Sound sound = Sound.restoreContentWithId(context, item.mSoundId);
            if (sound != null)
                return sound.mTitle;
        } else
            return "";
        return "";

    }

    /**
     * Returns -1 for a null task.
     */
    private static long getDateOfMinDistanceFromNow(Task task) {
        long longRemindTime = -1;
        if (task != null) {
            if (task.mType == Task.TaskType.TASK_TYPE_COMMON) {
                longRemindTime = task.mRemindTime;
            } else {
                // Among mRemindTime and the listed times, skipping entries of -1, the one nearest
                // now in either direction wins, and a tie keeps the one seen first. With now 1000,
                // mRemindTime 400 and list [1300, -1, 900], the distances are 600, 300 and 100, so
                // 900 is returned.
                if (task.mReminderTimes != null && !task.mReminderTimes.isEmpty()) {
                    long now = System.currentTimeMillis();
                    long minSeconds = Math.abs(now - task.mRemindTime);
                    longRemindTime = task.mRemindTime;
                    for (long time : task.mReminderTimes) {
                        if (time != -1) {
                            long remindTime = Math.abs(now - time);
                            if (remindTime < minSeconds) {
                                minSeconds = remindTime;
                                longRemindTime = time;
                            }
                        }
                    }
                } else {
                    longRemindTime = task.mRemindTime;
                }

            }
        }
        return longRemindTime;
    }

    public static String getRepeatStyleDateSting(Context context, Task task) {
        String dateString = null;
        // The calendar is set even for a null task, but the method then returns null.
        long longRemindTime = TaskUtils.getDateOfMinDistanceFromNow(task);

        Calendar calendar = DateUtils.getInstance();
        calendar.setTimeInMillis(longRemindTime);
        StringBuilder sb = new StringBuilder();
        if (task != null) {
            if (TextUtils.isEmpty(task.mRepeat) || task.mRepeat.equalsIgnoreCase((RepeatModel.no.toString()))) {
                sb.append(CommonUtil.getDateShort(context, longRemindTime));

                // A non-repeating reminder for today shows only the short date; other days add the
                // time after a space.
                if (DateUtils.isToday(longRemindTime)) {
                    return sb.toString();
                } else {
                    sb.append(" ").append(DateUtils.getAutoHourFormatString(context, calendar.getTime()));
                    return sb.toString();
                }
            } else {
                sb.append(RepeatModel.getDisplayName(context, task.mRepeat));
                // Daily tasks append the time straight after the repeat name and return. The other
                // modes append a day part first and reach the shared time step below.
                switch (RepeatModel.getEnum(task.mRepeat)) {
                    case everyDay:
                        sb.append(DateUtils.getAutoHourFormatString(context, calendar.getTime()));
                        return sb.toString();
                    case everyWeek:
                        String[] strings = context.getResources().getStringArray(R.array.remind_loop_week);
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1
                        // indexes the array from 0: Wednesday, 4, reads entry 3.
                        sb.append(strings[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                        break;
                    case everyMonth:
                        sb.append(calendar.get(Calendar.DAY_OF_MONTH)).append(
                                context.getResources().getString(R.string.day));
                        break;
                    case everyYear:
                        sb.append(CommonUtil.getCustomMonthDayStringFromDate(context, calendar.getTime()));
                        break;
                    default:
                        break;
                }
                // A space is added only when the text ends in a digit, so a day number and the
                // hour do not run together.
                if (Character.isDigit(sb.charAt(sb.length() - 1))) {
                    sb.append(" ");
                }
                sb.append(DateUtils.getAutoHourFormatString(context, calendar.getTime()));
                dateString = sb.toString();

            }
        }
        return dateString;
    }

    public static String getRemindTime(Context context, Task item) {
        String remindTimeStr = "";
        if (item != null) {
            // Without a positive end time the result is an empty string.
            if (item.mEndTime > 0) {
                boolean isAllDay = true;
                // Care tasks count as timed if the main time or any listed reminder time is
                // positive. Common and sub-conference tasks look only at mRemindTime. Any other
                // type is shown as all day.
                if (item.mType == Task.TaskType.TASK_TYPE_CARE) {
                    if (item.mRemindTime > 0) {
                        isAllDay = false;
                    } else if (item.mReminderTimes != null && !item.mReminderTimes.isEmpty()) {
                        for (long time : item.mReminderTimes) {
                            if (time > 0) {
                                isAllDay = false;
                            }
                        }
                    }
                } else if (item.mType == Task.TaskType.TASK_TYPE_COMMON
                        || item.mType == Task.TaskType.TASK_TYPE_SUB_CONFERENCE) {
                    if (item.mRemindTime > 0) {
                        isAllDay = false;
                    }
                }
                if (isAllDay) {
                    remindTimeStr = DateUtils.getDateString(context, new Date(item.mEndTime));
                } else {

                    remindTimeStr = DateUtils.getTimestampString(context, new Date(item.mEndTime));
                }
                // equals with a null argument is false, so the null check is what excludes a
                // missing repeat value.
                if (!RepeatModel.no.toString().equals(item.mRepeat) && item.mRepeat != null) {
                    remindTimeStr += "(" + (RepeatModel.getDisplayName(context, item.mRepeat)) + ")";
                }

            }
        }
        return remindTimeStr;
    }

    /**
     * Only the first contact is used, so the list must be non-empty. Receivers before the match
     * get operation 3 and the loop stops at the match, so later receivers keep their operation.
     * With no match, all are marked. Returns true when the receivers changed: no existing receiver
     * matched, an earlier receiver was newly marked 3, or the matched one was restored from 3.
     */
    public static boolean addMember(Context context, ArrayList<ContactInfo> list, Task newTask) {
        boolean hasDeletedItem = false;
        if (list != null) {
            if (context != null) {
                if (newTask != null) {
                    int firstGoodIndex = 0;
                    // Contacts with a server id that are not TYPE_WPS_USER are matched by server
                    // id. All others, including TYPE_WPS_USER contacts, are matched by phone.
                    if (!TextUtils.isEmpty(list.get(firstGoodIndex).mServerId)
                            && list.get(firstGoodIndex).type != ContactInfo.TYPE_WPS_USER) {
                        final String serverID = list.get(firstGoodIndex).mServerId;
                        boolean hasExsistUser = false;
                        for (User u : newTask.getReceivers()) {
                            if (serverID.equalsIgnoreCase(u.mServerId)) {
                                hasExsistUser = true;
                                if (u.mOperation == User.TYPE_OPERATION_DEL) {
                                    u.mOperation = User.TYPE_OPERATION_NORMAL;
                                    hasDeletedItem = true;
                                }
                                break;
                            }
                            // The flag rises only if this receiver was not already marked 3.
                            // Receivers [X normal, Y marked 3, Z matching] mark X (flag true),
                            // leave Y as it is, and stop at Z.
                            hasDeletedItem |= u.mOperation != User.TYPE_OPERATION_DEL;
                            u.mOperation = User.TYPE_OPERATION_DEL;
                        }

                        if (!hasExsistUser) {
                            User friend = User.restoreContentWithServerId(context, serverID);
                            if (friend == null) {
                                // A contact with no stored user row yet is added by its server id.
                                friend = new User();
                                friend.mServerId = serverID;
                                friend.mPhone = list.get(firstGoodIndex).mPhone;
                                friend.mNickName = list.get(firstGoodIndex).mName;
                            }
                            newTask.getReceivers().add(friend);
                        }
                        if (!hasExsistUser) {
                            hasDeletedItem = true;
                        }
                    } else {
                        final String phone = list.get(firstGoodIndex).mPhone;
                        boolean hasExsistUser = false;
                        for (User u : newTask.getReceivers()) {
                            // An empty phone matches nothing, so every receiver is marked deleted.
                            if (TextUtils.isEmpty(phone) || !(phone.equalsIgnoreCase(u.mPhone))) {
                                hasDeletedItem |= u.mOperation != User.TYPE_OPERATION_DEL;
                                u.mOperation = User.TYPE_OPERATION_DEL;
                            } else {
                                hasExsistUser = true;
                                if (u.mOperation == User.TYPE_OPERATION_DEL) {
                                    u.mOperation = User.TYPE_OPERATION_NORMAL;
                                    hasDeletedItem = true;
                                }
                                break;
                            }
                        }
                        // && binds tighter than ||, so a TYPE_WPS_USER contact always adds a
                        // receiver, even when a receiver matched by phone. Other contacts add one
                        // only when unmatched and a phone exists.
                        if (!hasExsistUser && !TextUtils.isEmpty(phone)
                                || list.get(firstGoodIndex).type == ContactInfo.TYPE_WPS_USER) {
                            User friend = new User();
                            friend.mPhone = phone;
                            // A TYPE_WPS_USER contact's server id is mapped to a local user id.
                            // When UserCache holds that user, it replaces the phone-only entry.
                            if (list.get(0).type == ContactInfo.TYPE_WPS_USER) {
                                String luid = WpsGroupCache.getInstance(context).switchWpsUserAndLightingUser(list.get(0).mServerId);
                                if (!TextUtils.isEmpty(luid)) {
                                    User user = UserCache.getInstance().getUser(context, luid);
                                    if (user != null) {
                                        friend = user;
                                    }
                                }
                            }
                            newTask.getReceivers().add(friend);
                        }
                        // An unmatched contact reports a change even when nothing was added, as
                        // for a non-TYPE_WPS_USER contact with no phone.
                        if (!hasExsistUser) {
                            hasDeletedItem = true;
                        }
                    }
                }
            }
        }
        return hasDeletedItem;
    }

}
