/*
 * Uses the same tag and weak-reference scheme as ConferenceDBUtils, but builds a display name for
 * a user id. The background task looks up the logged-in user's relation to that id and prefers its
 * note name over the given nickname. The chosen name replaces "{from_user}" in a template and the
 * result is set into the TextView. A result is dropped when the view's tag no longer points to its
 * task, and the tag is cleared after a successful set.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.mail.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DBAsyncLoader {
  private static final String TAG = "DBAsyncLoader";

  /**
   * Unlike ConferenceDBUtils, data is filled only in doInBackground. Until then, a repeated
   * request for the same id finds null data and cancels and restarts the task.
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

  public static void loadTextFromDB(String userServerId, String name, String template,
      TextView textView, Context context) {
    if (userServerId == null) {
      textView.setTag(null);
      textView.setText("");
    } else if (DBAsyncLoader.cancelPotentialWork(userServerId, textView)) {
      final WorkerTask task = new WorkerTask(textView, context);
      final AsyncHolder taskHolder = new AsyncHolder(task);
      textView.setTag(taskHolder);
      // Argument order must match doInBackground: id, nickname, template. Each must be non-null,
      // because toString is called on all three.
      task.execute(userServerId, name, template);
    }
  }

  static class AsyncHolder {
    private final WeakReference<WorkerTask> mWorkTaskRef;
  
    public AsyncHolder(WorkerTask workerTask) {
      this.mWorkTaskRef = new WeakReference<WorkerTask>(workerTask);
    }

    public WorkerTask getWorkerTask() {
      return mWorkTaskRef.get();
    }
  }
  
  static class WorkerTask extends AsyncTask<Object, Void, List<String>> {
    private final WeakReference<TextView> mWeakRef;
    private String data;
    private Context mContext;
  
    public WorkerTask(TextView textView, Context context) {
      mWeakRef = new WeakReference<TextView>(textView);
      mContext = context;
    }
    
    @Override
    protected void onPostExecute(List<String> names) {

      if (isCancelled()) {
        LogUtils.d(TAG, "isCanceled");
      }
      // A null result, from a wrong argument count or no logged-in user, leaves both the text and
      // the tag untouched.
      if (names == null) {
        LogUtils.w(TAG, "names is null");
        return;
      }
      TextView textView = mWeakRef.get();
      final WorkerTask workerTask = getWorkerTask(textView);
      if (this == workerTask && textView != null) {
        // The list always holds three entries in this order, with "" standing in for a missing
        // nickname or note name.
        String nickname = names.get(0);
        String noteName = names.get(1);
        String template = names.get(2);
        // Example: nickname "n1", note "" and template "{from_user} joined" give "n1 joined"; with
        // note "m1" the result is "m1 joined".
        String name = TextUtils.isEmpty(noteName) ? nickname : noteName;
        String text = template.replace("{from_user}", name);
        textView.setText(text);
        textView.setTag(null);
      } else {
        LogUtils.d(TAG, "worker task is this");
      }
    }
  
    @Override
    protected List<String> doInBackground(Object... params) {
      if (params == null || params.length != 3) {
        return null;
      } else {
        List<String> list = Lists.newArrayList();
        data = params[0].toString();
        String userServerId = params[0].toString();
        String nickname = params[1].toString();
        String template = params[2].toString();
        
        if (!TextUtils.isEmpty(nickname)) {
          list.add(nickname);
        } else {
          list.add("");
        }
        String loginedUserServerId = MailPrefs.get(mContext)
            .getLatestUserServerID();
        if (TextUtils.isEmpty(loginedUserServerId)) {
          return null;
        }
        // The relation is looked up by the logged-in user and the target id; no relation or an
        // empty note name falls back to the nickname.
        Relation relation = Relation
            .restoreRelationWithUserIDAndFriendID(mContext,
                loginedUserServerId, userServerId);
        if (relation != null && !TextUtils.isEmpty(relation.mNoteName)) {
          list.add(relation.mNoteName);
        } else {
          list.add("");
        }
        list.add(template);
        return list;
      }
    }
    
  }

  
}
