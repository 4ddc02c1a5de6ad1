/*
 * Static helpers for screens. One group builds intents that open the task detail and web
 * activities. Another parses link data into Task objects and queues a single save action through
 * ActionManager; AlarmsOnSave sets alarms once that save succeeds and forwards every callback. The
 * view helpers are either Animations, which this code starts itself or returns for the caller to
 * run, or Animator objects returned unstarted for the caller to start or combine. animHideShowView
 * and heightAnimator both resize a view by rewriting its layout height through setLayoutHeight.
 */
package com.velberia.lighting.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskSummaryController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.activity.WebViewActivity;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;
import com.velberia.logger.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * UI helpers: opening the task detail and web screens, creating tasks from a link, null-safe view
 * setters and the show/hide animations of the lists and the detail screen.
 */
public class UiUtilities {

    /**
     * Tag for LogUtils messages from this class.
     */
    private static final String TAG = "UiUtilities";

    /**
     * Length in milliseconds of both fade animations.
     */
    private static final int SHADE_ANIMATION_DURATION = 300;

    /**
     * Extra of WebViewActivity (handed to its web fragment as an argument) with the page to load.
     */
    public static final String EXTRA_URL = "url";

    /**
     * The detail screen for a task: taskId > 0 opens that stored task, otherwise a new task is
     * started, prefilled with content when given.
     */
    public static Intent getNewTaskIntent(Context context, long taskId, String content) {
        Intent intent = new Intent(context, TaskDetailActivity.class);
        // Each extra is added only when it carries a value, so startNewTask(context, -1, null)
        // yields an intent with neither extra.
        if (taskId > 0) {
            intent.putExtra(TaskDetailContainerFragment.TASK_ID, taskId);
        }
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra(TaskDetailContainerFragment.TASK_CONTENT, content);
        }
        // Starting an activity from a non-Activity context such as a service requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void startNewTask(Context context, long taskId, String content) {
        context.startActivity(getNewTaskIntent(context, taskId, content));
    }

    /**
     * Opens the detail screen on an unsaved task made elsewhere (e.g. from speech); leaving the
     * screen saves it.
     */
    public static void startNewTask(Context context, Task task) {
        // Passing -1 and null keeps TASK_ID and TASK_CONTENT off the intent, so the Task extra
        // alone describes the task.
        Intent intent = getNewTaskIntent(context, -1L, null);
        intent.putExtra(TaskDetailContainerFragment.TASK_DETAIL, task);
        intent.putExtra(TaskDetailContainerFragment.EXTRA_CREATED, true);
        context.startActivity(intent);
    }

    public static void startWebUrl(Context context, String url) {
        // Null or empty URLs open nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Creates tasks for the current user from the data of an "app:...?action=newTask&data=..."
     * link and queues them for saving and sync. data is either a JSON array whose items are titles
     * or objects {"title", "content", "remind_time" (millis)}, a single such object, or plain
     * text that becomes the title of one task. Returns whether any task was queued.
     */
    public static boolean createNewTasks(Context context, String data,
            ActionManager.ActionCallback callback) {
        // Whitespace-only data is rejected as well, because the format is chosen from the trimmed
        // text.
        if (context == null || TextUtils.isEmpty(data) || TextUtils.isEmpty(data.trim())) {
            return false;
        }
        List<Task> tasks = new ArrayList<Task>();
        String text = data.trim();
        try {
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject returns null for items that are not objects, so those items
                    // become titles through optString: ["Buy milk", {"title":"Call"}] yields two
                    // tasks.
                    JSONObject item = array.optJSONObject(i);
                    addNewTask(context, tasks, item != null ? item
                            : new JSONObject().put("title", array.optString(i)));
                }
            } else if (text.startsWith("{")) {
                // Malformed text such as "{oops" throws JSONException and ends in the catch below.
                addNewTask(context, tasks, new JSONObject(text));
            } else {
                addNewTask(context, tasks, new JSONObject().put("title", text));
            }
        } catch (JSONException e) {
            LogUtils.w(TAG, "invalid newTask data: " + e.getMessage());
            // Returning here queues nothing, so tasks already built from earlier array items are
            // dropped.
            return false;
        }
        // Reached when every item lacked both a title and content.
        if (tasks.isEmpty()) {
            return false;
        }
        // All tasks go into one UserAction; the caller's callback is wrapped so that alarms are
        // set before the caller is told of success.
        ActionManager.getInstance(context).put2FUAQ(new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL, tasks, -1, "",
                new AlarmsOnSave(context, tasks, callback)));
        return true;
    }

    /** Sets the alarms of the tasks that have a time once they are saved, then tells the caller. */
    private static class AlarmsOnSave implements ActionManager.ActionCallback {
        private final Context mContext;
        private final List<Task> mTasks;
        private final ActionManager.ActionCallback mCallback;

        AlarmsOnSave(Context context, List<Task> tasks, ActionManager.ActionCallback callback) {
            mContext = context;
            mTasks = tasks;
            mCallback = callback;
        }

        @Override
        public void onActionProgress(ActionManager.UserAction action, int progress) {
            // Progress, status and failure are passed through untouched; the caller's callback may
            // be null.
            if (mCallback != null) mCallback.onActionProgress(action, progress);
        }

        @Override
        public void onActionStatus(ActionManager.UserAction action, int status) {
            if (mCallback != null) mCallback.onActionStatus(action, status);
        }

        @Override
        public void onActionFailed(ActionManager.UserAction action) {
            if (mCallback != null) mCallback.onActionFailed(action);
        }

        @Override
        public void onActionSuccess(ActionManager.UserAction action) {
            // Only reminders still in the future get an alarm; a task without remind_time has 0
            // and never qualifies.
            for (Task task : mTasks) {
                if (task.mRemindTime > System.currentTimeMillis()) {
                    NotificationUtils.setAlarmService(mContext, task);
                }
            }
            if (mCallback != null) mCallback.onActionSuccess(action);
        }
    }

    private static void addNewTask(Context context, List<Task> tasks, JSONObject item) {
        // optString returns "" for a missing title, so trim() is always safe.
        String title = item.optString("title").trim();
        // When "content" is absent it defaults to the trimmed title. Example: {"content":"  Pay
        // rent "} gives the title "Pay rent" while the content keeps its spaces.
        String content = item.optString("content", title);
        if (TextUtils.isEmpty(title)) {
            title = content.trim();
        }
        // An item with neither title nor content adds nothing, so an array can yield fewer tasks
        // than it has items.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        Task task = new Task();
        // The current MailPrefs user becomes both creator and owner.
        task.mCreator = MailPrefs.get(context).getLatestUserServerID();
        task.mOwner = task.mCreator;
        task.mCreateTime = System.currentTimeMillis();
        task.setTitle(title);
        task.mContent = TextUtils.isEmpty(content) ? title : content;
        // A missing or non-numeric remind_time gives 0, meaning no alarm is set later.
        task.mRemindTime = item.optLong("remind_time", 0L);
        task.mSyncFlag = Task.SYNC_ADD;
        tasks.add(task);
    }

    /**
     * Fades the view out and then sets it GONE.
     */
    public static AlphaAnimation createDismissAnimation(final View view) {
        // An AlphaAnimation changes only how the view is drawn, not its real alpha, so without
        // GONE at the end the view would reappear fully opaque.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(SHADE_ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Sets the view VISIBLE and fades it in.
     */
    public static AlphaAnimation createShowAnimation(final View view) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(SHADE_ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start; a GONE view draws nothing, so the fade would not be
                // seen.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Finds the view by id in an Activity, View or Dialog; null for anything else.
     */
    private static View findView(KeyEvent.Callback parent, int id) {
        // Views are checked first, then Activities, then Dialogs.
        if (parent instanceof View) {
            return ((View) parent).findViewById(id);
        } else if (parent instanceof Activity) {
            return ((Activity) parent).findViewById(id);
        } else if (parent instanceof Dialog) {
            return ((Dialog) parent).findViewById(id);
        }
        // The safe setters treat this null as a no-op.
        return null;
    }

    public static void setVisibilitySafe(KeyEvent.Callback parent, int id, int visibility) {
        // An unknown id or an unsupported parent leaves nothing changed.
        setVisibilitySafe(findView(parent, id), visibility);
    }

    public static void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setOnClickListenerSafe(KeyEvent.Callback parent, int id,
            View.OnClickListener listener) {
        View view = findView(parent, id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnClickListenerSafe(TextView view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * The clear button shows only while the field has text, and a click on it empties the field.
     */
    public static void setClearableEditText(final EditText editText, final ImageView clear) {
        if (editText == null || clear == null) {
            return;
        }
        // Sets the starting state now, because the watcher fires only on later edits.
        clear.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") triggers afterTextChanged, which hides the clear button again.
                editText.setText("");
                editText.requestFocus();
            }
        });
    }

    /**
     * Animates the view's layout height from its current height to height over duration ms.
     * With show, the view is made VISIBLE first; without show and a height of 0 it ends GONE.
     */
    public static void animHideShowView(final View view, Animation.AnimationListener listener,
            final int height, final boolean show, int duration) {
        if (view == null) {
            return;
        }
        // A GONE view can still report its last laid-out height, so it is treated as 0 to grow
        // from nothing.
        final int startHeight = view.getVisibility() == View.GONE ? 0 : view.getHeight();
        if (show) {
            view.setVisibility(View.VISIBLE);
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear step between the two heights: from 0 to 200 at interpolatedTime 0.25
                // gives 50; the int cast drops fractions.
                setLayoutHeight(view, startHeight + (int) ((height - startHeight) * interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the animation changes the view's size, so layout is
                // redone on each frame.
                return true;
            }
        };
        animation.setDuration(duration);
        animation.setAnimationListener(new HeightAnimationListener(view, height, show, listener));
        // Clears any animation still running on the view, so two height animations never fight
        // over its layout params.
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * Sets the exact target height at the end, whatever the last frame was, then hides and
     * notifies as the flags say.
     */
    private static final class HeightAnimationListener implements Animation.AnimationListener {
        private final View mView;
        private final int mHeight;
        private final boolean mShow;
        private final Animation.AnimationListener mListener;

        HeightAnimationListener(View view, int height, boolean show, Animation.AnimationListener listener) {
            mView = view;
            mHeight = height;
            mShow = show;
            mListener = listener;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mListener != null) {
                mListener.onAnimationStart(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setLayoutHeight(mView, mHeight);
            // GONE only when collapsing to 0; a shrink to a non-zero height stays visible, and so
            // does a show with height 0.
            if (!mShow && mHeight == 0) {
                mView.setVisibility(View.GONE);
            }
            // The caller's listener runs after the final height and visibility are in place.
            if (mListener != null) {
                mListener.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mListener != null) {
                mListener.onAnimationRepeat(animation);
            }
        }
    }

    private static void setLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that is not yet attached may have no layout params; then its height is left
        // alone.
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Grows the view from 0 to its measured height; the layout height is restored at the end.
     */
    public static Animator showViewAnimator(final View view, int duration) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Often WRAP_CONTENT or MATCH_PARENT; restoring it at the end lets the view size itself
        // normally instead of keeping a fixed pixel height.
        final int originalHeight = params.height;
        View parent = (View) view.getParent();
        // Measures at the parent's laid-out width when it is known, so text wraps as it will on
        // screen; otherwise uses the view's own width.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : view.getWidth();
        // An UNSPECIFIED height lets the view report the full height of its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return heightAnimator(view, 0, view.getMeasuredHeight(), originalHeight, duration, true);
    }

    /**
     * Shrinks the view from its height to 0; the layout height is restored at the end, so the
     * caller sets the final visibility.
     */
    public static Animator hideViewAnimator(final View view, int duration) {
        // Starts from the current on-screen height and restores the current layout height at the
        // end.
        return heightAnimator(view, view.getHeight(), 0, view.getLayoutParams().height, duration, false);
    }

    private static Animator heightAnimator(final View view, int from, int to, final int restoreHeight,
            int duration, final boolean show) {
        // ofInt produces boxed Integer values, hence the cast in the update listener.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setLayoutHeight(view, (Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setLayoutHeight(view, restoreHeight);
            }
        });
        return animator;
    }

    /**
     * Fades the view in (made VISIBLE at the start) or out (made INVISIBLE at the end, with its
     * alpha reset so a later setVisibility shows it).
     */
    public static Animator alphaViewAnimator(final View view, int duration, final boolean show) {
        // The "alpha" property is animated through the view's setAlpha.
        ObjectAnimator animator = show ? ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                : ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
            }
        });
        return animator;
    }

    public static TaskSummaryController createTaskSummary(Fragment fragment, Task task) {
        return new TaskSummaryController(fragment, task);
    }

    public static void updateTaskSummary(TaskSummaryController controller) {
        // A null controller is ignored, so callers need no null check.
        if (controller != null) {
            controller.update();
        }
    }

    /**
     * Scrolls the detail scroll view (R.id.list_layout) of a reloaded task back to its top.
     */
    public static void collapseScrollView(Task task, View root) {
        if (task == null || root == null) {
            return;
        }
        final View view = root.findViewById(R.id.list_layout);
        if (view instanceof ScrollView) {
            // Posted so the scroll runs after pending layout, when the content size is known.
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) view).scrollTo(0, 0);
                }
            });
        }
    }

    public static int dip2px(Context context, int dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5 + 0.5 = 5, and 5
        // dp gives 8.
        return (int) (dip * scale + 0.5f);
    }
}
