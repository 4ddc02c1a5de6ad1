/*
 * Edits a contact's note name. The starting intent supplies a friend server id, a phone number and
 * the current note name. The text watcher caps the length and enables Save only while the text
 * differs from that name. Saving writes to the stored Relation when one exists for the logged-in
 * user, otherwise to the phone-keyed ContactNoteNameCache, and returns the new name to the caller.
 */
package com.velberia.lighting.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactNoteNameCache;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

public class ChangeNoteNameActivity extends BaseActivity{

    private static final String TAG = "ChangeNoteNameActivity";
    /**
     * These are the intent extra keys. ORIGINAL_NOTE_NAME is also the key under which the saved
     * name comes back in the result intent.
     */
    public static final String RELATION_USER_SID = "relation_user_sid";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String ORIGINAL_NOTE_NAME = "original_note_name";

    private TextView mTitle;
    private TextView mSave;
    private EditText mNewName;
    private String mOriginalNoteName;
    private String mServerId;
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_note_name);
        initView();
    }

    private void initView(){
        mServerId = getIntent().getStringExtra(RELATION_USER_SID);
        mPhone = getIntent().getStringExtra(PHONE_NUMBER);
        mOriginalNoteName = getIntent().getStringExtra(ORIGINAL_NOTE_NAME);
        mTitle = (TextView) findViewById(R.id.action_bar_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.note_name_title);
        mNewName = (EditText) findViewById(R.id.name);
        mNewName.requestFocus();
        // The initial text is set before the watcher is registered and before mSave is looked up.
        // This setText therefore does not run the watcher while mSave is still null.
        if(!TextUtils.isEmpty(mOriginalNoteName)){
            mNewName.setText(mOriginalNoteName);
            mNewName.setSelection(mOriginalNoteName.length());
        }

        CommonUtil.showKeyboard(this, mNewName);
        mNewName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                // limit the note name length
                String result = CommonUtil.subMaxCountString(s.toString(), 12);
                // When the length-limited string differs from the text, the tail is deleted down
                // to its length and the cursor moves to the end. The setText call fires this
                // watcher again with the shortened text.
                if (!result.equals(s.toString())) {
                    s.delete(result.length(), s.length());
                    mNewName.setText(s);
                    mNewName.setSelection(mNewName.getText().length());
                }
                String name = mNewName.getText().toString();
                // While the text matches the original, Save is disabled and the text is greyed. If
                // no original name was passed, equals is false and Save stays enabled.
                if (name.equals(mOriginalNoteName)) {
                    mSave.setEnabled(false);
                    mNewName.setTextColor(mContext.getResources().getColor(R.color.assist_color));
                } else {
                    mSave.setEnabled(true);
                    mNewName.setTextColor(mContext.getResources().getColor(R.color.title_color));
                }
            }
        });

        UiUtilities.setOnClickListenerSafe(this, R.id.delete_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewName.setText("");
            }
        });

        mSave = (TextView) findViewById(R.id.save);
        mSave.setVisibility(View.VISIBLE);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });
    }

    private void saveAction() {
        String newNoteName = mNewName.getText().toString();
        boolean changed = false;
        // The relation path needs both the friend server id and a logged-in user id. With no
        // logged-in user, the screen closes without setting a result.
        if (!TextUtils.isEmpty(mServerId)) {
            String currentUSid = MailPrefs.get(this).getLatestUserServerID();
            if (TextUtils.isEmpty(currentUSid)) {
                finish();
                return;
            }
            Relation r = Relation.restoreRelationWithUserIDAndFriendID(this, currentUSid, mServerId);
            if (r != null) {
                ContentValues values = new ContentValues();
                r.mNoteName = newNoteName;
                // The relation is saved with its sync flag set to SYNC_UPDATE along with the new
                // note name.
                r.mSyncFlag = Relation.SYNC_UPDATE;
                values = r.toContentValues();
                r.update(this, values);
                changed = true;
            }
        }

        if (!TextUtils.isEmpty(mPhone)) {
            // no relation was updated: keep the note name in the local cache
            if (!changed) {
                // An empty name removes the phone's cached entry instead of storing an empty note
                // name.
                if (TextUtils.isEmpty(newNoteName)) {
                    ContactNoteNameCache.getInstance().remove(mPhone);
                } else {
                    ContactNoteNameCache.getInstance().add(mPhone, newNoteName, this);
                }
                changed = true;
            }

        }

        // RESULT_OK with the new name is set only when a relation or the cache was written.
        // Otherwise the caller receives the default canceled result.
        if (changed) {
            Intent intent = new Intent();
            intent.putExtra(ORIGINAL_NOTE_NAME, newNoteName);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard opened in initView whenever the screen leaves the foreground.
        CommonUtil.hideKeyboard(mNewName);
    }
}
