/*
 * Shows nearby-user search results in a pull-to-refresh list, lets the user tick contacts, and
 * passes the ticked ones on. The host FindNearByUserActivity feeds it through setActivity,
 * setData, stopRefreshAnim, showEmptyView and switchToolbarColor, and this fragment calls back
 * into it through reSearch on refresh. The selection is kept in two places, the adapter's checked
 * state and mChooseInfo, and each selection handler changes both together. On next step the chosen
 * server IDs are added as radar friends, or, when the login check fails, stored with
 * CommonUtil.setRadarUsers so they can be added later.
 */
package com.velberia.lighting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.FindNearByUserActivity;
import com.velberia.lighting.ui.adapter.ContactAdapter;
import com.velberia.lighting.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class FindNearByUserResultFragment extends Fragment {
    private View mChooseAll;
    private View mNextStep;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mSearchResultListView;
    private View mEmptyView;
    /**
     * Stays null until setActivity is called; pull-to-refresh does nothing before that.
     */
    private FindNearByUserActivity mActivity;
    private ContactAdapter mAdapter;
    private CommonUtil.ILoginCheck mLoginCheck;
    /**
     * The list last passed to setData; choose-all copies it into mChooseInfo.
     */
    private List<ContactInfo> mOriginalList;
    /**
     * mShortestTimeEnd is set by switchToolbarColor and mAnimationEnd when the slide-in ends. The
     * background turns yellow only at the end of the slide-in, and only if switchToolbarColor was
     * called before then.
     */
    private boolean mShortestTimeEnd = false, mAnimationEnd = false;
    /**
     * Contacts the user has ticked, in the order they were ticked; it is kept in step with the
     * adapter's checked state.
     */
    private ArrayList<ContactInfo> mChooseInfo = new ArrayList<ContactInfo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.fragment_search_users_result, null);
        initView(root);
        return root;
    }

    /**
     * Must run before setData, because setData puts the adapter on the list view found here.
     */
    private void initView(View root){
        mChooseAll = root.findViewById(R.id.choose_all);
        mNextStep = root.findViewById(R.id.next_step);
        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        mSearchResultListView = (ListView) root.findViewById(R.id.search_result_list);
        mEmptyView = root.findViewById(R.id.empty_view);

        mLoginCheck = new CommonUtil.ILoginCheck() {
            @Override
            public void clickYesBtn() {
            }

            @Override
            public void clickNoBtn() {
                // The NO choice of the login dialog closes the screen and resets the stored radar
                // users to an empty list, so no ticked users wait for a later login.
                if (getActivity() != null) {
                    getActivity().finish();
                }
                CommonUtil.setRadarUsers(new ArrayList<Long>());
            }
        };

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears both the adapter's checks and mChooseInfo before asking the activity to
                // search again, so the two stay equal while the list is reloaded.
                if (mActivity != null) {
                    mAdapter.clearAll();
                    mChooseInfo.clear();
                    mActivity.reSearch();
                }
            }
        });

        mRefreshLayout.setColorSchemeResources(R.color.yellow_color);

        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header added at the end of initView takes list position 0, so list positions
                // are one ahead of adapter indexes. Tapping the first contact gives position 1,
                // which is adapter item 0.
                ContactInfo contactInfo = mAdapter.getItem(position - 1/*HeaderView*/);
                // The tap toggles the item: a checked contact is removed from both selections, and
                // an unchecked one is added to both.
                if (mAdapter.isChecked(position - 1)) {
                    mAdapter.removeContact(contactInfo);
                    onRemove(contactInfo);
                } else {
                    mAdapter.addContact(contactInfo);
                    onAdd(contactInfo);
                }

                // Redraws the rows so the check marks match the new state.
                mAdapter.notifyDataSetChanged();
                KSOStat.onEventHappened("LIGHTING_RADAR_CLICK_RADAR_RESULT", MailPrefs.get(getActivity()).getLatestUserServerID());
            }
        });

        mChooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between all and none. With 3 results and 2 ticked, 2 < 3 ticks all 3;
                // with all 3 ticked, everything is cleared.
                if (mAdapter != null)
                    if (mChooseInfo.size() < mAdapter.getCount()) {
                        mAdapter.chooseAll();
                        mChooseInfo.clear();
                        // The list from setData is copied rather than read back from the adapter,
                        // so the two hold the same contacts after a select-all.
                        mChooseInfo.addAll(mOriginalList);
                    } else {
                        mAdapter.clearAll();
                        mChooseInfo.clear();
                    }
            }
        });

        mNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, the click just closes the screen.
                if (mChooseInfo.size() > 0) {
                    List<Long> ids = new ArrayList<>();
                    for (ContactInfo info : mChooseInfo) {
                        ids.add(Long.valueOf(info.mServerId));
                    }
                    // When loginCheck returns false, the IDs are stored and the method returns
                    // without closing; the dialog's NO button then closes the screen as set up
                    // above.
                    if (!CommonUtil.loginCheck(getActivity(), true, mLoginCheck)) {
                        CommonUtil.setRadarUsers(ids);
                        return;
                    }
                    CommonUtil.addRadarFriends(getActivity(), ids);
                }
                // Runs after friends are added, and also when nothing was ticked.
                getActivity().finish();
            }
        });


        View header = View.inflate(getActivity(), R.layout.fragment_search_users_result_list_header, null);
        // Added with isSelectable false, so tapping the header sends no click to the item
        // listener.
        mSearchResultListView.addHeaderView(header, null, false);
    }

    public void onAdd(ContactInfo info) {
        mChooseInfo.add(info);
    }

    public void onRemove(ContactInfo info) {
        mChooseInfo.remove(info);

    }

    private void addFriends() {
        String USid = MailPrefs.get(getActivity()).getLatestUserServerID();
        List<Long> ids = new ArrayList<>();
        for (ContactInfo info : mChooseInfo) {
            ids.add(Long.valueOf(info.mServerId));
        }
        if (TextUtils.isEmpty(USid)) {
            CommonUtil.setRadarUsers(ids);
        } else {
            CommonUtil.addRadarFriends(getActivity(), ids);
        }
    }

    /**
     * Needs the list view from onCreateView. The first call creates the adapter; later calls only
     * swap its list, and mode 3 is applied every time.
     */
    public void setData(List<ContactInfo> list) {
        mOriginalList = list;
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, list);
            mSearchResultListView.setAdapter(mAdapter);
        } else {
            mAdapter.setContactList(list);
        }
        mAdapter.setMode(3);
    }

    public void setActivity(FindNearByUserActivity activity) {
        mActivity = activity;
    }

    /**
     * Every transition, entering or leaving, uses the slide-in-from-bottom animation; transit,
     * enter and nextAnim are ignored.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimationEnd = true;
                // mActivity must be set and switchToolbarColor already called for the container
                // background to turn yellow.
                if(mActivity != null && mShortestTimeEnd){
                    mActivity.findViewById(R.id.fragment_container).setBackgroundColor(getResources().getColor(R.color.yellow_color));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return anim;
    }

    /**
     * Ends the pull-to-refresh spinner; it is safe to call before the view exists.
     */
    public void stopRefreshAnim() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Needs the views from onCreateView. Choose-all is hidden because there is nothing to select.
     */
    public void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mChooseAll.setVisibility(View.GONE);
    }

    /**
     * Only sets the flag; the colour changes when the slide-in animation ends, so a call after
     * that point has no effect on the background.
     */
    public void switchToolbarColor(){
        mShortestTimeEnd = true;
    }
}
