/*
 * Keeps a horizontal bar of chips for the contacts picked on a ContactFragment screen, next to a
 * search box. addContact builds one of two chips. A contact with nothing but a phone number gets a
 * text chip; any other contact gets a round avatar chip. Each chip is tagged with its ContactInfo,
 * and the bar scrolls to its right end. A tap on a chip, or a call to removeContact, takes the
 * chip out again, but only a tap reports the uncheck to the fragment through onCheck. When the
 * last chip goes, the bar hides and the search icon comes back; the constructor runs init so the
 * views exist before any other call.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.ui.fragment.ContactCheckListener;
import com.velberia.lighting.ui.fragment.ContactFragment;
import com.velberia.lighting.ui.view.CirclesImageView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.List;

public class SelectionBarController implements ContactCheckListener {
    private static final String TAG = "SelectionBarController";

    /**
     * Wraps mImageContainer; it is made visible by addContact and hidden again whenever the
     * container has no chips.
     */
    private HorizontalScrollView mImageSetScrollView;

    // Context & View objects
    private Context mContext;
    private View mView;

    // Search box, action button and selected contact views
    private EditText mSearchBox;
    private ImageView mActionButton;
    private LinearLayout mImageContainer;
    private ImageView mSearchIcon;
    private ContactFragment mParent;
    private List<ContactInfo> mSelectedContacts;

    /**
     * Callback contract with one method for each direction of a selection change; this class
     * itself implements ContactCheckListener, not this interface.
     */
    public interface ContactSelectListener {
        public void onAdd(ContactInfo contact);

        public void onRemove(ContactInfo contact);
    }

    /**
     * Only context and view are checked: either being null throws RuntimeException, while a null
     * fragment is stored as given.
     */
    public SelectionBarController(Context context, View view, ContactFragment fragment) {
        if (context != null && view != null) {
            mContext = context;
            mView = view;
            mParent = fragment;
            init();
        } else {
            throw new RuntimeException("Invalid context!");
        }
    }

    /**
     * Looks up the four views inside mView; every other method uses them, so a view without these
     * ids leaves null fields and later calls throw NullPointerException.
     */
    public void init() {
        mImageContainer = (LinearLayout)mView.findViewById(R.id.selected_contacts);
        mSearchBox = (EditText)mView.findViewById(R.id.search);
        mImageSetScrollView = (HorizontalScrollView)mView.findViewById(R.id.image_set_scroll_view);
        mSearchIcon = (ImageView)mView.findViewById(R.id.search_icon);
    }

    /**
     * Does not build chips itself: it empties the container and hands each contact to the
     * fragment's onAdd. A null or empty list just leaves the container empty, without changing the
     * scroll view's or the search icon's visibility.
     */
    public void setSelectedContacts(List<ContactInfo> selectedContacts) {
        mSelectedContacts = selectedContacts;
        mImageContainer.removeAllViews();
        if (mSelectedContacts != null && !mSelectedContacts.isEmpty()) {
            for (ContactInfo contactInfo : mSelectedContacts) {
                mParent.onAdd(contactInfo);
            }
        }
    }

    @Override
    public void onCheck(ContactInfo contactInfo, boolean checked) {
        mParent.check(contactInfo, checked);
    }

    /**
     * True only when server id, note name, name and PB name are all empty and a phone is present;
     * for example {mPhone "123", everything else empty} gives true, while adding a non-empty mName
     * gives false.
     */
    private boolean isPhoneNumberContact(ContactInfo info) {
        return (info != null && TextUtils.isEmpty(info.mServerId) && TextUtils.isEmpty(info.mNoteName) &&
                TextUtils.isEmpty(info.mName) && TextUtils.isEmpty(info.mPBName) &&
                !TextUtils.isEmpty(info.mPhone));
    }

    /**
     * Add selected contact to the image set
     */
    public void addContact(ContactInfo contact) {
        if (contact != null) {
            // Show scroll view
            mImageSetScrollView.setVisibility(View.VISIBLE);
            // The search icon stays hidden while any chip is shown; removeContact, clearContacts
            // and a tap on the last chip bring it back once the bar is empty.
            mSearchIcon.setVisibility(View.GONE);

            if (isPhoneNumberContact(contact)) {
                // The text chip is as wide as its number but as tall as avatar_size_small, so it
                // lines up with the square avatar chips.
                final TextView text = new TextView(mContext);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        mContext.getResources ().
                                getDimensionPixelSize(R.dimen.avatar_size_small));
                // Every side gets the same chat_message_margin, the same spacing the avatar chips
                // use.
                lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin));

                text.setBackgroundResource(R.drawable.btn_phone_number_selector);
                // The tag is what removeContact matches against, by mPhone as there is no server id.
                text.setTag(contact);
                text.setGravity(Gravity.CENTER);
                lp.gravity = Gravity.CENTER_VERTICAL;
                text.setLayoutParams(lp);
                text.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_inside_padding), 0,
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_inside_padding), 0);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the contact back from the tag, which holds the same object tagged
                        // in addContact.
                        ContactInfo contactInfo = (ContactInfo)text.getTag();
                        onCheck(contactInfo, false);
                        // The fragment is told first, then the chip goes, then the empty check
                        // decides whether the bar hides.
                        mImageContainer.removeView(text);
                        showSearchIconIfEmpty();
                    }
                });
                text.setText(contact.mPhone);
                mImageContainer.addView(text);
                // Only the phone-number branch clears the search box; the avatar branch leaves its
                // text alone.
                mSearchBox.setText("");

                // Scroll horizontal scroll view to rightmost
                mImageSetScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the scroll runs after the queued layout of the new chip,
                        // letting the rightmost position include its width.
                        mImageSetScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            } else {
                // Add selected contact image
                final CirclesImageView image = new CirclesImageView(mContext);

                // Generate image layout parameters
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.avatar_size_small),
                        mContext.getResources().getDimensionPixelSize(R.dimen.avatar_size_small));
                lp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin),
                        mContext.getResources().getDimensionPixelSize(R.dimen.chat_message_margin));
                lp.gravity = Gravity.CENTER_VERTICAL;
                image.setLayoutParams(lp);
                image.setTag(contact);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactInfo contactInfo = (ContactInfo)image.getTag();
                        onCheck(contactInfo, false);
                        mImageContainer.removeView(image);
                        showSearchIconIfEmpty();
                    }
                });
                // CommonUtil fills the avatar from the contact; the tag set above is what
                // removeContact compares against.
                CommonUtil.setPortraitWithContact(image, contact);

                mImageContainer.addView(image);
                mImageSetScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageSetScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        } else {
            // A null contact adds nothing and only logs a warning.
            LogUtils.w(TAG, "Invalid contact");
        }
    }

    /**
     * Clear contacts selected
     */
    public void clearContacts() {
        // Only views are removed here; unlike a chip tap, the fragment gets no onCheck call for
        // the cleared contacts.
        mImageContainer.removeAllViews();
        mImageSetScrollView.setVisibility(View.GONE);
        mSearchIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Remove specified contact from selection bar
     */
    public void removeContact(ContactInfo contact) {
        // A contact without a server id matches a chip without one by mPhone; others match on
        // mServerId. Only the first matching chip is removed. The empty check runs even when
        // nothing matched.
        if (contact != null) {
            View removed = null;
            // The chip is removed only after the loop, so the child indices stay stable while
            // searching.
            for (int i = 0; i < mImageContainer.getChildCount(); i++) {
                View view = mImageContainer.getChildAt(i);
                Object tag = view.getTag();
                if (tag != null && tag instanceof ContactInfo) {
                    ContactInfo tagInfo = (ContactInfo)tag;
                    // Example: contact {mServerId empty, mPhone "123"} matches a chip tagged
                    // {mServerId empty, mPhone "123"} but not one tagged {mServerId "a1"};
                    // TextUtils.equals also treats two null phones as equal.
                    if (TextUtils.isEmpty(contact.mServerId)
                            ? (TextUtils.isEmpty(tagInfo.mServerId) && TextUtils.equals(tagInfo.mPhone, contact.mPhone))
                            : TextUtils.equals(tagInfo.mServerId, contact.mServerId)) {
                        removed = view;
                        break;
                    }
                }
            }

            if (removed != null) {
                mImageContainer.removeView(removed);
            }

            showSearchIconIfEmpty();
        } else {
            LogUtils.w(TAG, "Invalid contact");
        }
    }

    /**
     * An empty bar hides its scroll view and shows the search icon again.
     */
    private void showSearchIconIfEmpty() {
        if (mImageContainer.getChildCount() == 0) {
            mImageSetScrollView.setVisibility(View.GONE);
            mSearchIcon.setVisibility(View.VISIBLE);
        }
    }
}
