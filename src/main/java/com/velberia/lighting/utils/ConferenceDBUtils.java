/*
 * Loads a "done/total" count of child tasks for a parent server id off the UI thread and writes it
 * into a TextView that may be rebound. The view's tag holds an AsyncHolder that weakly references
 * the task working for it. A request for a different id cancels that task, while a request for the
 * same id, ignoring case, is skipped. A result is applied only if the tag still points to the same
 * task, and the tag is cleared afterwards.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.mail.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConferenceDBUtils {
  private static final String TAG = "DBAsyncLoader";

  /**
   * Returns true when a new load should start: no tracked task, a task with null data, or a task
   * for another id. Example: with "A1" running, a request for "a1" returns false, while "B2"
   * cancels the running task and returns true.
   */
  static boolean cancelPotentialWork(String data, TextView textView) {
    final WorkerTask workerTask = getWorkerTask(textView);
    if (workerTask != null) {
      final String bitmapData = workerTask.data;
      if ((bitmapData == null) || !bitmapData.equalsIgnoreCase(data)) {
        workerTask.cancel(true);
      } else {
        // The same work is already in progress
        LogUtils.d(TAG,"load text is in progress");
        return false;
      }
    }
    // No task associated with the TextView, or an existing task was
    // cancelled
    LogUtils.d(TAG, "start a new load text from db");
    return true;
  }

  /**
   * Returns null for a null view, a tag that is not an AsyncHolder, or a task that has been
   * garbage-collected.
   */
  static WorkerTask getWorkerTask(TextView textView) {
    if (textView != null) {
      final Object tag = textView.getTag();
      if (tag instanceof AsyncHolder) {
        final AsyncHolder asyncDrawable = (AsyncHolder) tag;
        return asyncDrawable.getWorkerTask();
      }
    }

    return null;
  }

  /**
   * 通过父级serverid获取父级下子任务完成数完成比例
   * @param serverID 父级的id
   * @param textView 要显示的textView
   */
  public static void loadTextFromDB(String serverID,
      TextView textView, Context context) {
    // Clearing the tag also orphans any older task, so its result no longer matches the tag and
    // its text is dropped.
    if (serverID == null) {
      textView.setTag(null);
      textView.setText("");
    } else if (ConferenceDBUtils.cancelPotentialWork(serverID, textView)) {
      final WorkerTask task = new WorkerTask(textView, context);
      // data is set before execute so that cancelPotentialWork sees the id straight away.
      task.data = serverID;
      final AsyncHolder taskHolder = new AsyncHolder(task);
      textView.setTag(taskHolder);
      task.execute(serverID);
    }
  }

  static class AsyncHolder {
    /**
     * The weak reference keeps the view's tag from holding a finished task alive.
     */
    private final WeakReference<WorkerTask> mWorkTaskRef;

    public AsyncHolder(WorkerTask workerTask) {
      this.mWorkTaskRef = new WeakReference<WorkerTask>(workerTask);
    }

    public WorkerTask getWorkerTask() {
      return mWorkTaskRef.get();
    }
  }

  static class WorkerTask extends AsyncTask<Object, Void, String> {
    private final WeakReference<TextView> mWeakRef;
    private String data;
    private Context mContext;

    public WorkerTask(TextView textView, Context context) {
      mWeakRef = new WeakReference<TextView>(textView);
      mContext = context;
    }

    @Override
    protected void onPostExecute(String percentage) {

      if (isCancelled()) {
        LogUtils.d(TAG, "isCanceled");
      }
      TextView textView = mWeakRef.get();
      if (textView == null) {
        return;
      }
      // A null result from the current task hides the view and clears the tag, so the next bind
      // loads again. The next non-null result makes it visible again.
      if (percentage == null) {
        LogUtils.w(TAG, "names is null");
        if (this == getWorkerTask(textView)) {
          textView.setVisibility(View.GONE);
          textView.setTag(null);
        }
        return;
      }
      // Visibility is restored even when a newer task owns the view; the text is set only when
      // this task still owns the tag.
      textView.setVisibility(View.VISIBLE);
      final WorkerTask workerTask = getWorkerTask(textView);
      if (this == workerTask) {
        textView.setText(percentage);
        textView.setTag(null);
      } else {
        LogUtils.d(TAG, "worker task is this");
      }
    }

    @Override
    protected String doInBackground(Object... params) {
      if (params == null || params.length != 1) {
        return null;
      }
      String text = null;
      String conferenceServerId = params[0].toString();
      String userServerId = MailPrefs.get(mContext).getLatestUserServerID();
      // With no logged-in user, or no child tasks, the result is null, which hides the view as
      // described above.
      if (!TextUtils.isEmpty(userServerId)) {
        List<Task> tasks =
            Task.restoreContentWithParentServerId(mContext, conferenceServerId);
        if (tasks != null && !tasks.isEmpty()) {
          int completeTasks = 0;
          for (Task task : tasks) {
            // status 1: completed
            if (task.mStatus == Task.STATUS_DONE) {
              completeTasks++;
            }
          }
          // Example: three children, two of them with STATUS_DONE, give "2/3".
          text = String.valueOf(completeTasks) + "/" + String.valueOf(tasks.size());
          return text;
        }
      }
      return text;
    }

  }
}
