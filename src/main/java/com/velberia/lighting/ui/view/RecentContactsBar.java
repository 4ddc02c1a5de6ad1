/*
 * A horizontal bar of recently contacted people, each shown as an avatar and a display name, that
 * reports taps with the contact's position in the list. The constructor inflates the bar layout,
 * builds shared image options that show a default avatar while loading, when there is no address
 * and on failure, and makes the hide icon set the whole bar to GONE. setContactList copies the
 * given contacts and builds one item view per contact, except the signed-in user.
 * configItemWithContact tags each item view with its contact so the shared click listener can look
 * up that contact's index.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class RecentContactsBar extends LinearLayout {
    /**
     * Holds every contact passed in, including the signed-in user, so indexes refer to positions
     * in the caller's list.
     */
    private ArrayList<ContactInfo> mContactList = new ArrayList<ContactInfo>();
    private LayoutInflater mLayoutInflater;
    private LinearLayout mContainer;
    private ImageView mDeleteIcon;
    private OnItemClickListener mOnItemClickListener;
    private DisplayImageOptions mImageOptions;
    
    public static interface OnItemClickListener {
        public void onClickContact(int index, ContactInfo contact);
    }

    public RecentContactsBar(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.chat_list_avatar_man)
                .showImageForEmptyUri(R.drawable.chat_list_avatar_man)
                .showImageOnFail(R.drawable.chat_list_avatar_man)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.recent_contact_layout, this, true);
        mContainer = (LinearLayout)findViewById(R.id.recent_contact_container);
        // Removes any children declared in the inflated layout, so the container holds only items
        // added by setContactList.
        mContainer.removeAllViews();
        mDeleteIcon = (ImageView)findViewById(R.id.hide_bar);
        mDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentContactsBar.this.setVisibility(View.GONE);
            }
        });
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    public void setContactList(ArrayList<ContactInfo>contactInfos) {
        // Clears the old items first, so a null or empty list leaves the bar empty.
        mContainer.removeAllViews();
        mContactList.clear();
        if (contactInfos == null || contactInfos.size() == 0) {
            return;
        }
        mContactList.addAll(contactInfos);
        // skip the current user.
        String selfServerId = Strings.nullToEmpty(MailPrefs.get(getContext()).getLatestUserServerID());
        for (int i = 0; i < mContactList.size(); i++) {
            ContactInfo contactInfo = mContactList.get(i);
            if (selfServerId.equalsIgnoreCase(contactInfo.mServerId)) {
                continue;
            }
            // The item is inflated without a parent, so its root layout params are not applied;
            // configItemWithContact sets them instead.
            LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.recent_contact_item_layout, null);
            configItemWithContact(layout, contactInfo);
            mContainer.addView(layout);
        }        
    }
    
    private void configItemWithContact(LinearLayout layout, ContactInfo contact) {
        if (layout == null || contact == null) {
            return;
        }
        CommonUtil.setImageTouchColorFade(layout);
        // Zero width with weight 1 makes the items share the bar width equally, so four contacts
        // each get a quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.setLayoutParams(params);
        // The tag is how the click listener finds the contact behind a tapped item.
        layout.setTag(contact);
        ImageView portraitView = (ImageView)layout.findViewById(R.id.contact_item_portrait);
        ImageLoader.getInstance().displayImage(contact.mAvatar, portraitView, mImageOptions);
        TextView nameView = (TextView)layout.findViewById(R.id.contact_item_name);
        nameView.setText(contact.getNameForDisplay());
        layout.setOnClickListener(mClickListener);
    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                ContactInfo contact = (ContactInfo) v.getTag();
                if (contact != null) {
                    // indexOf returns the first equal entry in the full list. With a list of the
                    // user, then A, then B, tapping A reports index 1 even though A is the first
                    // item shown.
                    int index = mContactList.indexOf(contact);
                    if (index >= 0) {
                        mOnItemClickListener.onClickContact(index, contact);
                    }
                }
            }
        }
    };
    
}
