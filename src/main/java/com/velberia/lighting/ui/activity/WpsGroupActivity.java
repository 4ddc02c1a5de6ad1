/*
 * Shows the members of one group, read from WpsGroupCache, as a searchable contact list, and in
 * selection modes returns the picked members to the caller. onCreate reads the group id and mode
 * from the launching Intent and closes at once if the id is empty or the group has no users.
 * Otherwise initView turns each WpsGroupUser into a ContactInfo row and wires the click handlers,
 * then initSearchView wires the search bar. Mode 0 opens contact details on a tap, while modes 1
 * and 2 toggle rows through onAdd and onRemove, which update mSelectedContacts and the adapter's
 * checked rows and relabel the confirm button that sends the set back as the result.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.WpsGroup;
import com.velberia.lighting.db.WpsGroupCache;
import com.velberia.lighting.db.WpsGroupUser;
import com.velberia.lighting.ui.adapter.ContactAdapter;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WpsGroupActivity extends BaseActivity{

    /**
     * Intent extra keys shared with callers: GROUP_ID names the group to show, MODE picks the tap
     * behaviour (0 details, 1 keeps every pick, 2 keeps only the latest), and RESULT carries the
     * selected contacts back.
     */
    public static String GROUP_ID = "group_id";
    public static String MODE = "mode";
    public static String RESULT = "result";
    public static final int START_REQUEST_CODE = 111;

    private String TAG = "WpsGroupActivity";
    private String mGroupId;
    private ListView mList;
    private ContactAdapter mAdapter;
    /**
     * Contacts picked in modes 1 and 2, in no set order; this is what the confirm button returns,
     * while the count on its label comes from the adapter instead.
     */
    private Set<ContactInfo> mSelectedContacts;
    private int mMode;
    private TextView mAddContacts;
    private Activity mActivity;

    private View actionBar;
    private EditText query;
    private ImageButton clearSearch;
    private View cancelButton;
    private CharSequence mQuery;
    private View mSelectionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wps_group);

        Intent i = getIntent();
        mGroupId = i.getStringExtra(GROUP_ID);
        // A missing mode extra falls back to 0, the details-only mode.
        mMode = i.getIntExtra(MODE, 0);
        mActivity = this;

        // Without a group id there is nothing to load, so the activity closes before any view is
        // wired.
        if(TextUtils.isEmpty(mGroupId)) {
            finish();
        } else {
            initView();
        }
    }

    private void initView() {
       mList = (ListView) findViewById(R.id.user_list);
       mAddContacts = (TextView) findViewById(R.id.add_contacts);
       mSelectedContacts = Sets.newHashSet();

        WpsGroup group = WpsGroupCache.getInstance(this).getGroup(String.valueOf(mGroupId));
        if(group != null) {
            // The title is set only when the group itself is cached; otherwise the layout's own
            // title stays.
            TextView actionBarTitle =  (TextView) findViewById(R.id.action_bar_title);;
            actionBarTitle.setText(group.name);
        }

        final List<WpsGroupUser> users = WpsGroupCache.getInstance(this).getUsers(mGroupId);
        // An absent or empty member list closes the screen, and the return keeps the rest of setup
        // from running against a finishing activity.
        if(users == null || users.size() == 0) {
            finish();
            return;
        }


        final List<ContactInfo> data = new ArrayList<>();
        // Each member becomes a ContactInfo of TYPE_WPS_USER carrying its user id, picture and
        // nickname, in the order the cache lists them.
        for (WpsGroupUser user : users) {
            ContactInfo info = new ContactInfo();
            info.mServerId = user.userid;
            info.mAvatar = user.pic;
            info.mName = user.nickname;
            info.type = ContactInfo.TYPE_WPS_USER;
            data.add(info);
        }

        mAdapter = new ContactAdapter(this, R.layout.row_contact, data);
        mAdapter.setMode(mMode);
        mAdapter.setSectionTagVisibility(false);
        mList.setAdapter(mAdapter);


        final List<ContactInfo> fData = data;
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the adapter's current (possibly filtered) list, so
                // positions past its end are ignored.
                if (position < parent.getCount()) {
                   ContactInfo info = (ContactInfo) parent.getItemAtPosition(position);
                   // Mode 0 opens the contact details; other modes toggle the selection
                   if (mMode == 0) {
                       Intent contactDetailsIntent = new Intent(mActivity, ContactDetailsActivity.class);
                       contactDetailsIntent.putExtra("contact_info", info);
                       contactDetailsIntent.putExtra("wps_user", true);
                       mActivity.startActivity(contactDetailsIntent);
                   } else {
                       // The adapter's checked state for this position decides the toggle, so a
                       // checked row is removed and an unchecked one added; the refresh then
                       // redraws the check marks.
                       if (mAdapter.isChecked(position)) {
                           onRemove(info);
                       } else {
                           onAdd(info);
                       }
                       mAdapter.notifyDataSetChanged();
                   }
               }
            }
        });

        mAddContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent output = new Intent();
                List<ContactInfo> result = new ArrayList<>();

                // Copies the selection into a list; the cast below holds because result is created
                // as an ArrayList.
                for (Iterator<ContactInfo> it = mSelectedContacts.iterator();
                     it.hasNext(); ) {
                    ContactInfo member = it.next();
                    result.add(member);
                }

                output.putParcelableArrayListExtra(RESULT, (ArrayList<? extends Parcelable>) result);
                setResult(RESULT_OK, output);
                finish();
            }
        });

        // Only the selection modes show the confirm button.
        if(mMode == 1 || mMode == 2) {
            mAddContacts.setVisibility(View.VISIBLE);
        } else {
            mAddContacts.setVisibility(View.GONE);
        }

        initSearchView();

    }

    private void initSearchView() {
        actionBar = findViewById(R.id.action_bar);
        // Measuring with a zero spec (unspecified, no size) gives the bar a measured size before
        // the first layout pass.
        actionBar.measure(0, 0);
        query = (EditText) findViewById(R.id.query);
        String strSearch = getResources().getString(R.string.search);
        query.setHint(strSearch);
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        cancelButton = findViewById(R.id.cancel);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A non-empty query shows the clear button and marks the adapter as searching;
                // emptying the text undoes both.
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                    if (mAdapter != null) {
                        mAdapter.isInSearching = true;
                    }
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                    if (mAdapter != null) {
                        mAdapter.isInSearching = false;
                    }
                }

                // Each change re-runs the adapter's filter with the full current text, so the list
                // follows the whole query rather than the last keystroke.
                if (mAdapter != null && mAdapter.getFilter() != null) {
                    mQuery = s;
                    mAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        query.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Animation.AnimationListener animListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cancelButton.setVisibility(View.VISIBLE);
                        query.setGravity(Gravity.LEFT);
                        query.setHint(R.string.wps_group_search_hint);
                        mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        query.setCursorVisible(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };

                // Only a touch while the cancel button is still hidden starts the enter-search
                // animation; later touches while searching skip it.
                if (cancelButton.getVisibility() != View.VISIBLE) {
                    UiUtilities.animHideShowView(actionBar,
                            animListener, 0, false,
                            300);
                }
                // Returning false lets the EditText still handle the touch itself, so it gains
                // focus and the cursor as usual.
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchView();
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which hides this
                // button, ends searching and re-filters with an empty query.
                query.getText().clear();
                CommonUtil.hideKeyboard(mActivity);
            }
        });
        query.clearFocus();
    }

    private void hideSearchView() {
        Animation.AnimationListener animListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cancelButton.setVisibility(View.GONE);
                // Emptying the query here goes through the text watcher, which resets the filter
                // before the bar is restored.
                query.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                query.setCursorVisible(false);
                CommonUtil.hideKeyboard(query);

                // Restores the idle look set up in initSearchView: centred text and the plain
                // search hint.
                query.setGravity(Gravity.CENTER);
                query.setHint(R.string.search);

                mAdapter.isInSearching = false;
                mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        // Leaving search passes the top bar height and true, where entering passed 0 and false.
        UiUtilities.animHideShowView(
                actionBar,
                animListener,
                (int) getResources().getDimension(
                        R.dimen.height_top_bar), true,
                300);
    }

    public void onAdd(ContactInfo contact) {
        if (contact == null) {
            LogUtils.w(TAG, "ContactInfo shouldn't be null");
            return;
        }

        // The adapter is updated first because the label below counts the adapter's selected rows,
        // not mSelectedContacts.
        mAdapter.addContact(contact);

        // Mode 2 keeps only the latest selected contact
        if (mMode == 2) {
            mSelectedContacts.clear();
        }
        mSelectedContacts.add(contact);

        String buttonTitle = this.getString(android.R.string.ok);
        // With three rows checked the label reads OK(3), the OK word coming from the platform's
        // localized string, and the button is enabled.
        mAddContacts.setText(buttonTitle + "(" + mAdapter.getSelectedItemCount() + ")");
        mAddContacts.setEnabled(true);
    }

    public void onRemove(ContactInfo contact) {
        if (contact == null) {
            LogUtils.w(TAG, "ContactInfo shouldn't be null");
            return;
        }

        mAdapter.removeContact(contact);
        mSelectedContacts.remove(contact);

        String buttonTitle = this.getString(android.R.string.ok);
        // When the last checked row is removed the label drops its count and the button is
        // disabled until onAdd enables it again.
        if (mAdapter.getSelectedItemCount() > 0) {
            mAddContacts.setText(buttonTitle + "(" + mAdapter.getSelectedItemCount() + ")");
        } else {
            mAddContacts.setText(buttonTitle);
            mAddContacts.setEnabled(false);
        }
    }
}
