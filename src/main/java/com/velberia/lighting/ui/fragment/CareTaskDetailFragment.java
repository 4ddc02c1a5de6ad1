/*
 * Shows and edits one care task: a text field with a preset-text popup, voice attachments,
 * reminder, members, remind type and an emergency marker. onAttach keeps the host activity as a
 * RecordViewCallback. onActivityCreated then binds the text views, runs reloadData and registers
 * this fragment with that callback. reloadData switches every section between editable and
 * read-only by getCanEdit and rebuilds the summary and recorder controllers. Typed text reaches
 * getTask().mContent through textWatcher, and recorded clips come back through
 * onAddVoiceAttachment, which limits their size and count.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.CareTaskVoiceRecorderController;
import com.velberia.lighting.controller.TaskSummaryController;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.ui.activity.MainViewState;
import com.velberia.lighting.ui.activity.RecordViewCallback;
import com.velberia.lighting.ui.activity.ReminderPickerActivity;
import com.velberia.lighting.ui.view.RecentContactsBar;
import com.velberia.lighting.ui.view.TaskVoiceRecorderView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens for clicks on the "more" image and the reminder layout, and receives recorded clips as
 * the voice recorder callback.
 */
public class CareTaskDetailFragment extends BaseTaskDetailFragment implements OnClickListener,
        TaskVoiceRecorderView.TaskVoiceRecorderCallback {
	
	private final static  String TAG = "CareTaskDetailFragment";

    private EditText mCareTaskInputContent;
    
    private ImageView mCareTaskMoreImg;

    /**
     * Rebuilt on every reloadData and released in onDestroy.
     */
    private CareTaskVoiceRecorderController mCareTaskRecorderController;

    /**
     * Built on the first showPresetTextChooser call and reused after that; its width is fixed from
     * mRoot when it is built.
     */
    private PopupWindow mPresetPopupMenu;
    
    /**
     * Set in onAttach; onActivityCreated and startRecorder use it without a null check, so the
     * host must implement RecordViewCallback.
     */
    private RecordViewCallback mRecordViewCallback;
    
    private RecentContactsBar mRecentContactBar;
    
    /**
     * Replaced on each reloadData; hideTaskDetailWithAnimation sends its summary on before the
     * base class hides the view.
     */
    private TaskSummaryController mTaskSummaryController;
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// If the host does not implement RecordViewCallback, attaching fails with a
    	// ClassCastException.
    	try {
    		mRecordViewCallback = (RecordViewCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement OnArticleSelectedListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.care_task_detail, container, false);
        MainViewState.getInstance().setState(MainViewState.MODE_CARE_TASK);
        return view;
    }

	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCareTaskInputContent = (EditText) findViewById(R.id.task_detail_care_text_content);
        mCareTaskMoreImg = (ImageView) findViewById(R.id.task_detail_care_text_more);
        CommonUtil.setImageTouchColorFade(mCareTaskMoreImg);

        // Must follow the two findViewById calls, because reloadData uses both views directly.
        reloadData();

        // For a task with no positive id, the care-task mode is set again after the data is
        // loaded.
        if (getTask().mId <= 0L) {
            MainViewState.getInstance().setState(MainViewState.MODE_CARE_TASK);
        }
        
        // Registers this fragment as the record-end callback, so finished recordings arrive in
        // onAddVoiceAttachment.
        mRecordViewCallback.onCreateRecordView(null);
        mRecordViewCallback.setRecordEndCallback(this);
    }

    @Override
    public void hideTaskDetailWithAnimation() {
        UiUtilities.updateTaskSummary(mTaskSummaryController);
        super.hideTaskDetailWithAnimation();
    }
    
    @Override
    protected void reloadData() {
        // One flag drives both branches below: editable shows the "more" image and content
        // container, read-only hides them.
        boolean canEdit = getCanEdit();
        if (canEdit) {
            mCareTaskMoreImg.setVisibility(View.VISIBLE);
            mCareTaskMoreImg.setOnClickListener(this);
            findViewById(R.id.task_detail_care_text_content_container).setVisibility(View.VISIBLE);
        } else {
            mCareTaskMoreImg.setVisibility(View.GONE);
            findViewById(R.id.task_detail_care_text_content_container).setVisibility(View.GONE);
        }
        mCareTaskInputContent.setEnabled(canEdit);
        if (canEdit) {
            // reloadData can run more than once, so the listener is attached only when editable
            // and detached otherwise, which keeps read-only views from writing to the task.
            mCareTaskInputContent.addTextChangedListener(textWatcher);
            // The read-only branch sets the key listener to null, so a default one is taken from a
            // fresh EditText to make typing work again.
            mCareTaskInputContent.setKeyListener(new EditText(mContext).getKeyListener());
        } else {
        	mCareTaskInputContent.removeTextChangedListener(textWatcher);
            mCareTaskInputContent.setKeyListener(null);
        }
        
        UiUtilities.collapseScrollView(getTask(), getView());
        mTaskSummaryController = UiUtilities.createTaskSummary(this, getTask());
        
        mCareTaskRecorderController = new CareTaskVoiceRecorderController(
                this, mContext, findViewById(R.id.task_detail_care_recorder_container), getTask(), canEdit);

        // If the watcher is attached, this setText reaches afterTextChanged, but text equal to
        // mContent does not set the edit flag.
        mCareTaskInputContent.setText(getTask().mContent);
        // A negative id gets focus with the caret at the end; for example, content "Call" puts the
        // selection at 4.
        if (canEdit && getTask().mId < 0L) {
            int len = mCareTaskInputContent.getText().length();
            mCareTaskInputContent.requestFocus();
            mCareTaskInputContent.setSelection(len);
        }
        
        configRecentContactBar();
        configReminderLayout();
        configMemberLayout();
        configRemindTypeLayout();
        // Editable mode configures emergency_icon and hides emergency_icon_content; read-only mode
        // does the reverse.
        int contentId = -1;
        int emptyId = -1;
        if (getCanEdit()) {
        	contentId = R.id.emergency_icon;
        	emptyId = R.id.emergency_icon_content;
        	findViewById(emptyId).setVisibility(View.GONE);
        } else {
        	contentId = R.id.emergency_icon_content;
        	emptyId = R.id.emergency_icon;
        	findViewById(emptyId).setVisibility(View.GONE);
        }
        configEmergencyLayout(contentId);
    }

    @Override
    public void onClick(View view) {
        // A null view is logged and ignored.
        if (view == null) {
        	LogUtils.e(TAG, "view is null in function onClick()");
        } else {
            switch (view.getId()) {
                case R.id.task_detail_care_text_more:
                    showPresetTextChooser();
                    break;
                case R.id.reminder_layout:
                    // Opens ReminderPickerActivity with the task under the extra "task_item",
                    // limited to this app's package, using request code 2.
                    Intent intent = new Intent(mContext, ReminderPickerActivity.class);
                    intent.putExtra("task_item", getTask());
                    intent.setPackage(mContext.getPackageName());
                    startActivityForResult(intent, 2);
                    break;
            }
        }
    }
    
    private void showPresetTextChooser() {
        // Clears focus and hides the keyboard first, so the soft keyboard does not cover the
        // popup.
        mCareTaskInputContent.clearFocus(); 
        CommonUtil.hideKeyboard(getActivity());

        // Works as a toggle: a tap while the popup is showing only closes it.
        if (mPresetPopupMenu != null && mPresetPopupMenu.isShowing()) {
            mPresetPopupMenu.dismiss();
        } else {
            View window = LayoutInflater.from(getActivity()).inflate(R.layout.task_detail_preset_text_selector, null);
            // Tapping the popup's root view, outside the list items, closes it.
            window.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPresetPopupMenu != null && mPresetPopupMenu.isShowing()) {
                        mPresetPopupMenu.dismiss();
                    }
                }
            });
            ListView listView = (ListView) window.findViewById(R.id.preset_text_lv);
            listView.setAdapter(new ArrayAdapter<String>(mContext,
                    R.layout.list_item_preset_text, getPresetContents()));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same cached list as the adapter; setText goes
                    // through textWatcher, so choosing a preset updates mContent and the edit
                    // flag.
                    mCareTaskInputContent.setText(getPresetContents().get(position));
                    mPresetPopupMenu.dismiss();
                }
            });

            if (mPresetPopupMenu == null) {
                mPresetPopupMenu = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPresetPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
                mPresetPopupMenu.setOutsideTouchable(false);
                mPresetPopupMenu.setWidth(mRoot.getWidth());
            }

            // Focusable so the popup takes touch and key input while it is shown.
            mPresetPopupMenu.setFocusable(true);
            mPresetPopupMenu.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        }
    }

    List<String> presetContents;
    /**
     * Loaded once and cached: saved presets from preferences, or the task_care_preset_texts array
     * when none are saved or the saved list is empty.
     */
    private List<String> getPresetContents() {
        if (presetContents == null) {
            presetContents = ToDoSharedPreference.getInstance(mContext).getCareTaskPresetContents();
            if (presetContents == null || presetContents.size() == 0) {
                final String[] presetTexts = getResources().getStringArray(R.array.task_care_preset_texts);
                presetContents = Arrays.asList(presetTexts);
            }
        }
        return presetContents;
    }
    
    public void startRecorder() {
		// Hides the keyboard only while the fragment is visible and attached; the record view is
		// shown in either case.
		if(!isHidden() && CareTaskDetailFragment.this.getActivity() != null){
			CommonUtil.hideKeyboard(mCareTaskInputContent);
		}
		mRecordViewCallback.onShowRecordView(null);
	}

	@Override
    public void onAddVoiceAttachment(Attachment attachment) {
        if (attachment != null) {
            final String path = attachment.path;
            // An attachment with a null or empty path is logged and dropped.
            if (TextUtils.isEmpty(path)) {
            	com.velberia.logger.LogUtils.w(com.velberia.logger.LogUtils.TAG, "path is empty!");
            } else {
                final File attachmentFile = new File(path);
                // 5242880 bytes is 5 × 1024 × 1024, or 5 MiB; a file that does not exist passes
                // this check.
                if(attachmentFile.exists() && attachmentFile.length() > 5242880L) {
                	Utility.showToast(mContext, mContext.getString(R.string.out_of_attachment_size));
                } else {
                    if (getTask().mAttachments == null) {
                        getTask().mAttachments = new ArrayList<>();
                    }
        			// At most three attachments: with three already stored, a fourth is refused
        			// with a toast.
        			if (getTask().mAttachments.size() >= 3) {
                        Utility.showToast(mContext, mContext.getString(R.string.out_of_attachment_max_count));
                    } else {
                    	// The count goes up, the clip is tied to the task id and added, and the
                    	// recorder controller is told so it can show it.
                    	getTask().mAttachmentCount++;
        			if (getTask() != null) {
                		attachment.taskID = getTask().mId;
                	}
                	getTask().mAttachments.add(attachment);
                    mCareTaskRecorderController.dataChanged(attachment);
                }
            }
        }
    }
    }
    
    @Override
    public void onLoadAttachmentFinished(boolean createBySelf) {
    	// Null-checked because this callback can arrive before reloadData has built the
    	// controller.
    	if (mCareTaskRecorderController != null) {
    		mCareTaskRecorderController.onLoadAttachmentFinished(createBySelf);
    	}
    }    

    private TextWatcher textWatcher = new TextWatcher() {
    	
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Null and empty content both count as "", so an empty field over a null mContent does
            // not mark the task as edited.
            String oldContent = TextUtils.isEmpty(getTask().mContent) ? "" : getTask().mContent;
            if (s.toString().equals(oldContent) == false) {
                setEditFlag();
                getTask().mContent = s.toString();
            }
        }
    };
    
    @Override
    public void onDestroy() {
    	// Both controllers are released before the base class is destroyed.
    	if (mCareTaskRecorderController != null) {
    		mCareTaskRecorderController.onDestroy();
    	}
    	if (mTaskSummaryController != null) {
    		mTaskSummaryController.onDestroy();
    	}
    	super.onDestroy();
    }
    
    @Override
    public boolean onBackPressed() {
    	if (mPresetPopupMenu != null && mPresetPopupMenu.isShowing()) {
            mPresetPopupMenu.dismiss();
            return true;
        }
    	return false;
    }
}
