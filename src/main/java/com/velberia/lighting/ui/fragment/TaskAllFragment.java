package com.velberia.lighting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.CareVoicePlayer;
import com.velberia.lighting.controller.PlayingTaskManager;
import com.velberia.lighting.controller.ToDoListViewController;
import com.velberia.lighting.ui.view.CustomSwipeRefreshLayout;
import com.velberia.lighting.ui.view.PinnedHeaderExpandableListView;
import com.velberia.lighting.ui.view.SwipeHelper;

public class TaskAllFragment extends BaseTaskFragment implements SwipeHelper.MoveListener {
    private PinnedHeaderExpandableListView mExpListView;
    private CustomSwipeRefreshLayout mRefreshLayout;
    private ToDoListViewController mController;
    /**
     * Read in onCreateView: 112 selects the time-group empty text, and any other value selects the
     * user-group text. The value is also passed to the controller.
     */
    private int mMode = 112;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_all, null);
        mRefreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
        mExpListView = (PinnedHeaderExpandableListView) rootView.findViewById(R.id.main_content_listview);
        // This fragment receives list swipe moves, but its scrollLeft and scrollRight
        // implementations do nothing.
        mExpListView.setMoveListener(this);

        View footView = inflater.inflate(R.layout.listview_foot_view, null);
        // The footer is added as non-selectable, with no data object.
        mExpListView.addFooterView(footView, null, false);

        View emptyView = rootView.findViewById(R.id.group_empty_view);
        if (mMode == 112) {
            ((TextView) emptyView.findViewById(R.id.info_text)).setText(R.string.time_group_empty_info);
        } else {
            ((TextView) emptyView.findViewById(R.id.info_text)).setText(R.string.user_group_empty_info);
        }
        mExpListView.setEmptyView(emptyView);
        // The controller takes the refresh layout, the move image, this fragment and the mode;
        // initData loads the list right away.
        mController = new ToDoListViewController(mRefreshLayout, getActivity(),
                (ImageView) rootView.findViewById(R.id.move_image), this, mMode);
        mController.initData();
        return rootView;
    }


    /**
     * Has an effect only if called before onCreateView, because the mode is copied into the empty
     * text and the controller there.
     */
    public void initMode(int mode) {
        this.mMode = mode;
    }

    @Override
    public void onPause() {
        super.onPause();
        CareVoicePlayer.getInstance(getActivity()).stop();
        PlayingTaskManager.getInstance().clearTaskId();
        // Pushes a group change to the controller each time the fragment pauses, right after
        // playback is stopped.
        groupChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void scrollLeft(final int top) {
    }

    @Override
    public void scrollRight(final int top) {
    }

    @Override
    public void onDestroy() {
        mController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void reloadData() {
        // The null check covers calls made before onCreateView has built the controller.
        if (mController != null) {
            mController.dataSetChanged();
        }
    }

    @Override
    public void groupChanged() {
        if (mController != null) {
            mController.groupChanged();
        }
    }

}
