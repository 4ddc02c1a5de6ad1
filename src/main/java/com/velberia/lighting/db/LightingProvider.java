/*
 * Exposes the app's local SQLite database through a ContentProvider: each URI path under
 * BasicContent.AUTHORITY is matched to an integer code. The code's upper bits (code >> BASE_SHIFT)
 * pick a table or view name from TABLE_NAMES, and its low bits tell a collection URI from a
 * single-row URI that ends in a numeric id. query, insert, update and delete all follow the same
 * path: findMatch, table lookup, an optional rewrite of the selection to limit it to the id
 * segment, then a call on the shared database handle opened in onCreate. Writes then send change
 * notifications to related URIs, such as the task list views, the comment list of the owning task
 * and the merged contact list, and photo writes can start a download. Several views can be queried
 * but refuse inserts, and the merged contact list is built on the fly from a subquery.
 */
package com.velberia.lighting.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.mail.utils.LogUtils;
import com.velberia.photomanager.PhotoService;

/**
 * Holds one database handle and a static matcher for the provider's lifetime; neither is set until
 * onCreate runs, so every CRUD method depends on that call having happened first.
 */
public class LightingProvider extends ContentProvider {
    private static final String TAG = "LightingProvider";
    private Context mContext;
    /**
     * Opened lazily by getDatabase and kept for reuse; the CRUD methods read this field directly
     * instead of calling getDatabase.
     */
    private SQLiteDatabase mDatabase;
    /**
     * File name handed to LightingDBHelper when the database is first opened.
     */
    private String DATABASE_NAME = "lighting.db";

    /**
     * Static and rebuilt by init on each onCreate; it stays null until init runs, and findMatch
     * reads it for every request.
     */
    private static UriMatcher mURIMatcher;

    /**
     * Each resource group owns a block of 4096 codes (1 << 12): the group number sits above bit 12
     * and the low bits mark the variant, with +1 always the id form and +0 or +2 a collection or
     * extra form. For example COMMENT_BASE_ID is 13 * 4096 + 1 = 53249, and 53249 >> 12 gives 13,
     * the key of Comment.TABLE_NAME.
     */
    private static final int BASE_SHIFT = 12;

    private static final int TASK_BASE = 0 << BASE_SHIFT;
    private static final int TASK_BASE_ID = (0 << BASE_SHIFT) + 1;
    /**
     * Matched by the literal path task/single; it is not among the id cases in query, so it reads
     * the whole task table with the caller's selection unchanged.
     */
    private static final int TASK_TABLE_SINGLE = (0 << BASE_SHIFT) + 2;

    private static final int TASK_USER_BASE = 1 << BASE_SHIFT;
    private static final int TASK_USER_BASE_ID = (1 << BASE_SHIFT) + 1;

    private static final int USER_BASE = 2 << BASE_SHIFT;
    private static final int USER_BASE_ID = (2 << BASE_SHIFT) + 1;

    private static final int ATTACHMENT_BASE  = 3 << BASE_SHIFT;
    private static final int ATTACHMENT_BASE_ID = (3 << BASE_SHIFT) + 1;

    private static final int HOLIDAY_BASE  = 4 << BASE_SHIFT;
    private static final int HOLIDAY_BASE_ID = (4 << BASE_SHIFT) + 1;

    private static final int PHOTO_BASE  = 5 << BASE_SHIFT;
    private static final int PHOTO_BASE_ID = (5 << BASE_SHIFT) + 1;

    private static final int NOTiFY_BASE  = 6 << BASE_SHIFT;
    private static final int NOTIFY_BASE_ID = (6 << BASE_SHIFT) + 1;

    private static final int LIST_TASK_BASE  = 7 << BASE_SHIFT;
    private static final int LIST_TASK_BASE_ID = (7 << BASE_SHIFT) + 1;

    private static final int RELATION_BASE  = 8 << BASE_SHIFT;
    private static final int RELATION_BASE_ID = (8 << BASE_SHIFT) + 1;

    private static final int RELATION_USER_BASE  = 9 << BASE_SHIFT;
    private static final int RELATION_USER_BASE_ID = (9 << BASE_SHIFT) + 1;

    private static final int LOCAL_PB_BASE  = 10 << BASE_SHIFT;
    private static final int LOCAL_PB_BASE_ID = (10 << BASE_SHIFT) + 1;

    private static final int CONTACT_INFO_BASE  = 11 << BASE_SHIFT;
    private static final int CONTACT_INFO_BASE_ID = (11 << BASE_SHIFT) + 1;
    /**
     * Matched by contact_info/full; query swaps the view name for the subquery from
     * getFullContacts, while insert, update and delete refuse it.
     */
    private static final int CONTACT_INFO_FULL_LIST = (11 << BASE_SHIFT) + 2;


    private static final int REMINDER_TIME_BASE  = 12 << BASE_SHIFT;
    private static final int REMINDER_TIME_BASE_ID = (12 << BASE_SHIFT) + 1;
    private static final int REMINDER_TIME_BASE_LIST = (12 << BASE_SHIFT) + 2;

    private static final int COMMENT_BASE = 13 << BASE_SHIFT;
    private static final int COMMENT_BASE_ID = (13 << BASE_SHIFT) + 1;
    private static final int COMMENT_BASE_LIST = (13 << BASE_SHIFT) + 2;

    private static final int LIST_TASK_WITH_RECEIVER_BASE  = 14 << BASE_SHIFT;
    private static final int LIST_TASK_WITH_RECEIVER_BASE_ID = (14 << BASE_SHIFT) + 1;
    private static final int LIST_TASK_WITH_RECEIVER_BASE_LIST = (14 << BASE_SHIFT) + 2;

    private static final int COMMENT_LIST_BASE  = 15 << BASE_SHIFT;
    private static final int COMMENT_LIST_BASE_ID = (15 << BASE_SHIFT) + 1;
    private static final int COMMENT_LIST_BASE_LIST = (15 << BASE_SHIFT) + 2;

    private static final int COMMENT_FILE_BASE = 16 << BASE_SHIFT;
    private static final int COMMENT_FILE_BASE_ID = (16 << BASE_SHIFT) + 1;
    private static final int COMMENT_FILE_BASE_LIST = (16 << BASE_SHIFT) + 2;

    private static final int LOCAL_SOUND_BASE = 17 << BASE_SHIFT;
    private static final int LOCAL_SOUND_BASE_ID = (17 << BASE_SHIFT) + 1;

    private static final int TASK_EVENT_BASE = 18 << BASE_SHIFT;
    private static final int TASK_EVENT_BASE_ID = (18 << BASE_SHIFT) + 1;
    private static final int TASK_EVENT_BASE_LIST = (18 << BASE_SHIFT) + 2;

    /**
     * Default returned by TABLE_NAMES.get when a group has no entry; each CRUD method compares
     * against it case-insensitively and returns early.
     */
    private String  NOT_EXIST="not_exist";

    // keyed by match code >> BASE_SHIFT
    private static final SparseArray<String> TABLE_NAMES = new SparseArray<String>(15);

    static {
        // Keys 0 to 18 match the group numbers in the code constants above, so a new group needs
        // both a constant block and an entry here; insert refuses the groups 7, 9, 14 and 15.
        TABLE_NAMES.put(0, Task.TABLE_NAME);
        TABLE_NAMES.put(1, TaskUser.TABLE_NAME);
        TABLE_NAMES.put(2, User.TABLE_NAME);
        TABLE_NAMES.put(3, Attachment.TABLE_NAME);
        TABLE_NAMES.put(4, Holiday.TABLE_NAME);
        // The photo table is the only one named here by a literal rather than a class constant.
        TABLE_NAMES.put(5, "photo");
        TABLE_NAMES.put(6, Notify.TABLE_NAME);
        TABLE_NAMES.put(7, ListTask.VIEW_NAME);
        TABLE_NAMES.put(8, Relation.TABLE_NAME);
        TABLE_NAMES.put(9, RelationUser.VIEW_NAME);
        TABLE_NAMES.put(10, LocalPhoneInfo.TABLE_NAME);
        TABLE_NAMES.put(11, ContactInfo.VIEW_NAME);
        TABLE_NAMES.put(12, ReminderTime.TABLE_NAME);

        TABLE_NAMES.put(13, Comment.TABLE_NAME);

        TABLE_NAMES.put(14, ListTaskWithReceiver.VIEW_NAME);

        TABLE_NAMES.put(15, Comment.LIST_VIEW);
        TABLE_NAMES.put(16, DBCommentFile.TABLE_NAME);

        TABLE_NAMES.put(17, Sound.TABLE_NAME);
        TABLE_NAMES.put(18, TaskEvent.TABLE_NAME);
    }

    /**
     * Stores the context used later by MailPrefs and every notifyChange call, opens the database
     * eagerly so mDatabase is set before any CRUD method runs, and then builds the URI matcher.
     */
    @Override
    public boolean onCreate() {
        Log.d("dbg","LightProvider onCreate");
        mContext = getContext();
        getDatabase(mContext);
        init();
        return false;
    }

    /**
     * Replaces the static matcher with a fresh one whose default is NO_MATCH (-1), so unregistered
     * paths come back negative and findMatch rejects them.
     */
    private void init(){
        mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        UriMatchInit();
    }

    /**
     * Registers every path, plain and with a numeric id segment; UriMatcher's # wildcard accepts
     * only digits, which keeps task/single apart from task/#.
     */
    private void UriMatchInit(){
        mURIMatcher.addURI(BasicContent.AUTHORITY, "task", TASK_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "task/#", TASK_BASE_ID);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "task/single", TASK_TABLE_SINGLE);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "task_user", TASK_USER_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "task_user/#", TASK_USER_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "user", USER_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "user/#", USER_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "attachment", ATTACHMENT_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "attachment/#", ATTACHMENT_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "holiday", HOLIDAY_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "holiday/#", HOLIDAY_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "photo", PHOTO_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "photo/#", PHOTO_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "notify", NOTiFY_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "notify/#", NOTIFY_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "listTask", LIST_TASK_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "listTask/#", LIST_TASK_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "relation", RELATION_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "relation/#", RELATION_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "relationUser", RELATION_USER_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "relationUser/#", RELATION_USER_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "local_pb", LOCAL_PB_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "local_pb/#", LOCAL_PB_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY, "contact_info", CONTACT_INFO_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "contact_info/#", CONTACT_INFO_BASE_ID);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"contact_info/full",CONTACT_INFO_FULL_LIST);

        // The reminder_time collection path registers the _LIST code rather than
        // REMINDER_TIME_BASE, and the same holds for comment, listTaskWithReceiver, comment_list,
        // comment_file and task_event; switch cases must name the _LIST code for those paths to
        // take effect.
        mURIMatcher.addURI(BasicContent.AUTHORITY, "reminder_time", REMINDER_TIME_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY, "reminder_time/#", REMINDER_TIME_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment",COMMENT_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment/#",COMMENT_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY,"listTaskWithReceiver",LIST_TASK_WITH_RECEIVER_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"listTaskWithReceiver/#",LIST_TASK_WITH_RECEIVER_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment_list",COMMENT_LIST_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment_list/#",COMMENT_LIST_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment_file",COMMENT_FILE_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"comment_file/#",COMMENT_FILE_BASE_ID);

        mURIMatcher.addURI(BasicContent.AUTHORITY,"local_sound",LOCAL_SOUND_BASE);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"local_sound/#",LOCAL_SOUND_BASE_ID);

        //task_event
        mURIMatcher.addURI(BasicContent.AUTHORITY,"task_event",TASK_EVENT_BASE_LIST);
        mURIMatcher.addURI(BasicContent.AUTHORITY,"task_event/#",TASK_EVENT_BASE_ID);

    }

    /**
     * Turns the matcher's -1 into an IllegalArgumentException so callers never get a negative
     * code; all four CRUD methods call this before their try block, so an unknown URI reaches the
     * caller instead of being caught there.
     */
    private static int findMatch(Uri uri, String methodName) {
        int match = mURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    /**
     * Returns the cached handle when one exists; otherwise builds a LightingDBHelper for
     * DATABASE_NAME and keeps its writable database, so repeated calls open the file at most once
     * per instance.
     */
    private SQLiteDatabase getDatabase(Context context) {
        if(mDatabase != null){
            return mDatabase;
        }
        LightingDBHelper openHelper =
                new LightingDBHelper(context, DATABASE_NAME);
        mDatabase = openHelper.getWritableDatabase();
        return mDatabase;
    }


    /**
     * Builds the FROM source for contact_info/full as a parenthesised subquery aliased
     * contact_info_view, which SQLiteDatabase.query places after FROM where a table name would go.
     * The first half of the UNION takes the current owner's friends from relation joined to user
     * and left-joins local_pb by server_id, using the local_pb _id when a phone-book row exists
     * and the user server_id otherwise. The second half adds contact_info_view rows with no
     * relation row for that owner, so friends are not listed twice.
     */
    private String getFullContacts(){
        String latestUserServerID = MailPrefs.get(mContext).getLatestUserServerID();
        StringBuilder sb = new StringBuilder();
        // With no stored owner id both joins filter on owner_id IS NULL; otherwise the id is
        // written into the SQL directly, so an id of 42 gives relation.owner_id = 42.
        if(TextUtils.isEmpty(latestUserServerID)){
            sb.append("relation.owner_id").append(" is null");
        }else{
            sb.append("relation.owner_id" + " = " +latestUserServerID);
        }

        // The same owner clause from sb is used in both halves, so they agree on whose friends are
        // counted.
        String  sql="(select \n" +
                "case when local_pb._id is null then user.server_id else local_pb._id end as _id,\n" +
                "user.name,\n" +
                " user.note_name,\n" +
                "local_pb.name as pb_name," +
                "local_pb.phone," +
                "user.easemob_id "+
                ",user.avatar,user.friend_id as server_id,user.sex from \n" +
                "(select * from relation inner join user on user.server_id=relation.friend_id and "+sb.toString()+") user  \n" +
                "left join\n" +
                " local_pb \n" +
                " on local_pb.server_id = user.server_id \n" +
                " union\n" +
                "select \n" +
                "contact_info_view._id,contact_info_view.name,contact_info_view.note_name,contact_info_view.pb_name,contact_info_view.phone,contact_info_view.easemob_id,contact_info_view.avatar,contact_info_view.server_id,\n" +
                "contact_info_view.sex from contact_info_view left join relation on relation.friend_id = contact_info_view.server_id and "+sb.toString()+" where relation.friend_id is  null) contact_info_view" ;
        return sql;
    }

    /**
     * Resolves the table from the code's group, narrows the selection to the id segment for item
     * URIs, and registers the request URI on the returned cursor so observers of that URI see
     * later notifyChange calls.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        int match = findMatch(uri, "query");
        // For example a listTask/3 URI gives code 7 * 4096 + 1 = 28673, and 28673 >> 12 = 7
        // selects ListTask.VIEW_NAME.
        String table = TABLE_NAMES.get(match >> BASE_SHIFT,NOT_EXIST);
        if(NOT_EXIST.equalsIgnoreCase(table))
            return null;
        // The view name looked up for group 11 is replaced here, so the subquery stands in the
        // table position of the query.
        if(match == CONTACT_INFO_FULL_LIST){
            table = getFullContacts();
        }
        Cursor c = null;
        try {
            // Every id case falls through to the empty default; collection and extra codes keep
            // the caller's selection as given.
            switch (match) {
                case TASK_BASE_ID:
                case TASK_USER_BASE_ID:
                case USER_BASE_ID:
                case ATTACHMENT_BASE_ID:
                case HOLIDAY_BASE_ID:
                case PHOTO_BASE_ID:
                case RELATION_BASE_ID:
                case RELATION_USER_BASE_ID:
                case LOCAL_PB_BASE_ID:
                case REMINDER_TIME_BASE_ID:
                case COMMENT_BASE_ID:
                case LIST_TASK_WITH_RECEIVER_BASE_ID:
                case COMMENT_FILE_BASE_ID:
                case LOCAL_SOUND_BASE_ID:
                case TASK_EVENT_BASE_ID:
                case LIST_TASK_BASE_ID:
                case NOTIFY_BASE_ID:
                case CONTACT_INFO_BASE_ID:
                    // Segment 0 is the resource path and segment 1 the digits matched by #, so
                    // every id URI has this element.
                    String id = uri.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(id)) {
                        selection = whereWithId(id, selection);
                    }
                default:
            }
            // Only IllegalArgumentException is caught, leaving c null so the method returns null;
            // SQLite errors are not caught here and reach the caller.
            c = mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Maps each match code to a dir type for collections or an item type for id URIs; codes with
     * no case, such as REMINDER_TIME_BASE or COMMENT_BASE which the matcher never returns, fall to
     * the empty default and yield an empty string.
     */
    @Override
    public String getType(Uri uri) {

        int match = findMatch(uri, "type");
        String type = "";
        switch (match) {
            case TASK_BASE:// task table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.task";
                break;
            case TASK_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.task";
                break;
            case TASK_TABLE_SINGLE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.task.single";
                break;
            case TASK_USER_BASE:// task_user table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.task_user";
                break;
            case TASK_USER_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.task_user";
                break;
            case USER_BASE:// user table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.user";
                break;
            case USER_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.user";
                break;
            case ATTACHMENT_BASE:// attachment table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.attachment";
                break;
            case ATTACHMENT_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.attachment";
                break;
            case HOLIDAY_BASE:// holiday table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.holiday";
                break;
            case HOLIDAY_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.holiday";
                break;
            case PHOTO_BASE:// photo table
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.photo";
                break;
            case PHOTO_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.photo";
                break;

            case NOTiFY_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.notify";
                break;
            case NOTIFY_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.notify";
                break;
            case LIST_TASK_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.list_task";
                break;
            case LIST_TASK_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.list_task";
                break;
            case RELATION_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.relation";
                break;
            case RELATION_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.relation";
                break;
            case RELATION_USER_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.relationUser";
                break;
            case RELATION_USER_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.relationUser";
                break;
            case LOCAL_PB_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.local_pb";
                break;
            case LOCAL_PB_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.local_pb";
                break;
            // The full contact list reports the same directory type as the plain contact_info
            // collection.
            case CONTACT_INFO_BASE:
            case CONTACT_INFO_FULL_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.contact_info";
                break;
            case CONTACT_INFO_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.contact_info";
                break;
            case REMINDER_TIME_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.reminder_time";
                break;
            case REMINDER_TIME_BASE_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.reminder_time";
                break;
            case COMMENT_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.comment";
                break;
            case COMMENT_BASE_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.comment";
                break;
            case LIST_TASK_WITH_RECEIVER_BASE_ID:
                type="vnd.android.cursor.item/vnd.com.kingsoft.lighting.listTaskWithReceiver";
                break;
            case LIST_TASK_WITH_RECEIVER_BASE_LIST:
                type="vnd.android.cursor.dir/vnd.com.kingsoft.lighting.listTaskWithReceiver";
                break;
            case COMMENT_LIST_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.comment_list";
                break;
            case COMMENT_LIST_BASE_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.comment_list";
                break;
            case COMMENT_FILE_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.comment_file";
                break;
            case COMMENT_FILE_BASE_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.comment_file";
                break;
            case LOCAL_SOUND_BASE:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.local_sound";
                break;
            case LOCAL_SOUND_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.local_sound";
                break;
            case TASK_EVENT_BASE_LIST:
                type = "vnd.android.cursor.dir/vnd.com.kingsoft.lighting.task_event";
                break;
            case TASK_EVENT_BASE_ID:
                type = "vnd.android.cursor.item/vnd.com.kingsoft.lighting.task_event";
                break;

            default:
        }

        return type;
    }

    /**
     * Refuses the merged contact list and the read-only views, writes with replace-on-conflict,
     * then runs side effects chosen by the match code: a photo download, task and comment
     * notifications, and the general list notifications.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int tableType = findMatch(uri, "insert");
        String tableName = TABLE_NAMES.get(tableType >> BASE_SHIFT, NOT_EXIST);
        if(NOT_EXIST.equalsIgnoreCase(tableName))
            return null;
        if(tableType == CONTACT_INFO_FULL_LIST){
            LogUtils.e(TAG,"'"+uri+"' is forbidden to insert");
            return null;
        }
        // These codes map to views (groups 7, 9, 14 and 15), so the insert is refused and null
        // returned before touching the database.
        switch (tableType){
            case LIST_TASK_BASE:
            case LIST_TASK_BASE_ID:
            case RELATION_USER_BASE:
            case RELATION_USER_BASE_ID:
            case LIST_TASK_WITH_RECEIVER_BASE_ID:
            case LIST_TASK_WITH_RECEIVER_BASE_LIST:
            case COMMENT_LIST_BASE_ID:
            case COMMENT_LIST_BASE_LIST:
                Log.e(TAG,ListTask.VIEW_NAME+" is a view ,not allow to insert");
                return null;
        }
        Uri result = null;
        long id = -1;
        try {

            // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary key
            // before inserting, so sending a row with the same key again overwrites it instead of
            // failing; a failed insert returns -1.
            id = mDatabase.insertWithOnConflict(tableName, null, values,SQLiteDatabase.CONFLICT_REPLACE);
            // Appends the new row id to the request URI, so a photo collection URI and row 7 give
            // that URI with /7 added.
            result = ContentUris.withAppendedId(uri, id);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Stops before any side effect or notification when the row was not written, including
        // when the catch above ran and id stayed -1.
        if (id == -1) return null;

        // A new photo row starts its download at once, keyed by the row id just returned.
        switch (tableType){
            case PHOTO_BASE:
            case PHOTO_BASE_ID:
                PhotoService.startDownload(mContext,id);
                break;
        }

        switch (tableType){
            case USER_BASE:
                // The new user's server_id is looked up as user_id in task_user, so each task
                // linked to that user gets its own item notification.
                String owenId = values.getAsString("server_id");
                notifyRelativeTaskChange(owenId);
                break;
            case COMMENT_BASE:
            case COMMENT_BASE_LIST:
            case COMMENT_BASE_ID:
                // Only when the values carry task_server_id; that id picks which task's comment
                // list URI is notified.
                if(values.containsKey("task_server_id")){
                    long taskserverId = values.getAsLong("task_server_id");
                    notifyCommentChanged(taskserverId);
                }
                break;
            case COMMENT_FILE_BASE_LIST:
            case COMMENT_FILE_BASE_ID:
                if(values.containsKey("comment_server_id")){
                    // The file row is already stored here, which the join in
                    // getTaskServerIdWithCommentId needs: it finds a task id only when a
                    // comment_file row shares the comment_server_id. With no match it returns 0,
                    // and the list URI for task 0 is notified.
                    long task_id = getTaskServerIdWithCommentId(String.valueOf(values.getAsLong("comment_server_id")));
                    notifyCommentChanged(task_id);
                }
                break;
        }
        // Runs for every successful insert, after the value-specific notifications above.
        notifyChangeIfNeed(uri.toString());
        return result;
    }

    /**
     * Notifies each task item URI linked to the user; group by task_id collapses duplicate
     * task_user rows so each task is notified once.
     */
    private void notifyRelativeTaskChange(String userId){
        Cursor c = mDatabase.rawQuery("select task_id from "+TaskUser.TABLE_NAME+" where user_id=? group by task_id",new String[]{userId});
        while (c!=null&&c.moveToNext()){
            Uri uri = ContentUris.withAppendedId(Task.CONTENT_URI,c.getLong(0));
            mContext.getContentResolver().notifyChange(uri,null);
        }

        c.close();
    }

    /**
     * Reads task_server_id of the comment whose _id matches; if several rows came back the last
     * one wins, and the result is 0 when none match or the query fails before a row is read.
     */
    private long getCommentTaskServerId(String comment_id){
        long id = 0;
        try{
            Cursor cursor = mDatabase.query(Comment.TABLE_NAME,new String[]{"task_server_id"},"_id= ?",new String[]{comment_id},null,null,null);
            if(cursor!=null){
                try {
                    while (cursor.moveToNext()) {
                        id = cursor.getLong(0);
                    }
                } catch (SQLiteException e) {
                    return id;
                }finally {
                    cursor.close();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Finds the task of the comment that owns a comment file by joining comment and comment_file
     * on comment_server_id and filtering on the file's _id; an empty id returns 0 at once, and no
     * matching row also gives 0.
     */
    private long getTaskServerIdWithFileId(String fileId){
        if(TextUtils.isEmpty(fileId)){
            return 0;
        }
        long id = 0;

        StringBuilder sb = new StringBuilder();
        // For example file id 9 binds to the ? and yields the task_server_id of comment rows whose
        // comment_server_id equals that of comment_file row 9.
        sb.append("SELECT ").append(Comment.TABLE_NAME).append(".task_server_id")
        .append(" FROM ").append(Comment.TABLE_NAME).append(", ").append(DBCommentFile.TABLE_NAME)
                .append(" WHERE ").append(Comment.TABLE_NAME).append(".comment_server_id")
                .append(" = ").append(DBCommentFile.TABLE_NAME).append(".comment_server_id")
                .append(" AND ").append(DBCommentFile.TABLE_NAME).append("._id")
                .append(" = ?");
        Cursor cursor = mDatabase.rawQuery(sb.toString(), new String[] {fileId});
        if(cursor != null){
            try{
                while (cursor.moveToNext()){
                    id = cursor.getLong(0);
                }
            } catch (SQLiteException e) {
                return id;
            }finally {
                cursor.close();
            }

        }
        return id;
    }

    /**
     * Same join as getTaskServerIdWithFileId but filtered on comment.comment_server_id, so it
     * returns 0 unless at least one comment_file row exists for that comment.
     */
    private long getTaskServerIdWithCommentId(String commentId){
        if(TextUtils.isEmpty(commentId)){
            return 0;
        }
        long id = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(Comment.TABLE_NAME).append(".task_server_id")
                .append(" FROM ").append(Comment.TABLE_NAME).append(", ").append(DBCommentFile.TABLE_NAME)
                .append(" WHERE ").append(Comment.TABLE_NAME).append(".comment_server_id")
                .append(" = ").append(DBCommentFile.TABLE_NAME).append(".comment_server_id")
                .append(" AND ").append(Comment.TABLE_NAME).append(".comment_server_id")
                .append(" = ?");
        Cursor cursor = mDatabase.rawQuery(sb.toString(), new String[] {commentId});
        if(cursor != null){
            try{
                while (cursor.moveToNext()){
                    id = cursor.getLong(0);
                }
            } catch (SQLiteException e) {
                return id;
            }finally {
                cursor.close();
            }

        }
        return id;
    }



    /**
     * Rewrites the target for the task list view and the id URIs, clears notify rows before
     * task_user links go, deletes, then notifies the owning task's comment list and the related
     * list URIs. Returns -1 for an unknown group, a refused URI or an IllegalArgumentException,
     * otherwise the row count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int tableType = findMatch(uri, "delete");
        String tableName = TABLE_NAMES.get(tableType >> BASE_SHIFT,NOT_EXIST);
        if(NOT_EXIST.equalsIgnoreCase(tableName))
            return -1;
        // These three are a subquery or views, so deletion is refused with -1 rather than a count
        // of 0.
        if(tableType == CONTACT_INFO_FULL_LIST
                ||tableType == LIST_TASK_WITH_RECEIVER_BASE_LIST
                ||tableType == LIST_TASK_WITH_RECEIVER_BASE_ID){
            LogUtils.e(TAG,"'"+uri+"' is forbidden to delete");
            return -1;
        }
        int result = -1;
        long taskserver = 0;
        try {
            switch (tableType) {
                case LIST_TASK_BASE:
                case LIST_TASK_BASE_ID:
                    // the list view is backed by the task table
                    tableName = Task.TABLE_NAME;
                    // A listTask collection delete ends here with the caller's selection on the
                    // task table; listTask/# falls through to the id rewrite below.
                    if (tableType == LIST_TASK_BASE) break;
                case TASK_BASE_ID:
                case TASK_USER_BASE_ID:
                case USER_BASE_ID:
                case ATTACHMENT_BASE_ID:
                case HOLIDAY_BASE_ID:
                case PHOTO_BASE_ID:
                case NOTIFY_BASE_ID:
                case RELATION_BASE_ID:
                case RELATION_USER_BASE_ID:
                case LOCAL_PB_BASE_ID:
                case REMINDER_TIME_BASE_ID:
                case LOCAL_SOUND_BASE_ID:
                case TASK_EVENT_BASE_ID:
                    String id = uri.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(id)) {
                        selection = whereWithId(id, selection);
                    }
                    break;
                case COMMENT_BASE_ID:
                    String commentId = uri.getPathSegments().get(1);
                    // Looked up before the delete runs, since the comment row and its
                    // task_server_id are gone afterwards.
                    taskserver = getCommentTaskServerId(commentId);
                    if (!TextUtils.isEmpty(commentId)) {
                        selection = whereWithId(commentId, selection);
                    }
                    break;
                case COMMENT_FILE_BASE_ID:
                    String fileId = uri.getPathSegments().get(1);
                    // Same ordering reason: the join needs the comment_file row still present.
                    taskserver = getTaskServerIdWithFileId(fileId);
                    if (!TextUtils.isEmpty(fileId)) {
                        selection = whereWithId(fileId, selection);
                    }
                    break;
            }
            // Both the task_user collection and id URIs go through this cleanup, and it must run
            // before the delete because it reads the rows about to be removed.
            if (tableType == TASK_USER_BASE_ID
                    || tableType == TASK_USER_BASE) {
                //在关联关系取消时，需删除相应取消任务的消息数据
                final String[] CONTENT_PROJECTION = new String[]{"server_id","user_id"};
                // Joins task_user to task and aliases the join with tableName, so a caller
                // selection that names that table still resolves; server_id and user_id of each
                // matching link feed deleteNotify.
                Cursor tasks = mDatabase.query("(task_user left join task on task._id = task_user.task_id) " + tableName,
                                                CONTENT_PROJECTION,selection, selectionArgs, null, null, null);
                while (tasks != null && tasks.moveToNext()) {
                    String taskId = tasks.getString(tasks.getColumnIndex("server_id"));
                    String userId = tasks.getString(tasks.getColumnIndex("user_id"));
                    deleteNotify(taskId,userId);
                }
                if(tasks!=null && !tasks.isClosed()) tasks.close();
            }
            // Returns the number of rows removed; if the catch runs, result keeps -1.
            result = mDatabase.delete(tableName, selection, selectionArgs);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Only positive ids notify, so a comment whose task was not found (0) sends no comment
        // list notification.
        if (taskserver > 0) {
            notifyCommentChanged(taskserver);
        }
        // Runs even when no rows matched or the delete failed.
        notifyChangeIfNeed(uri.toString());
        return result;
    }

    /**
     * Removes notify rows for the task where the user is either sender or recipient; the user id
     * binds to both placeholders.
     */
    private void deleteNotify(String taskId,String user_id){
        mDatabase.delete(Notify.TABLE_NAME, "task_id=? and (from_user =? or to_user=?)",
                                        new String[] { taskId,user_id,user_id});
    }

    /**
     * Mirrors delete's target and selection rewrite, then notifies only when at least one row
     * changed: the general list URIs, a per-table collection URI, the comment list of the owning
     * task, and photo actions keyed on the status value.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int tableType = findMatch(uri, "update");
        String tableName = TABLE_NAMES.get(tableType >> BASE_SHIFT,NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(tableName)) {
            return -1;
        }
        if(tableType == CONTACT_INFO_FULL_LIST
                ||tableType == LIST_TASK_WITH_RECEIVER_BASE_LIST
                ||tableType == LIST_TASK_WITH_RECEIVER_BASE_ID){
            LogUtils.e(TAG,"'"+uri+"' is forbidden to update");
            return -1;
        }

        int result = -1;
        long taskserverId = 0;
        try {

            switch (tableType) {
                case LIST_TASK_BASE:
                case LIST_TASK_BASE_ID:
                    // the list view is backed by the task table
                    tableName = Task.TABLE_NAME;
                    // As in delete, listTask writes go to the task table and only the id form
                    // falls through to the id rewrite.
                    if (tableType == LIST_TASK_BASE) break;
                case TASK_BASE_ID:
                case TASK_USER_BASE_ID:
                case USER_BASE_ID:
                case ATTACHMENT_BASE_ID:
                case HOLIDAY_BASE_ID:
                case PHOTO_BASE_ID:
                case NOTIFY_BASE_ID:
                case RELATION_BASE_ID:
                case RELATION_USER_BASE_ID:
                case LOCAL_PB_BASE_ID:
                case REMINDER_TIME_BASE_ID:
                case LOCAL_SOUND_BASE_ID:
                case TASK_EVENT_BASE_ID:
                    String id = uri.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(id)) {
                        selection = whereWithId(id, selection);
                    }
                    break;
                case COMMENT_BASE_ID:
                    String commentId = uri.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(commentId)) {
                        selection = whereWithId(commentId, selection);
                    }
                    // Only the comment and comment file id forms set taskserverId, so collection
                    // comment updates leave it at 0.
                    taskserverId = getCommentTaskServerId(commentId);
                    break;
                case COMMENT_FILE_BASE_ID:
                    String fileId = uri.getPathSegments().get(1);
                    if (!TextUtils.isEmpty(fileId)) {
                        selection = whereWithId(fileId, selection);
                    }
                    taskserverId = getTaskServerIdWithFileId(fileId);
                    break;
            }
            result = mDatabase.update(tableName, values, selection, selectionArgs);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Nothing is notified when the update matched no rows or the catch above ran.
        if (result > 0) {
            notifyChangeIfNeed(uri.toString());
            switch (tableType) {
                case TASK_BASE:
                case TASK_BASE_ID:
                    mContext.getContentResolver().notifyChange(Task.CONTENT_URI, null);
                    break;
                case USER_BASE:
                case USER_BASE_ID:
                    mContext.getContentResolver().notifyChange(User.CONTENT_URI, null);
                    break;
                case ATTACHMENT_BASE:
                case ATTACHMENT_BASE_ID:
                    mContext.getContentResolver().notifyChange(Attachment.CONTENT_URI, null);
                    break;

                // For the collection codes taskserverId is still 0 here, so the notified URI is
                // the comment list with 0 appended.
                case COMMENT_BASE_LIST:
                case COMMENT_BASE_ID:
                case COMMENT_FILE_BASE_LIST:
                case COMMENT_FILE_BASE_ID:
                    notifyCommentChanged(taskserverId);
                    break;

                // Item URI: a status of 1 in the values starts the download for that row id, and
                // the code then falls into the collection check, so a status of 2 also notifies
                // the photo collection.
                case PHOTO_BASE_ID:
                    String photoId = uri.getPathSegments().get(1);
                    if(!TextUtils.isEmpty(photoId)&&values.containsKey("status")){
                        int status = values.getAsInteger("status");
                        // 1: the photo still needs to be downloaded
                        if(status == 1){
                            PhotoService.startDownload(mContext,Long.valueOf(photoId));
                        }
                    }
                    // fall through
                case PHOTO_BASE:
                    if(values.containsKey("status")){
                        int status = values.getAsInteger("status");
                        // 2: the download has finished
                        if(status == 2){
                            mContext.getContentResolver().notifyChange(Photo.CONTENT_URI,null);
                        }
                    }
                    break;

                // Both relation groups notify the same relation collection URI.
                case RELATION_USER_BASE:
                case RELATION_USER_BASE_ID:
                case RELATION_BASE:
                case RELATION_BASE_ID:
                    mContext.getContentResolver().notifyChange(Relation.CONTENT_URI,null);
                    break;
                case LOCAL_PB_BASE:
                case LOCAL_PB_BASE_ID:
                    mContext.getContentResolver().notifyChange(LocalPhoneInfo.CONTENT_URI, null);
                    break;
                case CONTACT_INFO_BASE:
                case CONTACT_INFO_BASE_ID:
                    mContext.getContentResolver().notifyChange(ContactInfo.CONTENT_URI, null);
                    break;
                case CONTACT_INFO_FULL_LIST:
                    mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactInfo.CONTENT_URI, "full"), null);
                    break;
                case LOCAL_SOUND_BASE:
                case LOCAL_SOUND_BASE_ID:
                    mContext.getContentResolver().notifyChange(Sound.CONTENT_URI, null);
                    break;
            }
        }
        return result;
    }

    /**
     * Prefixes an id filter and keeps the caller's clause in parentheses, so an OR inside it
     * cannot widen the match; id 5 with selection done=0 gives "_id in(5)  AND (done=0)". The id
     * text goes inside in( ) as given, and selectionArgs still bind to any ? in the caller's
     * clause.
     */
    private static String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id in(");
        sb.append(id);
        sb.append(") ");
        // A null selection leaves only the id filter.
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Builds a raw SELECT of every Task.CONTENT_PROJECTION column qualified with the task table
     * name plus an attachment count; the LEFT JOIN keeps tasks with no attachments, whose
     * COUNT(attachment._id) is 0 because COUNT skips NULLs. The where and order by clauses are
     * added only when non-empty.
     */
    private String buildQueryTaskAttCount(String selection, String sortOrder) {
        String tableName = Task.TABLE_NAME;
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        for (String field : Task.CONTENT_PROJECTION) {
            sb.append(tableName).append(".").append(field).append(",");
        }
        sb.append("COUNT(attachment._id)");
        sb.append(" from ").append(tableName).append(" left join attachment on ")
                .append(tableName).append("._id=attachment.taskId ");
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" where ").append(selection);
        }
        // One row per task, so each count covers only that task's attachments.
        sb.append(" group by task._id ");
        if (!TextUtils.isEmpty(sortOrder)) {
            sb.append(" order by ").append(sortOrder);
        }
        return sb.toString();
    }

    /**
     * Task server id 42 notifies Comment.LIST_CONTENT_URI with /42 appended, so only observers of
     * that task's comment list are told.
     */
    private void notifyCommentChanged(long task_server_id){
        Uri listUri = ContentUris.withAppendedId(Comment.LIST_CONTENT_URI,task_server_id);
        mContext.getContentResolver().notifyChange(listUri,null);
    }

    /**
     * URIs are matched by string prefix, so an item URI such as a task URI with /5 appended hits
     * its collection's group. A user write fires the first two groups; the second returns after
     * notifying.
     */
    private void notifyChangeIfNeed(String uri){
        // Compared as strings, so both collection URIs and their /id forms match by prefix.
        String listTaskUri = ListTask.CONTENT_URI.toString();
        String taskUri = Task.CONTENT_URI.toString();
        String attachmentUri = Attachment.CONTENT_URI.toString();
        String userUri = User.CONTENT_URI.toString();
        String notifyUri = Notify.CONTENT_URI.toString();
        String relationUri = Relation.CONTENT_URI.toString();
        String localPbUri = LocalPhoneInfo.CONTENT_URI.toString();
        if (uri.startsWith(listTaskUri)||uri.startsWith(taskUri)
                || uri.startsWith(attachmentUri) || uri.startsWith(userUri)||uri.startsWith(notifyUri)) {
            mContext.getContentResolver().notifyChange(ListTask.CONTENT_URI, null);
            mContext.getContentResolver().notifyChange(ListTaskWithReceiver.CONTENT_URI, null);
        }
        if (uri.startsWith(userUri) || uri.startsWith(relationUri)) {
            mContext.getContentResolver().notifyChange(RelationUser.CONTENT_URI, null);
            mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactInfo.CONTENT_URI, "full"), null);
            return;
        }
        // Reached only when the user/relation check did not match; a local phone-book change
        // refreshes both the phone-book collection and the merged contact list.
        if(uri.startsWith(localPbUri)){
            mContext.getContentResolver().notifyChange(LocalPhoneInfo.CONTENT_URI,null);
            mContext.getContentResolver().notifyChange(Uri.withAppendedPath(ContactInfo.CONTENT_URI, "full"), null);
        }
    }

}
