/*
 * Runs task, comment, conference and user actions away from the caller's thread, one at a time and
 * in the order they were submitted. Callers pass a UserAction to put2FUAQ, which queues it and
 * starts a worker thread if none is running. The worker polls the queue, sends each action by its
 * type to TaskModel, CommentModel or UserModel, and exits once the queue is empty. mActionLock
 * guards both the queue hand-off and the worker thread reference, so at most one worker runs at a
 * time. The *_FROM_LOCAL types also start a sync after the local write.
 */
package com.velberia.lighting.model;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class ActionManager {
    /**
     * Created without a capacity, so put has no practical limit to wait on; the worker is its only
     * consumer, which keeps processing first in, first out.
     */
    private LinkedBlockingQueue<UserAction> mFastUserActionQueue = new LinkedBlockingQueue<UserAction>();
    /**
     * Makes the worker's final emptiness check and the clearing of mFastUserActionThead atomic
     * with respect to put2FUAQ, so a queued action cannot be left behind by an exiting worker.
     */
    private ReentrantLock mActionLock = new ReentrantLock();
    private static ActionManager mInstance = null;
    private Context mContext = null;
    /**
     * Non-null while a worker is running; it is read and written only with mActionLock held.
     */
    private Thread mFastUserActionThead = null;
    public static final String TAG = "ActionManager";

    /**
     * The type code selects the branch in dispatchAction, and the class of data depends on it: a
     * User for TYPE_ACTION_USER_ADD, ContentValues for TYPE_ACTION_USER_LOGIN.
     */
    public static class UserAction {
        public static final int TYPE_ACTION_TASK_ADD = 100;
        public static final int TYPE_ACTION_TASK_DEL = 101;
        public static final int TYPE_ACTION_TASK_UPDATE = 102;
        public static final int TYPE_ACTION_TASK_SAVE = 103;
        public static final int TYPE_ACTION_TASK_SAVE_FROM_LOCAL = 104;
        public static final int TYPE_ACTION_TASK_UPDATE_FROM_LOCAL = 105;
        public static final int TYPE_ACTION_TASK_DEL_FROM_LOCAL = 106;
        public static final int TYPE_ACTION_COMMENT_ADD_FROM_LOCAL = 107;
        public static final int TYPE_ACTION_COMMENT_ADD = 108;
        public static final int TYPE_ACTION_CONFERENCE_ADD_FROM_LOCAL = 109;

        public static final int TYPE_ACTION_USER_ADD = 200;
        public static final int TYPE_ACTION_USER_DEL = 201;
        public static final int TYPE_ACTION_USER_UPDATE = 202;
        public static final int TYPE_ACTION_USER_LOGIN = 203;
        public static final int TYPE_ACTION_USER_LOGOUT = 204;

        public int type;
        public Object data;
        public int id;
        public String sId;
        ActionCallback callback;

        public UserAction(int t, Object d, int _id, String _sId, ActionCallback cb) {
            type = t;
            data = d;
            id = _id;
            sId = _sId;
            callback = cb;
        }

    }

    public static interface ActionCallback {
        public void onActionProgress(UserAction action, int progress);

        public void onActionStatus(UserAction action, int status);

        public void onActionFailed(UserAction action);

        public void onActionSuccess(UserAction action);
    }

    private ActionManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * The instance is created lazily with the first context passed; later calls return it and
     * ignore their own context argument.
     */
    public static ActionManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new ActionManager(ctx);
        }
        return mInstance;
    }

    /**
     * Null actions are ignored. If put is interrupted, the action is not queued and no worker is
     * started; only the stack trace is printed.
     */
    public void put2FUAQ(UserAction action) {
        if (action == null)
            return;

        mActionLock.lock();
        try {
            mFastUserActionQueue.put(action);
            tryStartFastUserActionThread();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Returns null at once when the queue is empty rather than waiting.
     */
    private UserAction pollFromFUAQ() {
        mActionLock.lock();
        try {
            return mFastUserActionQueue.poll();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Callers must hold mActionLock, as put2FUAQ does. A new worker is started only when the
     * previous one has cleared its reference.
     */
    private void tryStartFastUserActionThread() {
        if (mFastUserActionThead == null) {
            mFastUserActionThead = new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "FastUserActionThread start");

                    while (true) {
                        UserAction action = pollFromFUAQ();
                        if (action != null) {
                            dispatchAction(action);
                        } else {
                            mActionLock.lock();
                            try {
                                // After poll returned null the lock was released, so put2FUAQ may
                                // have queued an action meanwhile without starting a worker
                                // because the reference was still set; continuing picks that
                                // action up, and finally still releases the lock.
                                if (!mFastUserActionQueue.isEmpty()) {
                                    continue;
                                }
                                Log.d(TAG, "FastUserActionThread finished");
                                // Clearing the reference under the lock lets the next put2FUAQ
                                // start a fresh worker.
                                mFastUserActionThead = null;
                            } finally {
                                mActionLock.unlock();
                            }
                            break;
                        }
                    }

                }
            });
            mFastUserActionThead.setName("FastUserAction");
            mFastUserActionThead.setPriority(Thread.MAX_PRIORITY);
            mFastUserActionThead.start();
        }
    }

    /**
     * Runs on the worker thread. Types without a case here fall to default and are skipped.
     */
    private void dispatchAction(UserAction action) {
        switch (action.type) {
            case UserAction.TYPE_ACTION_TASK_ADD: {
                TaskModel.saveTask(mContext, action);
                break;
            }
            case UserAction.TYPE_ACTION_TASK_DEL: {
                TaskModel.deleteTask(mContext, action);
                break;
            }
            case UserAction.TYPE_ACTION_TASK_UPDATE: {
                TaskModel.updateTask(mContext, action);
                break;
            }
            // Handled the same way as TYPE_ACTION_TASK_ADD.
            case UserAction.TYPE_ACTION_TASK_SAVE: {
                TaskModel.saveTask(mContext, action);
                break;
            }
            // The sync service is started only after the local save returns, so the sync sees the
            // saved task.
            case UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL: {
                LogUtils.d(TAG,"TYPE_ACTION_TASK_SAVE_FROM_LOCAL");
                TaskModel.saveTask(mContext,action);
                CommonUtil.startSyncService(mContext);
                break;
            }
            case UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL: {
                LogUtils.d(TAG,"TYPE_ACTION_TASK_UPDATE_FROM_LOCAL");
                TaskModel.updateTask(mContext,action);
                CommonUtil.startSyncService(mContext);
                break;
            }
            case UserAction.TYPE_ACTION_TASK_DEL_FROM_LOCAL: {
                LogUtils.d(TAG,"TYPE_ACTION_TASK_DEL_FROM_LOCAL");
                TaskModel.uiDeleteTask(mContext,action);
                CommonUtil.startSyncService(mContext);
                break;
            }
            // Locally added comments start syncComment instead of the general sync service.
            case UserAction.TYPE_ACTION_COMMENT_ADD_FROM_LOCAL:{
                CommentModel.save(mContext,action);
                CommonUtil.syncComment(mContext);
                break;
            }
            case UserAction.TYPE_ACTION_COMMENT_ADD:{
                CommentModel.save(mContext, action);
                break;
            }
            case UserAction.TYPE_ACTION_CONFERENCE_ADD_FROM_LOCAL:{
                TaskModel.saveConference(mContext,action);
                CommonUtil.startSyncService(mContext);
                break;
            }
            // The cast requires data to be a User. The previous user's reminders are unregistered
            // before the latest user is changed, then registered for the new user, and tasks are
            // synced last.
            case UserAction.TYPE_ACTION_USER_ADD: {
                UserModel.addUser(mContext, action);
                // 用户添加
                CommonUtil.unRegisterCurrentUserReminder(mContext);
                MailPrefs.get(mContext).setLastestUser(
                        ((User) (action.data)).mServerId);
                CommonUtil.registerCurrentUserReminder(mContext);
                CommonUtil.syncTasks(mContext);
                break;
            }
            case UserAction.TYPE_ACTION_USER_DEL: {
                UserModel.deleteUser(mContext, action);
                break;
            }
            // data must be ContentValues holding "server_id". Reminders are unregistered before
            // the user row changes, so the old user's reminders are removed before the switch.
            case UserAction.TYPE_ACTION_USER_LOGIN: {
                // 用户切换登录
                CommonUtil.unRegisterCurrentUserReminder(mContext);
                UserModel.updateUser(mContext, action);
                ContentValues value = (ContentValues) action.data;
                MailPrefs.get(mContext).setLastestUser(
                        value.getAsString("server_id"));
                CommonUtil.registerCurrentUserReminder(mContext);
                CommonUtil.syncTasks(mContext);
                break;
            }
            case UserAction.TYPE_ACTION_USER_UPDATE : {
                UserModel.updateUser(mContext, action);
                break;
            }
            default:
                break;
        }
    }
}
