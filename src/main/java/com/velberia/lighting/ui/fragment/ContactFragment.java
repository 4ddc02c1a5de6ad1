/*
 * Shows a sectioned, letter-indexed contact list in one of three segments. Depending on the
 * "contact_mode" argument it either opens a tapped contact (mode 0) or lets the user pick contacts
 * and return them to the calling activity (modes 1 and 2, where mode 2 keeps a single pick). A
 * CursorLoader reads the contact rows, and onLoadFinished merges them with any company department
 * entries fetched in onActivityCreated before handing them to finished. finished filters and sorts
 * the list, prepends groups, and posts the result to the shared ContactAdapter on the main thread.
 * Tapping a department pushes a new ContactFragment for that department id onto the back stack.
 * The top search bar, the selection bar's search box and the index bar all drive that one adapter
 * through its filter and mQuery.
 */
package com.velberia.lighting.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.SelectionBarController;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.WpsCompanyContactCache;
import com.velberia.lighting.db.WpsGroup;
import com.velberia.lighting.db.WpsGroupCache;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.WpsCompanyInfo;
import com.velberia.lighting.ui.activity.ContactDetailsActivity;
import com.velberia.lighting.ui.activity.SelectContactActivity;
import com.velberia.lighting.ui.activity.WpsGroupActivity;
import com.velberia.lighting.ui.adapter.ContactAdapter;
import com.velberia.lighting.ui.view.ContactListView;
import com.velberia.lighting.ui.view.IndexBar;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link ContactFragment} shows the contact lists (contacts, phone book and company contacts).
 */
public class ContactFragment extends BaseTaskFragment implements
		IndexBar.IndexBarCallBack, SwipeHelper.MoveListener,
		SelectionBarController.ContactSelectListener, LoaderManager.LoaderCallbacks<Cursor>, ContactAdapter.ContactAdapterCallBack{
	/**
	 * Log tag used by the error and warning logs in this fragment.
	 */
	private static final String TAG = "ContactFragment";
	private IndexBar mIndexBar;
	private TextView mIndexTitleMagnifier;
	private ContactListView mListView;
	private ContactAdapter mAdapter;
	private ContactAdapter mRecentListAdapter;
	private ListView mRecentListView;
	private RelativeLayout mNoResultView;

	/**
	 * Read from the "contact_mode" argument: 0 opens a tapped contact, 1 and 2 pick contacts for a
	 * result, and 2 keeps only one picked contact at a time.
	 */
	private int mMode = 0;
	/**
	 * Contacts passed in under "contacts". finished marks them as selected in the adapter after
	 * each load.
	 */
	private ArrayList<ContactInfo> mSelectedContacts;
	private ArrayList<ContactInfo> mFilteredContacts; // Don't display the
														// filtered contacts in
														// contact list.
	private int mFilterOptions;
	private View actionBar;
	private View cancelButton;
	private EditText query;
	private ImageButton clearSearch;
	private RelativeLayout mListContainer;
	private LinearLayout mRecentListContainer;
	private View mSelectionBar;
	private EditText mSearchBox;
	private TextView mAddAsPhoneNumber;
	/**
	 * Last value given to onHiddenChanged. onResume reloads only while this is false.
	 */
	private boolean mHidden;
	private TextView mContactTitle;
	private TextView mAddContacts;
	private ImageView mNavBarIcon;
	private View mContactEmptyView;
	private View mOpenQRLayout;
	private View mOpenRadarLayout;
	private ImageView mRadarImage;
	private View mRadarButton;

	/**
	 * Segment tabs in index order: 0 contacts, 1 phone book, 2 company contacts. setSelectSegment
	 * indexes this array directly.
	 */
	private TextView[] mSegmentTvs;
	/**
	 * Index of the selected segment, or -1 before the first setSelectSegment call. finished reads
	 * it to decide whether groups are added, and hideSearchView reads it to restore the segment
	 * mode.
	 */
	private int mPreSegmentIndex = -1;
	/**
	 * Department whose children this fragment lists. 0 means the root level, which shows the top
	 * menu bar, adds the group index title and finishes the activity on back navigation.
	 */
	private int mParentDepartmentId = 0;
	/**
	 * Latest query from either search field. finished reapplies it to the adapter after new data
	 * arrives, so a reload does not drop an active search.
	 */
	private CharSequence mQuery;
	private String mDepName;
	private boolean showCompanyContact = false;
	
	/**
	 * The loader lives in each fragment's own LoaderManager, so every ContactFragment uses this
	 * id without sharing the loader.
	 */
	private static final int CONTACT_LIST_LOADER_ID = 1012;
	/**
	 * Company department children fetched in onActivityCreated. onLoadFinished appends them to
	 * every later cursor load.
	 */
	private List<ContactInfo> mWpsCompanyContacts;
	/**
	 * Exists only in modes 1 and 2, where onCreateView creates it around the selection bar.
	 */
	private SelectionBarController mSelectionBarController;
	
	/**
	 * Sets up the title bar for the current mode. It must run after mOpenQRLayout,
	 * mOpenRadarLayout, mRadarImage and both list containers are looked up, because it changes
	 * their visibility.
	 */
	private void initSelectModeView(final View parent) {
		// 暂时屏蔽二维码和雷达
		mOpenQRLayout.setVisibility(View.GONE);
		mOpenRadarLayout.setVisibility(View.GONE);
		mRadarImage.setVisibility(View.GONE);
		// In the select modes the title loses its margins, the confirm button appears disabled,
		// and the full list is shown in place of the recent list.
		if (mMode == 1 || mMode == 2) {
			mContactTitle = (TextView) parent.findViewById(R.id.contact_title);
			mContactTitle.setText(R.string.add_contacts);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContactTitle.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			mContactTitle.setLayoutParams(params);

			mAddContacts = (TextView) parent.findViewById(R.id.add_contacts);
			// The result is built from the selection bar's child views, not from the adapter. Each
			// child tagged with a ContactInfo counts as one picked contact.
			mAddContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup contacts = (ViewGroup) parent.findViewById(R.id.selected_contacts);

					ArrayList<ContactInfo> selectedContacts = Lists.newArrayList();

					for (int i = 0; i < contacts.getChildCount(); i++) {
						View selectedView = contacts.getChildAt(i);
						Object tag = selectedView.getTag();
						if (tag != null && tag instanceof ContactInfo) {
							selectedContacts.add((ContactInfo) tag);
						}
					}

					// With no tagged children, a tap does nothing and the activity stays open.
					if (!selectedContacts.isEmpty()) {

						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("contacts", selectedContacts);
						// -1 is Activity.RESULT_OK. The picked contacts travel under the
						// "contacts" extra.
						ContactFragment.this.getActivity().setResult(-1, intent);
						CommonUtil.hideKeyboard(mSearchBox);
						ContactFragment.this.getActivity().finish();
					}
				}
			});
			mAddContacts.setVisibility(View.VISIBLE);
			// Stays disabled until onAdd enables it for the first pick.
			mAddContacts.setEnabled(false);

			mRecentListContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			mContactTitle = (TextView) parent.findViewById(R.id.contact_title);
			mContactTitle.setText(R.string.contacts);
			mAddContacts = (TextView) parent.findViewById(R.id.add_contacts);
			mAddContacts.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches segments. Phone book clears the list's empty view. Company contacts leaves whatever
	 * empty view was set before.
	 */
	private View.OnClickListener onSegmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.contact_contacts_segment:
					setSelectSegment(0);
					mListView.setEmptyView(mContactEmptyView);
					KSOStat.onEventHappened("LIGHTING_CONTACT_OPEN_LIGHTING_CONTACT", MailPrefs.get(getActivity()).getLatestUserServerID());
					break;
				case R.id.contact_phone_book_segment:
					setSelectSegment(1);
					mListView.setEmptyView(null);
					KSOStat.onEventHappened("LIGHTING_CONTACT_OPEN_PHONE_CONTACT", MailPrefs.get(getActivity()).getLatestUserServerID());
					break;
				case R.id.contact_company_contact_segment:
					setSelectSegment(2);
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only inflated here. Lookups, listeners and the adapter are set up in
		// onActivityCreated, which the watchers below rely on because they use mAdapter and
		// mIndexBar.
		View view = inflater.inflate(R.layout.fragment_contact, null);

		Bundle b = getArguments();
		if (b != null) {
			// With no arguments, mMode stays 0 and no selection bar or filter options are set.
			mMode = b.getInt("contact_mode");
			if (mMode == 1 || mMode == 2) {
				mSelectionBar = view.findViewById(R.id.selection_bar);

				mSearchBox = (EditText) view.findViewById(R.id.search);
				// In the select modes this box in the selection bar replaces the top search bar,
				// which is hidden below.
				mSearchBox.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						mQuery = s;
						if (s.length() > 0) {
							mAdapter.isInSearching = true;
							mIndexBar.setVisibility(View.GONE);
							// A non-empty query hides the index bar, since sections no longer
							// match the filtered rows. Clearing the box only resets the flags and
							// the index bar, without calling the filter.
							mAdapter.getFilter().filter(s);
						} else {
							mAdapter.isInSearching = false;
							mIndexBar.setVisibility(View.VISIBLE);
						}
						// The label always echoes the current text. For example, typing digits
						// after the prefix string shows the prefix followed by those same digits.
						mAddAsPhoneNumber.setText(getResources().getText(R.string.add_as_phone_number) + s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				// Tapping anywhere on the selection bar focuses the search box and shows the
				// keyboard. Returning false lets the bar's children still receive the touch.
				mSelectionBar.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mSearchBox.setCursorVisible(true);
						CommonUtil.showKeyboard(getActivity(), mSearchBox);
						return false;
					}
				});
				mSelectionBar.setVisibility(View.VISIBLE);
				view.findViewById(R.id.search_bar).setVisibility(View.GONE);

				mSelectionBarController = new SelectionBarController(getActivity(), mSelectionBar, this);
			}
			// Missing keys leave these lists null. finished checks for null before using either
			// one.
			mSelectedContacts = b.getParcelableArrayList("contacts");
			mFilteredContacts = b.getParcelableArrayList("filtered_contacts");
			mFilterOptions = b.getInt("contact_filter_options", 0);
			mParentDepartmentId = b.getInt("contact_dep_id", 0);
			mDepName = b.getString("contact_dep_name", "");
		}
		// Starts a reload of the group cache. finished later reads WpsGroupCache.getGroups when
		// filling segment 0.
		WpsGroupCache.getInstance(getActivity()).reLoadData(getActivity(), MailPrefs.get(getActivity()).getLatestUserServerID(), null);
		KSOStat.onEventHappened("LIGHTING_CONTACT_OPEN_CONTACT_FRAGMENT", MailPrefs.get(getActivity()).getLatestUserServerID());
		KSOStat.onEventHappened("LIGHTING_CONTACT_OPEN_LIGHTING_CONTACT", MailPrefs.get(getActivity()).getLatestUserServerID());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state carries "isConflict", nothing below runs, so no views, adapter or
		// loader are set up.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			return;
		}
		mSegmentTvs = new TextView[3];
		final View view = getView();
		mSegmentTvs[0] = (TextView)view.findViewById(R.id.contact_contacts_segment);
		mSegmentTvs[1] = (TextView)view.findViewById(R.id.contact_phone_book_segment);
		mSegmentTvs[2] = (TextView)view.findViewById(R.id.contact_company_contact_segment);
		mSegmentTvs[0].setOnClickListener(onSegmentClickListener);
		mSegmentTvs[1].setOnClickListener(onSegmentClickListener);
		mSegmentTvs[2].setOnClickListener(onSegmentClickListener);
		final View topMenuBar = view.findViewById(R.id.top_menu_bar);
		// A nested department fragment hides the segment tabs and shows the department name in
		// their place.
		if (mParentDepartmentId != 0) {
			topMenuBar.setVisibility(View.GONE);
			TextView depName = (TextView)view.findViewById(R.id.company_contact_name_text);
			depName.setVisibility(View.VISIBLE);
			depName.setText(mDepName);
		}
		// The company segment appears only when company info is available. The bar width grows by
		// one item, for example a segment width plus one item width.
		WpsCompanyContactCache.getInstance().getWpsCompanyInfo(new WpsCompanyContactCache.GetInfoCallBack<WpsCompanyInfo>() {
			@Override
			public void onSuccess(WpsCompanyInfo value) {
				if (value != null) {
					mSegmentTvs[2].setVisibility(View.VISIBLE);
					Resources res = getResources();
					int w = (int)(res.getDimension(R.dimen.contact_segment_width) + res.getDimension(R.dimen.contact_segment_item_width));
					topMenuBar.getLayoutParams().width = w;
					showCompanyContact = true;
					// Loads the children of this fragment's department, where 0 means the top
					// level.
					WpsCompanyContactCache.getInstance().getDepInfoByParentId(mParentDepartmentId, new WpsCompanyContactCache.GetInfoCallBack<List<ContactInfo>>() {
						@Override
						public void onSuccess(List<ContactInfo> value) {
							// If rows are already shown, the entries are appended right away. They
							// are also kept so the next cursor load includes them.
							if(mAdapter != null && mAdapter.getCount()>0){
								mAdapter.appendContactList(value);
							}
							mWpsCompanyContacts = value;
						}

						@Override
						public void onFailure(String e) {
							Log.e(TAG, e);
						}
					});
				}
			}

			@Override
			public void onFailure(String e) {

			}
		});
		mIndexBar = (IndexBar) view.findViewById(R.id.index_bar);
		mIndexBar.setCallBack(this);
		mListView = (ContactListView) view.findViewById(R.id.contact_list_view);
		// The adapter starts empty and must exist before setSelectSegment below, which changes its
		// segment mode.
		mAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, new ArrayList<ContactInfo>());
		mAdapter.callback = this;
		// Only the root level is treated as the company root by the adapter.
		mAdapter.setWpsCompanyRoot(mParentDepartmentId == 0);
		mListView.setAdapter(mAdapter);
		mListView.setMoveListener(this);
		// The root starts on the contacts tab, and a department fragment starts on the company
		// tab.
		if (mParentDepartmentId == 0) {
			setSelectSegment(0);
		} else {
			setSelectSegment(2);
		}

		mListContainer = (RelativeLayout) view.findViewById(R.id.list_container);
		mIndexTitleMagnifier = (TextView) view.findViewById(R.id.floating_index_title_magnifier);
		mRecentListView = (ListView) view.findViewById(R.id.contact_recent_list_view);
		mRecentListContainer = (LinearLayout) view.findViewById(R.id.recent_list_container);
		mNoResultView = (RelativeLayout) view.findViewById(R.id.empty_list_view);
		mAddAsPhoneNumber = (TextView)view.findViewById(R.id.add_as_phone_number);
		// Adds the typed text as a phone-only contact when it is a valid mobile number, then
		// clears the filter and mQuery so the full list returns.
		mAddAsPhoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNo = mSearchBox.getText().toString();
				if(CommonUtil.isValidMobile(phoneNo)){
					ContactInfo info = new ContactInfo();
					info.mPhone = phoneNo;
					onAdd(info);
					mAddAsPhoneNumber.setVisibility(View.GONE);
					mAdapter.getFilter().filter("");
					mQuery = "";
				}
			}
		});

		mOpenRadarLayout = view.findViewById(R.id.open_radar_layout);
		mOpenQRLayout = view.findViewById(R.id.scan_layout);
		mOpenQRLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		mRadarImage = (ImageView) view.findViewById(R.id.open_radar);
		mOpenRadarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Back from the root closes the activity. Back from a department pops this fragment off
		// the back stack.
		mNavBarIcon = (ImageView) view.findViewById(R.id.navigation_back_image);
		mNavBarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mParentDepartmentId == 0) {
					getActivity().finish();
				} else {
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		});
		mContactEmptyView = view.findViewById(R.id.contact_empty_list_view);
		mRadarButton = view.findViewById(R.id.btn_radar_search);
		mRadarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonUtil.openRadarActivity(getActivity(), true);
			}
		});
		// Runs here because the views it changes have just been looked up.
		initSelectModeView(view);

		// Department rows drill down. Other rows open details in mode 0, open a group screen, or
		// toggle selection in the select modes.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position,
									long id) {
				ContactInfo contact = mAdapter.getItem(position);
				// The department id is parsed with Integer.valueOf, so a department's mServerId
				// must be numeric or the tap throws NumberFormatException.
				if (contact.type == ContactInfo.TYPE_WPS_DEPARTMENT) {
					ContactFragment contactFragment = new ContactFragment();
					// The child gets a copy of this fragment's argument Bundle, so mode, preselected
					// contacts and filter options carry over to it.
					Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : null;
					if(bundle == null){
						bundle = new Bundle();
					}
					bundle.putInt("contact_dep_id", Integer.valueOf(contact.mServerId));
					bundle.putString("contact_dep_name", contact.mName);
					contactFragment.setArguments(bundle);
					FragmentManager fragmentMagager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction ft = fragmentMagager.beginTransaction();
					// SelectContactActivity hosts the list in its own place_holder container.
					// Other activities use contact_content.
					int container = R.id.contact_content;
					if (getActivity() instanceof SelectContactActivity) {
						container = R.id.place_holder;
					}
					// The child is added on top rather than replacing this fragment, and it goes
					// on the back stack so the navigation back icon can pop it.
					ft.add(container, contactFragment);
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
				} else {
					// In mode 0, company users open their info at once, skipping the group and
					// search handling below.
					if(mMode == 0 && contact.type == ContactInfo.TYPE_WPS_COMPANY_USER){
						CommonUtil.openContactInfo(getActivity(), contact);
					}else{
						// Rows whose section tag matches this literal are groups. They open
						// WpsGroupActivity with request code 111, passing the group id and the
						// current mode.
						if (contact.getSectionTag().equals("\u5708")) {
							Intent intent = new Intent(getActivity(),
									WpsGroupActivity.class);
							intent.putExtra(WpsGroupActivity.GROUP_ID, contact.mServerId);
							intent.putExtra(WpsGroupActivity.MODE, mMode);
							getActivity().startActivityForResult(intent, 111);
							return;
						}

						// In mode 0 an open search is closed first, then the contact is shown.
						if (mMode == 0) {
							if (mAdapter.isInSearching || mRecentListContainer.getVisibility() == View.VISIBLE) {
								hideSearchView();
							}
							CommonUtil.openContactInfo(getActivity(), contact);
							return;
						}

						// Select modes toggle the row: a checked row is removed, and an unchecked
						// row is added through onAdd, which applies the single-pick rule for mode
						// 2.
						if (mAdapter.isChecked(position)) {
							onRemove(contact);
						} else {
							onAdd(contact);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		// Recent contacts always open the details screen, whatever the mode.
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactInfo contact = mRecentListAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), ContactDetailsActivity.class);
				intent.putExtra("contact_info", contact);
				getActivity().startActivity(intent);
			}
		});

		// Any touch on the list hides the keyboard of whichever search field is showing. Returning
		// false keeps scrolling and clicks working.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (view != null) {
					View searchBar = view.findViewById(R.id.search_bar);
					if (searchBar.getVisibility() == View.VISIBLE) {
						CommonUtil.hideKeyboard(view.findViewById(R.id.search_bar));
					} else {
						CommonUtil.hideKeyboard(view.findViewById(R.id.selection_bar));
					}
				}
				return false;
			}
		});

		// 搜索添加
		actionBar = view.findViewById(R.id.action_bar);
		// Both measure specs are 0, meaning unspecified size, so the bar has a measured size
		// before any animation.
		actionBar.measure(0, 0);
		query = (EditText) view.findViewById(R.id.query);
		String strSearch = getResources().getString(R.string.search);
		query.setHint(strSearch);
		clearSearch = (ImageButton) view.findViewById(R.id.search_clear);
		cancelButton = view.findViewById(R.id.cancel);
		// 搜索部分逻辑
		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Typing switches from the recent list to the filtered full list. Clearing the
				// text goes back to the recent list.
				if (s.length() > 0) {
					clearSearch.setVisibility(View.VISIBLE);
					mRecentListContainer.setVisibility(View.GONE);
					mListContainer.setVisibility(View.VISIBLE);
					if (mAdapter != null) {
						mAdapter.isInSearching = true;
					}
				} else {
					clearSearch.setVisibility(View.INVISIBLE);
					mRecentListContainer.setVisibility(View.VISIBLE);
					mListContainer.setVisibility(View.GONE);
					if (mAdapter != null) {
						mAdapter.isInSearching = false;
					}
				}
				// The query is stored and applied whether or not it is empty, so clearing it also
				// resets the filter.
				if(mAdapter != null && mAdapter.getFilter() != null){
					mQuery = s;
					mAdapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The first touch slides the action bar away with offset 0 over 300 ms and opens search
		// mode. The visible cancel button marks search mode as open, so later touches skip the
		// animation.
		query.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Animation.AnimationListener listener = new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						cancelButton.setVisibility(View.VISIBLE);
						query.setGravity(Gravity.LEFT);
						mListContainer.setVisibility(View.GONE);
						mRecentListContainer.setVisibility(View.VISIBLE);
						mIndexBar.setVisibility(View.GONE);
						query.setHint(R.string.contact_search_hint);

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						query.setCursorVisible(true);
					}

				};
				if (cancelButton.getVisibility() != View.VISIBLE) {
					UiUtilities.animHideShowView(actionBar, listener, 0, false,
							300);
				}
				return false;
			}
		});
		// Cancel, a tap on the recent list area, and touching the recent list all close search
		// mode the same way.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSearchView();
			}
		});
		mRecentListContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearchView();
			}
		});
		mRecentListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearchView();
				return false;
			}
		});
		// Clearing the text triggers the watcher above, which brings back the recent list.
		clearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				query.getText().clear();
				CommonUtil.hideKeyboard(getActivity());
			}
		});

		query.clearFocus();
		// Starts or reconnects to this fragment's loader. Results arrive in onLoadFinished.
		getLoaderManager().initLoader(CONTACT_LIST_LOADER_ID, null, this);
	}

	/**
	 * Negative indexes are ignored. The highlight is always refreshed, but the adapter and index
	 * bar change only when the segment actually changes.
	 */
	private void setSelectSegment(int index) {
		if (index >= 0) {
			if (mPreSegmentIndex >= 0) {
				mSegmentTvs[mPreSegmentIndex].setSelected(false);
			}
			mSegmentTvs[index].setSelected(true);
			if (index != mPreSegmentIndex) {
				mPreSegmentIndex = index;
				// In the select modes, switching segments clears the selection search box and
				// hides the no-result view. mSearchBox exists only in those modes, so the mMode
				// check must come first.
				if (mMode != 0 && !TextUtils.isEmpty(mSearchBox.getText())) {
					mSearchBox.setText("");
					mNoResultView.setVisibility(View.GONE);
				}
				// Index 0 shows contacts, 1 shows the phone book, and any other index shows
				// company contacts, which have no index bar.
				if (index == 0) {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS, true);
					mIndexBar.setVisibility(View.VISIBLE);
				} else if (index == 1) {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_LOCAL_CONTACTS, true);
					mIndexBar.setVisibility(View.VISIBLE);
				} else {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS, true);
					mIndexBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Called on resume and when the fragment is shown. Here it does nothing.
	 */
	@Override
	protected void reloadData() {
		
	}

	/**
	 * Turns loaded contacts into the list and recent-list contents. It filters, sorts, splits out
	 * recent contacts and adds groups, then applies everything to the adapters on the main thread.
	 */
	public void finished(final List<ContactInfo> list) {
		// An empty or null list only hides the index bar. The adapters keep their current rows.
		if (list == null || list.size() == 0) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIndexBar.setVisibility(View.GONE);
				}
			});
		} else {
			// Server ids of recent contacts kept in shared preferences. Contacts whose id appears
			// here also go to the recent list.
			List<String> recentContactServerIds = ToDoSharedPreference
					.getInstance(getActivity()).getRecentContacts();
			// Departments come first. Other rows are ordered by section tag and then by display
			// name. Tags that differ only in case are treated as the same section and fall through
			// to the name comparison.
			Collections.sort(list, new Comparator<ContactInfo>() {
				@Override
				public int compare(ContactInfo lhs, ContactInfo rhs) {
					if(lhs.type == ContactInfo.TYPE_WPS_DEPARTMENT && rhs.type != ContactInfo.TYPE_WPS_DEPARTMENT){
						return -1;
					}
					if(lhs.type != ContactInfo.TYPE_WPS_DEPARTMENT && rhs.type == ContactInfo.TYPE_WPS_DEPARTMENT){
						return 1;
					}
					if (lhs.getSectionTag().equalsIgnoreCase(rhs.getSectionTag())) {
						return lhs.getNameForDisplay().compareTo(
								rhs.getNameForDisplay());
					} else {
						return lhs.getSectionTag().compareTo(
								rhs.getSectionTag());
					}
				}
			});

			final ArrayList<ContactInfo> recentContacts = new ArrayList<ContactInfo>();
			final List<ContactInfo> contacts = new ArrayList<ContactInfo>();
			// Bit 1 of the filter options keeps only contacts with a server id. Bit 2 keeps the
			// current user, who is otherwise dropped. For example, options 3 keeps the current
			// user but drops contacts that have no server id.
			boolean filterLightingContactsOnly = (mFilterOptions & 1) != 0 ? true
					: false;
			boolean shouldFilteredCurrentContact = (mFilterOptions & 2) != 0 ? false
					: true;
			String currentUserId = MailPrefs.get(getActivity()).getLatestUserServerID();
			for (ContactInfo contactInfo : list) {
				// A contact is skipped if it is in the filtered-contacts list, or fails the
				// server-id rule, or is the current user by case-insensitive id.
				if ((mFilteredContacts != null && mFilteredContacts.contains(contactInfo))
						|| (filterLightingContactsOnly && TextUtils.isEmpty(contactInfo.mServerId))
						|| (shouldFilteredCurrentContact
						&& !TextUtils.isEmpty(currentUserId) && currentUserId
						.equalsIgnoreCase(contactInfo.mServerId))) {
					continue;
				}
				if(!TextUtils.isEmpty(contactInfo.mServerId) && recentContactServerIds.contains(contactInfo.mServerId)){
					recentContacts.add(contactInfo);
				}
				contacts.add(contactInfo);
			}
			// Only the contacts segment gets groups. Each one becomes a TYPE_WPS_GROUP row
			// inserted at positions 0, 1, 2 and so on, so groups lead the list in cache order.
			if(mPreSegmentIndex ==0){
				List<WpsGroup> wpsGroups = WpsGroupCache.getInstance(getActivity()).getGroups();
				if(wpsGroups != null){
					int n=0;
					for(WpsGroup group : wpsGroups){
						ContactInfo info = new ContactInfo();
						info.mNoteName = group.name;
						info.mName = group.name;
						info.mPBName = group.name;
						info.type =  ContactInfo.TYPE_WPS_GROUP;
						info.mServerId = group.groupid;
						contacts.add(n, info);
						n++;
					}
				}
			}
			// Posted to the main thread because it touches adapters and views. It is dropped if
			// the activity has gone or is finishing.
			Utility.getMainThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					if (getActivity() == null || getActivity().isFinishing()) {
						return;
					}
					mAdapter.setContactList(contacts);
					// Reapplies an active search so new data does not replace filtered rows with
					// the full list.
					if(!TextUtils.isEmpty(mQuery)){
						mAdapter.getFilter().filter(mQuery);
					}

					mIndexBar.setVisibility(View.VISIBLE);
					mAdapter.setMode(mMode);
					if (mSelectedContacts != null
							&& !mSelectedContacts.isEmpty()) {
						mAdapter.addSelectedContact(mSelectedContacts);
					}
					// The recent adapter is created on the first load, with headers off, and only
					// refreshed after that.
					if (mRecentListAdapter == null) {
						mRecentListAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, recentContacts);
						mRecentListAdapter.showHeader = false;
						mRecentListView.setAdapter(mRecentListAdapter);
					} else {
						mRecentListAdapter.setContactList(recentContacts);
					}
					mAdapter.notifyDataSetChanged();
					mRecentListAdapter.notifyDataSetChanged();
					mListView.setEmptyView(mContactEmptyView);
				}
			});
		}
	}

	/**
	 * Gives 26 letters plus a non-letter title, 27 entries. At the root a group title is put
	 * first, making 28 entries, so at the root position 3 is "C".
	 */
	@Override
	public String[] indexTitlesForIndexBar(IndexBar indexBar) {
		String non_letter_index = getActivity().getResources().getString(
				R.string.index_title_non_letter);
		String group_index = getActivity().getResources().getString(
				R.string.index_title_group);
		String[] letterArray = new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", non_letter_index};
		if (mParentDepartmentId == 0) {
			String[] indexArray = new String[letterArray.length + 1];
			indexArray[0] = group_index;
			for (int i = 1; i < indexArray.length; i++) {
				indexArray[i] = letterArray[i - 1];
			}
			return indexArray;
		} else {
			return letterArray;
		}
	}

	/**
	 * Shows the magnifier and jumps to the touched section. If that section has no rows, it walks
	 * back through earlier titles and jumps to the nearest one that has rows. For example,
	 * touching "D" with no D contacts tries "C", then "B".
	 */
	@Override
	public void onStartTouchingIndexTitle(int position, String indexTitle) {
		if (TextUtils.isEmpty(indexTitle)) {
			return;
		}
		// Touches past the adapter's row count are ignored.
		if (mAdapter == null || position >= mAdapter.getCount()) {
			return;
		}
		mIndexTitleMagnifier.setVisibility(View.VISIBLE);
		if(indexTitle == "\u2606"){
			mIndexTitleMagnifier.setText(getResources().getString(R.string.index_title_recent));
		}else{
			mIndexTitleMagnifier.setText(indexTitle);
		}
		int selectPositon = mAdapter.getSectionIndexForIndexTitle(indexTitle);
		if (selectPositon != -1) {
			mListView.setSelection(selectPositon);
		} else if (position > 0) {
			String[] indexTitles = indexTitlesForIndexBar(mIndexBar); 
			for (int i = position - 1; i >= 0; i--) {
				selectPositon = mAdapter.getSectionIndexForIndexTitle(indexTitles[i]);
				if (selectPositon != -1) {
					mListView.setSelection(selectPositon);
					return;
				}
			}
		}
	}

	@Override
	public void onEndTouchingIndexTitle(int position, String indexTitle) {
		mIndexTitleMagnifier.setVisibility(View.GONE);
	}

	/**
	 * Hiding the fragment while search mode is open closes search mode, so it is not open when the
	 * fragment returns.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		mHidden = hidden;
		if (!mHidden) {
			reloadData();
		} else if (cancelButton.getVisibility() == View.VISIBLE) {
			hideSearchView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mHidden) {
			reloadData();
		}
	}

	/**
	 * Undoes search mode by sliding the action bar back by the top bar height over 300 ms. The
	 * segment's adapter mode is restored from mPreSegmentIndex, and the index bar is shown again.
	 */
	private void hideSearchView() {
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				cancelButton.setVisibility(View.GONE);
				// Clearing the text here runs the search watcher, which resets the adapter filter
				// before the animation ends.
				query.setText("");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				query.setCursorVisible(false);
				CommonUtil.hideKeyboard(query);
				mRecentListContainer.setVisibility(View.GONE);
				mListContainer.setVisibility(View.VISIBLE);
				query.setGravity(Gravity.CENTER);
				query.setHint(R.string.search);
				mIndexBar.setVisibility(View.VISIBLE);
				mAdapter.isInSearching = false;
				if (mPreSegmentIndex == 2) {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_WPS_COMPANY_CONTACTS, true);
				} else if (mPreSegmentIndex == 1) {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_LOCAL_CONTACTS, true);
				} else {
					mAdapter.setSegmentMode(ContactAdapter.ContactSegmentMode.CONTACT_SEGMENT_MODE_LIGHTING_CONTACTS, true);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		UiUtilities.animHideShowView(actionBar, listener,
				(int) getActivity().getResources().getDimension(R.dimen.height_top_bar),
				true, 300);
	}

	/**
	 * Adds a contact to the adapter and the selection bar, and sets the confirm label to the
	 * count, for example OK text followed by "(3)" with three picked. It uses
	 * mSelectionBarController, which exists only in modes 1 and 2.
	 */
	@Override
	public void onAdd(ContactInfo contactInfo) {
		if (contactInfo == null) {
			LogUtils.w(TAG, "ContactInfo shouldn't be null");
			return;
		}
		// Only one selected contact is kept in this mode
		if(mMode == 2){
			mSelectionBarController.clearContacts();
		}
		// In mode 2 the controller was cleared above, but the adapter still gets the contact added
		// to its own selection.
		mAdapter.addContact(contactInfo);
		mSelectionBarController.addContact(contactInfo);

		String ok = getString(android.R.string.ok);
		mAddContacts.setText(ok + "(" + mAdapter.getSelectedItemCount() + ")");
		mAddContacts.setEnabled(true);
	}

	/**
	 * Removes a contact from the adapter and the selection bar. The confirm button is disabled
	 * once the adapter reports no selected items.
	 */
	@Override
	public void onRemove(ContactInfo contactInfo) {
		if (contactInfo == null) {
			LogUtils.w(TAG, "ContactInfo shouldn't be null");
			return;
		}

		mAdapter.removeContact(contactInfo);
		mSelectionBarController.removeContact(contactInfo);
		String ok = getString(android.R.string.ok);
		if (mAdapter.getSelectedItemCount() > 0) {
			mAddContacts.setText(ok + "(" + mAdapter.getSelectedItemCount() + ")");
		} else {
			mAddContacts.setText(ok);
			mAddContacts.setEnabled(false);
		}

	}

	/**
	 * SwipeHelper move callbacks. Horizontal moves have no effect in this fragment.
	 */
	@Override
	public void scrollLeft(int x) {
		
	}

	@Override
	public void scrollRight(int x) {
		
	}

	/**
	 * Called to unselect a contact from outside the list. Selecting (true) does nothing.
	 * Unselecting finds the list row with the same server id, ignoring case, and removes it. If no
	 * row matches and the contact is TYPE_WPS_USER, the given instance itself is removed.
	 */
	public void check(final ContactInfo contactInfo, boolean selected) {
		if (!selected) {
			// Look up the contact on the UI thread, then remove it on the UI thread
			Utility.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					// The fragment may have been detached by the time the post runs.
					if (getActivity() == null) {
						return;
					}
					boolean isRemove = false;
					// The adapter is read on the UI thread. The match is on server id, ignoring
					// case. The list's own instance, ci, is passed to onRemove.
					for (int i = 0; i < mAdapter.getCount(); i++) {
						final ContactInfo ci = mAdapter.getItem(i);
						if (contactInfo.mServerId != null
								&& contactInfo.mServerId
										.equalsIgnoreCase(ci.mServerId)) {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mAdapter.removeContact(contactInfo);
									onRemove(ci);
								}
							});
							isRemove = true;
							break;
						}
					}
					// Only TYPE_WPS_USER contacts get this fallback. Other types with no matching
					// row are left unchanged.
					if(isRemove == false && contactInfo.type == ContactInfo.TYPE_WPS_USER){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mAdapter.removeContact(contactInfo);
								onRemove(contactInfo);
								
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns true when it consumed the back press by closing search mode, and false to let the
	 * host handle back.
	 */
	public boolean onBackPressed() {
		if (cancelButton.getVisibility() == View.VISIBLE) {
			hideSearchView();
			return true;
		}
		return false;
	}
	@Override
	public void onDestroy() {
		// Destroys the loader in this fragment's own LoaderManager.
		getLoaderManager().destroyLoader(CONTACT_LIST_LOADER_ID);
		super.onDestroy();
	}

	/**
	 * Queries the "full" path under ContactInfo.CONTENT_URI with ContactInfo's projection, with no
	 * selection and no sort order, since finished does the sorting.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		CursorLoader cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(ContactInfo.CONTENT_URI, "full"),
				ContactInfo.CONTENT_PROJECTION, null, null, null);
		return cursorLoader;
	}

	/**
	 * Builds one ContactInfo per row and adds any stored company department entries, then passes
	 * the combined list to finished.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		List<ContactInfo> contactInfos = new LinkedList<ContactInfo>();
		// Reads every row, starting again before the first row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			ContactInfo info = new ContactInfo(cursor);
			contactInfos.add(info);
		}
		if(mWpsCompanyContacts != null && mWpsCompanyContacts.size()>0){
			contactInfos.addAll(mWpsCompanyContacts);
		}
		finished(contactInfos);
	}

	/**
	 * Resets the loader that is being released.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		cursorLoader.reset();
	}

	/**
	 * Called when an adapter filter pass ends. It hides both the no-result view and the
	 * add-as-phone row when something matched.
	 */
	@Override
	public void onFilterEnd(ContactAdapter adapter, boolean hasResult) {
		if (hasResult) {
			mAddAsPhoneNumber.setVisibility(View.GONE);
			mNoResultView.setVisibility(View.GONE);
		} else {
			mNoResultView.setVisibility(View.VISIBLE);
			// In the select modes an unmatched query that is a valid mobile number offers the
			// add-as-phone-number action. Other unmatched text hides it.
			if (mMode == 1 || mMode == 2) {
				if(CommonUtil.isValidMobile(mSearchBox.getText().toString())){
					mAddAsPhoneNumber.setVisibility(View.VISIBLE);
				}else{
					mAddAsPhoneNumber.setVisibility(View.GONE);
				}
			}
		}
	}
}
