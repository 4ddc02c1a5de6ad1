/*
 * Declares three methods: one takes a TaskVoiceRecorderView recorder callback, two take the record
 * view when created or shown.
 */
package com.velberia.lighting.ui.activity;

import android.view.View;

import com.velberia.lighting.ui.view.TaskVoiceRecorderView;

public interface RecordViewCallback {
    void setRecordEndCallback(
            TaskVoiceRecorderView.TaskVoiceRecorderCallback taskVoiceRecorderCallback);

    void onShowRecordView(View view);

    void onCreateRecordView(View view);
}
