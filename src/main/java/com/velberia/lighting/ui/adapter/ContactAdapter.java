/*
 * Supplies a list view with ContactInfo rows and an alphabetical section index for fast scrolling.
 * The rows come from the master list mContactList: they are filtered by the current segment mode
 * and ordered with recent contacts first. Setting the contacts, the item mode or the segment all
 * go through updateAdapterDatasource. It reloads the recent ids and relation ids, rebuilds the
 * ArrayAdapter items, then recomputes the section maps that getView and the SectionIndexer methods
 * read. Search runs through MyFilter, which either matches keywords against a snapshot of
 * mContactList or queries the company cache, then publishes the rows and recomputes the sections.
 * Checkbox state lives in a separate set of ContactInfo objects, and a swipe-left menu on each row
 * deletes a relation and rebuilds the list.
 */
package com.velberia.lighting.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.WpsCompanyContactCache;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.ReciprocateAnimHelper;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/***
 * The contact adapter.
 * 
 */
public class ContactAdapter extends ArrayAdapter<ContactInfo> implements
        SectionIndexer, SwipeHelper.ActionListener {
    private final static String TAG = "ContactAdapter";

    private LayoutInflater mLayoutInflater;

    /**
     * Layout inflated for every new row in getView; it must contain every view id that getView
     * looks up, including the swipe views.
     */
    private int mRowResource;

    /**
     * Chooses which entries of mContactList updateAdapterDatasource shows: ALL keeps every
     * contact, the others filter by server id, type or name as set out in its switch.
     */
    public static enum ContactSegmentMode {
        CONTACT_SEGMENT_MODE_ALL_CONTACTS,
        CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS, CONTACT_SEGMENT_MODE_LOCAL_CONTACTS,
        CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS,
    }

    private Context mContext;

    /**
     * Starts as ALL in the constructor; changed only through setSegmentMode.
     */
    private ContactSegmentMode mSegmentMode;

    /**
     * Item mode. 0 hides checkboxes and drops the recent block from the lighting segment, 2 makes
     * addContact keep a single selection, and 3 hides every section header.
     */
    private int mMode;

    /**
     * section title list, e.g. "\u2606" (recent), "A", "B" ...
     */
    List<String> mSectionList;

    /**
     * Created lazily by getFilter and then reused, so its synchronized methods all lock one shared
     * object.
     */
    private MyFilter myFilter;

    /**
     * Section index to the adapter position of that section's first row; SparseIntArray.get
     * returns 0 for an absent key, so an unknown section maps to row 0.
     */
    private SparseIntArray positionOfSection;

    /**
     * Adapter position to section index, filled row by row in getSectionList.
     */
    private SparseIntArray sectionOfPosition;

    /**
     * Unfiltered master list; the displayed rows are the ArrayAdapter's own list derived from it.
     * Writers synchronize on it because the filter copies it on a worker thread.
     */
    List<ContactInfo> mContactList;

    /**
     * Selection is held apart from the displayed rows, so it survives filtering and rebuilds;
     * membership depends on ContactInfo equals and hashCode.
     */
    private Set<ContactInfo> mSelectedContacts = Sets.newHashSet();

    /**
     * When true, getView binds the large-avatar layout with extra name lines instead of the
     * small-avatar layout with relation controls.
     */
    public boolean isInSearching = false;

    /**
     * Called after each published filter result, with whether any row matched.
     */
    public ContactAdapterCallBack callback;

    public static interface ContactAdapterCallBack {
        public void onFilterEnd(ContactAdapter adaptor, boolean resultExist);
    }

    /**
     * Public switch; false hides all section headers regardless of mode.
     */
    public boolean showHeader = true;

    /**
     * Only checked when a row starts a section; false hides that header too.
     */
    private boolean showItemSectionTag = true;

    /**
     * Only when true does the "~c" section get a visible header, which shows the company name.
     */
    private boolean isWpsCompanyRoot = false;

    /**
     * Server ids of recent contacts; their order sets the order of the recent block. Reloaded on
     * every rebuild.
     */
    private List<String> recentContacts;

    /**
     * Server ids of users the current user has a relation with; reloaded on every rebuild and
     * appended to by the add-relation button.
     */
    private List<String> cachedRelationUserIds;

    // display ReciprocateAniView in item
    private ReciprocateAnimHelper mReciprocateAnimHelper;

    /**
     * Orders contacts by ascending index in recentContacts. Example: recentContacts [a, b, c], lhs
     * c (2), rhs a (0): 0 > 2 is false and 0 < 2 is true, so it returns 1 and a sorts before c.
     */
    private Comparator mRecentContactComparator = new Comparator<ContactInfo>() {
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            return recentContacts.indexOf(rhs.mServerId) > recentContacts
                    .indexOf(lhs.mServerId) ? -1 : recentContacts
                    .indexOf(rhs.mServerId) < recentContacts.indexOf(lhs.mServerId) ? 1
                    : 0;
        }

    };

    public ContactAdapter(Context context, int rowResource,
            List<ContactInfo> objects) {
        // Guava's newArrayList copies the caller's list, so the adapter's clear and addAll never
        // touch it; a null list becomes an empty one.
        super(context, rowResource, objects == null ? new ArrayList<ContactInfo>()
                : Lists.newArrayList(objects));

        mContext = context;
        mRowResource = rowResource;
        mSegmentMode = ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS;
        mContactList = Lists.newArrayList();
        // Must follow the creation of mContactList, which setContactList locks on and fills.
        setContactList(objects);
        mLayoutInflater = LayoutInflater.from(context);

        // Built again here so the section maps exist even when setContactList skipped the rebuild
        // for empty input.
        mSectionList = getSectionList();
        // Helper that runs the 500 ms delete animation used by the swipe menu.
        mReciprocateAnimHelper = new ReciprocateAnimHelper(mContext, null, 500, null);
    }

    /**
     * Replaces the master list. For null or empty input only the two lists are cleared and no
     * rebuild runs.
     */
    public void setContactList(List<ContactInfo> contacts) {
        synchronized (mContactList) {
            mContactList.clear();
        }
        this.clear();
        if (contacts != null && !contacts.isEmpty()) {
            synchronized (mContactList) {
                mContactList.addAll(contacts);
            }
            updateAdapterDatasource();
        }
    }

    /**
     * Appends to the master list and rebuilds everything, so new contacts are filtered and merged
     * into the recent ordering rather than tacked onto the end.
     */
    public void appendContactList(List<ContactInfo> contacts) {
        if (contacts != null && !contacts.isEmpty()) {
            synchronized (mContactList) {
                mContactList.addAll(contacts);
            }
            updateAdapterDatasource();
        }
    }

    public void setWpsCompanyRoot(boolean isRoot) {
        // Read only when getView binds a "~c" header, so the change appears on the next bind.
        this.isWpsCompanyRoot = isRoot;
    }

    // Set contact item view mode, include normal view mode and contact pick
    // mode
    public void setMode(int mode) {
        mMode = mode;
        // The mode changes which lighting rows are kept and whether a recent section exists, so
        // the rows and sections are rebuilt.
        updateAdapterDatasource();
        this.notifyDataSetChanged();
    }

    public int getMode() {
        return mMode;
    }

    public void setSectionTagVisibility(boolean showSectionTag) {
        // Takes effect on the next bind; no refresh is triggered here.
        this.showItemSectionTag = showSectionTag;
    }

    public void setSegmentMode(ContactSegmentMode mode) {
        setSegmentMode(mode, false);
    }

    public void setSegmentMode(ContactSegmentMode mode, boolean forceUpdate) {
        // Skips the rebuild when the mode is unchanged, unless forceUpdate asks for one, for
        // example after the underlying data changed.
        if (mode != mSegmentMode || forceUpdate) {
            mSegmentMode = mode;
            updateAdapterDatasource();
            this.notifyDataSetChanged();
        }
    }

    /**
     * Steps run in a fixed order: clear the rows, reload the recent and relation ids that the
     * filters read, add the new rows, then rebuild the sections, which read getCount and getItem.
     */
    private void updateAdapterDatasource() {
        this.clear();

        updateRecentContacts();
        updateRelationIds();

        // ALL keeps every contact and moves those with a recent server id to the front. Example:
        // master [x, r2, y, r1] with recent [r1, r2] becomes [r1, r2, x, y].
        if (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS) {
            ArrayList<ContactInfo> newDatasource = new ArrayList<ContactInfo>();
            ArrayList<ContactInfo> newRecentDatasource = new ArrayList<ContactInfo>();
            for (ContactInfo contactInfo : mContactList) {
                if (!TextUtils.isEmpty(contactInfo.mServerId)
                        && recentContacts.contains(contactInfo.mServerId)) {
                    newRecentDatasource.add(contactInfo);
                } else {
                    newDatasource.add(contactInfo);
                }
            }
            // sort recent contact list
            Collections.sort(newRecentDatasource, mRecentContactComparator);
            newDatasource.addAll(0, newRecentDatasource);
            addAll(newDatasource);
        } else {
            ArrayList<ContactInfo> newDatasource = new ArrayList<ContactInfo>();
            ArrayList<ContactInfo> newRecentDatasource = new ArrayList<ContactInfo>();
            for (ContactInfo contactInfo : mContactList) {
                switch (mSegmentMode) {
                    case CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS:
                        // Lighting needs a server id. With mMode not 0, recent contacts go to the
                        // recent block; otherwise a contact is kept only if it is related or is a
                        // group.
                        if (!TextUtils.isEmpty(contactInfo.mServerId)) {
                            // do not display recent contact list in view mode
                            if (mMode != 0
                                    && recentContacts
                                            .contains(contactInfo.mServerId)) {
                                newRecentDatasource.add(contactInfo);
                            } else {
                                if ((cachedRelationUserIds != null && cachedRelationUserIds
                                        .contains(contactInfo.mServerId))
                                        || contactInfo.type == ContactInfo.TYPE_WPS_GROUP)
                                    newDatasource.add(contactInfo);
                            }
                        }
                        break;
                    case CONTACT_SEGMENT_MODE_LOCAL_CONTACTS:
                        // Local keeps non-group contacts that have a phonebook name.
                        if (contactInfo.type != ContactInfo.TYPE_WPS_GROUP) {
                            if (!TextUtils.isEmpty(contactInfo.mPBName))
                                newDatasource.add(contactInfo);
                        }
                        break;
                    case CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS:
                        // Company keeps company users and departments that have a non-empty name.
                        if (contactInfo.type == ContactInfo.TYPE_WPS_COMPANY_USER
                                || contactInfo.type == ContactInfo.TYPE_WPS_DEPARTMENT) {
                            if (!TextUtils.isEmpty(contactInfo.mName))
                                newDatasource.add(contactInfo);
                        }
                        break;
                    default:
                        break;
                }
            }

            // do not display recent contact list in view mode
            if (mMode != 0
                    && mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS) {
                if (newRecentDatasource.size() > 0) {
                    // sort recent contact list
                    Collections.sort(newRecentDatasource, mRecentContactComparator);
                    newDatasource.addAll(0, newRecentDatasource);
                }
            }
            addAll(newDatasource);
        }
        // Must come after addAll, because getSectionList walks the rows just added.
        mSectionList = getSectionList();
    }

    public void addContact(ContactInfo contactInfo) {
        // In mode 2 the new contact replaces any earlier selection, so at most one is selected;
        // other modes add to the selection.
        if (mMode == 2)
            mSelectedContacts.clear();
        mSelectedContacts.add(contactInfo);
        this.notifyDataSetChanged();
    }

    public void addSelectedContact(List<ContactInfo> contactInfos) {
        // Replaces the whole selection; null or empty input leaves the current selection
        // untouched.
        if (contactInfos != null && !contactInfos.isEmpty()) {
            mSelectedContacts.clear();
            mSelectedContacts.addAll(contactInfos);
            this.notifyDataSetChanged();
        }
    }

    public void removeContact(ContactInfo contactInfo) {
        // Null is logged and ignored.
        if (contactInfo == null) {
            LogUtils.w(TAG, "Can't remove null object from contact list");
        } else {
            mSelectedContacts.remove(contactInfo);
            this.notifyDataSetChanged();
        }
    }

    public void clearAll() {
        mSelectedContacts.clear();
        this.notifyDataSetChanged();
    }

    public void chooseAll() {
        // Adds every displayed row, so after a search only the matching rows join; earlier
        // selections stay.
        for (int i = 0; i < this.getCount(); i++) {
            mSelectedContacts.add(this.getItem(i));
        }
        this.notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedContacts.size();
    }

    public boolean isChecked(int postion) {
        // The position is in the displayed list, not in mContactList.
        ContactInfo contactInfo = getItem(postion);
        return mSelectedContacts.contains(contactInfo);
    }

    /**
     * Maps an index-bar title to a row position, not a section number, or to -1 when nothing
     * matches.
     */
    public int getSectionIndexForIndexTitle(String indexTitle) {
        int sectionIndex = -1;

        if (mSectionList.size() == 0)
            return -1;

        // Titles longer than one character lose their first one, so "xA" is looked up as "A".
        if (indexTitle.length() > 1) {
            indexTitle = indexTitle.substring(1); // trim the first char
        }
        sectionIndex = mSectionList.indexOf(indexTitle);
        // in no name section, section tag is "~u"
        if (indexTitle.equalsIgnoreCase(mContext
                .getString(R.string.index_title_non_letter))
                && sectionIndex == -1
                && mSectionList.get(mSectionList.size() - 1)
                        .equalsIgnoreCase("~u")) {
            sectionIndex = positionOfSection.get(mSectionList.size() - 1);
        } else if (sectionIndex != -1) {
            // A found title is turned into the adapter position where its section starts.
            sectionIndex = positionOfSection.get(mSectionList
                    .indexOf(indexTitle));
        }
        return sectionIndex;
    }

    /**
     * Caches a row's child views in the view tag, so findViewById runs once per inflated view.
     */
    private static class ViewHolder {
        TextView nameView;

        TextView subtitleView;

        TextView localNameView;

        TextView localNameAltView;

        TextView header;

        TextView avatarText;

        ImageView avatarSmall;

        ImageView avatarLarge;

        ImageView selection;

        View relationContainer;

        TextView addRelationTv;

        TextView alreadyHasRelationTv;
    }

    /**
     * Binds one row. Because views are recycled, each branch sets visibility explicitly, so state
     * left by a previous contact does not show through.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent, the layout params of the row's root element are not applied.
            convertView = mLayoutInflater.inflate(mRowResource, null);
            holder.avatarSmall = (ImageView) convertView
                    .findViewById(R.id.avatar_small);
            holder.avatarLarge = (ImageView) convertView
                    .findViewById(R.id.avatar_large);

            holder.nameView = (TextView) convertView.findViewById(R.id.contact_tv1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.contact_tv2);
            holder.localNameView = (TextView) convertView.findViewById(R.id.contact_tv3);
            holder.localNameAltView = (TextView) convertView.findViewById(R.id.contact_tv4);

            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.selection = (ImageView) convertView
                    .findViewById(R.id.checkbox);

            holder.relationContainer = convertView
                    .findViewById(R.id.contact_item_relation_operation_container);
            holder.addRelationTv = (TextView) convertView
                    .findViewById(R.id.contact_item_add_relation_btn);
            holder.alreadyHasRelationTv = (TextView) convertView
                    .findViewById(R.id.contact_item_has_relation_btn);
            holder.avatarText = (TextView) convertView.findViewById(R.id.avatar_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactInfo contact = getItem(position);
        final View scrollView = convertView.findViewById(R.id.swipe_content);
        final View deleteView = convertView.findViewById(R.id.swipe_left_menu);
        final View swipeLayout = convertView.findViewById(R.id.swipe_layout);

        // Hides the delete menu unless this row is scrolled open; a recycled row that is still
        // open keeps its menu.
        if (scrollView.getScrollX() <= 0) {
            deleteView.setVisibility(View.GONE);
        }

        // Set on every bind, so the listener captures this row's contact. After the animation
        // succeeds it deletes the relation and rebuilds the rows; the ArrayAdapter's clear and
        // addAll notify the list by default. Failures are ignored.
        deleteView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contact != null) {
                    mReciprocateAnimHelper.uiDelete(mContext, swipeLayout, scrollView, 500, new ReciprocateAnimHelper.ActionInterface() {
                        @Override
                        public void onSuccess() {

                            CommonUtil.deleteRelationUser(mContext,
                                contact.mServerId,
                                new CommonUtil.UpdateCallBack() {
                                    @Override
                                    public void success() {
                                        updateAdapterDatasource();
                                    }

                                    @Override
                                    public void failure() {

                                    }
                                });
                        }

                        @Override
                        public void onFailure() {
                            
                        }
                    });
                }
            }
        });

        if (contact == null)
            Log.d("ContactAdapter", position + "");
        // The tag decides both the checkbox state and the header text.
        String sectionTag = contact.getSectionTag();

        // Bind the data efficiently with the holder.
        if (mMode == 0 || contact.type == ContactInfo.TYPE_WPS_DEPARTMENT) {
            // reset view when scroll
            holder.selection.setVisibility(View.GONE);
        } else {
            // INVISIBLE, unlike GONE, keeps the checkbox's space, so rows with this tag stay
            // aligned with checkable rows.
            if (!TextUtils.isEmpty(sectionTag) && sectionTag.equals("\u5708"))
                holder.selection.setVisibility(View.INVISIBLE);
            else
                holder.selection.setVisibility(View.VISIBLE);
            if (mSelectedContacts.contains(contact))
                holder.selection.setImageResource(R.drawable.list_click_prs);
            else
                holder.selection.setImageResource(R.drawable.list_click_nor);
        }

        // Mode 3 or a cleared showHeader hides every header.
        if (mMode == 3 || !showHeader) {
            holder.header.setVisibility(View.GONE);
        } else {
            boolean showHeader = false;
            // A header shows only on a section's first row. Example: positionOfSection {0:0, 1:3};
            // row 4 is in section 1, which starts at 3, so row 4 has no header and row 3 has one.
            int sectionPos = getSectionForPosition(position);
            int headerPos = getPositionForSection(sectionPos);
            if (position == headerPos) {
                showHeader = true;
            }
            if (showHeader && showItemSectionTag) {
                if (TextUtils.isEmpty(contact.getSectionTag())) {
                    holder.header.setVisibility(View.GONE);
                } else {
                    // The "~c" section is titled with the company name only at the company root;
                    // elsewhere it has no header.
                    if (sectionTag != null && sectionTag.equalsIgnoreCase("~c")) {
                        if (isWpsCompanyRoot) {
                            holder.header.setVisibility(View.VISIBLE);
                            holder.header.setText(WpsCompanyContactCache.getInstance().getCompanyName());
                        } else {
                            holder.header.setVisibility(View.GONE);
                        }
                    } else {
                        holder.header.setVisibility(View.VISIBLE);
                        // Mirrors getSectionList's check for row 0, so the recent title appears
                        // exactly where the recent section was created.
                        if (position == 0
                                && (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS || (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS && mMode != 0))
                                && recentContacts.contains(contact.mServerId)) {
                            holder.header.setText(mContext
                                    .getString(R.string.index_title_recent));
                        } else if (contact.getSectionTag().equalsIgnoreCase("~u")) // in
                                                                                  // no
                                                                                  // name
                                                                                  // contact
                                                                                  // section
                            holder.header
                                    .setText(mContext
                                            .getString(R.string.no_name_contact));
                        else if (contact.getSectionTag().equalsIgnoreCase("~#"))
                            holder.header
                                    .setText(mContext
                                            .getString(R.string.index_title_non_letter));
                        else if (contact.getSectionTag().equalsIgnoreCase("\u5708"))
                            holder.header
                                    .setText(mContext
                                            .getString(R.string.contact_wps_group_index));
                        else
                            holder.header.setText(contact.getSectionTag());
                    }
                }
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }

        String contactName = contact.getNameForDisplay();
        holder.nameView.setText(contactName);

        // Reset on every bind; it is shown again below only when every condition holds.
        holder.relationContainer.setVisibility(View.GONE);
        if (!isInSearching) {
            holder.avatarLarge.setVisibility(View.GONE);
            holder.avatarSmall.setVisibility(View.VISIBLE);
            holder.localNameView.setVisibility(View.GONE);
            holder.localNameAltView.setVisibility(View.GONE);

            CommonUtil.setPortraitWithContact(holder.avatarSmall, contact);

            // The subtitle shows the phonebook name in braces when it differs from the display
            // name. If instead a neighbouring row has the same phonebook-derived name, the
            // subtitle shows the phone number to tell them apart; groups show their server id.
            if (!TextUtils.isEmpty(contact.mPBName)
                    && !contactName.equalsIgnoreCase(contact.mPBName)) {
                String pbName = mContext.getResources().getString(
                        R.string.contact_brace);
                pbName = String.format(pbName, contact.mPBName);

                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(pbName);
            } else if (position > 0 && sameDisplayPhoneBookName(contact, getItem(position - 1))
                || position < getCount() - 1
                    && sameDisplayPhoneBookName(contact, getItem(position + 1))) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                String contactNo = mContext.getResources().getString(
                        R.string.contact_brace);
                // Formatted twice: the brace template takes the mobile-number label, and that
                // result is formatted with mPhone, so the number appears only if the label itself
                // holds a format specifier.
                contactNo = String.format(contactNo,
                        mContext.getResources().getString(R.string.contact_mobile_phone_num));
                contactNo = String.format(contactNo, contact.mPhone);
                holder.subtitleView.setText(contactNo);

                if (contact.type == ContactInfo.TYPE_WPS_GROUP) {
                    holder.subtitleView.setText(String.format(mContext.getResources().getString(
                            R.string.contact_brace), contact.mServerId));
                }
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            // Relation controls appear only in mode 0 in the local and company segments, for
            // non-department contacts with a server id that is neither empty nor the text "null".
            if (mMode == 0
                    && (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LOCAL_CONTACTS || mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS)) {
                if (!TextUtils.isEmpty(contact.mServerId)
                        && !contact.mServerId.equalsIgnoreCase("null") && contact.type!=ContactInfo.TYPE_WPS_DEPARTMENT) {
                    holder.relationContainer.setVisibility(View.VISIBLE);
                    // Related contacts show the status label; the others get an add button.
                    if (cachedRelationUserIds.contains(contact.mServerId)) {
                        holder.addRelationTv.setVisibility(View.GONE);
                        holder.alreadyHasRelationTv
                                .setVisibility(View.VISIBLE);
                    } else {
                        holder.addRelationTv.setVisibility(View.VISIBLE);

                        // Captured as a final local so the click listener can switch this row's
                        // labels.
                        final TextView hasRelationTv = holder.alreadyHasRelationTv;
                        holder.addRelationTv
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // add relation if not exits
                                        if (CommonUtil.loginCheck(mContext)) {
                                            CommonUtil
                                                    .addRelationIfNot(mContext,
                                                            MailPrefs.get(
                                                                    mContext)
                                                                    .getLatestUserServerID(),
                                                            contact.mServerId);
                                            cachedRelationUserIds
                                                    .add(contact.mServerId);
                                            hasRelationTv.setVisibility(View.VISIBLE);
                                            v.setVisibility(View.GONE);
                                        }
                                    }
                                });
                        holder.alreadyHasRelationTv.setVisibility(View.GONE);

                    }
                }
            }
        } else {
            // Search layout: the large avatar plus up to two name lines.
            holder.avatarLarge.setVisibility(View.VISIBLE);
            holder.avatarSmall.setVisibility(View.GONE);
            CommonUtil.setPortraitWithContact(holder.avatarLarge, contact);

            // Shows the lighting name in braces when it differs from the display name.
            if (!TextUtils.isEmpty(contact.mName)
                    && !contactName.equalsIgnoreCase(contact.mName)) {
                String lightingName = mContext.getResources().getString(
                        R.string.contact_brace);
                lightingName = String.format(lightingName, contact.mName);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(lightingName);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(contact.mPBName)
                    && !contactName.equalsIgnoreCase(contact.mPBName)) {
                String localName = mContext.getResources().getString(
                        R.string.contact_local_name);
                localName = String.format(localName, contact.mPBName);
                // The local name goes to localNameAltView when subtitleView already carries the
                // lighting name, and to localNameView otherwise.
                if (holder.subtitleView.getVisibility() == View.VISIBLE) {
                    holder.localNameView.setVisibility(View.GONE);
                    holder.localNameAltView.setVisibility(View.VISIBLE);
                    holder.localNameAltView.setText(localName);
                } else {
                    holder.localNameView.setVisibility(View.VISIBLE);
                    holder.localNameAltView.setVisibility(View.GONE);
                    holder.localNameView.setText(localName);
                }
            } else {
                holder.localNameView.setVisibility(View.GONE);
                holder.localNameAltView.setVisibility(View.GONE);
            }
        }

        // Departments draw the first character of their name on a background chosen from the name;
        // an empty name shows a default string.
        if (ContactInfo.TYPE_WPS_DEPARTMENT == contact.type) {
            holder.avatarText.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contact.mName))
                holder.avatarText.setText(mContext.getResources().getString(R.string.wps_company_group_default_name));
            else
                holder.avatarText.setText(String.valueOf(contact.mName.charAt(0)));
            holder.avatarSmall.setImageResource(CommonUtil.getWpsCompanyContactBg(contact.mName));
            holder.avatarLarge.setImageResource(CommonUtil.getWpsCompanyContactBg(contact.mName));
        } else
            holder.avatarText.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * True only when both contacts have phonebook names, each display name equals its own
     * phonebook name, and the two display names match ignoring case. Example: two phonebook
     * entries both named "Alex" give true.
     */
    private boolean sameDisplayPhoneBookName(ContactInfo contact1, ContactInfo contact2) {
        String displayName1 = contact1.getNameForDisplay();
        String displayName2 = contact2.getNameForDisplay();
        return !TextUtils.isEmpty(contact1.mPBName)
                    && !TextUtils.isEmpty(contact2.mPBName)
                    && displayName1.equalsIgnoreCase(contact1.mPBName)
                    && displayName2.equalsIgnoreCase(contact2.mPBName)
                    && displayName1.equalsIgnoreCase(displayName2);
    }

    @Override
    public Filter getFilter() {
        // Created lazily, and the same instance is returned afterwards.
        if (myFilter == null)
            myFilter = new MyFilter();
        return myFilter;
    }

    // return the total section list mSectionList {*, A, B, C, D... Z ,#}
    private List<String> getSectionList() {
        // Rebuilds both maps from the displayed rows. Row 0 opens section 0, titled as recent if
        // it is a recent contact in a segment with a recent block, or with its own tag otherwise.
        // Each later row opens a new section when its tag differs from the last title.
        positionOfSection = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        int count = this.getCount();
        List<String> sections = new ArrayList<String>();
        if (count > 0) {
            if ((mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS
                    || (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS && mMode != 0))
                    && recentContacts.contains(getItem(0).mServerId)) {
                // recent contacts section
                sections.add("\u2606");
            } else
                sections.add(getItem(0).getSectionTag());
            // set initial position section first row
            positionOfSection.put(0, 0);
            sectionOfPosition.put(0, 0);
            for (int i = 1; i < count; i++) {
                // set initial position section row by row
                int sectionIndex = sections.size() - 1;
                if ((mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS
                        || (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS && mMode != 0))
                        && i < 5 && recentContacts.contains(getItem(i).mServerId)) {
                    sectionOfPosition.put(i, sectionIndex);
                    continue;
                }
                String letter = getItem(i).getSectionTag();
                // A null last title never starts a new section, so the following rows keep its
                // index.
                if (sections.get(sectionIndex) != null
                        && !sections.get(sectionIndex).equals(letter)) {
                    sections.add(letter);
                    sectionIndex++;
                    positionOfSection.put(sectionIndex, i);
                }
                sectionOfPosition.put(i, sectionIndex);
            }
        }
        return sections;
    }

    @Override
    public Object[] getSections() {
        // Array form of the titles for the fast-scroll index.
        return mSectionList.toArray(new String[mSectionList.size()]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions not in the map give 0.
        return sectionOfPosition.get(position);
    }

    @Override
    public int getPositionForSection(int section) {
        return positionOfSection.get(section);
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread; both
     * are synchronized on this filter.
     */
    private class MyFilter extends Filter {

        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // An empty prefix returns mContactList, and publishResults rebuilds the segment rows
            // and recent block from it through updateAdapterDatasource.
            if (prefix == null || prefix.length() == 0) {
                // Returns the live master list, but publishResults rebuilds from mContactList for
                // an empty constraint, so these values go unused.
                results.values = mContactList;
                results.count = mContactList.size();
            } else if (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS) {
                // Company search is left to the cache, and its results are shown as returned,
                // without the segment rules.
                List<ContactInfo> contacts = WpsCompanyContactCache.getInstance().fuzzyQuerySynchronized(String.valueOf(prefix));
                results.values = contacts;
                results.count = contacts.size();
            } else {
                // Lowercased once, then matched against each keyword with contains.
                String prefixString = prefix.toString().toLowerCase();

                final List<ContactInfo> contactList;
                // Copied under the lock so that appends made while filtering cannot change the
                // list being iterated.
                synchronized (mContactList) {
                    contactList = new ArrayList<ContactInfo>(mContactList);
                }
                final int count = contactList.size();
                final ArrayList<ContactInfo> newValues = new ArrayList<ContactInfo>();
                final ArrayList<ContactInfo> newRecentValues = new ArrayList<ContactInfo>();

                for (int i = 0; i < count; i++) {
                    final ContactInfo value = contactList.get(i);
                    // ALL and local search only TYPE_USER entries; every other segment searches
                    // every type.
                    if (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS) {
                        if (value.type != ContactInfo.TYPE_USER)
                            continue;
                    } else {
                        if (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_LOCAL_CONTACTS)
                            if (value.type != ContactInfo.TYPE_USER)
                                continue;
                    }

                    List<String> keywords = value.getKeywords();
                    // The break after the first matching keyword adds each contact at most once,
                    // even when several keywords match.
                    for (String keyword : keywords) {
                        if (keyword.contains(prefixString)) {
                            // While searching, the recent block appears only in the ALL segment,
                            // unlike the rebuild, which also uses it in the lighting segment.
                            if (mSegmentMode == ContactSegmentMode.CONTACT_SEGMENT_MODE_ALL_CONTACTS
                                    && !TextUtils.isEmpty(value.mServerId) && recentContacts.contains(value.mServerId)) {
                                newRecentValues.add(value);
                            } else {
                                newValues.add(value);
                            }
                            break;
                        }
                    }
                }

                if (newRecentValues.size() > 0) {
                    // Same ordering as mRecentContactComparator: ascending index in
                    // recentContacts.
                    Collections.sort(newRecentValues, new Comparator<ContactInfo>() {
                        @Override
                        public int compare(ContactInfo lhs, ContactInfo rhs) {
                            return recentContacts.indexOf(rhs.mServerId) > recentContacts
                                    .indexOf(lhs.mServerId) ? -1 : recentContacts
                                    .indexOf(rhs.mServerId) < recentContacts.indexOf(lhs.mServerId) ? 1 :0;
                        }
                    });
                    newValues.addAll(0, newRecentValues);
                }

                results.values = newValues;
                results.count = newValues.size();

            }

            return results;
        }

        protected synchronized void publishResults(CharSequence constraint,
                FilterResults results) {
            // Null results or null values are dropped, and the callback is not fired.
            if (results != null && results.values != null) {
                // An empty constraint restores the full segment view through the normal rebuild.
                if (constraint == null || constraint.length() == 0) {
                    updateAdapterDatasource();
                } else {
                    // Search rows replace the display as they are, and the sections are then
                    // recomputed from them.
                    ContactAdapter.this.clear();
                    ContactAdapter.this.addAll((List<ContactInfo>) results.values);
                    mSectionList = getSectionList();
                }
                if (callback != null)
                    callback.onFilterEnd(ContactAdapter.this, results.count > 0);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private void updateRecentContacts() {
        // Reloaded on every rebuild so the recent ordering follows the stored preference.
        recentContacts = ToDoSharedPreference.getInstance(mContext)
                .getRecentContacts();
    }

    private void updateRelationIds() {
        // Loaded for the user id that MailPrefs holds at rebuild time.
        cachedRelationUserIds = Relation.getAllRelationsServerIdById(mContext,
                MailPrefs.get(mContext).getLatestUserServerID());
    }

    public List<String> getRelationUsers() {
        // Returns the adapter's own list, so callers see ids added by the add-relation button.
        return cachedRelationUserIds;
    }

    /**
     * Swipe actions reported by SwipeHelper are ignored; deleting is handled by the click listener
     * set in getView.
     */
    @Override
    public void doAction(SwipeHelper.ActionType direction,
            final int position) {
    }
}
