package com.velberia.lighting.controller;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.ListTaskWithReceiver;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.TaskCategory;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskCursorTreeAdapter;
import com.velberia.lighting.ui.view.BottomInputBar;
import com.velberia.lighting.ui.view.CustomSwipeRefreshLayout;
import com.velberia.lighting.ui.view.IAnimationStatus;
import com.velberia.lighting.ui.view.PinnedHeaderExpandableListView;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ToDoListViewController implements LoaderManager.LoaderCallbacks,
        TaskCursorTreeAdapter.IGroupChanged {
    private Cursor mTaskListCursor = null;
    private TaskCursorTreeAdapter mAdapter;
    private PinnedHeaderExpandableListView mExpListView;
    private static String TAG = "ToDoListViewController";
    private BottomInputBar mBottomView;
    private boolean mFirstLoad = true;
    private int mLoadMode = 112;
    private ImageView mMoveImage;
    private ArrayList<String> mGroupList = new ArrayList<String>();
    private TaskGroupPatternController mGroupPatternController;
    private Activity mContext;
    private static int mDataGroupTypeMode = 0;
    private int mLastUnreadCount = 0;
    private ExecutorService mExecutorService;
    private IAnimationStatus mAnimationMove;
    private String groupChanged = "groupChanged";

    public ToDoListViewController(final CustomSwipeRefreshLayout refreshLayout, Activity context, ImageView moveImage, IAnimationStatus animationMove, int mode) {
        mExpListView = (PinnedHeaderExpandableListView) refreshLayout.findViewById(R.id.main_content_listview);
        mExpListView.setRefreshLayout(refreshLayout);
        mContext = context;
        mMoveImage = moveImage;
        mGroupPatternController = new TaskGroupPatternController(context);
        mAnimationMove = animationMove;
        refreshLayout.setColorSchemeResources(R.color.yellow_color);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!CommonUtil.loginCheck(mContext)) {
                            refreshLayout.setRefreshing(false);
                            return;
                        }

                        CommonUtil.startSyncService(mContext);
                        UserService.getInstance(mContext).pullTopShareList(new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                            }
                        });

                        refreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 3000);
                    }
                }
        );

        if (ToDoSharedPreference.getInstance(mContext).getHideDone()) {
            mDataGroupTypeMode = 3;
        } else {
            mDataGroupTypeMode = 0;
        }

        mLoadMode = mode;
        mExecutorService = Executors.newFixedThreadPool(2);
        mContext.getLoaderManager().initLoader(mLoadMode, null, this);
    }

    public void initData() {
        // Pinned group header shown at the top of the list
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.main_listview_group, mExpListView, false);
        mExpListView.setHeaderView(headerView);
        mAdapter = new TaskCursorTreeAdapter(null, mContext);
        mAdapter.setListView(mExpListView);
        mAdapter.setItemAnimationParam(mMoveImage, mAnimationMove);
        mAdapter.setGroupMode(mLoadMode);
        mAdapter.setGroupChangedListener(this);
        mExpListView.setAdapter(mAdapter);
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mExpListView.expandGroup(i);//默认展开分组
            mAdapter.setGroupClickStatus(i, 1);
        }

        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                final Cursor c = mAdapter.getChild(groupPosition, childPosition);
                if (c == null || c.getCount() == 0) {
                    LogUtils.w(TAG, "Invalid child cursor!");
                    return false;
                } else {
                    final long taskId = c.getLong(0);
                    UiUtilities.startNewTask(mContext, taskId, null);
                }
                return true;

            }
        });

    }


    public void dataSetChanged() {
        onLoadFinished(null, null);
    }

    public void onResume() {
        if (mAdapter != null) {
            Cursor mCursor = mAdapter.getCursor();
            if (mCursor == null || mCursor.isClosed()) {
                onLoadFinished(null, groupChanged);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        if (i == 111) {
            return new CursorLoader(mContext, ListTask.CONTENT_URI,
                    new String[]{"_id"},
                    null, //selection
                    null, //args
                    null //order
            );
        } else {
            return new CursorLoader(mContext, ListTask.CONTENT_URI,
                    new String[]{"_id"},
                    null, //selection
                    null, //args
                    null //order
            );
        }
    }

    @Override
    public void onLoadFinished(Loader loader, final Object data) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder selection = new StringBuilder("type!=" + Task.TaskType.TASK_TYPE_SUB_CONFERENCE.ordinal() + " AND ");
                String currentUser = MailPrefs.get(mContext).getLatestUserServerID();
                Cursor taskCursor;
                ArrayList<String> args = new ArrayList<>();
                boolean isGroupChanged = false;
                if (null != data && data.toString().equals(groupChanged)) {
                    isGroupChanged = true;
                }

                selection.append("status<?");
                args.add(String.valueOf(1));

                if (selection.length() > 0) selection.append(" AND ");
                selection.append("sync_flag!=? ");
                args.add(String.valueOf(3));

                selection.append(" AND ");
                if (TextUtils.isEmpty(currentUser)) {
                    selection.append("owner IS NULL ");
                } else {
                    selection.append("owner=? ");
                    args.add(currentUser);
                }
                final MatrixCursor allCursor = new MatrixCursor(TaskGroupPatternController.COLUMN_NAMES);
                final ArrayList<String> allList = new ArrayList<String>();
                if (mLoadMode == 111) {
                    int activeUserID = 0;
                    try {
                        activeUserID = Integer.valueOf(currentUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    taskCursor = mContext.getContentResolver().query(ListTaskWithReceiver.CONTENT_URI,
                            new String[]{"creator",
                                    "receiverId",
                                    "end_time",
                                    "note_name",
                                    "phone_note_name"
                            }, selection.toString(), args.toArray(new String[0]), null);
                    String typeAllUser = TaskCategory.USER.toString();
                    SparseArray<Long> sparseArray = new SparseArray<>();
                    Map<Integer, String> noteNames = Maps.newHashMap();
                    while (taskCursor.moveToNext()) {
                        int creator = taskCursor.getInt(0);
                        int receiver = taskCursor.getInt(1);
                        long endTime = taskCursor.getLong(2);
                        String noteName = taskCursor.getString(3);
                        String phoneNoteName = taskCursor.getString(4);
                        if (creator != 0 && creator != activeUserID) { //exclude the login user
                            Long value = sparseArray.get(creator);
                            if (value == null || value <= endTime) {
                                sparseArray.put(creator, endTime);
                            }
                        }

                        if (receiver != 0 && receiver != activeUserID) { //exclude the login user
                            if (!TextUtils.isEmpty(noteName)) {
                                noteNames.put(receiver, noteName);
                            }
                            if (!TextUtils.isEmpty(phoneNoteName)) {
                                noteNames.put(receiver, phoneNoteName);
                            }
                            Long value = sparseArray.get(receiver);
                            if (value == null || value <= endTime) {
                                sparseArray.put(receiver, endTime);
                            }
                        }

                        if (creator == activeUserID && receiver == 0) { //接收人为空，创建者是自己
                            Long exist = sparseArray.get(creator);
                            if (exist == null || exist <= endTime) {
                                sparseArray.put(creator, endTime);
                            }
                        }
                    }
                    taskCursor.close();
                    //置顶联系人列表
                    String typeTopAllUser = TaskCategory.USER.toString();
                    List<Integer> topUserList = getTopGroupValues();
                    if (sparseArray.get(activeUserID) != null) {
                        Object[] value = new Object[5];
                        value[0] = activeUserID;
                        value[1] = typeTopAllUser;
                        value[2] = TaskCategory.valueOf(typeTopAllUser).ordinal();
                        value[3] = 0;
                        value[4] = noteNames.get(currentUser);
                        allCursor.addRow(value);
                        allList.add(String.valueOf(activeUserID));
                        sparseArray.remove(activeUserID);
                    }
                    for (int id : topUserList) {
                        if (sparseArray.get(id) != null) {
                            Object[] value = new Object[5];
                            value[0] = id;
                            value[1] = typeTopAllUser;
                            value[2] = TaskCategory.valueOf(typeTopAllUser).ordinal();
                            value[3] = 0;
                            value[4] = noteNames.get(id);
                            allCursor.addRow(value);
                            allList.add(String.valueOf(id));
                            sparseArray.remove(id);
                        }
                    }

                    ArrayList<Integer> sortIds = sortIdsByTime(sparseArray);
                    int size = sortIds.size();
                    for (int i = 0; i < size; i++) {
                        int value = sortIds.get(i);
                        Object[] rows = new Object[5];
                        rows[0] = value;
                        rows[1] = typeAllUser;
                        rows[2] = TaskCategory.valueOf(typeTopAllUser).ordinal();
                        rows[3] = 0; //Task Count
                        rows[4] = noteNames.get(value);
                        allCursor.addRow(rows);
                        allList.add(String.valueOf(value));
                    }
                } else {
                    Cursor dataGroupTemplateCursor = mGroupPatternController.getGroupCursorData(TaskGroupPatternController.MODE_TIME);
                    String dateWhereSql = "";
                    while (dataGroupTemplateCursor.moveToNext()) {
                        int taskCursorIndex = dataGroupTemplateCursor.getInt(2);
                        Calendar cal = DateUtils.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        String type = TaskCategory.values()[taskCursorIndex].toString();
                        switch (TaskCategory.values()[taskCursorIndex]) {
                            case OVERDUE://逾期
                                long end = cal.getTimeInMillis();
                                dateWhereSql = "end_time > 0 AND end_time < " + end;
                                break;
                            case NO_DATE://未定期限
                                long nodeadlineTime = 0;
                                dateWhereSql = "(end_time<=" + nodeadlineTime + " OR end_time IS NULL)";
                                break;
                            case TODAY://今天
                                long start = cal.getTimeInMillis();
                                cal.add(Calendar.DATE, 1);
                                long endtoday = cal.getTimeInMillis();
                                dateWhereSql = "end_time < " + endtoday + " AND end_time >= " + start;
                                break;
                            case TOMORROW://明天
                                cal.add(Calendar.DATE, 1);
                                long startTomorrow = cal.getTimeInMillis();
                                cal.add(Calendar.DATE, 1);
                                long endTomorrow = cal.getTimeInMillis();
                                dateWhereSql = "end_time < " + endTomorrow + " AND end_time >= " + startTomorrow;
                                break;
                            case THIS_MONTH://本月
                                cal.add(Calendar.DATE, 2);
                                long thisMonthStart = cal.getTimeInMillis();
                                cal.add(Calendar.DATE, -2);
                                cal.set(Calendar.DAY_OF_MONTH, 1); // 设置为1号,当前日期既为本月第一天
                                cal.add(Calendar.MONTH, 1);
                                long thisMonthEnd = cal.getTimeInMillis();
                                dateWhereSql = "end_time < " + thisMonthEnd + " AND end_time >= " + thisMonthStart;
                                break;
                            case NEXT_MONTH://下个月
                                cal.add(Calendar.DATE, 2);
                                long nextMonthStart = cal.getTimeInMillis();
                                cal.add(Calendar.DATE, -2);
                                cal.set(Calendar.DAY_OF_MONTH, 1); // 设置为1号,当前日期既为本月第一天
                                cal.add(Calendar.MONTH, 2);
                                long nextMonthEnd = cal.getTimeInMillis();
                                dateWhereSql = "end_time < " + nextMonthEnd + " AND end_time >= " + nextMonthStart;
                                break;
                            case FUTURE_NOT_INCLUDE_THIS_MONTH://未来不包含本月
                                cal.set(Calendar.DAY_OF_MONTH, 1); // 设置为1号,当前日期既为本月第一天
                                cal.add(Calendar.MONTH, 1);
                                long futureStart = cal.getTimeInMillis();
                                dateWhereSql = "end_time >= " + futureStart;
                                break;
                            case FUTURE_NOT_INCLUDE_NEXT_MONTH://未来不包含下月
                                cal.set(Calendar.DAY_OF_MONTH, 1); // 设置为1号,当前日期既为本月第一天
                                cal.add(Calendar.MONTH, 2);
                                long afterNextMonthStart = cal.getTimeInMillis();
                                dateWhereSql = "end_time >= " + afterNextMonthStart;
                                break;
                        }
                        StringBuilder selectSQL = new StringBuilder(selection);
                        selectSQL.append(" AND ").append(dateWhereSql);
                        Cursor temp = null;
                        try {
                            if (TaskCategory.values()[taskCursorIndex] == TaskCategory.ACTIVITY) {
                                // Single placeholder row so the activity group is always shown
                                final String[] GROUP_NAMES = new String[]{"_id"};
                                MatrixCursor eventCursor = new MatrixCursor(GROUP_NAMES);
                                Object[] value = new Object[1];
                                value[0] = (long) 1;
                                eventCursor.addRow(value);
                                eventCursor.moveToPosition(-1);
                                temp = eventCursor;

                            } else {
                                temp = mContext.getContentResolver().query(ListTask.CONTENT_URI, new String[]{"_id"},
                                        selectSQL.toString(), args.toArray(new String[0]), null);
                            }

                            int count = temp.getCount();
                            if (count > 0) {
                                Object[] value = new Object[5];
                                value[0] = taskCursorIndex;
                                value[1] = type;
                                value[2] = taskCursorIndex;
                                value[3] = count;//当此组有多少条任务
                                value[4] = "";
                                allCursor.addRow(value);
                                allList.add(type);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (temp != null) {
                                temp.close();
                            }
                        }
                    }
                    dataGroupTemplateCursor.close();
                }


                List<String> mOriginalList = new ArrayList<String>();
                mOriginalList.addAll(allList);

                synchronized (mGroupList) {
                allList.retainAll(mGroupList);
                if (isGroupChanged || mOriginalList.size() != allList.size() || mGroupList.size() != allList.size()) {

                    mGroupList.clear();
                    mGroupList.addAll(mOriginalList);

                    final MatrixCursor finalAllCursor = allCursor;
                    Utility.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setGroupCursor(finalAllCursor);
                            mAdapter.notifyDataSetChanged();
                            mFirstLoad = false;
                            ToDoSharedPreference toDoSharedPreference = ToDoSharedPreference.getInstance(mContext);

                            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                                Cursor cursor = mAdapter.getGroup(i);
                                String type = cursor.getString(1);
                                int typeId = cursor.getInt(0);
                                int groupClickStatus;
                                if (type.equalsIgnoreCase(TaskCategory.USER.toString())) {
                                    groupClickStatus = toDoSharedPreference.getGroupOpenStatus(Strings.nullToEmpty(currentUser), String.valueOf(typeId));
                                } else {
                                    groupClickStatus = toDoSharedPreference.getGroupOpenStatus(Strings.nullToEmpty(currentUser), type);
                                }
                                if (groupClickStatus == 1) {
                                    mExpListView.expandGroup(i);
                                    mAdapter.setGroupClickStatus(i, 1);
                                } else {
                                    mExpListView.collapseGroup(i);
                                    mAdapter.setGroupClickStatus(i, 0);
                                }
                            }
                        }
                    });
                }
                }
            }
        });
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Cursor count = null;
                try {
                    String currentUser = MailPrefs.get(mContext).getLatestUserServerID();
                    int unreadCount = 0;
                    if (!TextUtils.isEmpty(currentUser)) {
                        count = mContext.getContentResolver().query(Task.CONTENT_URI,
                                new String[]{"_id"},
                                "unread_mark>0 and status= 0 AND owner= ? AND parent_id= 0 AND localParentId= 0",
                                new String[]{currentUser}, null);
                        unreadCount = count.getCount();
                    }
                    if (mLastUnreadCount != unreadCount) {
                        if (mContext instanceof MainActivity) {
                            ((MainActivity) mContext).updateUnreadPoint(unreadCount);
                            mLastUnreadCount = unreadCount;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (count != null) {
                        count.close();
                    }
                }
            }
        });

    }

    @Override
    public void onLoaderReset(Loader loader) {
        loader.reset();
    }

    private ArrayList<Integer> getTopGroupValues() {
        ArrayList<Integer> result = new ArrayList<>();
        String top = ToDoSharedPreference.getInstance(mContext).getGroupTopElements();
        String[] values = top.split(",");
        for (String value : values) {
            String id = value.replace(",", "");
            if (!TextUtils.isEmpty(id)) {
                result.add(Integer.valueOf(id));
            }
        }
        return result;
    }

    private ArrayList<Integer> sortIdsByTime(SparseArray<Long> sparseArray) {
        long latestTime = -1;
        int id = 0;
        ArrayList<Integer> result = new ArrayList<>();
        while (sparseArray.size() > 0) {
            int size = sparseArray.size();
            for (int i = 0; i < size; i++) {
                long value = sparseArray.valueAt(i);
                if (value >= latestTime) {
                    latestTime = value;
                    id = sparseArray.keyAt(i);
                }
            }
            result.add(id);
            sparseArray.remove(id);
            latestTime = -1;
            id = 0;
        }
        return result;
    }


    public void onDestroy() {
        mContext.getLoaderManager().destroyLoader(mLoadMode);
        mExecutorService.shutdown();
    }

    @Override
    public void groupChanged() {
        onLoadFinished(null, groupChanged);
    }
}
