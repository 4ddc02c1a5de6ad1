/*
 * Drives the top toolbar of a task screen. Its avatar opens MeActivity, its calendar area opens
 * TaskCalendarActivity, and a shade view fades between transparent and 0.7 alpha. It is also the
 * LoaderCallbacks for a cursor of User rows. onCreate starts the avatar loader with the stored
 * user server id, and onLoadFinished shows the avatar, resets the contact note-name cache, asks
 * the bottom bar to check for an account change, and reloads the group cache when the user id
 * changes. The UserChangedReceiver registered in the constructor is only unregistered in
 * onDestroy, so every instance must reach onDestroy.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactNoteNameCache;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.WpsGroupCache;
import com.velberia.lighting.notification.UserChangedReceiver;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.MeActivity;
import com.velberia.lighting.ui.activity.TaskCalendarActivity;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.fragment.BaseTaskFragment;
import com.velberia.lighting.ui.fragment.TaskCalendarFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ToolBarController implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "ToolBarController";
    /**
     * Fully opaque alpha, used only as the starting value of mItemAlpha.
     */
    private static float TOTAL_UN_TRANSPARENT = 1.0f;
    /**
     * Target alpha of the shade when shown; both animations start or end here.
     */
    private static final float ALPHA_WHEN_MENU_SHOW = 0.7f;
    private static final int DURATION_WHEN_MENU_SHOW = 200;

    /**
     * The same id goes to UserChangedReceiver, to initLoader in onCreate and to destroyLoader in
     * onDestroy, so all three refer to one loader.
     */
    private static final int AVATAR_LOADER_ID = 1009;
    private float mItemAlpha = TOTAL_UN_TRANSPARENT;

    private Context mContext;
    private View mRootView;
    private ImageView mNavigatorImage;
    private View mShade;
    private Animation mDismissAnimation;
    private Animation mShowAnimation;
    private UserChangedReceiver mUserChangedReceiver;
    private String mOwnerId;
    /**
     * Starts empty so that the first finished load always reloads the group cache.
     */
    private String mLastWpsUser = "";

    private BottomBarController mBottomBarController;

    private long mPreviousLayout;
    /**
     * Index into fragments. createNewTask and getCurrentItemAnimationStatus read
     * fragments[mPreviousFragmentIndex], so it must be in range whenever fragments is non-null.
     */
    private int mPreviousFragmentIndex;
    private BaseTaskFragment[] fragments; //Reference to loaded fragments
    private TaskCalendarFragment calendarFragment;//Reference to loaded calendar fragment

    public ToolBarController(Context context, View view) {
        mContext = context;
        mRootView = view;

        // The shade layout is optional and is guarded by a null check.
        mShade = view.findViewById(R.id.shade_layout);
        if (mShade != null) {
            // An empty listener still makes the shade clickable, so taps on it are consumed
            // instead of reaching the views underneath.
            mShade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        mNavigatorImage = (ImageView) view.findViewById(R.id.toolbar_navigator);
        // One listener is shared by the image and its surrounding layout, so a tap on either opens
        // MeActivity.
        View.OnClickListener mNavigatorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MeActivity.class);
                mContext.startActivity(intent);
            }
        };
        mNavigatorImage.setOnClickListener(mNavigatorClickListener);
        View navigationLayout = view.findViewById(R.id.toolbar_navigator_layout);
        // Unlike the shade, these views are used without a null check, so the root view must
        // contain toolbar_navigator, toolbar_navigator_layout and calendar_layout.
        navigationLayout.setOnClickListener(mNavigatorClickListener);

        View calendar = view.findViewById(R.id.calendar_layout);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TaskCalendarActivity.class);
                mContext.startActivity(intent);
            }
        });

        // Fades the shade from 0.7 to 0 over 200 ms. An AlphaAnimation changes only how the view
        // is drawn, so the end callback sets the real alpha and visibility.
        mDismissAnimation = new AlphaAnimation(ALPHA_WHEN_MENU_SHOW, 0.f);
        mDismissAnimation.setDuration(DURATION_WHEN_MENU_SHOW);
        mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing first and then setting alpha 0 and GONE keeps the shade hidden once the
                // animation no longer applies.
                mShade.clearAnimation();
                mShade.setAlpha(0.f);
                mShade.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Mirror of the dismiss animation: fades from 0 to 0.7 and leaves the shade VISIBLE at
        // alpha 0.7.
        mShowAnimation = new AlphaAnimation(0.f, ALPHA_WHEN_MENU_SHOW);
        mShowAnimation.setDuration(DURATION_WHEN_MENU_SHOW);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mShade.clearAnimation();
                mShade.setAlpha(ALPHA_WHEN_MENU_SHOW);
                mShade.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        CommonUtil.setImageTouchColorFade(mNavigatorImage);

        // The receiver is handed this controller and the loader id, and it is unregistered in
        // onDestroy.
        mUserChangedReceiver = new UserChangedReceiver(mContext, this, AVATAR_LOADER_ID);
        mUserChangedReceiver.register();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without args the bind argument is an empty string rather than null, so the selection
        // always has a non-null value to bind.
        String serverId = "";
        if (args != null) {
            serverId = args.getString("extraUserServerId");
        }
        // Queries User rows whose server_id equals the id that onCreate put in the bundle.
        CursorLoader loader = new CursorLoader(mContext,
                User.CONTENT_URI,
                User.CONTENT_PROJECTION,
                "server_id = ?", new String[]{serverId},
                null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list_header drawable is used while loading, for a null or empty URI and on failure.
        // Results are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.list_header) // resource or drawable
                .showImageForEmptyUri(R.drawable.list_header) // resource or drawable
                .showImageOnFail(R.drawable.list_header) // resource or drawable
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        String avatar = null;
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            // Column 4 of User.CONTENT_PROJECTION is read as the avatar URI, so this index must
            // follow that projection's column order.
            avatar = data.getString(4);
            ImageLoader.getInstance().displayImage(avatar, mNavigatorImage, options);
        } else {
            // With no matching row, a null URI makes the loader show the empty-URI drawable,
            // list_header.
            ImageLoader.getInstance().displayImage(null, mNavigatorImage, options);
        }

        // This runs on every finished load, whether or not a row was found.
        ContactNoteNameCache.getInstance().resetCache(mContext);

        if (mBottomBarController != null) {
            mBottomBarController.checkAccountChanged();
        }

        String serverId = MailPrefs.get(mContext).getLatestUserServerID();
        // Reloads only on a case-insensitive change of id. For example, with a last id of "ab", a
        // new "AB" is skipped, while a new "cd" reloads and is remembered. If serverId is null,
        // mLastWpsUser becomes null and the next load reloads again.
        if (TextUtils.isEmpty(mLastWpsUser) || !mLastWpsUser.equalsIgnoreCase(serverId)) {
            WpsGroupCache.getInstance(mContext).reLoadData(mContext, serverId, null);
            mLastWpsUser = serverId;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void onCreate() {
        // Stores the id read at create time. The loader starts only when an id exists and the
        // context is an AppCompatActivity; otherwise the avatar is never loaded.
        mOwnerId = MailPrefs.get(mContext).getLatestUserServerID();
        if (TextUtils.isEmpty(mOwnerId)) {
            LogUtils.w(TAG, "Not logged in!");
        } else {
            if (mContext instanceof AppCompatActivity) {
                Bundle bundle = new Bundle();
                // This key must match the one read in onCreateLoader.
                bundle.putString("extraUserServerId", mOwnerId);
                ((AppCompatActivity)mContext).getSupportLoaderManager().initLoader(AVATAR_LOADER_ID, bundle, this);
            }
        }
    }

    /**
     * Destroys the avatar loader only when a user id is stored. The receiver, registered in the
     * constructor, is always unregistered.
     */
    public void onDestroy() {
        // The id is read from preferences again here instead of using mOwnerId.
        String mailAddrress = MailPrefs.get(mContext).getLatestUserServerID();
        if (TextUtils.isEmpty(mailAddrress)) {
            LogUtils.w(TAG, "Invalid user id!");
        } else {
            if (mContext instanceof AppCompatActivity) {
                ((AppCompatActivity)mContext).getSupportLoaderManager().destroyLoader(AVATAR_LOADER_ID);
            }
        }
        mUserChangedReceiver.unregister();
    }

    public void createNewTask() {
        createNewTask(null);
    }

    public void createNewTask(Task.TaskType taskType) {
        // setPackage limits the intent to this app's package.
        Intent intent = new Intent(mContext, TaskDetailActivity.class);
        intent.setPackage(mContext.getPackageName());
        if (taskType != null) {
            // With a null taskType no task_type extra is added, which is what the no-argument
            // overload relies on.
            intent.putExtra("task_type", taskType.value());
        }
        //If the current mode is calendar fragment, we will create new task following the mode.
        if (fragments != null && fragments[mPreviousFragmentIndex] == calendarFragment) {
            // The current fragment is compared by reference with calendarFragment. The chosen
            // date's getTime() value is passed as the reminder time.
            intent.putExtra("task_remind_time", calendarFragment.getChosenDate().getTime());
        }
        mContext.startActivity(intent);
    }

    public void setBottomBarController(BottomBarController bottomBarController) {
        mBottomBarController = bottomBarController;
    }

    public boolean getCurrentItemAnimationStatus() {
        // Returns false until fragments is set; otherwise returns the animation flag of the
        // current fragment.
        return (fragments != null) ? fragments[mPreviousFragmentIndex].getItemAnimationFlag() : false;
    }
}
