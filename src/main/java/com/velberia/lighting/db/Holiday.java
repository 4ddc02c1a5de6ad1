/*
 * Maps one row of the holiday table to an object holding a day's timestamp string and a state
 * code, with lookups by _id, server_id or time through the content resolver. restore() reads
 * columns by the *_INDEX positions of CONTENT_PROJECTION, and toContentValues() writes them back
 * without _id. saveOrUpdate picks insert or update by isSaved(), and getDateState reports the
 * state for a given Date only when it equals mTime exactly.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;

public class Holiday extends BasicContent {
	/**
	 * Codes kept in mState and returned by getDateState; STATE_UNKNOWN is also what a date that
	 * does not match this row gets.
	 */
	public static final int STATE_TODAY = -1;
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_WORK_DAY = 1;
	public static final int STATE_DAY_OFF = 2;
	public static final int STATE_HAS_TASKS = 3;
	public static final int STATE_IS_FESTIVAL = 4;
	
	public interface Columns {
		String ID = "_id";
		String SERVER_ID = "server_id";
		String CONTENT = "content";
		String LOCATION = "location";
		String VERSION = "version";
		String TIME = "time";
		String NAME = "name";
		String UPDATE_TIME = "update_time";
		String INVALID = "invalid";
		String STATE = "state";
	}

	public static Uri CONTENT_URI = Uri.parse(BasicContent.BASE_CONTENT_URI
			+ "/holiday");
	public static String TABLE_NAME = "holiday";

	public static final String[] CONTENT_PROJECTION = new String[] { Columns.ID,
		Columns.SERVER_ID, Columns.CONTENT, Columns.LOCATION, Columns.VERSION,
		Columns.TIME, Columns.NAME, Columns.UPDATE_TIME, Columns.INVALID,
		Columns.STATE };
	
	/**
	 * Positions in CONTENT_PROJECTION, read by restore(); the array and these constants must
	 * change together.
	 */
	public static final int ID_INDEX = 0;
	public static final int SERVER_ID_INDEX = 1;
	public static final int CONTENT_INDEX = 2;
	public static final int LOCATION_INDEX = 3;
	public static final int VERSION_INDEX = 4;
	public static final int TIME_INDEX = 5;
	public static final int NAME_INDEX = 6;
	public static final int UPDATE_TIME_INDEX = 7;
	public static final int INVALID_INDEX = 8;
	public static final int STATE_INDEX = 9;

	public String mServerId;
	public String mContent;
	public String mLocation;
	public int mVersion;
	public String mTime;// 时间戳
	public String mName;
	public String mUpdateTime;
	public int mInvalid;
	public int mState;
	/**
	 * mIsFestival is neither written by toContentValues nor read by restore, so it exists only in
	 * memory.
	 */
	public boolean mIsFestival;

	public Holiday() {
		mBaseUri = CONTENT_URI;
	}
	
	/**
	 * 返回某一天对应的状态
	 * @param date 要检测的日期
	 * @return 日期与mTime一致时返回mState，否则返回STATE_UNKNOWN
	 */
	public int getDateState(Date date){
		// Compares epoch milliseconds exactly: a Date of 1700000000000 against mTime
		// "1700000000000" returns mState, while one millisecond off returns STATE_UNKNOWN, as do a
		// null date or an empty mTime.
		if (date != null && !TextUtils.isEmpty(mTime)){
			long time = date.getTime();
			long holidyTime = Long.parseLong(mTime); 
			return time == holidyTime ? mState : STATE_UNKNOWN;
		}
		return STATE_UNKNOWN;
	}
	
	public boolean isWorkDay(){
		return mState == STATE_WORK_DAY;
	}
	
	public boolean isDayOff(){
		return mState == STATE_DAY_OFF;
	}
	
	public boolean isDayWithTasks(Date date){
		return mState == STATE_HAS_TASKS;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(Columns.SERVER_ID, mServerId);
		values.put(Columns.CONTENT, mContent);
		values.put(Columns.LOCATION, mLocation);
		values.put(Columns.VERSION, mVersion);
		values.put(Columns.TIME, mTime);
		values.put(Columns.NAME, mName);
		values.put(Columns.UPDATE_TIME, mUpdateTime);
		values.put(Columns.INVALID, mInvalid);
		values.put(Columns.STATE, mState);

		return values;
	}

	@Override
	public void restore(Cursor cursor) {
		mId = cursor.getInt(ID_INDEX);
		mServerId = cursor.getString(SERVER_ID_INDEX);
		mContent = cursor.getString(CONTENT_INDEX);
		mLocation = cursor.getString(LOCATION_INDEX);
		mVersion = cursor.getInt(VERSION_INDEX);
		mTime = cursor.getString(TIME_INDEX);
		mName = cursor.getString(NAME_INDEX);
		mUpdateTime = cursor.getString(UPDATE_TIME_INDEX);
		mInvalid = cursor.getInt(INVALID_INDEX);
		mState = cursor.getInt(STATE_INDEX);
	}

	/**
	 * Delegates to the generic BasicContent lookup for the row with this _id.
	 */
	public static Holiday restoreContentWithId(Context context, long id) {
		return BasicContent.restoreContentWithId(context,
				Holiday.class, CONTENT_URI, CONTENT_PROJECTION, id);
	}

	public static Holiday restoreContentWithServerId(Context context,
			String serverId) {
		return restoreContentWithUnPrimaryColumn(context, Columns.SERVER_ID,
				serverId);
	}

	public static Holiday restoreContentWithTimeString(Context context, String time) {
		return restoreContentWithUnPrimaryColumn(context, Columns.TIME, time);
	}

	/**
	 * Shared by the server_id and time lookups: returns the first row where columnName equals
	 * value, or null; the cursor is closed in finally and query errors reach the caller.
	 */
	private static Holiday restoreContentWithUnPrimaryColumn(Context context,
			String columnName, String value) {
		Holiday content = null;
		Cursor cursor = null;
		String selection = columnName + " = ?";
		String[] selectionArg = new String[] { value };
		try {
			cursor = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION, selection, selectionArg, null);
			if (cursor != null && cursor.moveToNext()) {
				content = new Holiday();
				content.restore(cursor);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return content;
	}

	public Uri save(Context context) {
		return super.save(context, CONTENT_URI);
	}

	/**
	 * Updates when isSaved() holds and reports success if at least one row changed; otherwise
	 * inserts and reports success if save returns a Uri.
	 */
	public boolean saveOrUpdate(Context context) {
		boolean bOk = false;
		if (isSaved()) {
			int count = update(context, toContentValues());
			if (count > 0) {
				bOk = true;
			}
		} else {
			Uri uri = save(context);
			if (uri != null) {
				bOk = true;
			}
		}
		return bOk;
	}

	/**
	 * Removes the row addressed by mBaseUri and mId and passes on the count from the inherited
	 * delete.
	 */
	public int delete(Context context) {
		return delete(context, mBaseUri, mId);
	}
	
	public boolean isFestival(){
		return mIsFestival;
	}
}
