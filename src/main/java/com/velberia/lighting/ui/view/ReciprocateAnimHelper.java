package com.velberia.lighting.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.utils.CommonUtil;

/**
 * Row animations of the swipeable lists: a swiped row scrolls back before its action, a deleted
 * row folds away, and a row marked done (or undone) slides to the place its new status gives it
 * before the change is stored. Where the row lands is asked from the adapter (ICustomLocation).
 */
public class ReciprocateAnimHelper {

    public interface ActionInterface {
        void onSuccess();

        void onFailure();
    }

    /**
     * Tells where a task goes in the adapter's list when its status changes.
     */
    public interface ICustomLocation {
        int getDownDestination(Cursor cursor, Task task);

        int getUpDestination(Cursor cursor, Task task);

        int getFinalDestination(int destination, View currentView);

        void setItemAnimating(boolean animating);

        boolean needMove(int finalDestination, View currentView);
    }

    private ListView mListView;
    private ICustomLocation mLocation;

    public ReciprocateAnimHelper(Context context, ListView listView, int duration,
            SwipeHelper.ActionListener listener) {
        mListView = listView;
        if (listener instanceof ICustomLocation) {
            mLocation = (ICustomLocation) listener;
        }
    }

    /**
     * Scrolls the swiped content back to 0 and then runs the action's onSuccess.
     */
    public void scrollToOriginalAndAction(final View scrollView, int duration,
            final ActionInterface action) {
        int startX = scrollView.getScrollX();
        if (startX == 0) {
            action.onSuccess();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(startX, 0);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollView.scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                action.onSuccess();
            }
        });
        animator.start();
    }

    public void uiDelete(final Context context, View view, View scrollView, final Task task,
            int duration) {
        uiDelete(context, view, scrollView, duration, new ActionInterface() {
            @Override
            public void onSuccess() {
                CommonUtil.deleteTaskAndSync(context, task);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Folds the row to no height, then runs the action. The row gets its height back a moment
     * later, when the list has dropped the deleted item.
     */
    public void uiDelete(Context context, final View view, final View scrollView, final int duration,
            final ActionInterface action) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int originalHeight = params.height;
        setItemAnimating(true);
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollView.scrollTo(0, 0);
                setItemAnimating(false);
                action.onSuccess();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        params.height = originalHeight;
                        view.setLayoutParams(params);
                    }
                }, duration);
            }
        });
        animator.start();
    }

    /**
     * An open task is completed, a done one is opened again. The row first scrolls back, then
     * moves to its new place in the list, and the change is stored when it gets there.
     */
    public void markDoneAnim(final Context context, final View view, View scrollView,
            final Task task, final int duration) {
        final boolean done = task.mStatus == Task.STATUS_NORMAL;
        scrollToOriginalAndAction(scrollView, duration, new ActionInterface() {
            @Override
            public void onSuccess() {
                moveAndChange(context, view, task, done, duration);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void moveAndChange(final Context context, final View view, final Task task,
            final boolean done, int duration) {
        setItemAnimating(true);
        final View cover = view.findViewById(R.id.mark_done_cover);
        if (cover != null && done) {
            cover.setVisibility(View.VISIBLE);
        }
        int rows = getRowsToMove(view, task, done);
        view.bringToFront();
        view.animate().translationY(rows * view.getHeight()).setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        if (done) {
                            CommonUtil.finishTask(context, task);
                        } else {
                            reopenTask(context, task);
                        }
                        view.setTranslationY(0);
                        if (cover != null) {
                            cover.setVisibility(View.GONE);
                        }
                        setItemAnimating(false);
                    }
                });
    }

    /**
     * Rows between the view and its new place; negative means upward. A task going down was
     * counted among the rows that stay above it, so it lands one row before that count.
     */
    private int getRowsToMove(View view, Task task, boolean done) {
        if (mLocation == null || mListView == null) {
            return 0;
        }
        Cursor cursor = getCursor(view);
        if (cursor == null || cursor.getCount() == 0) {
            return 0;
        }
        // The adapters may change the task they are given, so they get a copy.
        Task copy = new Task();
        Task.copyValue(copy, task);
        int destination = done ? mLocation.getDownDestination(cursor, copy)
                : mLocation.getUpDestination(cursor, copy);
        int finalDestination = mLocation.getFinalDestination(destination, view);
        if (!mLocation.needMove(finalDestination, view)) {
            return 0;
        }
        int rows = finalDestination - mListView.getPositionForView(view);
        return done ? rows - 1 : rows;
    }

    /**
     * The cursor that holds the view's row: the adapter's own for a plain list, the children of
     * the row's group for an expandable one.
     */
    private Cursor getCursor(View view) {
        if (mListView instanceof ExpandableListView) {
            ExpandableListView listView = (ExpandableListView) mListView;
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            if (adapter instanceof CursorTreeAdapter) {
                long packed = listView.getExpandableListPosition(listView.getPositionForView(view));
                int group = ExpandableListView.getPackedPositionGroup(packed);
                return ((CursorTreeAdapter) adapter).getChild(group, 0);
            }
            return null;
        }
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof CursorAdapter) {
            return ((CursorAdapter) adapter).getCursor();
        }
        return null;
    }

    private void reopenTask(Context context, Task task) {
        task.mStatus = Task.STATUS_NORMAL;
        task.mSyncFlag = TextUtils.isEmpty(task.mServerId) ? Task.SYNC_ADD : Task.SYNC_UPDATE;
        ActionManager.getInstance(context.getApplicationContext()).put2FUAQ(new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL, task, -1, "", null));
    }

    private void setItemAnimating(boolean animating) {
        if (mLocation != null) {
            mLocation.setItemAnimating(animating);
        }
    }
}
