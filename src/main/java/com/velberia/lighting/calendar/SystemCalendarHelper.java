/*
 * Mirrors app tasks into the Android system calendar through CalendarContract, gated by a sync
 * preference. syncCalenderWithTask first clears every calendar event tied to a task, both by the
 * task's stored event ids and by the package name plus task URI written into each event. Then, for
 * tasks that are not completed, have an end time and are not outdated, it finds or creates a local
 * calendar for the current account. It inserts one or more events according to the task type, each
 * followed by an attendee row and a reminder row. Finally it records every new event id against
 * the task in the TaskEvent table.
 */
package com.velberia.lighting.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.Task.TaskType;
import com.velberia.lighting.db.TaskEvent;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.RemindTypeModel;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.logger.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SystemCalendarHelper {
	
	private static final String TAG = "SystemCalendarHelper";
	/**
	 * One hour in milliseconds (3,600,000); a non-repeating event ends this long after its start.
	 */
	private final static long ONE_HOUR = 60 * 60 * 1000;
	/**
	 * Returned by checkCalendarId when no calendar row matches; getCalendarId treats it as "create
	 * one".
	 */
	private static final long NO_CALENDAR_ID = -1;
	/**
	 * Calendars are both looked up and created under the local account type, so a lookup only
	 * finds calendars this code could have created.
	 */
	private static final String ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL;
	private static final String RULE_FREQUET = "FREQ=";
	private static final String RULE_FREQUET_DAILY = "DAILY";
	private static final String RULE_FREQUET_WEEKLY = "WEEKLY";
	private static final String RULE_FREQUET_MONTHLY = "MONTHLY";
	private static final String RULE_FREQUET_YEARLY = "YEARLY";
	private static final String RULE_BY_DAY = "BYDAY=";
	private static final String RULE_BY_MONTH_DAY = "BYMONTHDAY=";
	private static final String RULE_WEEKSTART = "WKST=";
	private static final String RFC5545_SEPARATOR = ";";
	private static final String RFC5545_ITEM_SEPARATOR = ",";
	private static final String RULE_END_DATE = "UNTIL=";
	/**
	 * Recurring events get this one-hour DURATION instead of a DTEND; it matches ONE_HOUR for
	 * non-repeating events.
	 */
	private static final String DEFUALT_EVENT_DURATION = "P3600S";
	/**
	 * Every attendee row written by setAttendees carries this same address, whoever the attendee
	 * is.
	 */
	private static final String DEFAULT_EMAIL = "calendar_attendee@mail.example";
	
	/**
	 * Only the _ID column is read, by checkCalendarId; the other indexes are declared but unused
	 * here.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Calendars._ID,                           // 0
		CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 2
	};

	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;


	public static boolean canSyncCalendar(Context context) {
		return ToDoSharedPreference.getInstance(context).getSyncCalendarControl();
	}

	/**
	 * 保存日历事件
	 * @param context
	 * @param task
	 */
	public static List<Long> syncCalenderWithTask(Context context, Task task) {
		// Stays null, not empty, when sync is off, the task is null or unsaved (id -1), the task
		// is marked deleted, or the task fails the open-task check below, so callers must handle
		// null.
		List<Long> eventIds = null;
		if (!canSyncCalendar(context) || task == null || task.mId == -1L) {
			return eventIds;
		}
		// Clearing first means repeated calls for the same task replace its events instead of
		// adding duplicates; a deleted task therefore ends with no events at all.
		removeEventsWithTask(context, task);
		if (task.mSyncFlag == Task.SYNC_DEL) {
			return eventIds;
		}
		// Only open tasks are mirrored: no completion time, a positive end time and not outdated.
		if (task.mCompleteTime <= 0 && task.mEndTime > 0 && !task.isOutdated()) {
			// An empty name here makes getCalendarId fall back to the default account name, but
			// the conference matching below still compares against the empty string.
			String accountName = Strings.nullToEmpty(MailPrefs.get(context).getLatestUserServerID());
			long calId = getCalendarId(context, accountName);
			// removeEventsWithTask above already deleted the TaskEvent rows, so a non-empty list
			// means rows survived; removal runs again and an error is logged.
			eventIds = TaskEvent.restoreAllEventsByTaskId(context, task.mId);
			if (eventIds != null && eventIds.size() != 0) {
				//删除之前保存的事件
				removeEventsWithTask(context, task);
				LogUtils.e(TAG, "shouldn't have any event left");
			} else {
				eventIds = Lists.newArrayList();
			}
			//加入新的事件
			//保存任务体内的事件
			if (task.isMemoryMode()) {
				// These are three one-off events at 3, 7 and 15 days after the end time, each with
				// an immediate reminder.
				eventIds.add(addSingleEvent(context, calId, task, RepeatModel.no, task.mEndTime + RepeatModel.MEMORY_MODE_TIME_1, true));
				eventIds.add(addSingleEvent(context, calId, task, RepeatModel.no, task.mEndTime + RepeatModel.MEMORY_MODE_TIME_2, true));
				eventIds.add(addSingleEvent(context, calId, task, RepeatModel.no, task.mEndTime + RepeatModel.MEMORY_MODE_TIME_3, true));
			} else {
				// A null repeat string leaves the event non-repeating.
				RepeatModel repeatModel = RepeatModel.no;
				if (task.mRepeat != null) {
					repeatModel = RepeatModel.getEnum(task.mRepeat);
				}
				if (task.mType == TaskType.TASK_TYPE_CARE) {
					// A care task gets one event per reminder instant, each starting at that
					// instant with an immediate reminder; with no remind time and no reminder list
					// it gets no events.
					List<Long> remindTimes = Lists.newArrayList();
					if (task.mRemindTime > 0) {
						remindTimes.add(task.mRemindTime);
					}
					if (task.mReminderTimes != null) {
						remindTimes.addAll(task.mReminderTimes);
					}
					for(long remindTime : remindTimes) {
						eventIds.add(addSingleEvent(context, calId, task, repeatModel, remindTime, true));
					}
				} else if (task.mType == TaskType.TASK_TYPE_COMMON) {
					// A common task gets one event at its end time, with a reminder derived from
					// its remind time.
					eventIds.add(addSingleEvent(context, calId, task, repeatModel, task.mEndTime, false));
				} else if (task.mType == TaskType.TASK_TYPE_SUB_CONFERENCE) {//如果是子会议消息
					//1、子会议消息，且接收者为当前用户
					//2、子会议消息，当前用户为发件人且不含有收件人
					boolean isMatch = false;
					List<User> receivers = task.getAllReceivers(context);//收件人
					// With an empty account name this branch matches only when the creator is also
					// null or empty.
					if (accountName.equalsIgnoreCase(Strings.nullToEmpty(task.mCreator)) && //是否为发件人邮箱
							(receivers == null || receivers.size() == 0)) {//是否有收件人
						isMatch = true;
					} else if (receivers != null) {//如果有收件人
						for (User user : receivers) { //是否为收件人邮箱
							if (Strings.nullToEmpty(user.mServerId).equalsIgnoreCase(accountName)) {
								isMatch = true;
								break;
							}
						}
					}
					if (isMatch) {
						eventIds.add(addSingleEvent(context, calId, task, repeatModel, task.mEndTime, false));
					}
				}
			}
			
			// Each new event id is stored with the task id so a later removeEventsWithTask can
			// clear them through TaskEvent.deleteAllEventsByTaskId.
			ContentResolver cr = context.getContentResolver();
			for(Long eventId : eventIds) {
				ContentValues values = new ContentValues();
				values.put("taskId", task.mId);
				values.put("eventId", eventId);
				cr.insert(TaskEvent.CONTENT_URI, values);
			}
		}
		return eventIds;
	}

	/**
	 * 获得Task记录对应的任务URI
	 * @param taskId 任务ID
	 * @return 任务URI
	 */
	private static String getTaskURI (long taskId) {
		// Only the path is kept; the same string is written into CUSTOM_APP_URI and used in the
		// delete selection, so both must build it the same way.
		return ContentUris.withAppendedId(Task.CONTENT_URI, taskId).getPath();
	}

	/**
	 * 获取用户的日历账户，不存在时创建一个
	 *
	 * @param accountName 用户账号
	 * @return 日历账户ID
	 */
	public static long getCalendarId(Context context, String accountName) {
		// No user account falls back to a fixed name from resources, the same fallback used by
		// removeCalendarByAccount.
		if (TextUtils.isEmpty(accountName)) {
			accountName = context.getString(R.string.calendar_default_account_name);
		}

		// Reuses an existing calendar for this name and type; a new one is inserted only when none
		// exists.
		long calendarId = checkCalendarId(context, accountName, ACCOUNT_TYPE);

		if (calendarId == NO_CALENDAR_ID) {
			ContentValues values = new ContentValues();
			values.put(Calendars.NAME, accountName);
			values.put(Calendars.ACCOUNT_NAME, accountName);
			values.put(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
			values.put(Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.calendar_display_name));
			values.put(Calendars.CALENDAR_COLOR, context.getResources().getColor(R.color.yellow_color));
			values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
			values.put(Calendars.OWNER_ACCOUNT, accountName);
			values.put(Calendars.VISIBLE, 1);
			values.put(Calendars.SYNC_EVENTS, 1);
			values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		    values.put(Calendars.ALLOWED_REMINDERS, CalendarContract.Reminders.METHOD_DEFAULT +","
				    + CalendarContract.Reminders.METHOD_ALERT);
		    values.put(Calendars.ALLOWED_ATTENDEE_TYPES, CalendarContract.Attendees.TYPE_NONE + "," +
				    CalendarContract.Attendees.TYPE_REQUIRED + "," + CalendarContract.Attendees.TYPE_OPTIONAL);
		    values.put(Calendars.CAN_ORGANIZER_RESPOND, 0);

			// The provider accepts calendar inserts only from a sync adapter, so the URI carries
			// the caller-is-sync-adapter flag with the account name and type.
			Uri calendarUri = asSyncAdapter(Calendars.CONTENT_URI, accountName, ACCOUNT_TYPE);
			Uri result = context.getContentResolver().insert(calendarUri, values);
			// The new calendar's id is the last path segment of the returned row URI.
			calendarId = Long.parseLong(result.getLastPathSegment());
		}
		return calendarId;
	}

	public static void removeCalendarByAccount(Context context, String accountName) {
		if (!canSyncCalendar(context)) {
			return;
		}

		if (TextUtils.isEmpty(accountName)) {
            accountName = context.getString(R.string.calendar_default_account_name);
		}

		// The id only confirms a calendar exists; the delete itself matches on account name and
		// type, removing every matching calendar.
		long calendarId = checkCalendarId(context, accountName, ACCOUNT_TYPE);
		if (calendarId != NO_CALENDAR_ID) {
			ContentResolver cr = context.getContentResolver();
			String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
			String[] selectionArgs = new String[] { accountName, ACCOUNT_TYPE };
			cr.delete(CalendarContract.Calendars.CONTENT_URI, selection, selectionArgs);
		}
	}

	/**
	 * 删除任务对应的所有与日历相关的条目
	 * @param context 上下文
	 * @param task 任务信息
	 */
	public static void removeEventsWithTask(Context context, Task task) {
		if (!canSyncCalendar(context) || task == null || task.mId == -1L) {
			return;
		}

		ContentResolver cr = context.getContentResolver();

		//删除日历中的事件
		List<Long> ids = task.getEventList(context);
		// First pass deletes events by the ids the task reports as stored.
		for(long id : ids) {
			String where = "(" + CalendarContract.Events._ID + " = ?)";
			String[] selectionArgs = new String[] { id + "" };
			cr.delete(CalendarContract.Events.CONTENT_URI, where, selectionArgs);
		}

		//删除日历中关联到该任务的事件，再删除TaskEvent中的记录
		String where = "((" + CalendarContract.Events.CUSTOM_APP_PACKAGE + " = ?) AND ("
						+ CalendarContract.Events.CUSTOM_APP_URI + " = ?))";
		// Second pass catches events whose ids were never recorded, by matching the package and
		// task URI that addSingleEvent writes into each event.
		String[] selectionArgs = new String[] { context.getPackageName(), getTaskURI(task.mId) };
		cr.delete(CalendarContract.Events.CONTENT_URI, where, selectionArgs);
		TaskEvent.deleteAllEventsByTaskId(context, task.mId);
	}

	/**
	 * 创建一个日程事件
	 * @param context 上下文
	 * @param calendarId 日历ID
	 * @param task Task信息
	 * @param repeatModel 日程事件的重复模式
	 * @return 日程事件的id
	 */
	private static long addSingleEvent(Context context, long calendarId, Task task,
			RepeatModel repeatModel, long timestamp, boolean createCalendar) {

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		//设置事件基础信息
		values.put(Events.CALENDAR_ID, calendarId);
		// The given timestamp becomes the event start; callers pass the end time, a reminder time
		// or an end time plus a memory-mode offset.
		values.put(Events.DTSTART, timestamp);
		values.put(Events.TITLE, task.getTitle());
		values.put(Events.DESCRIPTION, task.mContent);
		//设置日程循环信息
		setRepeatEndAndRule(values, repeatModel, timestamp, task.mStatus > Task.STATUS_NORMAL, task.mCompleteTime);
		//设置日历自定义时区
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		//设置事件状态
		values.put(Events.STATUS, Events.STATUS_CONFIRMED);
		//设置当前任务与日历之间的关联
		values.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
		// Links the event back to its task; removeEventsWithTask deletes by this value.
		values.put(Events.CUSTOM_APP_URI, getTaskURI(task.mId));
		Uri uri = cr.insert(Events.CONTENT_URI, values);
		// The event id must exist before the attendee and reminder rows, which both reference it.
		long eventID = Long.parseLong(uri.getLastPathSegment());

		//设置日历创建者
		setAttendees(eventID, task, context);
		//设置日历提醒器
		setReminder(eventID, task, context, createCalendar);

		return eventID;
	}

	/**
	 * 移除日历的所有提醒
	 * @param eventID 日历Id
	 * @param context 上下文
	 */
	private static void removeAllRemindersOfEvent(long eventID, Context context) {
		// Deletes every reminder row whose event id matches, whatever its method or minutes.
		ContentResolver cr = context.getContentResolver();
		String where = "(" + Reminders.EVENT_ID + " = ?)";
		String[] selectionArgs = new String[] { eventID + "" };
		cr.delete(Reminders.CONTENT_URI, where, selectionArgs);
	}
	
	/**
	 * 设置日历提醒器
	 * 
	 * @param eventID 日历ID
	 * @param task 日历信息
	 * @param context 上下文
	 */
	private static void setReminder(long eventID, Task task, Context context, boolean createCalendar) {
		// A task with no remind time gets no reminder unless the caller asks for one through
		// createCalendar.
		if (task.mRemindTime <= 0 && !createCalendar) {
			return;
		}

		// createCalendar forces inTime, which matches none of the cases below and so gets 0
		// minutes, an alert at the event start.
		RemindTypeModel remindType = createCalendar?RemindTypeModel.inTime:RemindTypeModel.getRemindeType(task.mRemindTime, task.mEndTime);
		int priorMinutes = 1;
		//各分支依次贯穿，累乘得到提前的分钟数
		switch (remindType) {
			case early3Day:
				priorMinutes *= 3;
			case early1Day:
				priorMinutes *= 24;
			case early1Hour:
				priorMinutes *= 2;
			case early30Minute:
				priorMinutes *= 6;
			case early5Minute:
				priorMinutes *= 5;
				break;
			default:
				priorMinutes = 0;//默认不提前
				break;
		}
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		// MINUTES counts minutes before the event start; only one alert reminder is inserted per
		// call.
		values.put(Reminders.MINUTES, priorMinutes);
		values.put(Reminders.EVENT_ID, eventID);
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		cr.insert(Reminders.CONTENT_URI, values);
	}

	/**
	 * 获取当前日程事件的提醒倒计时数
	 * @param remindTime 提醒时刻
	 * @param endTime 截止时刻
	 * @return 倒计时时长，分钟为单位
	 */
	private static long getPriorMinute(long remindTime, long endTime) {
		// A remind time at or after the end time yields 0 rather than a negative count.
		if (endTime <= remindTime) {
			return 0;
		}
		long priorTime = endTime - remindTime;
		// Integer division truncates: 30 minutes apart is 1,800,000 ms, giving 30, while 90,000 ms
		// gives 1.
		return priorTime/60000;//1分钟为60000毫秒
	}

	private static void setAttendees(long eventID, Task task, Context context) {
		if (TextUtils.isEmpty(task.mCreator)) {//创建人为空，直接返回
			return;
		}
		ContentResolver cr = context.getContentResolver();
		//删除已有的事件参加人
		String where = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)";
		String[] selectionArgs = new String[] { eventID + "" };
		// Existing attendees are deleted first, so at most one attendee row remains after this
		// method.
		cr.delete(CalendarContract.Attendees.CONTENT_URI, where, selectionArgs);

		if (task.getReceivers().size() > 0) {//如果任务对应消息的收件人数目大于0
			ContentValues values = new ContentValues();
			String current = MailPrefs.get(context).getLatestUserServerID();
			if (task.mCreator.equalsIgnoreCase(current)) {//表示当前是创建人
				// When the current user created the task, the first receiver is named as the
				// attendee.
				values.put(Attendees.ATTENDEE_NAME, task.getReceivers().get(0).getDisplayName());
				values.put(Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
			} else {//表示当前是收件人
				// Otherwise the creator is looked up by server id and recorded as organizer; if
				// not found, the event keeps no attendee since the old rows are already gone.
				User creator = User.restoreContentWithServerId(context, task.mCreator);
				if (creator == null) {
					return;
				}
				values.put(Attendees.ATTENDEE_NAME, creator.getDisplayName());
				values.put(Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
			}

			values.put(Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
			values.put(Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
			values.put(Attendees.ATTENDEE_EMAIL, DEFAULT_EMAIL);
			values.put(Attendees.EVENT_ID, eventID);
			cr.insert(Attendees.CONTENT_URI, values);
		}
	}

	/**
	 * @param values 日程事件信息
	 * @param repeatModel 任务的重复模式
	 * @param ts 任务截止时刻
	 * @param finished 是否已完成
	 * @param completeTime 任务的完成时刻
	 */
	private static void setRepeatEndAndRule(ContentValues values, RepeatModel repeatModel,
			long ts, boolean finished, long completeTime) {
		//无重复模式，设置事件类型
		if (repeatModel == RepeatModel.no) {
			// Non-repeating events use a fixed end one hour after start instead of a DURATION.
			values.put(Events.DTEND, ts + ONE_HOUR);
		} else {
			//设置持续时间
			values.put(Events.DURATION, DEFUALT_EVENT_DURATION);
			//处理带重复模式的情况
			Calendar calendar = Calendar.getInstance();
			// The rule's day of month and weekday come from the start time in the device's default
			// time zone.
			calendar.setTimeInMillis(ts);
			StringBuffer ruleBuilder = new StringBuffer();
			// Example: a weekly task starting on a Wednesday builds
			// "FREQ=WEEKLY;BYDAY=WE;WKST=SU"; a monthly task on the 15th builds
			// "FREQ=MONTHLY;BYMONTHDAY=15;WKST=SU". Any other repeat model adds no FREQ part.
			switch (repeatModel) {
				case everyDay:
					ruleBuilder.append(RULE_FREQUET + RULE_FREQUET_DAILY + RFC5545_SEPARATOR);
					break;
				case everyMonth:
					ruleBuilder.append(RULE_FREQUET + RULE_FREQUET_MONTHLY + RFC5545_SEPARATOR);
					ruleBuilder.append(RULE_BY_MONTH_DAY +
							calendar.get(Calendar.DAY_OF_MONTH) + RFC5545_SEPARATOR);
					break;
				case everyWeek:
					ruleBuilder.append(RULE_FREQUET + RULE_FREQUET_WEEKLY + RFC5545_SEPARATOR);
					ruleBuilder.append(RULE_BY_DAY +
							getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK)) +
							RFC5545_SEPARATOR);
					break;
				case everyWorkDay:
					ruleBuilder.append(RULE_FREQUET + RULE_FREQUET_WEEKLY + RFC5545_SEPARATOR);
					ruleBuilder.append(RULE_BY_DAY + getWorkDayString() +
							RFC5545_SEPARATOR);
					break;
				case everyYear:
					ruleBuilder.append(RULE_FREQUET + RULE_FREQUET_YEARLY + RFC5545_SEPARATOR);
					break;
				default:
					break;
			}

			//保存任务截止时间
			if (finished) {
				// A finished task's series is cut off at its completion time, or at the current
				// time when no completion time is recorded.
				long completeMillis = 0;
				if (completeTime > 0) {//更换为任务完成时间
					completeMillis = completeTime;
				} else {
					completeMillis = System.currentTimeMillis();//如果完成时间为0，则用当前时间
				}
				Date endDate = new Date(completeMillis);
				// Formatted as yyyyMMdd'T'HHmmss in UTC, with a Z suffix added when appended, as
				// RFC 5545 expects for a UTC UNTIL.
				DateFormat formater = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
				formater.setTimeZone(TimeZone.getTimeZone("UTC"));
				String dateStr = formater.format(endDate);
				// The end time in the rule is the completion instant in UTC.
				ruleBuilder.append(RULE_END_DATE + dateStr + "Z" + RFC5545_SEPARATOR);
			}
			// WKST is always last and has no trailing separator, which is why every earlier part
			// ends with ";".
			ruleBuilder.append(RULE_WEEKSTART + "SU");
			values.put(Events.RRULE, ruleBuilder.toString());
		}
	}

	/**
	 * Any value that is not Sunday through Friday, including one outside 1 to 7, maps to "SA".
	 */
	private static String getDayOfWeekString(int dayOfWeek) {
		String day = null;
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			day = "SU";
			break;
		case Calendar.MONDAY:
			day = "MO";
			break;
		case Calendar.TUESDAY:
			day = "TU";
			break;
		case Calendar.WEDNESDAY:
			day = "WE";
			break;
		case Calendar.THURSDAY:
			day = "TH";
			break;
		case Calendar.FRIDAY:
			day = "FR";
			break;
		default:
			day = "SA";
			break;
		}
		return day;
	}
	
	private static String getWorkDayString() {
		StringBuffer workDay = new StringBuffer();
		// Walks Calendar.MONDAY through FRIDAY, building "MO,TU,WE,TH,FR," before the trailing
		// comma is removed.
		for(int i = Calendar.MONDAY; i < Calendar.SATURDAY; i++) {
			workDay.append(getDayOfWeekString(i) + RFC5545_ITEM_SEPARATOR);
		}
		workDay.deleteCharAt(workDay.length() - 1);
		return workDay.toString();
	}

	/**
	 * Allows calls to ContentResolver.insert to resolve to a SyncAdapter.
	 */
	private static Uri asSyncAdapter(Uri uri, String account, String accountType) {
	    // Adds the sync-adapter flag plus account name and type, which the provider checks on
	    // sync-adapter writes.
	    return uri.buildUpon()
	        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true").appendQueryParameter(Calendars.ACCOUNT_NAME, account)
	        .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}

	/**
	 * 查询当前日历账户是否存在
	 *
	 * @param account 用户账户
	 * @return 日历账户的ID
     */
	private static long checkCalendarId(Context context, String account, String type) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
				+ CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
		String[] selectionArgs = new String[] {account, type};

		Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

		try {
			// Only the first matching calendar's id is used; the finally block closes the cursor
			// even on this early return.
			if (cur != null && cur.moveToNext()) {
				long calID = cur.getLong(PROJECTION_ID_INDEX);
				return calID;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return NO_CALENDAR_ID;
	}
}
