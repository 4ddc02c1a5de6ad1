/*
 * Screen where the user types or picks a phone number to share a task with, and that hands the
 * number back to the activity that started it. It opens prefilled from the "task_member" extra,
 * with the keyboard up. A text watcher swaps the clear button and the contact-picker button
 * depending on whether the field is empty. A picked contact comes back through onActivityResult,
 * which fills the field for one number or offers a single-choice dialog for several. OK finishes
 * with RESULT_OK only for a logged-in user and a valid mobile number that is not the user's own
 * phone; back or a title tap finishes with RESULT_CANCELED.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.util.List;

/**
 * @ClassName: InviteMemberActivity
 * @Description: 邀请共享成员界面
 */
public class InviteMemberActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "InviteMemberActivity";
    /**
     * Request code for the contact picker, checked in onActivityResult.
     */
    public static final int REQUEST_CODE_CONTACT = 1;
    private EditText mContent;
    private View mDelBtn;
    private View mContactBtn;
    /**
     * Reloaded on each OK tap; if the stored server ID is empty, it keeps whatever an earlier tap
     * loaded, which starts as null.
     */
    private User mUser;
    /**
     * Numbers from the latest pick. RadioOnClick reads them by dialog position, so they must not
     * change while the dialog is open.
     */
    private List<String> mContacts;
    /**
     * A single instance for the whole activity, so the last chosen index is preselected the next
     * time the dialog opens.
     */
    private RadioOnClick mRadioOnClick = new RadioOnClick(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_member);
        initView();
        // Focus comes before showKeyboard so that the keyboard opens for this field.
        mContent.requestFocus();
        CommonUtil.showKeyboard(InviteMemberActivity.this, mContent);
        // 从上一个任务界面中获取共享信息，并填入共享文本框
        String material = getIntent().getStringExtra("task_member");
        // Runs after initView because setContent skips the call while mContent is null; a missing
        // extra leaves the field empty.
        setContent(material);
    }

    private void initView() {
        ((TextView) findViewById(R.id.title_content)).setText(R.string.member);
        mContent = (EditText) findViewById(R.id.user_identify);
        mDelBtn = findViewById(R.id.delete_btn);
        mContactBtn = findViewById(R.id.contact_btn);
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires on setContent and on the clear button, so the two buttons always
                // follow the field: clear button when it has text, contact button when it is
                // empty.
                if (s == null || s.length() == 0) {
                    UiUtilities.setVisibilitySafe(mDelBtn, View.GONE);
                    UiUtilities.setVisibilitySafe(mContactBtn, View.VISIBLE);
                } else {
                    UiUtilities.setVisibilitySafe(mDelBtn, View.VISIBLE);
                    UiUtilities.setVisibilitySafe(mContactBtn, View.GONE);
                }
            }

        });
        UiUtilities.setOnClickListenerSafe(this, R.id.title_content, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.detail_back_button, this);

        UiUtilities.setOnClickListenerSafe(this, R.id.delete_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mContent.setText("");
            }
        });
        UiUtilities.setOnClickListenerSafe(this, R.id.contact_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system contact picker; the chosen contact comes back to
                // onActivityResult under REQUEST_CODE_CONTACT.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CODE_CONTACT);
            }
        });
        UiUtilities.setVisibilitySafe(this, R.id.right_button, View.VISIBLE);
        ((TextView) findViewById(R.id.right_button)).setText(R.string.ok);
        UiUtilities.setOnClickListenerSafe(this, R.id.right_button, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looked up on every tap, so a change of logged-in user since onCreate is picked
                // up.
                String userId = MailPrefs.get(InviteMemberActivity.this).getLatestUserServerID();
                if (!TextUtils.isEmpty(userId)) {
                    mUser = User.restoreContentWithServerId(InviteMemberActivity.this, userId);
                }
                if (mUser == null) {
                    LogUtils.d(TAG, "Not logged in!");
                    Utility.showToast(InviteMemberActivity.this, R.string.tip_not_login);
                    return;
                }
                // Trimmed before validation, and the trimmed value is the one returned.
                String phoneNo = mContent.getText().toString().trim();
                boolean valid = CommonUtil.isValidMobile(phoneNo);
                if (!valid) {// 输入电话不符合要求
                    Utility.showToast(InviteMemberActivity.this, R.string.invalid_phone_number);
                    return;
                }
                // A stored user without mPhone never matches; the match ignores case.
                if (phoneNo.equalsIgnoreCase(mUser.mPhone)) {
                    LogUtils.w(TAG, "You can't invite yourself!");
                    Utility.showToast(InviteMemberActivity.this, getString(R.string.you_invite_yourself));
                } else {
                    // Uses the same "task_member" key that the input came in on.
                    setResult(
                            Activity.RESULT_OK,
                            new Intent().putExtra("task_member", phoneNo));
                    finish();
                }
            }
        });
    }


    /**
     * 将选择的本地联系人填入搜索栏
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code goes straight to super.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CONTACT) {
            mContacts = CommonUtil.getContact(data, this);
            if (mContacts == null || mContacts.size() == 0) {
                CommonUtil.showToast(mContext, R.string.no_phone_info);
                return;
            }
            if (mContacts.size() == 1) {
                // With exactly one entry the number is filled in without a dialog.
                String phoneNo = CommonUtil.extractPhone(mContacts.get(0));
                setContent(phoneNo);
            } else if (mContacts.size() > 1) {
                // A zero-length array makes toArray allocate a new array of the list's size.
                String[] contacts = new String[]{};
                AlertDialog singleAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.contact_alert_title)
                        .setSingleChoiceItems(mContacts.toArray(contacts),
                                mRadioOnClick.getIndex(), mRadioOnClick).create();
                singleAlertDialog.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class RadioOnClick implements DialogInterface.OnClickListener {
        private int index;

        public RadioOnClick(int index) {
            this.index = index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            setIndex(whichButton);
            String phoneNo = CommonUtil.extractPhone(mContacts.get(whichButton));
            setContent(phoneNo);
            dialog.dismiss();
        }
    }

    /**
     * Moves the cursor to the end of the new text.
     */
    private void setContent(String phoneNo) {
        if (mContent != null) {
            mContent.setText(phoneNo);
            mContent.setSelection(mContent.getText().length());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground, not only on an explicit
        // back.
        CommonUtil.hideKeyboard(mContent);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            com.velberia.mail.utils.LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }

        switch (v.getId()) {
            case R.id.title_content:
            case R.id.detail_back_button:
                // Title and back button both cancel, so the caller gets no number.
                setResult(Activity.RESULT_CANCELED);
                CommonUtil.hideKeyboard(mContent);
                finish();
                break;
        }
    }
}
