/*
 * Inflates the task_parent_fragment layout and, once the activity exists, builds a
 * ToolBarController on that root view and passes it to MainActivity when that is the host.
 * mRootView is kept because the controller is created in onActivityCreated, which runs after
 * onCreateView. reloadData is left empty.
 */
package com.velberia.lighting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.ToolBarController;

public class TaskFragment extends BaseTaskFragment {
    private ToolBarController mToolBarController;
    private View mRootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.task_parent_fragment, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolBarController = new ToolBarController(getActivity(), mRootView);
        mToolBarController.onCreate();
        // Other host activities still get a working toolbar controller. It is just not registered
        // anywhere.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setToolBarController(mToolBarController);
        }
    }

    @Override
    protected void reloadData() {

    }
}
