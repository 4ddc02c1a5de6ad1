package com.velberia.filemanager;

import android.content.Context;

import com.velberia.lighting.ui.view.BottomInputBar;

/**
 * A question with two answers, on the app's settings dialog.
 */
public class AnswerDialog extends BottomInputBar.BaseDialog {

    public AnswerDialog(Context context) {
        super(context);
    }

    public void setTitleText(int resId) {
        setTitile(resId);
    }
}
