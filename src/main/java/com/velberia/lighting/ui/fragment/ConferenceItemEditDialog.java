/*
 * Dialog for editing a piece of conference text: the caller supplies the text with setContent and
 * gets the result through EditListener. onResume fills and focuses the field, onPause saves its
 * text so it survives a pause, and dismiss clears both the field and the stored text. Save and
 * back both pass the current text to onEditSave and dismiss, while cancel calls onEditCancel and
 * dismisses.
 */
package com.velberia.lighting.ui.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

public class ConferenceItemEditDialog extends DialogFragment {

    private TextView mCancelButton;
    private TextView mSaveButton;
    private EditText mContentText;

    private EditListener mEditListener;
    /**
     * Text to show on the next onResume; never null.
     */
    private String mContent = "";

    public interface EditListener {
        void onEditCancel();
        void onEditSave(String content);
    }

    public void setEditListener(EditListener editListener) {
        mEditListener = editListener;
    }

    public void setContent(String content) {
        // Null becomes empty; the field is updated right away only if the view already exists,
        // otherwise onResume applies it.
        mContent = content == null ? "" : content;
        if (null != mContentText) {
            mContentText.setText(mContent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No title, no dismiss on outside touches and a transparent window background, so only the
        // inflated layout is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back saves rather than cancels, and returning true stops the default cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK && getDialog().isShowing()) {
                    save();
                    return true;
                }
                return false;
            }
        });
        View view = inflater.inflate(R.layout.dialog_conference_item_edit_layout, container);
        mCancelButton = (TextView) view.findViewById(R.id.cancel_btn);
        mSaveButton = (TextView) view.findViewById(R.id.save_btn);
        mContentText = (EditText) view.findViewById(R.id.content_text);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mEditListener) {
                    mEditListener.onEditCancel();
                }
            }
        });
        // A view keeps only one click listener, so this one replaces the listener set above:
        // cancel notifies and then dismisses.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mEditListener) {
                    mEditListener.onEditCancel();
                }
                dismiss();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    public void save() {
        if (null != mEditListener) {
            mEditListener.onEditSave(mContentText.getText().toString());
        }
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContentText.setText(mContent);
        // Puts the caret after the restored text.
        mContentText.setSelection(mContent.length());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtil.showKeyboard(getActivity(), mContentText);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the typed text so the next onResume restores it.
        mContent = mContentText.getText().toString();
    }

    @Override
    public void dismiss() {
        // Clears both stored and shown text, so a later show starts empty unless setContent is
        // called again.
        CommonUtil.hideKeyboard(mContentText);
        mContent = "";
        mContentText.setText("");
        super.dismiss();
    }

}
