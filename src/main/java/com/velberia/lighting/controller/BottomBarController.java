package com.velberia.lighting.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.velberia.lighting.R;
import com.velberia.lighting.ui.fragment.BaseTaskFragment;
import com.velberia.lighting.ui.fragment.TaskAllFragment;
import com.velberia.lighting.ui.fragment.TaskNeedDoFragment;

/**
 * The main screen's bottom bar: its tabs switch the task list shown in the main fragment
 * container (0 the to-do list, 1 all tasks in time groups), Back returns to the first tab, and a
 * red point on the avatar tells of unread messages. Its voice entry starts speech input.
 */
public class BottomBarController implements View.OnClickListener {

    private static final int TAB_NEED_DO = 0;
    private static final int TAB_ALL = 1;
    private static final int[] TAB_IDS = {R.id.bottom_tab_need_do, R.id.bottom_tab_all};
    private static final String TAG_PREFIX = "main_tab_";
    /**
     * The time-group mode of TaskAllFragment.
     */
    private static final int MODE_TIME_GROUP = 112;

    private Context mContext;
    private View mRootView;
    private FragmentManager mFragmentManager;
    private int mCurrentIndex = -1;

    public BottomBarController(Context context, View rootView) {
        mContext = context;
        mRootView = rootView;
        mFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        // A tab list loads its tasks once its view is there, including one restored by the system.
        mFragmentManager.registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentActivityCreated(FragmentManager fm, Fragment f,
                            Bundle savedInstanceState) {
                        if (f.getTag() != null && f.getTag().startsWith(TAG_PREFIX)) {
                            ((BaseTaskFragment) f).checkAccountChanged();
                        }
                    }
                }, false);
        for (int id : TAB_IDS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        switchFragment(TAB_NEED_DO);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                switchFragment(i);
            }
        }
    }

    /**
     * Shows the tab of that index; an index out of the tabs is ignored.
     */
    public void switchFragment(int index) {
        if (index < 0 || index >= TAB_IDS.length || index == mCurrentIndex) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(TAG_PREFIX + i);
            if (i == index) {
                if (fragment == null) {
                    transaction.add(R.id.main_fragment_container, createFragment(i), TAG_PREFIX + i);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            mRootView.findViewById(TAB_IDS[i]).setSelected(i == index);
        }
        transaction.commitAllowingStateLoss();
        mCurrentIndex = index;
    }

    private Fragment createFragment(int index) {
        if (index == TAB_ALL) {
            TaskAllFragment fragment = new TaskAllFragment();
            fragment.initMode(MODE_TIME_GROUP);
            return fragment;
        }
        return new TaskNeedDoFragment();
    }

    /**
     * Back on another tab goes to the first one and is consumed.
     */
    public boolean onBackPressed() {
        if (mCurrentIndex != TAB_NEED_DO) {
            switchFragment(TAB_NEED_DO);
            return true;
        }
        return false;
    }

    /**
     * Reloads every tab list that has its view, for the user signed in now.
     */
    public void checkAccountChanged() {
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment fragment = mFragmentManager.findFragmentByTag(TAG_PREFIX + i);
            if (fragment != null && fragment.getView() != null) {
                ((BaseTaskFragment) fragment).checkAccountChanged();
            }
        }
    }

    public void updateMoreUnreadPoint(int size) {
        mRootView.findViewById(R.id.feedback_unread_point)
                .setVisibility(size > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the unread point on the top right corner of the avatar, which opens the "more" screen.
     */
    public void initUnReadLocation() {
        View point = mRootView.findViewById(R.id.feedback_unread_point);
        View anchor = mRootView.findViewById(R.id.toolbar_navigator);
        View parent = (View) point.getParent();
        int[] anchorLocation = new int[2];
        int[] parentLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        parent.getLocationInWindow(parentLocation);
        point.setX(anchorLocation[0] - parentLocation[0] + anchor.getWidth() - point.getWidth());
        point.setY(anchorLocation[1] - parentLocation[1]);
    }

    /**
     * The bubble menu's voice item: speech input that becomes a new task.
     */
    public void onStartListening() {
        SpeechRecognizeController.getInstance(mContext, mRootView).start();
    }
}
