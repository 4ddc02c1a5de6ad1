/*
 * Builds and migrates the app's SQLite schema through Android's SQLiteOpenHelper at schema version
 * 16. onCreate runs the table, index and view DDL, creating views after the tables they read. It
 * then seeds starter tasks, five bundled ringtones and an introductory task with a music
 * attachment. onUpgrade runs every versioned step whose threshold is above the stored version, in
 * ascending order, and reuses the same DDL strings and seeding helpers as onCreate. mContext is
 * shared by these paths to read resources and preferences and to start task downloads.
 */
package com.velberia.lighting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.lighting.R;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.List;
import java.util.Map;

public class LightingDBHelper extends SQLiteOpenHelper {

    /**
     * Passed to the super constructor; raising it makes the framework call onUpgrade with the
     * stored version. Each new migration must be guarded by oldVersion below the new value; for
     * example, a database at 13 runs the 14, 15 and 16 steps.
     */
    public static final int DB_VERSION = 16;
    private static final String TAG = "LightingDBHelper";

    /**
     * Columns typed LONG have no INT in their type name, so SQLite gives them NUMERIC rather than
     * INTEGER affinity; the same holds in the comment tables.
     */
    private static final String CREATE_REMINDER_TIME =
            "CREATE TABLE IF NOT EXISTS " + (ReminderTime.TABLE_NAME) + " (" + ("_id") + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ("taskId")
                    + " LONG," + ("time_flag") + " INTEGER," + ("remindeTime") + " LONG" + ");";

    /**
     * authorId is matched against user.server_id when the comment list view is built.
     */
    private static final String CREATE_COMMENT_TABLE =
            "CREATE TABLE IF NOT EXISTS " + (Comment.TABLE_NAME) + " (" + ("_id") + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ("comment_server_id") + " LONG," + ("task_server_id") + " LONG," + ("content") + " TEXT," + ("authorId")
                    + " LONG," + ("create_time") + " LONG," + ("state") + " INTEGER," + ("file_type") + " TEXT,"
                    + ("read_flag") + " INTEGER" + ");";

    /**
     * The left join with task_user yields one row per receiver, e.g. a task with three task_user
     * rows appears three times, each with its own receiverId. A task with no receivers appears
     * once with a null receiverId. Plain CREATE VIEW fails if the view exists, so the version 13
     * step drops it before re-running this.
     */
    private static final String CREATE_LIST_TASK_WITH_USERS =
            "CREATE VIEW " + ListTaskWithReceiver.VIEW_NAME + " AS " + "SELECT DISTINCT \n" + "    list_task_view.*,\n"
                    + "    task_user.user_id AS receiverId,\n" + "    relation.note_name AS note_name,\n"
                    + "    local_pb.note_name AS phone_note_name\n" + "FROM\n"
                    + "    (list_task_view\n"
                    + "    LEFT JOIN task_user ON list_task_view._id = task_user.task_id\n"
                    + "    LEFT JOIN relation ON receiverId = relation.friend_id \n"
                    + "    LEFT JOIN local_pb on receiverId = local_pb.server_id);";

    /**
     * Used by the version 9 step before recreating the view, since CREATE VIEW IF NOT EXISTS would
     * otherwise keep any existing definition.
     */
    private static final String DROP_COMMENT_LIST_VIEW =
            "DROP VIEW IF EXISTS " + Comment.LIST_VIEW + ";";

    /**
     * The inner select pairs each comment with the user row whose server_id equals authorId, so
     * comments without such a user are left out. The outer left join then adds files by
     * comment_id: a comment with two files gives two rows, and one with none gives null file
     * columns. The file name is exposed as file_name so it does not clash with the user's name
     * column.
     */
    private static final String CREATE_COMMENT_LIST_FILE_VIEW =
            "CREATE VIEW IF NOT EXISTS " + Comment.LIST_VIEW + " AS " + "SELECT " + Comment.LIST_VIEW + "._id,"
                    + Comment.LIST_VIEW + ".content," + Comment.LIST_VIEW + ".create_time,"
                    + Comment.LIST_VIEW + ".task_server_id," + Comment.LIST_VIEW + ".state,"
                    + Comment.LIST_VIEW + ".comment_server_id," + Comment.LIST_VIEW + ".read_flag,"
                    + Comment.LIST_VIEW + ".authorId," + Comment.LIST_VIEW + ".file_type,"
                    + Comment.LIST_VIEW + ".name," + Comment.LIST_VIEW + ".server_id," + Comment.LIST_VIEW + ".avatar,"
                    + Comment.LIST_VIEW + ".sex," + Comment.LIST_VIEW + ".phone,"
                    + DBCommentFile.TABLE_NAME + ".file_server_id," + DBCommentFile.TABLE_NAME + ".local_path,"
                    + DBCommentFile.TABLE_NAME + ".url," + DBCommentFile.TABLE_NAME + ".name AS file_name,"
                    + DBCommentFile.TABLE_NAME + ".length," + DBCommentFile.TABLE_NAME + ".thumbnail_url,"
                    + DBCommentFile.TABLE_NAME + ".type" + " "
                    + " FROM ( SELECT " + Comment.TABLE_NAME + ".*, "
                    + User.TABLE_NAME + ".* "
                    + " FROM " + Comment.TABLE_NAME
                    + ", " + User.TABLE_NAME + " " + " WHERE " + "authorId"
                    + " = " + User.TABLE_NAME + ".server_id" + " " + " ORDER BY "
                    + Comment.TABLE_NAME + ".create_time" + ") AS " + Comment.LIST_VIEW + " "
                    + " LEFT JOIN " + DBCommentFile.TABLE_NAME + " ON " + Comment.LIST_VIEW
                    + "._id" + "=" + DBCommentFile.TABLE_NAME + ".comment_id"
                    + ";";

    /**
     * comment_id holds the local comment _id, which is the key the comment list view joins on.
     */
    private static final String CREATE_COMMENT_FILE_TABLE = "CREATE TABLE IF NOT EXISTS " + (DBCommentFile.TABLE_NAME) + " (" +
            ("_id") + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ("file_server_id") + " LONG," +
            ("comment_id") + " LONG," +
            ("local_path") + " TEXT," +
            ("url") + " TEXT," +
            ("type") + " INTEGER," +
            ("name") + " TEXT," +
            ("length") + " LONG," +
            ("thumbnail_url") + " TEXT," +
            ("read_flag") + " INTEGER," +
            ("status") + " INTEGER," +
            ("comment_server_id") + " LONG," +
            ("seqNo") + " INTEGER" +
            ");";

    private static final String CREATE_TASK_EVENT_TALBE = "CREATE TABLE IF NOT EXISTS " + (TaskEvent.TABLE_NAME) + " (" + ("_id")
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ("taskId") + " LONG," + ("eventId") + " LONG" + ");";


    /**
     * Read by the seeding helpers for resources and the package name, by
     * clearLocalUserLastUpdateTime for preferences, and by the version 16 step to start downloads.
     */
    private Context mContext;

    /**
     * The name chooses the database file, and the cursor factory is null. Tables are not built
     * here; the framework calls onCreate or onUpgrade when the database is first opened.
     */
    public LightingDBHelper(Context c, String name) {
        super(c, name, null, DB_VERSION);
        mContext = c;
    }

    /**
     * Full current column set for new installs. Older databases gain relation_version in the
     * version 4 step and wps_user_id and wps_session_id in the version 10 step.
     */
    private String createUserTable = "CREATE TABLE IF NOT EXISTS `" + (User.TABLE_NAME) + "` (\n" +
            "  `_id` integer primary key autoincrement,\n" +
            "  `server_id` TEXT ,\n" +
            "  `country` TEXT ,\n" +
            "  `province` TEXT ,\n" +
            "  `city` TEXT ,\n" +
            "  `avatar` TEXT ,\n" +
            "  `email` TEXT ,\n" +
            "  `first_name` TEXT ,\n" +
            "  `last_name` TEXT ,\n" +
            "  `name` TEXT ,\n" +
            "  `sex` TEXT , \n" +
            "  `phone` TEXT , \n" +
            "  `postal` TEXT ,\n" +
            "  `address` TEXT ,\n" +
            "  `signature` TEXT, \n" +
            "  `easemob_id` TEXT, \n" +
            "  `easemob_psw` TEXT, \n" +
            "  `sync_key` TEXT,\n" +
            "  `token` TEXT,\n" +
            "  `relation_version` INTEGER default 0,\n" +
            "  `wps_user_id` TEXT,\n" +
            "  `wps_session_id` TEXT\n" +
            ")";
    /**
     * New installs get every column here. Upgraded databases receive the later columns through
     * ALTER TABLE: attachment_count in version 2, type in 8, emergency through complete_time,
     * sound_id and last_update_time in 9, notify_type in 11, and parent_id and localParentId in
     * 14.
     */
    private String createTaskTable = "CREATE TABLE IF NOT EXISTS `" + (Task.TABLE_NAME) + "` (\n" +
            "  `_id` integer primary key autoincrement,\n" +
            "  `server_id` TEXT default null,\n" +
            "  `creator` TEXT default null,\n" +
            "  `title` TEXT default null,\n" +
            "  `content` TEXT default null,\n" +
            "  `reminder_time` INTEGER ,\n" +
            "  `version` INTEGER ,\n" +
            "  `status` INTEGER ,\n" +
            "  `repeat` TEXT  ,\n" +
            "  `create_time` INTEGER  ,\n" +
            "  `sync_flag` TEXT ,\n" +
            "  `attachment_count` INTEGER ,\n" +
            "  `owner` TEXT,\n" +
            "  `type` INTEGER ,\n" +
            "  `emergency` INTEGER ,\n" +
            "  `calendar_type` INTEGER ,\n" +
            "  `unread_mark` INTEGER ,\n" +
            "  `end_time` INTEGER ,\n" +
            "  `complete_time` INTEGER, \n" +
            "  `sound_id` INTEGER, \n" +
            "  `last_update_time` INTEGER DEFAULT 0,\n" +
            "  `notify_type` INTEGER DEFAULT 0,\n" +
            "  `parent_id` INTEGER DEFAULT 0,\n" +
            "  `localParentId` INTEGER DEFAULT 0\n" +
            ")";
    /**
     * The values map to title ?, content ?, version -1, reminder_time 0, create_time ?, status 0,
     * sync_flag 0, leaving three placeholders for initTask.
     */
    private String insertInitialTask =
            new StringBuffer().append("insert into ").append(Task.TABLE_NAME).append(" ( ")
                    .append("title").append(",").append("content")
                    .append(",").append("version").append(",")
                    .append("reminder_time").append(",").append("create_time")
                    .append(",").append("status").append(",")
                    .append("sync_flag").append(") values (?,?,-1,0,?,0,0)")
                    .toString();

    /**
     * The values map to title ?, content ?, type 1, version -1, reminder_time 0, create_time ?,
     * creator ?, status 0, attachment_count 1, sync_flag 0. initCareTask binds the four
     * placeholders in that order. attachment_count starts at 1 to match the one attachment
     * initCareTask adds.
     */
    private String insertInitialCareTask =
            new StringBuffer().append("insert into ").append(Task.TABLE_NAME).append(" ( ")
                    .append("title").append(",").append("content")
                    .append(",").append("type").append(",").append("version")
                    .append(",").append("reminder_time").append(",").append("create_time")
                    .append(",").append("creator")
                    .append(",").append("status").append(",").append("attachment_count")
                    .append(",").append("sync_flag")
                    .append(") values (?,?,1,-1,0,?,?,0,1,0)")
                    .toString();

    /**
     * state is fixed at 0; the five placeholders are name, taskId, type, server_id and url.
     */
    private String insertInitialCareTaskAttachment =
            new StringBuffer().append("insert into ").append(Attachment.TABLE_NAME).append(" ( ")
                    .append("name").append(",").append("taskId")
                    .append(",").append("type").append(",")
                    .append("state").append(",").append("server_id")
                    .append(",").append("url")
                    .append(") values (?,?,?,0,?,?)")
                    .toString();

    /**
     * taskId holds the task's local _id, which updateAttachmentCount groups by. user_id reaches
     * older databases in the version 6 step.
     */
    private String createTaskAttachment = "CREATE TABLE IF NOT EXISTS `" + (Attachment.TABLE_NAME) + "` (\n" +
            "  `_id` integer primary key autoincrement,\n" +
            "  `name` TEXT ,\n" +
            "  `path` TEXT ,\n" +
            "  `tag` TEXT ,\n" +
            "  `taskId` INTEGER, \n" +
            "  `type` TEXT, \n" +
            "  `state` INTEGER, \n" +
            "  `server_id` TEXT, \n" +
            "  `size` INTEGER, \n" +
            "  `create_time` INTEGER, \n" +
            "  `url` TEXT, \n" +
            "  `user_id` INTEGER \n" +
            ")";
    private String createHolidayTable = "CREATE TABLE IF NOT EXISTS `" + (Holiday.TABLE_NAME) + "` (\n" +
            "  `_id` integer primary key autoincrement,\n" +
            "  `server_id` TEXT ,\n" +
            "  `content` TEXT ,\n" +
            "  `location` TEXT ,\n" +
            "  `version` INTEGER ,\n" +
            "  `time` TEXT ,\n" +
            "  `name` TEXT ,\n" +
            "  `update_time` TEXT   ,\n" +
            "  `invalid` INTEGER  ,\n" +
            "  `state` INTEGER default 0 \n" +
            ")";
    /**
     * name is NOT NULL UNIQUE, so inserting a second row with the same name raises a constraint
     * error.
     */
    private String createPhotoTable = "CREATE TABLE IF NOT EXISTS photo (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT NOT NULL UNIQUE, " +
            "remoteUrl TEXT, " +
            "localUrl TEXT, " +
            "type TEXT, " +
            "status INTEGER, " +
            "date INTEGER, " +
            "size INTEGER)";
    /**
     * One row per receiver of a task; list_task_view counts these rows per task_id.
     */
    private String createTaskUserTable = "CREATE TABLE IF NOT EXISTS " + (TaskUser.TABLE_NAME) + " (" + ("_id")
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ("task_id") + " INTEGER, " + ("user_id") + " TEXT, "
            + ("temp_user") + " TEXT, " + ("urge_count") + " INTEGER, " + ("reply")
            + " INTEGER, " + ("last_urge_time") + " INTEGER"
            + ")";
    /**
     * task_id is TEXT because list_task_view matches it against task.server_id rather than the
     * local _id.
     */
    private String createNotifyTable = "CREATE TABLE IF NOT EXISTS " + Notify.TABLE_NAME + " (" + "_id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "task_id" + " TEXT, " + "from_user"
            + " TEXT, " + "to_user" + " TEXT, " + "remind_count" + " INTEGER default 0 , "
            + "last_remind_time" + " INTEGER," + "reply" + " INTEGER default 0 , "
            + "last_reply_time" + " INTEGER ," + "owner" + " TEXT " + ")";

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and callers may
     * supply their own values.
     */
    private String createLocalPBTable = "CREATE TABLE IF NOT EXISTS " + (LocalPhoneInfo.TABLE_NAME) + " (" + ("_id")
            + " INTEGER PRIMARY KEY, " + ("phone") + " TEXT, " + ("name") + " TEXT, " + ("note_name") + " TEXT, "
            + ("server_id") + " TEXT, " + ("last_update_time") + " INTEGER" + ")";

    /**
     * Allows at most one local_pb row per phone value; a duplicate insert fails. Without IF NOT
     * EXISTS it can only run where the table is new, as in onCreate and the version 7 step.
     */
    private String createLocalPBIndex = "create unique index " + LocalPhoneInfo.TABLE_NAME + "_phone on "
            + LocalPhoneInfo.TABLE_NAME + "(phone)";

    /**
     * v_task unions two selects. Tasks whose type is not 2 or is null get receiver_count equal to
     * their task_user rows, e.g. three receivers give 3. Type 2 tasks get the number of child
     * tasks whose parent_id equals their server_id and that have a task_user row, e.g. two such
     * children give 2. The outer left join adds per-task notify data, with remind_count, reply and
     * r_user_id defaulting to 0 when no notify row exists.
     */
    private String createListTaskView = "CREATE VIEW list_task_view AS\n" +
            "    SELECT \n" +
            "        v_task.*,\n" +
            "        IFNULL(remind_count, 0) AS remind_count,\n" +
            "        IFNULL(reply, 0) AS reply,\n" +
            "        last_remind_time,\n" +
            "        IFNULL(r_user_id, 0) AS r_user_id\n" +
            "    FROM\n" +
            "        (SELECT \n" +
            "            task.*, IFNULL(receiver_count, 0) AS receiver_count\n" +
            "        FROM\n" +
            "            task\n" +
            "        LEFT JOIN (SELECT \n" +
            "            task_id, COUNT(1) AS receiver_count\n" +
            "        FROM\n" +
            "            task_user\n" +
            "        GROUP BY task_id) v_task_user ON v_task_user.task_id = task._id\n" +
            "        LEFT JOIN (SELECT \n" +
            "            task_id,\n" +
            "                remind_count,\n" +
            "                reply,\n" +
            "                last_remind_time,\n" +
            "                MAX(from_user) AS r_user_id\n" +
            "        FROM\n" +
            "            notify\n" +
            "        GROUP BY task_id) v_notify ON task.server_id = v_notify.task_id\n" +
            "            AND v_task_user.task_id = task._id\n" +
            "        WHERE\n" +
            "            type != 2 OR type IS NULL UNION SELECT \n" +
            "            task.*, IFNULL(parent_table.count, 0) AS receiver_count\n" +
            "        FROM\n" +
            "            task\n" +
            "        LEFT JOIN (SELECT \n" +
            "            parent_id, COUNT(parent_id) AS count\n" +
            "        FROM\n" +
            "            task\n" +
            "        WHERE\n" +
            "            parent_id != 0 AND parent_id IS NOT NULL\n" +
            "                AND task._id IN (SELECT \n" +
            "                    task_id\n" +
            "                FROM\n" +
            "                    task_user)\n" +
            "        GROUP BY parent_id) parent_table ON task.server_id = parent_table.parent_id\n" +
            "        WHERE\n" +
            "            type = 2) v_task\n" +
            "            LEFT JOIN\n" +
            "        (SELECT \n" +
            "            task_id,\n" +
            "                remind_count,\n" +
            "                reply,\n" +
            "                last_remind_time,\n" +
            "                MAX(from_user) AS r_user_id\n" +
            "        FROM\n" +
            "            notify\n" +
            "        GROUP BY task_id) v_notify ON v_task.server_id = v_notify.task_id";

    /**
     * Every local_pb row appears; rows whose server_id has no user get null user columns. pb_name
     * keeps the phonebook name apart from user.name.
     */
    private String createContactInfoView = "create view contact_info_view"
            + " as " + "select local_pb._id"
            + ",user.name,local_pb.note_name"
            + ",local_pb.name as pb_name,"
            + "local_pb.phone"
            + ",user.easemob_id ,user.avatar"
            + ",user.server_id,user.sex"
            + " from local_pb left join user"
            + " on local_pb.server_id = user.server_id";

    /**
     * friend_id is matched against user.server_id in the relation user view and against receiverId
     * in the task-with-receivers view.
     */
    private String createRelationTable = "CREATE TABLE IF NOT EXISTS " + (Relation.TABLE_NAME) + " ("
            + ("_id") + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ("owner_id") + " INTEGER, "
            + ("friend_id") + " INTEGER, "
            + ("note_name") + " TEXT, "
            + ("version") + " INTEGER default 0 , "
            + ("invalid") + " INTEGER,"
            + ("sync_flag") + " INTEGER,"
            + ("group_id") + " TEXT"
            + ")";

    /**
     * The inner join keeps only relations whose friend has a user row. _id comes from user, and
     * the other unqualified columns are unambiguous because relation shares only _id with user.
     * Plain CREATE VIEW is why the version 15 step drops the view first.
     */
    private String createRelationUserView = "create view " + RelationUser.VIEW_NAME
            + " as "
            + "select user._id as _id , "
            + "server_id"
            + " , country , province ,city"
            + ",avatar,email ,first_name"
            + " , last_name , name , sex,"
            + "phone,postal , address"
            + " ,signature , easemob_id ,"
            + "easemob_psw , sync_key , token"
            + "  , relation_version ,"
            + "note_name ,version,invalid"
            + ",sync_flag,group_id"
            + ", "
            + "owner_id"
            + "   " +
            "from (" +
            "relation"
            + " inner join  user ON user.server_id = "
            + "relation.friend_id" +
            ")";

    private String createSoundTable = "CREATE TABLE IF NOT EXISTS " + (Sound.TABLE_NAME) + " (" + ("_id")
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ("asset_name") + " TEXT, "
            + ("title") + " TEXT, "
            + ("url") + " TEXT" + ")";

    /**
     * Three placeholders: asset_name, title and url, filled by initAssetSound.
     */
    private String insertAssetSound =
            new StringBuffer().append("insert into ").append(Sound.TABLE_NAME).append(" ( ")
                    .append("asset_name").append(",").append("title")
                    .append(",").append("url")
                    .append(") values (?,?,?)")
                    .toString();

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first so that each CREATE VIEW below follows the tables it reads. For
        // example, list_task_view follows task, task_user and notify, and the task-with-receivers
        // view follows list_task_view, relation and local_pb.
        db.execSQL(createUserTable);
        db.execSQL(createTaskTable);
        db.execSQL(createTaskAttachment);
        db.execSQL(createHolidayTable);
        db.execSQL(createPhotoTable);
        db.execSQL(createTaskUserTable);
        db.execSQL(createNotifyTable);
        db.execSQL(createLocalPBTable);
        db.execSQL(createLocalPBIndex);
        db.execSQL(createContactInfoView);
        db.execSQL(createListTaskView);
        db.execSQL(createRelationTable);
        db.execSQL(createRelationUserView);
        db.execSQL(CREATE_REMINDER_TIME);
        db.execSQL(CREATE_COMMENT_TABLE);
        db.execSQL(CREATE_LIST_TASK_WITH_USERS);
        db.execSQL(CREATE_COMMENT_FILE_TABLE);
        db.execSQL(CREATE_COMMENT_LIST_FILE_VIEW);
        db.execSQL(createSoundTable);
        db.execSQL(CREATE_TASK_EVENT_TALBE);

        // Seeding runs only after all DDL, because the inserts need the task, attachment and sound
        // tables.
        initTask(db);
        initAssetSound(db);
        initCareTask(db);
    }

    /**
     * Inserts one task per non-empty string in the init_task_contents array. All of them share one
     * create_time string, which INTEGER affinity stores as a number.
     */
    private void initTask(SQLiteDatabase db) {
        String ct = String.valueOf(System.currentTimeMillis());
        String[] tips = mContext.getResources().getStringArray(R.array.init_task_contents);
        for (String tip : tips) {
            if (!TextUtils.isEmpty(tip)) {
                // the title is the first line of the content
                String title = tip;
                // indexOf returns -1 when there is no newline, so the whole text stays as the
                // title. For "Buy milk\nTwo litres" the index is 8 and the title is "Buy milk".
                int index = title.indexOf("\n");
                if (index >= 0) {
                    title = title.substring(0, index);
                }
                Object[] bindArgs = new Object[]{title, tip, ct};
                db.execSQL(insertInitialTask, bindArgs);
            }
        }
    }

    /**
     * Inserts one type 1 task with the same text as title and content and the package name as
     * creator. It then finds that row's _id by matching title and create_time, so the attachment
     * can point at it. If no row is found, no attachment is inserted.
     */
    private void initCareTask(SQLiteDatabase db) {
        String ct = String.valueOf(System.currentTimeMillis());
        String tip = mContext.getString(R.string.init_care_task_content);
        Object[] bindArgs =
                new Object[] {tip, tip, ct, mContext.getPackageName()};
        db.execSQL(insertInitialCareTask, bindArgs);
        Cursor query =
                db.query(Task.TABLE_NAME, new String[] {"_id"}, "title" + "= ? and "
                        + "create_time" + "= ?", new String[] {tip, ct}, null, null, null);
        if (query != null && query.moveToNext()) {
            long task_id = query.getLong(0);
            query.close();

            // The bound values are name, the task _id as a string, the enum's string form as type,
            // the package name as server_id, and the url.
            bindArgs =
                    new Object[] {"LightingIntroduce.m4a", "" + task_id,
                            Attachment.TYPE.MUSIC.toString(), mContext.getPackageName(),
                            "http://media.example/745f/a2769e1b16c99475ad55dda8ad60745f"};
            db.execSQL(insertInitialCareTaskAttachment, bindArgs);
        }
    }

    /**
     * Inserts ringtone_1.ogg to ringtone_5.ogg with titles taken from indices 0 to 4 of
     * default_ringtone_names. The array needs at least five entries, or an
     * ArrayIndexOutOfBoundsException is thrown. The version 9 step also calls this, right after
     * creating the sound table.
     */
    private void initAssetSound(SQLiteDatabase db) {
        String[] sounds = mContext.getResources().getStringArray(R.array.default_ringtone_names); // 铃声名称
        String asset_name = "ringtone_1.ogg";
        Object[] bindArgs =
                new Object[]{asset_name, sounds[0],
                        Sound.getAssetSoundURL(asset_name)};
        db.execSQL(insertAssetSound, bindArgs);

        asset_name = "ringtone_2.ogg";
        bindArgs = new Object[]{asset_name, sounds[1],
                Sound.getAssetSoundURL(asset_name)};
        db.execSQL(insertAssetSound, bindArgs);

        asset_name = "ringtone_3.ogg";
        bindArgs = new Object[]{asset_name, sounds[2],
                Sound.getAssetSoundURL(asset_name)};
        db.execSQL(insertAssetSound, bindArgs);

        asset_name = "ringtone_4.ogg";
        bindArgs = new Object[]{asset_name, sounds[3],
                Sound.getAssetSoundURL(asset_name)};
        db.execSQL(insertAssetSound, bindArgs);

        asset_name = "ringtone_5.ogg";
        bindArgs = new Object[]{asset_name, sounds[4],
                Sound.getAssetSoundURL(asset_name)};
        db.execSQL(insertAssetSound, bindArgs);
    }


    /**
     * Steps accumulate and only oldVersion is consulted, so a database at 8 runs the 9 through 16
     * blocks in order. The framework wraps this method and the version write in one transaction,
     * so an uncaught exception leaves the stored version unchanged. ALTER TABLE ADD throws if the
     * column already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "attachment_count" + " INTEGER");
        }
        // Fills the attachment_count column added by the version 2 block, which precedes this one
        // in the same run.
        if (oldVersion < 3) {
            updateAttachmentCount(db);
        }
        if (oldVersion < 4) {
            db.execSQL(createRelationTable);
            db.execSQL("alter table " + User.TABLE_NAME + " add "
                    + "relation_version" + " INTEGER");
        }
        // The view reads relation, which the version 4 block creates earlier in the same run when
        // coming from below 4.
        if (oldVersion < 5) {
            db.execSQL(createRelationUserView);
        }
        if (oldVersion < 6) {
            db.execSQL("alter table " + Attachment.TABLE_NAME + " add "
                    + "user_id" + " INTEGER");
        }
        // The index and contact view follow the table because both need local_pb.
        if (oldVersion < 7) {
            db.execSQL(createLocalPBTable);
            db.execSQL(createLocalPBIndex);
            db.execSQL(createContactInfoView);
        }
        // After adding the type column and the reminder table, this resets the stored last-update
        // time to 0 for each user with a non-null easemob_psw.
        if (oldVersion < 8) {
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "type" + " INTEGER");
            db.execSQL(CREATE_REMINDER_TIME);
            clearLocalUserLastUpdateTime(db);
        }
        // The order inside this block matters. The comment file table is created before the
        // comment list view is dropped and rebuilt, because the new view joins it. The sound table
        // is created before initAssetSound inserts into it.
        if (oldVersion < 9) {
            db.execSQL(CREATE_COMMENT_TABLE);
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "emergency" + " INTEGER");
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "calendar_type" + " INTEGER");
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "unread_mark" + " INTEGER");
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "end_time" + " INTEGER");
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "complete_time" + " INTEGER");
            db.execSQL(CREATE_LIST_TASK_WITH_USERS);
            clearLocalUserLastUpdateTime(db);

            db.execSQL(CREATE_COMMENT_FILE_TABLE);
            db.execSQL(DROP_COMMENT_LIST_VIEW);
            db.execSQL(CREATE_COMMENT_LIST_FILE_VIEW);
            db.execSQL(createSoundTable);
            initAssetSound(db);
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "sound_id" + " INTEGER");
            db.execSQL(CREATE_TASK_EVENT_TALBE);
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "last_update_time" + " INTEGER");
        }
        if (oldVersion < 10) {
            db.execSQL("alter table " + User.TABLE_NAME + " add "
                    + "wps_user_id" + " TEXT ");
            db.execSQL("alter table " + User.TABLE_NAME + " add "
                    + "wps_session_id" + " TEXT ");
        }
        if (oldVersion < 11) {
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "notify_type" + " INTEGER");
        }
        // Existing databases get the care task here, while new installs get it from onCreate, so
        // each database is seeded once.
        if(oldVersion < 12){
            initCareTask(db);
        }
        // The existing view is dropped first because CREATE_LIST_TASK_WITH_USERS has no IF NOT
        // EXISTS.
        if(oldVersion < 13) {
            db.execSQL("DROP VIEW IF EXISTS " + ListTaskWithReceiver.VIEW_NAME + ";");
            db.execSQL(CREATE_LIST_TASK_WITH_USERS);
        }
        // DEFAULT 0 makes existing task rows read 0 for both new columns.
        if(oldVersion < 14) {
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "parent_id" + " INTEGER DEFAULT 0;");
            db.execSQL("alter table " + Task.TABLE_NAME + " add "
                    + "localParentId" + " INTEGER DEFAULT 0;");
        }
        // Drop then recreate, because createRelationUserView uses plain CREATE VIEW.
        if(oldVersion < 15) {
            db.execSQL("DROP VIEW IF EXISTS " + RelationUser.VIEW_NAME + ";");
            db.execSQL(createRelationUserView);
        }
        // Rebuilds the task list view with the current definition; createListTaskView also lacks
        // IF NOT EXISTS.
        if(oldVersion < 16) {
            db.execSQL("DROP VIEW IF EXISTS " + ListTask.VIEW_NAME + ";");
            db.execSQL(createListTaskView);
        }
        // Reads _id and server_id of type 2 tasks; only server_id at column 1 is used. The count
        // check skips the download call when no type 2 tasks exist. Rows with an empty server_id
        // are skipped, so an all-empty result passes an empty string.
        if(oldVersion < 16) {
            // download again all type 2 tasks that have a server id
            Cursor c = db.query(Task.TABLE_NAME, new String[] {"_id", "server_id"}, "type" + "=?", new String[]{String.valueOf(2)}, null, null, null);
            if(c != null) {
                try {
                    int count = c.getCount();
                    if(count > 0) {
                        List<String> serverIds = Lists.newArrayList();
                        while(c.moveToNext()) {
                            String serverId = c.getString(1);
                            if(!TextUtils.isEmpty(serverId)) {
                                serverIds.add(serverId);
                            }
                        }

                        // Rows with server_id "s1", null and "s2" produce "s1,s2".
                        String allServerIds = Joiner.on(",").join(serverIds);
                        CommonUtil.downloadTasks(mContext, allServerIds);
                    }
                } catch (SQLiteException e) {
                    // Leaves onUpgrade, while finally still closes the cursor. This is the last
                    // step, so no later migration is skipped.
                    return;
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * For each user row with a non-null easemob_psw, sets that server_id's last-update time in
     * MailPrefs to 0. A null db does nothing, and a SQLiteException while reading is logged rather
     * than rethrown.
     */
    private void clearLocalUserLastUpdateTime(SQLiteDatabase db) {
        if (null != db) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append("server_id").append(" FROM ")
                    .append(User.TABLE_NAME).append(" where ").append("easemob_psw").append(" is not null");
            Cursor cursor = db.rawQuery(sql.toString(), null);
            if (null != cursor) {
                try {
                    while (cursor.moveToNext()) {
                        String serverId = cursor.getString(0);
                        MailPrefs.get(mContext).setLastUpdateTime(serverId, 0L);
                    }
                } catch (SQLiteException e) {
                    LogUtils.e(TAG, e.getMessage());
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Works in two phases. It first reads attachment counts grouped by taskId into a map, e.g.
     * attachments with taskId 5, 5 and 7 give {5=2, 7=1}, and closes the cursor. It then writes
     * each count to the matching task inside a transaction. Tasks without attachments are not in
     * the map and keep their current value.
     */
    private void updateAttachmentCount(SQLiteDatabase db) {
        if (db != null) {
            Map<Long, Integer> taskIdCountMap = Maps.newHashMap();
            Cursor cursor =
                    db.rawQuery("SELECT " + "taskId" + ", "
                            + "COUNT(*) FROM ATTACHMENT GROUP BY " + "taskId", null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long task_id = cursor.getLong(0);
                        int count = cursor.getInt(1);
                        taskIdCountMap.put(task_id, count);
                    }
                } catch (SQLiteException e) {
                    LogUtils.e(TAG, e.getMessage());
                } finally {
                    cursor.close();
                }
            }
            // This transaction nests inside the one the framework holds around onUpgrade. Under
            // Android's nesting rule, ending it without marking it successful also rolls back the
            // outer transaction.
            db.beginTransaction();
            try {
                for (Map.Entry<Long, Integer> entry : taskIdCountMap.entrySet()) {
                    long task_id = entry.getKey().longValue();
                    int count = entry.getValue().intValue();
                    ContentValues cv = new ContentValues();
                    cv.put("attachment_count", count);
                    int result =
                            db.update(Task.TABLE_NAME, cv, "_id" + " = ? ",
                                    new String[] {String.valueOf(task_id) });
                    // A result of 0 means no task has that _id, i.e. the attachments point at a
                    // missing task.
                    LogUtils.w(TAG, "update attachment count: " + result + ":" + task_id + ": "
                            + count);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }
}
