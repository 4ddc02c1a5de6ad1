/*
 * Turns a cursor of task groups into an expandable list. Each group's children come from a SQL
 * selection built from the group's category, the signed-in user's server id and date ranges
 * counted from local midnight. Group rows show a title, a child count and an indicator image.
 * Child rows are either swipeable task items or one activity view that lists share tasks kept in
 * preferences. The adapter also tells the reorder animation helper where a task row should end up,
 * keeps a per-group click status for the pinned header, and saves a list of topped user ids as a
 * comma-separated preference. setListView sets mListView and mReciprocateAnimHelper, which header
 * state, destination lookups and the child click listeners all use.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskGroupPatternController;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.ListTaskWithReceiver;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.TaskCategory;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.ShareTask;
import com.velberia.lighting.ui.GroupViewHolder;
import com.velberia.lighting.ui.view.IAnimationStatus;
import com.velberia.lighting.ui.view.PinnedHeaderExpandableListView;
import com.velberia.lighting.ui.view.ReciprocateAnimHelper;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.ui.view.TaskItemActivityView;
import com.velberia.lighting.ui.view.TaskItemView;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.thirdparty.AnimatedExpandableListView.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves three callers: the animated expandable list through the cursor-tree adapter methods, the
 * pinned header through HeaderAdapter, and ReciprocateAnimHelper through ICustomLocation, which
 * asks for destination indexes and flat positions.
 */
public class TaskCursorTreeAdapter extends AnimatedExpandableListView.AnimatedExpandableListCursorTreeAdapter
        implements PinnedHeaderExpandableListView.HeaderAdapter, SwipeHelper.ActionListener,
        ReciprocateAnimHelper.ICustomLocation {

    private static String TAG = TaskCursorTreeAdapter.class.getSimpleName();

    /**
     * Sort order for every child query: status ascending, so status 0 rows (the UNDONE filter
     * value) come before status 1 rows, then the latest reminder first, then the newest created
     * first.
     */
    private static String ORDER_BY = "status ASC ,"
            + "reminder_time DESC ," + "create_time"
            + " DESC ";

    /**
     * Child view type values returned by getRealChildType; both must stay below
     * getRealChildTypeCount, which is 2.
     */
    private static int CHILD_TYPE_TASK_ITEM = 0;

    private static int CHILD_TYPE_ACTIVITY_ITEM = 1;

    /**
     * Maps a group position to the click status the pinned header stores through
     * setGroupClickStatus; positions never stored read back as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();

    /**
     * Duration handed to every ReciprocateAnimHelper call and to star marking, so all swipe
     * actions animate for the same length.
     */
    private final int ANIMATION_LENGTH = 500;

    private ReciprocateAnimHelper mReciprocateAnimHelper;

    private IAnimationStatus mItemAnimationStatus;

    private Context mContext;

    private PinnedHeaderExpandableListView mListView;

    private ImageView mMoveImage;

    /**
     * List item height in pixels, read from the list_item_height dimension in the constructor.
     */
    private float ANIMATION_VIEW_HEIGHT = 0;

    private float mGroupViewHeight = 0;

    /**
     * Handed to TaskItemView.fillData for each bound task row, so a change takes effect on the
     * next bind.
     */
    private int mGroupMode = 0;

    /**
     * User ids of groups pinned to the top; loaded from preferences at construction, toggled by
     * the group header's top button and written back after each toggle.
     */
    private ArrayList<Integer> mTopGroups = new ArrayList<Integer>();

    private IGroupChanged mGroupChangedListener;

    /**
     * Callback fired after the topped-group list has been changed and saved, so the owner can
     * reload the group cursor in the new order.
     */
    public interface IGroupChanged {
        void groupChanged();
    }

    /**
     * Reads the pixel sizes, loads the saved topped groups, then asks UserService to pull the top
     * share list; success triggers a redraw, and failure is ignored so the list keeps what it
     * already shows.
     */
    public TaskCursorTreeAdapter(Cursor cursor, Context ctx, boolean autoRequery) {
        super(cursor, ctx, autoRequery);
        mContext = ctx;
        ANIMATION_VIEW_HEIGHT = mContext.getResources().getDimension(
                R.dimen.list_item_height);
        mGroupViewHeight = ctx.getResources().getDimension(
                R.dimen.group_header_height);
        getTopGroupValues();
        UserService.getInstance(mContext).pullTopShareList(new Callback() {
            @Override
            public void success(Object o, Response response) {
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Same as the three-argument constructor with autoRequery set to true.
     */
    public TaskCursorTreeAdapter(Cursor cursor, Context ctx) {
        this(cursor, ctx, true);
    }

    /**
     * Builds the animation helper with this adapter as its location callback, so the helper can
     * call getDownDestination, getFinalDestination and the other ICustomLocation methods; it must
     * run before any child row is clicked.
     */
    public void setListView(PinnedHeaderExpandableListView listView) {
        mListView = listView;
        mReciprocateAnimHelper = new ReciprocateAnimHelper(mContext, listView,
                ANIMATION_LENGTH, this);
    }

    /**
     * The image and status listener used for item move animations; setItemAnimating passes its
     * flag only to the status listener and does nothing while that is null.
     */
    public void setItemAnimationParam(ImageView image, IAnimationStatus animationMove) {
        mMoveImage = image;
        mItemAnimationStatus = animationMove;
    }

    public void setGroupMode(int groupMode) {
        mGroupMode = groupMode;
    }

    public void setGroupChangedListener(IGroupChanged groupChangedListener) {
        mGroupChangedListener = groupChangedListener;
    }

    @Override
    public int getRealChildTypeCount() {
        return 2;
    }

    /**
     * Only group position 0 reports the activity type; newChildView picks the view class from the
     * cursor's column count instead.
     */
    @Override
    public int getRealChildType(int groupPosition, int childPosition) {
        // 首组是活动
        return groupPosition == 0 ? CHILD_TYPE_ACTIVITY_ITEM : CHILD_TYPE_TASK_ITEM;
    }

    /**
     * Builds a WHERE clause and a matching argument list for the group's category, then queries
     * synchronously on the calling thread. Every "?" is added together with its argument, so the
     * two stay in the same order. For example, UNDONE with server id "42" gives "parent_id = 0 AND
     * localParentId = 0  AND status=? AND sync_flag!=?  AND owner=?" with arguments "0", "3",
     * "42". ACTIVITY groups skip the query and get a one-row in-memory cursor.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Cursor getChildrenCursor(Cursor groupCursor) {

        // Columns of the group cursor as read here: 2 is the TaskCategory ordinal and 0 is the
        // user id of USER groups.
        Cursor itemCursor = getGroup(groupCursor.getPosition());
        Log.d(TAG, itemCursor.getString(itemCursor.getColumnIndex("name")));
        String typeSection = "";
        String markDoneSection = "";
        String creatorSection = "";
        String timeSection = "";
        // Local midnight of the current day; every date range below counts from this instant.
        Calendar today = DateUtils.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // A null server id switches the creator tests to IS NULL or IS NOT NULL forms that need no
        // argument.
        String serverId = MailPrefs.get(mContext).getLatestUserServerID();
        int type = itemCursor.getInt(2);
        int userId = -1;
        long beginTime;
        long endTime;
        // The ordinal indexes TaskCategory.values(), so a stored type outside that range throws
        // ArrayIndexOutOfBoundsException. Categories without a case here, ACTIVITY among them, add
        // no section.
        switch (TaskCategory.values()[type]) {
            case SEND:
                // Shared tasks (at least one receiver) created by the current user.
                typeSection = "receiver_count > 0 ";
                if (serverId == null) {
                    creatorSection = "creator IS null ";
                } else {
                    creatorSection = "creator=? ";
                }
                break;
            case RECEIVE:
                // Shared tasks created by someone other than the current user.
                typeSection = "receiver_count > 0 ";
                if (serverId == null) {
                    creatorSection = "creator IS NOT null ";
                } else {
                    creatorSection = "creator!=? ";
                }
                break;
            case PERSONAL:
                // Tasks without receivers created by the current user.
                typeSection = "receiver_count <= 0 ";
                if (serverId == null) {
                    creatorSection = "creator IS null ";
                } else {
                    creatorSection = "creator=? ";
                }
                break;
            case DONE:
                markDoneSection = String.valueOf(1);
                break;
            case UNDONE:
                markDoneSection = String.valueOf(0);
                break;
            case OVERDUE:
                // Tasks with a due time before today's midnight; a value of 0 or below means no
                // due date and is left out.
                timeSection = "end_time > 0 "
                        + "AND end_time < " + today.getTimeInMillis();
                break;
            case NO_DATE:
                timeSection = "(end_time<=0 "
                        + "OR end_time IS NULL)";
                break;
            case TODAY:
                // From today's midnight, inclusive, to tomorrow's midnight, exclusive.
                beginTime = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, 1);
                endTime = today.getTimeInMillis();
                timeSection = "end_time < " + endTime
                        + " AND end_time >= " + beginTime;
                break;
            case TOMORROW:
                // With today on the 10th, this covers the 11th at 00:00, inclusive, up to the 12th
                // at 00:00, exclusive.
                today.add(Calendar.DAY_OF_MONTH, 1);
                beginTime = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, 1);
                endTime = today.getTimeInMillis();
                timeSection = "end_time < " + endTime
                        + " AND end_time >= " + beginTime;
                break;
            case THIS_MONTH:
                // Starts at the day after tomorrow, so tasks already shown under TODAY and
                // TOMORROW are not listed twice.
                today.add(Calendar.DAY_OF_MONTH, 2);
                beginTime = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, -2);
                // Step back to today before moving to day 1, so a day-after-tomorrow that already
                // falls in next month cannot shift the month end forward. With today on the 10th,
                // this range runs from the 12th at 00:00, inclusive, up to the 1st of next month,
                // exclusive.
                today.set(Calendar.DAY_OF_MONTH, 1);
                today.add(Calendar.MONTH, 1);
                endTime = today.getTimeInMillis();
                timeSection = "end_time < " + endTime
                        + " AND end_time >= " + beginTime;
                break;
            case NEXT_MONTH:
                // Same start as THIS_MONTH, but ends at the first of the month after next: with
                // today on 10 March, it runs from 12 March up to 1 May, exclusive.
                today.add(Calendar.DAY_OF_MONTH, 2);
                beginTime = today.getTimeInMillis();
                today.add(Calendar.DAY_OF_MONTH, -2);
                today.set(Calendar.DAY_OF_MONTH, 1);
                today.add(Calendar.MONTH, 2);
                endTime = today.getTimeInMillis();
                timeSection = "end_time < " + endTime
                        + " AND end_time >= " + beginTime;
                break;
            case FUTURE_NOT_INCLUDE_THIS_MONTH:
                // From the first of next month on, with no upper bound: with today on 10 March,
                // end_time must be on or after 1 April at 00:00.
                today.set(Calendar.DAY_OF_MONTH, 1);
                today.add(Calendar.MONTH, 1);
                beginTime = today.getTimeInMillis();
                timeSection = "end_time >= " + beginTime;
                break;
            case FUTURE_NOT_INCLUDE_NEXT_MONTH:
                // From the first of the month after next on: with today on 10 March, end_time must
                // be on or after 1 May at 00:00.
                today.set(Calendar.DAY_OF_MONTH, 1);
                today.add(Calendar.MONTH, 2);
                beginTime = today.getTimeInMillis();
                timeSection = "end_time >= " + beginTime;
                break;
            case USER:
                // For USER groups column 0 holds the person's id; 0 stands for tasks with no
                // creator, and other ids are matched against creator and receiverId further down.
                userId = itemCursor.getInt(0);
                break;
        }

        StringBuilder sbSelection = new StringBuilder();
        ArrayList<String> selectArgs = new ArrayList<String>();
        // Every query lists only top-level tasks, whatever the category.
        sbSelection.append("parent_id = 0 AND localParentId = 0 ");

        if (!TextUtils.isEmpty(markDoneSection)) {
            sbSelection.append(" AND ");
            sbSelection.append("status=? ");
            selectArgs.add(markDoneSection);
        }

        if (!TextUtils.isEmpty(creatorSection)) {
            if (sbSelection.length() > 0) {
                sbSelection.append(" AND ");
            }
            sbSelection.append(creatorSection);
            // Binds the id only when the creator test chosen above is "creator=?" or "creator!=?";
            // the IS NULL forms have no placeholder.
            if (serverId != null) {
                selectArgs.add(serverId);
            }
        }

        if (!TextUtils.isEmpty(typeSection)) {
            if (sbSelection.length() > 0) {
                sbSelection.append(" AND ");
            }
            sbSelection.append(typeSection);
        }

        if (TextUtils.isEmpty(markDoneSection)) {
            if (sbSelection.length() > 0) {
                sbSelection.append(" AND ");
            }
            // Unless a status category was chosen, only rows with status below 1 pass this clause.
            sbSelection.append("status<?");
            selectArgs.add(String.valueOf(1));
        }

        if (sbSelection.length() > 0) {
            sbSelection.append(" AND ");
        }
        // Rows whose sync_flag equals 3 are left out of every category.
        sbSelection.append("sync_flag!=? ");
        selectArgs.add(String.valueOf(3));

        sbSelection.append(" AND ");
        // Null and empty server ids both take the IS NULL path here.
        if (TextUtils.isEmpty(serverId)) {
            sbSelection.append("owner IS NULL ");
        } else {
            sbSelection.append("owner=? ");
            selectArgs.add(serverId);
        }

        if (!TextUtils.isEmpty(timeSection)) {
            sbSelection.append(" AND ");
            sbSelection.append(timeSection);
        }

        // Own id: tasks the user created that have no receiver or name the user as receiver. Any
        // other id: tasks that person created or received. With server id "42" and group user 42,
        // the clause is "creator =? AND (receiverId IS NULL OR receiverId =?)" with "42" bound
        // twice. Integer.valueOf throws NumberFormatException if the server id is not numeric.
        if (userId != -1) {
            sbSelection.append(" AND ");
            if (userId == 0) {
                sbSelection.append("creator IS NULL ");
            } else {
                if (!TextUtils.isEmpty(serverId) && userId == Integer.valueOf(serverId)) {
                    sbSelection.append("creator =? AND " +
                            "(receiverId" +
                            " IS NULL OR receiverId =?) ");
                    selectArgs.add(String.valueOf(userId));
                    selectArgs.add(String.valueOf(userId));
                } else {
                    sbSelection.append("(creator =? " +
                            "OR receiverId=?) ");
                    selectArgs.add(String.valueOf(userId));
                    selectArgs.add(String.valueOf(userId));
                }
            }
        }

        Cursor childrenCursor = null;

        if (TaskCategory.values()[type] == TaskCategory.ACTIVITY) {
            // ACTIVITY gets a single row with _id 1 and the category name; its two columns match
            // neither task projection, so newChildView builds an activity view for it.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                    "_id", "type"});
            matrixCursor.addRow(new Object[]{Long.valueOf(1),
                    TaskCategory.values()[type].toString()});
            childrenCursor = matrixCursor;
        } else {
            CursorLoader cl;
            // Only USER groups filter on receiverId, so they query the view with receiver columns;
            // every other group uses the plain task table.
            if (userId != -1) {
                cl = new CursorLoader(mContext,
                        ListTaskWithReceiver.CONTENT_URI,
                        ListTaskWithReceiver.CONTENT_PROJECTION,
                        sbSelection.toString(), selectArgs.toArray(new String[0]),
                        ORDER_BY);
            } else {
                cl = new CursorLoader(mContext, ListTask.CONTENT_URI,
                        ListTask.CONTENT_PROJECTION,
                        sbSelection.toString(), selectArgs.toArray(new String[0]),
                        ORDER_BY);
            }
            try {
                // loadInBackground runs the query right here, on the calling thread. If it throws,
                // the stack trace is printed and null is returned; moveToFirst puts a non-empty
                // result on its first row.
                childrenCursor = cl.loadInBackground();
                Log.d(TAG, "childCursor " + childrenCursor.getCount());
                childrenCursor.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return childrenCursor;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor,
                                boolean isExpanded, ViewGroup parent) {

        // Inflated without a parent; the holder and all content are set up in bindGroupView.
        return LayoutInflater.from(mContext).inflate(
                R.layout.main_listview_group, null);
    }

    /**
     * Fills the group header: a title from the category, or from the user for USER groups, a child
     * count, the top button for other users' groups, and the expanded or collapsed title and
     * indicator.
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor,
                                 boolean isExpanded) {
        // The group cursor is positioned on this group, so its position is the group position used
        // for the child count and GroupInfo.
        int groupPosition = cursor.getPosition();
        int childCount = getRealChildrenCount(groupPosition);
        GroupViewHolder holder;
        if (view.getTag() != null) {
            holder = (GroupViewHolder) view.getTag();
        } else {
            holder = new GroupViewHolder(view);
            view.setTag(holder);
        }
        String title;
        int type = cursor.getInt(2);
        final int userId;
        String name = cursor.getString(4);

        String serverId = MailPrefs.get(context).getLatestUserServerID();
        userId = cursor.getInt(0);
        // The title is "me" for id 0 or the signed-in id. Otherwise it is the cached nickname, or
        // the bare id if the cache has no user, and a non-empty column 4 name replaces either.
        if (type == TaskCategory.USER.ordinal()) {
            if (userId == 0
                    || String.valueOf(userId).equalsIgnoreCase(serverId)) {
                title = context.getString(R.string.me);
            } else {
                User user = UserCache.getInstance().getUser(mContext,
                        String.valueOf(userId));
                if (user != null) {
                    title = user.mNickName;
                } else {
                    title = String.valueOf(userId);
                }
                if (!TextUtils.isEmpty(name)) {
                    title = name;
                }
            }
            // The top button appears for every user except the signed-in one and, when no one is
            // signed in, except id 0. With server id "42", group 0 shows the button and group 42
            // hides it.
            if (!String.valueOf(userId).equalsIgnoreCase(serverId)
                    && (!TextUtils.isEmpty(serverId) || userId != 0)) {
                holder.topLayout.setVisibility(View.VISIBLE);
                if (mTopGroups.contains(userId)) {
                    holder.topText.setText(R.string.group_toped);
                } else {
                    holder.topText.setText(R.string.top_group);
                }
                // The listener captures userId, so clicks on a recycled header act on whichever
                // group was bound last. The label text is only refreshed by the next bind.
                holder.topLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mTopGroups.contains(userId)) {
                            // Wrapping in Integer makes remove drop the value; an int argument
                            // would select the remove-by-index overload.
                            mTopGroups.remove(Integer.valueOf(userId));
                        } else {
                            mTopGroups.add(Integer.valueOf(userId));
                        }
                        writeTopGroupValues();
                        if (mGroupChangedListener != null) {
                            mGroupChangedListener.groupChanged();
                        }
                    }
                });
            } else {
                holder.topLayout.setVisibility(View.GONE);
            }
        } else {
            title = TaskGroupPatternController.getTypeData(
                    TaskCategory.values()[type], mContext);
            holder.topLayout.setVisibility(View.GONE);
        }

        // The activity group's children cursor holds one placeholder row, so its count is taken
        // from the saved share task list, and 0 when there is none.
        if (type == TaskCategory.ACTIVITY.ordinal()) {
            List<ShareTask> shareTasks =
                    ToDoSharedPreference.getInstance(mContext)
                            .getLatestShareTasks();
            if (shareTasks == null) {
                childCount = 0;
            } else {
                childCount = shareTasks.size();
            }
        }

        holder.expandGroupTitle.setText(title);
        holder.collapseGroupTitle.setText(title);
        holder.messageCount.setText(String.format(
                mContext.getString(R.string.group_count), childCount));

        AnimatedExpandableListView.GroupInfo groupInfo = getGroupInfo(groupPosition);
        if (isExpanded) {
            holder.expandGroupTitle.setVisibility(View.VISIBLE);
            // The other layout is hidden only when no expand animation runs and its alpha sits at
            // 0 or 1, so a fade in progress is not cut short.
            if (!groupInfo.animating && (holder.collapseLayout.getAlpha() == 0f
                    || holder.collapseLayout.getAlpha() == 1f)) {
                holder.collapseLayout.setVisibility(View.GONE);
            }
            if (type == TaskCategory.OVERDUE.ordinal()) {
                holder.groupIndicator
                        .setImageResource(R.drawable.list_group_indicator_past);
            } else {
                holder.groupIndicator
                        .setImageResource(R.drawable.list_group_indicator_normal);
            }
        } else {
            if (!groupInfo.animating && (holder.expandGroupTitle.getAlpha() == 0f
                    || holder.expandGroupTitle.getAlpha() == 1f)) {
                holder.expandGroupTitle.setVisibility(View.GONE);
            }
            holder.collapseLayout.setVisibility(View.VISIBLE);
            // Collapsed groups look through their children to choose the indicator; expanded ones
            // set it right away.
            updateGroupIndicator(groupPosition, holder.groupIndicator,
                    type == TaskCategory.OVERDUE.ordinal());
        }

    }

    /**
     * Checks the group's children for a value above 0 in column 16, first on the starting row and
     * then on each following row. If one is found the indicator shows the new-item image;
     * otherwise it shows the past image for overdue groups or the normal one. The scan moves the
     * shared children cursor forward, leaving it on the match or past the last row.
     */
    private void updateGroupIndicator(final int position, final ImageView groupIndicator,
                                      final boolean past) {
        // The child scan and the image update run on the main thread, because views may only be
        // touched there and the children cursor is also moved there while binding.
        Utility.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean bResult = false;
                Cursor cursor = getChild(position, 0);
                // The two-column activity cursor fails this check, so the activity group never
                // shows the new-item image.
                if (cursor != null && cursor.getColumnCount() > 16) {
                    if (cursor.getInt(16) > 0) {
                        bResult = true;
                    } else {
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(16) > 0) {
                                bResult = true;
                                break;
                            }
                        }
                    }
                }
                if (bResult) {
                    groupIndicator
                            .setImageResource(R.drawable.list_group_indicator_collpase_new);
                } else if (past) {
                    groupIndicator
                            .setImageResource(R.drawable.list_group_indicator_past);
                } else {
                    groupIndicator
                            .setImageResource(R.drawable.list_group_indicator_normal);
                }
            }
        });
    }

    @Override
    protected View newChildView(Context context, Cursor cursor,
                                boolean isLastChild, ViewGroup parent) {
        // A column count equal to either task projection's length means a real task row; any other
        // count, such as the activity placeholder, gets the activity view.
        if (cursor.getColumnCount() == ListTaskWithReceiver.CONTENT_PROJECTION.length
                || cursor.getColumnCount() == ListTask.CONTENT_PROJECTION.length) {
            return new TaskItemView(mContext, this);
        } else {
            return new TaskItemActivityView(mContext);
        }
    }

    @Override
    protected void bindChildView(final View view, Context context,
                                 Cursor cursor, boolean isLastChild) {
        if (view instanceof TaskItemView) {
            // Recycled rows may still show covers or a divider from an earlier animation, so they
            // are reset before fillData paints the task.
            view.findViewById(com.velberia.lighting.R.id.mark_done_cover)
                    .setVisibility(View.GONE);
            view.findViewById(com.velberia.lighting.R.id.below_content_cover)
                    .setVisibility(View.GONE);
            view.findViewById(com.velberia.lighting.R.id.under_content_cover)
                    .setVisibility(View.GONE);
            view.findViewById(com.velberia.lighting.R.id.above_content_cover)
                    .setVisibility(View.GONE);
            view.findViewById(R.id.item_divider).setVisibility(View.GONE);
            ((TaskItemView) view).fillData(cursor, mGroupMode);

            final View scrollView = view.findViewById(R.id.swipe_content);
            scrollView.clearAnimation();
            View innerView = view
                    .findViewById(com.velberia.lighting.R.id.swipe_content_inner_layout);
            // Rounded backgrounds follow the row's place in the group: 1 row gives the single
            // shape, otherwise top, bottom or middle by cursor position.
            if (cursor.getCount() == 1) {
                innerView
                        .setBackgroundResource(R.drawable.list_item_single_bg);
            } else if (cursor.isFirst()) {
                innerView.setBackgroundResource(R.drawable.list_item_top_bg);
            } else if (cursor.isLast()) {
                innerView
                        .setBackgroundResource(R.drawable.list_item_bottom_bg);
            } else {
                innerView
                        .setBackgroundResource(R.drawable.list_item_middle_bg);
            }

            View swipeLeftMenuView = view
                    .findViewById(R.id.swipe_left_menu);
            View starView = view.findViewById(R.id.star_button);
            // A row scrolled to 0 hides both side menus; a negative scroll keeps the left menu and
            // a positive one keeps the star.
            if (scrollView.getScrollX() <= 0) {
                swipeLeftMenuView.setVisibility(View.GONE);
            }
            if (scrollView.getScrollX() >= 0) {
                starView.setVisibility(View.GONE);
            }

            View doneView = view.findViewById(R.id.item_choose);
            View deleteView = view.findViewById(R.id.delete_menu);
            View shareView = view.findViewById(R.id.share_menu);

            Task task = ((TaskItemView) view).getTask();
            // Conference tasks cannot be shared, so the share button is disabled and shown with
            // its unavailable background.
            if (task.mType == Task.TaskType.TASK_TYPE_CONFERENCE) {
                shareView.setEnabled(false);
                shareView.setClickable(false);
                shareView.setBackgroundResource(R.drawable.list_item_share_btn_unable_bg);
            } else {
                shareView.setEnabled(true);
                shareView.setClickable(true);
                shareView.setBackgroundResource(R.drawable.list_item_share_btn_bg);
            }

            // Each listener reads the task from the view when clicked rather than capturing it
            // here, so a recycled row acts on the task it shows at that moment.
            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Task task = ((TaskItemView) view).getTask();
                    if (task != null) {
                        mReciprocateAnimHelper.uiDelete(mContext,
                                view, scrollView, task, ANIMATION_LENGTH);
                    }
                }
            });
            shareView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row scrolls back to its resting place before the share page opens with
                    // the task's server id; a failed scroll does nothing.
                    mReciprocateAnimHelper
                            .scrollToOriginalAndAction(scrollView,
                                    ANIMATION_LENGTH, new ReciprocateAnimHelper.ActionInterface() {

                                        @Override
                                        public void onSuccess() {

                                            Task task = ((TaskItemView) view)
                                                    .getTask();
                                            // 分享操作
                                            CommonUtil.openShareUrl(mContext, task.mServerId);
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                }
            });
            starView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Task task = ((TaskItemView) view).getTask();
                    if (task != null) {
                        CommonUtil.markStar(mContext, scrollView, task, ANIMATION_LENGTH);
                    }
                }
            });
            doneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Task task = ((TaskItemView) view).getTask();
                    if (task != null) {
                        mReciprocateAnimHelper.markDoneAnim(mContext,
                                view, scrollView, task, ANIMATION_LENGTH);
                    }
                }
            });
        } else if (view instanceof TaskItemActivityView) {
            TaskItemActivityView activityView = (TaskItemActivityView) view;
            List<ShareTask> shareTasks = ToDoSharedPreference
                    .getInstance(mContext).getLatestShareTasks();
            if (shareTasks != null) {
                activityView.fillData(shareTasks);
            }
        }

    }

    /**
     * Swipe actions are wired through the per-row listeners in bindChildView, so this callback has
     * no work.
     */
    @Override
    public void doAction(SwipeHelper.ActionType type, int position) {

    }

    /**
     * Fades the row out over 300; when the fade ends it resets the swipe scroll, so a reused view
     * starts closed, then deletes the task and syncs.
     */
    private void uiDelete(final Task task, final View view, final View v) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.scrollTo(0, 0);
                CommonUtil.deleteTaskAndSync(mContext, task);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        UiUtilities.animHideShowView(view, listener, 0, false, 300);
    }

    /**
     * Returns how many leading rows stay above the task once it is marked done. Rows of status 0
     * always count; status 1 rows count while column 9 is later than now, or equal to now with a
     * smaller id. Counting stops at the first row that fails. With statuses [0, 0, 1 older], the
     * result is 2. As a side effect, the task's create time is set to now.
     */
    @Override
    public int getDownDestination(Cursor cursor, Task task) {
        cursor.moveToFirst();
        int startIndex = 0;
        long time = cursor.getLong(9);
        task.mCreateTime = System.currentTimeMillis();
        int id = cursor.getInt(0);
        int status = cursor.getInt(7);
        if (status == 0
                || (status == 1 && time > task.mCreateTime)
                || (status == 1
                && time == task.mCreateTime && id < task.mId)) {
            startIndex++;
        } else {
            return startIndex;
        }
        while (cursor.moveToNext()) {
            time = cursor.getLong(9);
            id = cursor.getInt(0);
            status = cursor.getInt(7);
            if (status == 0
                    || (status == 1 && time > task.mCreateTime)
                    || (status == 1 && time == task.mCreateTime
                    && id < task.mId)) {
                startIndex++;
            } else {
                return startIndex;
            }
        }
        return startIndex;
    }

    /**
     * Counts leading rows with status 0 whose column 9 is later than now, or equal with a smaller
     * id, and stops at the first other row. With rows [0 newer, 0 older, 1], the result is 1. The
     * task's create time is set to now here as well.
     */
    @Override
    public int getUpDestination(Cursor cursor, Task task) {
        cursor.moveToFirst();
        int endIndex = 0;
        long time = cursor.getLong(9);
        task.mCreateTime = System.currentTimeMillis();
        int id = cursor.getInt(0);
        int status = cursor.getInt(7);
        if (status == 0 && (time > task.mCreateTime
                || (time == task.mCreateTime && id < task.mId))) {
            endIndex++;
        } else {
            return endIndex;
        }
        while (cursor.moveToNext()) {
            time = cursor.getLong(9);
            id = cursor.getInt(0);
            status = cursor.getInt(7);
            if (status == 0
                    && (time > task.mCreateTime
                    || (time == task.mCreateTime && id < task.mId))) {
                endIndex++;
            } else {
                return endIndex;
            }
        }
        return endIndex;
    }

    /**
     * Turns a child index inside the group that holds currentView into a flat list position, so
     * the helper can compare it with the row's current flat position.
     */
    @Override
    public int getFinalDestination(int position, View currentView) {
        int flatPosition = mListView.getPositionForView(currentView);
        long packedPosition = mListView
                .getExpandableListPosition(flatPosition);
        int currentGroupPosition = ExpandableListView
                .getPackedPositionGroup(packedPosition);
        long destinationPackedPosition = ExpandableListView
                .getPackedPositionForChild(currentGroupPosition,
                        position);
        return mListView.getFlatListPosition(destinationPackedPosition);
    }

    @Override
    public void setItemAnimating(boolean isAnimating) {
        if (mItemAnimationStatus != null) {
            mItemAnimationStatus.setItemAnimationFlag(isAnimating);
        }
    }

    @Override
    public boolean needMove(int finalDestination, View currentView) {
        return finalDestination != mListView.getPositionForView(currentView);
    }

    /**
     * Returns 2 for a group's last child even when the group is collapsed, 0 for any other
     * position in a collapsed group, and 1 otherwise. With 3 children, child position 2 gives 2.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        final int childCount = getRealChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (!mListView.isGroupExpanded(groupPosition)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void configureHeader(View header, int groupPosition,
                                int childPosition, int alpha) {

    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Reports stable ids, so the list can keep expansion and positions across cursor changes by
     * row id.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Parses the saved string such as "12,34," into [12, 34]; empty pieces are skipped, and a
     * non-numeric piece throws NumberFormatException.
     */
    private void getTopGroupValues() {
        mTopGroups.clear();
        String[] topString = ToDoSharedPreference.getInstance(mContext).getGroupTopElements().split(",");
        for (String top : topString) {
            String value = top.replace(",", "");
            if (!TextUtils.isEmpty(value)) {
                mTopGroups.add(Integer.valueOf(value));
            }
        }
    }

    /**
     * Writes each id followed by a comma, for example [12, 34] as "12,34,"; getTopGroupValues
     * skips the empty piece after the last comma.
     */
    private void writeTopGroupValues() {
        StringBuilder result = new StringBuilder();
        for (int top : mTopGroups) {
            result.append(top).append(",");
        }
        ToDoSharedPreference.getInstance(mContext).setGroupTopElements(result.toString());
    }
}
