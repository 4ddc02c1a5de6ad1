/*
 * A hideable overlay holding a long-press record button that drives a RecorderController, turning
 * each finished recording into an Attachment for the TaskVoiceRecorderCallback. bindRecord must
 * run before any recording, since only it creates the controller from the chosen button, the given
 * or default recorder callback and the length limits read from XML attributes. show and hide
 * toggle this view and notify the RecordUiCallback, and hide also resets the controller.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.RecorderController;
import com.velberia.lighting.db.Attachment;

public class TaskVoiceRecorderView extends RelativeLayout {

    public void setRecordUiCallback(RecordUiCallback uiCallback) {
        mUiCallback = uiCallback;
    }

    public static interface TaskVoiceRecorderCallback {
        void onAddVoiceAttachment(Attachment attachment);
    }

    public static interface RecordUiCallback {
        void onShowRecorderView();
        void onHideRecorderView();
    }

    private Context mContext;

    private RecorderController mRecorderController;

    private TaskVoiceRecorderCallback mCallback;

    private RecordUiCallback mUiCallback;

    private Button mRecord;

    public TaskVoiceRecorderView(Context context) {
        this(context, null);
    }

    public TaskVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.microphone_layout, this, true);
        mRecord = (Button) findViewById(R.id.long_press_for_record);
        // Tapping the overlay background goes through hide(), so it also resets the controller.
        findViewById(R.id.common_task_recorder_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // An unset length attribute reads as 0, and bindRecord then skips the matching length
        // setter.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TaskVoiceRecorderView);
        // styleable index 1: minimum length, index 0: maximum length
        minLength = a.getInteger(R.styleable.TaskVoiceRecorderView_minLength, 0);
        maxLength = a.getInteger(R.styleable.TaskVoiceRecorderView_maxLength, 0);
        a.recycle();
    }

    public void bindRecord(Button bindBtn,
                           @Nullable RecorderController.RecorderCallBack recorderCallBack, int darkOrLight) {
        // A supplied button replaces the inflated one and is forced visible; null falls back to
        // the inflated long_press_for_record button.
        if (bindBtn != null) {
            mRecord = bindBtn;
            mRecord.setVisibility(VISIBLE);
        } else {
            mRecord = (Button) findViewById(R.id.long_press_for_record);
        }
        // No controller is created in the layout editor preview, so there hide() finds nothing to
        // reset.
        if (!isInEditMode()) {
            mRecorderController = new RecorderController(mContext, this, mRecord,
                                                         (recorderCallBack == null ? mDefualtRecorderCallBack : recorderCallBack), darkOrLight);
            mRecorderController.setRecordTextResource(R.string.record_string_record, R.string.record_string_add);
            mRecorderController.setCanCancelRecording(true);
            if (minLength != 0) {
                mRecorderController.setMinimunVoiceLength(minLength);
            }
            if (maxLength != 0) {
                mRecorderController.setMaximumVoiceLength(maxLength);
            }
        }
    }

    public void setCallback(TaskVoiceRecorderCallback callback) {
        mCallback = callback;
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
        return View.VISIBLE == getVisibility();
    }

    private final int minLength;

    private final int maxLength;

    public void show() {
        setVisibility(VISIBLE);
        mRecord.setVisibility(VISIBLE);
        if (mUiCallback != null) {
            mUiCallback.onShowRecorderView();
        }
        return;
    }

    public void hideRecordButton() {
        mRecord.setVisibility(GONE);
    }

    public void showRecordButton() {
        mRecord.setVisibility(VISIBLE);
    }

    public void hide() {
        if (mRecorderController != null) {
            mRecorderController.resetRecorder();
        }
        setVisibility(GONE);
        // The record button is made visible again, so a button hidden by hideRecordButton does not
        // stay hidden into the next show.
        mRecord.setVisibility(VISIBLE);
        if (mUiCallback != null) {
            mUiCallback.onHideRecorderView();
        }
        return;
    }

    /**
     * Used whenever bindRecord receives a null RecorderCallBack; the start of a recording shows
     * the overlay.
     */
    private RecorderController.RecorderCallBack mDefualtRecorderCallBack = new RecorderController.RecorderCallBack() {

        @Override
        public void onRecordStarted() {
            show();
        }

        @Override
        public void onRecordEnded() {
            Attachment attachment = new Attachment();
            attachment.type = Attachment.TYPE.MUSIC.toString();
            String path = mRecorderController.getRecordVoiceFilePath();
            attachment.path = path;
            // The name is everything after the last slash: "/x/y/v1.dat" gives start 5 and name
            // "v1.dat", while a path with no slash gives start 0 and the whole path.
            int start = path.lastIndexOf("/") + 1;
            attachment.name = path.substring(start, path.length());
            mRecorderController.resetRecorder();
            if (mCallback != null) {
                mCallback.onAddVoiceAttachment(attachment);
            }
            hide();
        }

        // Cancelling leaves the overlay visible and the controller untouched.
        @Override
        public void onRecordCanceled() {
        }

        // An error resets the controller but leaves the overlay showing.
        @Override
        public void onRecordError() {
            mRecorderController.resetRecorder();
        }
    };

    /**
     * mRecorderController exists only after bindRecord outside edit mode, so calling this earlier
     * throws a NullPointerException.
     */
    public void onDestroy() {
        mRecorderController.onDestroy();
    }
}
