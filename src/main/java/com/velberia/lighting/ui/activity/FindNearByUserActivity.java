/*
 * Runs the nearby-user radar. A search animation fragment is shown over a hidden result fragment,
 * SyncService.getUsersNearBy is queried with the GPS location, and this activity receives the
 * query's callbacks. mFirstLoad marks that the animation is still showing; whichever comes first
 * of success, failure or the timeout swaps in the results and clears the flag. mQueryCursor
 * carries the server's paging cursor into later searches started by reSearch.
 */
package com.velberia.lighting.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.NearByUserInfo;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.ui.fragment.FindNearByUserAnimFragment;
import com.velberia.lighting.ui.fragment.FindNearByUserResultFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class FindNearByUserActivity extends BaseActivity implements SyncService.GetUsersNearByCallback {

    private boolean mFirstLoad = true;
    /**
     * Results appear no earlier than this many milliseconds after onCreate, so the animation plays
     * at least this long.
     */
    private int animationShortestLength = 3000; // 正常动画播放时间
    /**
     * This many milliseconds after each search request, a first load that still has no results is
     * treated as failed.
     */
    private int animationLongestLength = 5000;

    private FindNearByUserAnimFragment animFragment;
    private FindNearByUserResultFragment resultFragment;
    private String mQueryCursor;
    private boolean mPaused = true;
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_near_by_user);
        animFragment = new FindNearByUserAnimFragment();
        resultFragment = new FindNearByUserResultFragment();
        resultFragment.setActivity(this);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, resultFragment)
        .add(R.id.fragment_container, animFragment).hide(resultFragment).show(animFragment).commit();
        startTime = System.currentTimeMillis();
        KSOStat.onEventHappened("LIGHTING_RADAR_OPEN_RADAR",
                MailPrefs.get(this).getLatestUserServerID());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Runs on every resume, so each return to the screen sends a new query and posts a new
        // timeout.
        searchUsersNearBy();
    }

    private void searchUsersNearBy() {
        double[] locations = CommonUtil.getGpsLocation(this);
        // The second array element is passed before the first. The cursor is null on the first
        // search.
        SyncService.getUsersNearBy(this, locations[1], locations[0], mQueryCursor, "1", this);
        // 五秒之后如果没有拿到申请数据，就算失败了
        Utility.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared after onFail so its fragment switch still runs once.
                if (mFirstLoad) {
                    onFail();
                    mFirstLoad = false;
                }
            }
        }, animationLongestLength);
    }

    @Override
    public void onSuccess(NearByUserInfo result) {
        // Only a non-empty user list updates the cursor; an empty or null list leaves the old
        // cursor in place.
        final List<NearByUserInfo.UserInner> users = result.getUsers();
        if (users != null && users.size() != 0) {
            mQueryCursor = result.getCursor();
            final List<ContactInfo> peopleNearBy = new ArrayList<>();
            for (NearByUserInfo.UserInner user : users) {
                ContactInfo info = new ContactInfo();
                info.mNoteName = user.nickname;
                info.mServerId =  String.valueOf(user.user_id);
                info.mSex = user.gender;
                info.mAvatar = user.avatar;
                peopleNearBy.add(info);
            }
            // This computes the animation time still left, measured from startTime set in
            // onCreate. For example, a reply at 1200 ms gives 1200 - 3000 = -1800, so the results
            // show 1800 ms later. A reply at 4000 ms gives 1000, which is clamped to 0, so they
            // show at once.
            long delayMills = System.currentTimeMillis() - startTime - animationShortestLength;
            if (delayMills <=0) {
                delayMills = - delayMills;
            } else {
                delayMills = 0;
            }
            Utility.getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the first delivery swaps the animation for the results and recolors
                        // the toolbar. Later pages only replace the data.
                        if (mFirstLoad) {
                            mFirstLoad = false;
                            FragmentTransaction transaction = getSupportFragmentManager()
                                    .beginTransaction();
                            transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                            transaction.hide(animFragment);
                            transaction.show(resultFragment);
                            transaction.commitAllowingStateLoss();
                            resultFragment.switchToolbarColor();
                        }
                        if (peopleNearBy.size() > 0) {
                            resultFragment.setData(peopleNearBy);
                            if (resultFragment != null) {
                                resultFragment.stopRefreshAnim();
                            }
                            return;
                        }
                    } catch (Exception e ) {
                        e.printStackTrace();
                    }
                }
            }, delayMills);
        } else {
            // An empty first load is reported as a failure. On later loads only the refresh
            // spinner stops, and the list already shown stays.
            if (mFirstLoad) {
                onFail();
            } else {
                Utility.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultFragment != null) {
                            resultFragment.stopRefreshAnim();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFail() {
        // The fragment's views are updated through a post to the main thread. The fragment switch
        // below runs on the calling thread, and only once, guarded by mFirstLoad.
        Utility.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (resultFragment != null) {
                    resultFragment.stopRefreshAnim();
                    resultFragment.showEmptyView();
                }
            }
        });
        if (mFirstLoad) {
            mFirstLoad = false;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
            transaction.hide(animFragment);
            transaction.show(resultFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Requests the next page with the stored cursor. With no cursor, a toast is shown and the
     * spinner stopped, and the search is still sent. Clearing mFirstLoad afterwards keeps this
     * search's timeout from calling onFail.
     */
    public void reSearch() {
        if (TextUtils.isEmpty(mQueryCursor)) {
            Utility.showToast(this, R.string.radar_no_more_users);
            if (resultFragment != null) {
                resultFragment.stopRefreshAnim();
            }
        }
        searchUsersNearBy();
        mFirstLoad = false;
    }
}
