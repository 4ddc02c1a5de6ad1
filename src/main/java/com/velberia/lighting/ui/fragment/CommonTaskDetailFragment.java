/*
 * Shows and edits a common task: its text content, ringtone, attachments and several shared rows
 * set up through the inherited config helpers. Lifecycle hooks bind the views, and reloadData
 * builds the attachment, bottom-bar and summary controllers around the current task. User actions
 * change fields on getTask() and call setEditFlag. Picks for files, camera, pictures and sounds
 * leave through startActivityForResult and come back through pushActivityResult, which hands them
 * to the bottom-bar controller or updates the sound id. The host activity must implement
 * RecordViewCallback, and its record-end callback is pointed again at whichever bottom-bar
 * controller reloadData last built.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.DetailAttachmentController;
import com.velberia.lighting.controller.TaskDetailBottomBarController;
import com.velberia.lighting.controller.TaskSummaryController;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.activity.MainViewState;
import com.velberia.lighting.ui.activity.RecordViewCallback;
import com.velberia.lighting.ui.activity.RingToneActivity;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.TaskUtils;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * 普通任务详情fragement
 */
public class CommonTaskDetailFragment extends BaseTaskDetailFragment implements View.OnClickListener {
    private static final String TAG = "CommonTaskDetailFragment";

    /**
     * Request codes matched in pushActivityResult; the literal codes 8901 and 8902 there are the
     * ones used by the camera launch in addListener and by startFileManager.
     */
    private static final int REQUEST_CODE_RECORD = 11;
    private static final int REQUEST_CODE_FILE = 12;
    private static final int REQUEST_CODE_SOUND = 13;

    /**
     * 任务内容
     */
    private EditText mContent;
    /** 铃声名称显示 */
    private TextView mSoundDisplayView;
    /** 铃声删除按钮 */
    private ImageView mSoundDeleteBtn;
    /** 铃声图标 */
    private ImageView mSoundIcon;

    /**
     * 任务摘要的controller
     */
    private TaskSummaryController mTaskSummaryController;

    /**
     * Rebuilt on every reloadData for the current task; dispatchTouchEvent,
     * onLoadAttachmentFinished and onDestroy null-check it because it does not exist before the
     * first reload.
     */
    private DetailAttachmentController mAttachmentController;

    /**
     * Rebuilt alongside the attachment controller; it receives record, file, camera and picture
     * results and is registered as the activity's record-end callback.
     */
    private TaskDetailBottomBarController mBottomBarController;

    /**
     * The host activity, cast in onAttach; used to create and show the recording view and to route
     * record-end events.
     */
    private RecordViewCallback mRecordViewCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a ClassCastException when the host does not implement
            // RecordViewCallback, since later methods call it without checks.
            mRecordViewCallback = (RecordViewCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_task_detail, container, false);
        // Switches the shared view state to common-task mode as soon as the layout is inflated.
        MainViewState.getInstance().setState(MainViewState.MODE_COMMON_TASK);
        return v;
    }

    @Override
    public void showTaskDetail() {
        // Registered again because reloadData may have replaced mBottomBarController since the
        // callback was last set.
        mRecordViewCallback.setRecordEndCallback(mBottomBarController);
        // Assumes the parent fragment is a TaskDetailContainerFragment; any other parent makes
        // this cast throw.
        TaskDetailContainerFragment containerFragment = (TaskDetailContainerFragment) getParentFragment();
        containerFragment.animateTaskToToolbarTitle();

        // The non-animated switch toggles the detail list on and the summary off directly, without
        // calling the base implementation.
        View detailView = getView().findViewById(R.id.list_layout);
        View summaryView = getView().findViewById(R.id.task_summary);
        detailView.setVisibility(View.VISIBLE);
        summaryView.setVisibility(View.GONE);
    }

    @Override
    public void showTaskDetailWithAnimation() {
        mRecordViewCallback.setRecordEndCallback(mBottomBarController);
        TaskDetailContainerFragment containerFragment = (TaskDetailContainerFragment) getParentFragment();
        containerFragment.animateTaskToToolbarTitle();
        super.showTaskDetailWithAnimation();
    }

    @Override
    public void hideTaskDetailWithAnimation() {
        // Refreshes the summary before the base class animates it into view, so it reflects edits
        // made in the detail.
        UiUtilities.updateTaskSummary(mTaskSummaryController);
        super.hideTaskDetailWithAnimation();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound before reloadData, which enables this field, fills it and attaches the watcher to
        // it.
        mContent = (EditText) findViewById(R.id.text_task_content);

        configSoundLayout();
        reloadData();
        // An id of zero or below marks a task not yet saved, and common-task mode is reasserted
        // for it.
        if (getTask().mId <= 0L) {
            MainViewState.getInstance().setState(MainViewState.MODE_COMMON_TASK);
        }
        // Builds the recording view, then registers the bottom-bar controller that reloadData just
        // created as the record-end callback.
        mRecordViewCallback.onCreateRecordView(null);
        mRecordViewCallback.setRecordEndCallback(mBottomBarController);
    }

    /**
     * Makes the sound row clickable and visible only when the task is editable, then fills it from
     * the task's current sound.
     */
    protected void configSoundLayout() {
        UiUtilities.setOnClickListenerSafe(getView(), R.id.sound_layout,
                getCanEdit() ? this : null);
        mSoundDisplayView = (TextView) findViewById(R.id.sound_text);
        mSoundDeleteBtn = (ImageView) findViewById(R.id.sound_delete);
        mSoundIcon = (ImageView) findViewById(R.id.sound_icon);

        findViewById(R.id.sound_layout).setVisibility(getCanEdit() ? View.VISIBLE : View.GONE);

        refreshSoundLayout();
    }

    private void refreshSoundLayout() {
        // An empty string here means the task has no sound; that decides the delete button, the
        // icon and the read-only hint below.
        String soundText = TaskUtils.getTaskSoundString(mContext, getTask());
        mSoundDisplayView.setText(soundText);
        // Example: an editable task with a ringtone name gets the delete button and the pressed
        // icon; a read-only task with no ringtone shows the hint text instead of an empty label.
        if (getCanEdit() && !TextUtils.isEmpty(soundText)) {
            mSoundDeleteBtn.setVisibility(View.VISIBLE);
            mSoundDeleteBtn.setOnClickListener(this);
            mSoundIcon.setImageResource(R.drawable.detail_ring_prs);
        } else {
            mSoundDeleteBtn.setVisibility(View.GONE);
            mSoundDeleteBtn.setOnClickListener(null);
            mSoundIcon.setImageResource(R.drawable.detail_ring_nor);
            if (!getCanEdit() && TextUtils.isEmpty(soundText))
                mSoundDisplayView.setText(mSoundDisplayView.getHint());
        }
    }

    /**
     * Copies typed text into task.mContent and marks the task edited only when the text differs; a
     * null stored content counts as empty, so an empty field on a task with no content marks
     * nothing.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Task task = getTask();
            String title = TextUtils.isEmpty(task.mContent) ? "" : task.mContent;
            if (!s.toString().equals(title)) {
                setEditFlag();
                task.mContent = s.toString();
            }
        }
    };

    /**
     * 加载数据
     */
    @Override
    protected void reloadData() {


        // Read-only when the task cannot be edited; this one flag drives clickability, enabled
        // state, key handling and the watcher below.
        boolean isDetailViewMode =  !getCanEdit();

        UiUtilities.setOnClickListenerSafe(getView(), R.id.attachments_layout,
                isDetailViewMode ? null : this);
        findViewById(R.id.attachments_layout).setEnabled(getCanEdit());
        mContent.setEnabled(!isDetailViewMode);

        if (!isDetailViewMode) {
            // A fresh EditText's key listener restores normal typing after a read-only pass set it
            // to null.
            mContent.setKeyListener(new EditText(mContext).getKeyListener());
            // Attached before setText below; because the watcher ignores unchanged text, loading
            // the stored content does not mark the task edited.
            mContent.addTextChangedListener(textWatcher);
        } else {
            mContent.removeTextChangedListener(textWatcher);
            mContent.setKeyListener(null);
        }
        // Both controllers are rebuilt for the current task on each reload; the bottom bar is
        // given the attachment controller to add files to the grid.
        mAttachmentController = new DetailAttachmentController(this, (GridView) findViewById(R.id.attachment_gridView),
                getTask());
        mBottomBarController = new TaskDetailBottomBarController(mContext, getTask(), findViewById(R.id.task_detail_layout),
                mAttachmentController);
        mRecordViewCallback.setRecordEndCallback(mBottomBarController);

        UiUtilities.collapseScrollView(getTask(), getView());
        mTaskSummaryController = UiUtilities.createTaskSummary(this, getTask());

        mContent.setText(getTask().mContent);

        if (!isDetailViewMode) {
            // A negative id means a new task: the content field gets focus with the caret at its
            // end, for example at index 12 after a 12-character text.
            if (getTask().mId < 0L) {
                int len = mContent.getText().length();
                mContent.requestFocus();
                mContent.setSelection(len);
            }
        }

        configRecentContactBar();
        configReminderLayout();
        configMemberLayout();
        configEmergencyLayout(R.id.emergency_icon);
        configRemindTypeLayout();
        configSoundLayout();
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }

        // The keyboard is hidden first, since the sound and attachment actions open another screen
        // or a dialog.
        CommonUtil.hideKeyboard(mContent);
        switch (view.getId()) {
            case R.id.sound_layout:
                Intent intent = new Intent(getActivity(), RingToneActivity.class);
                intent.putExtra("sound_id", getTask().mSoundId);
                startActivityForResult(intent, REQUEST_CODE_SOUND);
                break;
            case R.id.sound_delete:
                // -1 is the no-sound value here, and also the default read back from the ringtone
                // picker; deleting when it is already -1 does nothing, so the task is not marked
                // edited.
                if (getTask().mSoundId > -1L) {
                    getTask().mSoundId = -1L;
                    setEditFlag();
                    refreshSoundLayout();
                }
                break;
            case R.id.attachments_layout:
                // 添加附件，超过3个系统提示
                if (null != getTask().mAttachments && getTask().mAttachments.size() >= 3) {
                    // Example: with 3 attachments already present, a toast shows the limit
                    // formatted with "3" and the chooser never opens.
                    String text = getString(R.string.max_attachment_text);
                    CommonUtil.showToast(mContext, String.format(text, "3"));
                    return;
                }
                showFileChooser();
                break;
            default:
                break;
        }
    }

    @Override
    public void pushActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; this class then handles only RESULT_OK ones.
        super.pushActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CODE_RECORD:
                mBottomBarController.processRecord(data);
                break;
            case REQUEST_CODE_FILE:
                mBottomBarController.processFile(data);
                break;
            case REQUEST_CODE_SOUND: {
                // A missing extra yields -1, which clears the sound.
                long soundId = data.getLongExtra("sound_id", -1L);
                getTask().mSoundId = soundId;
                setEditFlag();
                refreshSoundLayout();
                break;
            }
            // Camera capture launched from the chooser menu, which writes the photo to the temp
            // file passed as EXTRA_OUTPUT.
            case 8901:
                mBottomBarController.processCamera(data);
                break;
            // Result from the file manager, which is launched under this code for both gallery and
            // document picks.
            case 8902:
                mBottomBarController.processPicture(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadAttachmentFinished(boolean createBySelf) {
        // Ignored until reloadData has built the attachment controller.
        if (null != mAttachmentController) {
            mAttachmentController.onLoadAttachmentFinished(createBySelf);
        }
    }

    @Override
    public void onDestroy() {

        // Controllers are released before the base class is torn down.
        if (mAttachmentController != null) {
            mAttachmentController.onDestroy();
        }
        if (mTaskSummaryController != null) {
            mTaskSummaryController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each press in a common task, a touch outside the attachment grid's vertical range
        // returns the grid to normal mode. Example: a grid with top at screen y 400 and height 300
        // spans 400 to 700, so a press at 350 or 720 resets the mode and a press at 500 does not.
        // Returning false leaves the event unconsumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getTask().mType == Task.TaskType.TASK_TYPE_COMMON) {
            float actionY = ev.getY();
            int[] position = new int[2];
            if (null != mAttachmentController && null != mAttachmentController.getGridView()) {
                mAttachmentController.getGridView().getLocationOnScreen(position);
                float yStart = (float) position[1];
                float yEnd = yStart + mAttachmentController.getGridView().getMeasuredHeight();
                // 点击附件区域以外时恢复附件的普通模式
                if (actionY < yStart || actionY > yEnd) {
                    mAttachmentController.setAttMode(DetailAttachmentController.MODE_NORMAL);
                }
            }
        }
        return false;
    }

    public String getContent() {
        // Reads the field as currently typed.
        return mContent.getText().toString();
    }

    /**
     * Wires the four items of the attachment menu view; each one starts its action and dismisses
     * the dialog, and nothing is wired when the view is null.
     */
    private void addListener(AskDialog dialog, View view) {
        if (view == null) return;
        View adapterView = view.findViewById(R.id.camera);
        adapterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to this fixed temp file, which is created if absent; a
                // creation failure is only printed, so the capture still launches.
                File file = new File(TaskDetailBottomBarController.TEMP_IMAGE_FILE);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Remaining slots under the 3-attachment cap: with 1 attachment this is 2; at 3 or
                // more nothing launches and the dialog stays open.
                int imageCount = 3 - (null != getTask().mAttachments ? getTask().mAttachments.size() : 0);
                if (imageCount > 0) {
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, imageCount);
                    startActivityForResult(intent, 8901);
                    dialog.dismiss();
                }
            }
        });
        View gallery = view.findViewById(R.id.gallery);
        gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Gallery and documents both open the file manager, with different loader ids, and
                // both report back under 8902.
                startFileManager(5);
                dialog.dismiss();
            }
        });
        View recorderView = view.findViewById(R.id.recorder);
        recorderView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Recording runs in the host activity's record view rather than through
                // startActivityForResult.
                mRecordViewCallback.onShowRecordView(null);
                dialog.dismiss();
            }
        });


        //选择文档文件
        View filesView = view.findViewById(R.id.files);
        filesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFileManager(1);
                dialog.dismiss();
            }
        });
    }



    /**
     * Opens the file manager for any MIME type and passes the loader id through unchanged as the
     * "loaderId" extra.
     */
    private void startFileManager(int loaderId) {
        Intent intent = new Intent(mContext, FileManager.class);
        intent.putExtra("loaderId", loaderId);
        intent.setType("*/*");
        startActivityForResult(intent, 8902);
    }

    /**
     * Builds the attachment chooser around the inflated menu view; both buttons only dismiss it,
     * so a pick happens only through the menu items.
     */
    private void showFileChooser() {
        AskDialog dialog = new AskDialog(mContext);
        dialog.setTitle(getString(R.string.confirm_save_task));
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dateView = inflater.inflate(R.layout.todo_attachment_pop_up_menu, null);
        addListener(dialog, dateView);
        dialog.setCustomView(dateView);
        dialog.setNoButtonText(R.string.confirm_save_task_discard);
        dialog.setYseButtonText(R.string.confirm_save_task_save);
        dialog.setYseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setNoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
}
