/*
 * Profile screen that shows the user's name, account and avatar and lets the portrait be replaced,
 * the name changed, the photo viewed and a QR code shown. initData fills the fields from the user
 * row matching the stored server id, and a cursor loader on that row later refreshes the name and
 * avatar. A new portrait comes from a popup: the camera writes into mTempImagePath (request 8901)
 * or the file picker returns a list of paths (request 8902); the chosen image is passed to
 * cropPortrait with a fresh mOutputPortraitUri, and the crop result (8903) hands that path to
 * processPicture. mOutputPortraitUri is kept in the saved instance state so the crop result can
 * still find it after the activity is recreated.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Appended to CommonUtil.getImagePath in initData to form mTempImagePath.
     */
    private static final String TEMP_IMAGE_NAME = "lighting_portrait_temp.jpg";
    private View mRootView;
    private TextView mUserName;
    private TextView mTitle;
    private ImageView mPhoto;
    /**
     * Set in every branch of initData; both the camera button and the camera result rely on it.
     */
    private String mTempImagePath;
    /**
     * Written before each crop starts and read when the crop result arrives.
     */
    private Uri mOutputPortraitUri;
    /**
     * Created on the first popup request and reused; only the content view given at creation is
     * displayed on later showings.
     */
    private PopupWindow mPopupMenu;
    private static final String TAG = "MyInfoActivity";

    private static final int USER_LOADER_ID = 1005;
    private User mUser;
    private TextView mLightingAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info_layout);

        initView();

        if (savedInstanceState != null) {
            // Restored in onCreate, before onActivityResult runs, so the crop result sees the
            // value saved before recreation.
            mOutputPortraitUri = savedInstanceState.getParcelable("output_portrait_uri");
        }

        initData();

        if (mUser != null) {
            // onCreateLoader reads mUser.mServerId without a null check, so the loader must only
            // start once a user was found.
            getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this);
        }
    }

    private void initView() {
        mRootView = findViewById(R.id.container);
        mTitle = (TextView) findViewById(R.id.action_bar_title);

        mUserName = (TextView) findViewById(R.id.name);

        mLightingAccount = (TextView) findViewById(R.id.lighting_name);

        mPhoto = (ImageView) findViewById(R.id.person_portrait);

        // Listeners are looked up on the activity, so every registered id is routed to onClick.
        UiUtilities.setOnClickListenerSafe(this, R.id.person_info, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.todo_record, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.todo_set, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.name_root, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.lighting_root, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.person_portrait, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.qr_code_root, this);

        CommonUtil.setImageTouchColorFade(findViewById(R.id.navigation_back_image));
    }

    private void initData() {
        // Same lookup as the header fill elsewhere: the cached user is reused when its server id
        // matches the stored one ignoring case, and a stored id with no matching row is cleared.
        String userServerID = MailPrefs.get(this).getLatestUserServerID();
        if (!TextUtils.isEmpty(userServerID)) {
            if (mUser == null || !userServerID.equalsIgnoreCase(mUser.mServerId)) {
                mUser = User.restoreContentWithServerId(this, userServerID);
            }
            if (mUser == null) {
                MailPrefs.get(this).setLatestUserServerID(null);
                showNotLoggedIn();
                // mTempImagePath is assigned before returning, as in the other branches.
                mTempImagePath = CommonUtil.getImagePath(this) + TEMP_IMAGE_NAME;
                return;
            } else {
                // The title is set only when a user row exists.
                mTitle.setText(R.string.my_profile);

                mUserName.setText(CommonUtil.getDisplayString(this, mUser.mNickName));

                mLightingAccount.setText(mUser.mServerId);

                ImageLoader.getInstance().displayImage(mUser.mAvatar, mPhoto, CommonUtil.getImageOption());
            }
        } else {
            showNotLoggedIn();
        }
        mTempImagePath = CommonUtil.getImagePath(this) + TEMP_IMAGE_NAME;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving mOutputPortraitUri at its earlier
        // value.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8901: // camera
                    // The captured file is processed first; the path processCamera returns is what
                    // gets cropped into a new output URI.
                    String processedPath = CommonUtil.processCamera(this, mTempImagePath);
                    mOutputPortraitUri = CommonUtil.getImageFileUri();
                    CommonUtil.cropPortrait(Uri.fromFile(new File(processedPath)), mOutputPortraitUri, this, null);
                    break;
                case 8902: // file picker
                    // Only the first selected path is cropped; an empty list starts no crop.
                    List<String> files = data.getStringArrayListExtra("selectedFiles");
                    if (!files.isEmpty()) {
                        mOutputPortraitUri = CommonUtil.getImageFileUri();
                        CommonUtil.cropPortrait(Uri.fromFile(new File(files.get(0))), mOutputPortraitUri, this, null);
                    }
                    break;
                case 8903: // crop
                    // The cropped file path is wrapped under the same "selectedFiles" key the
                    // picker result uses; mOutputPortraitUri must still hold the crop target here.
                    Intent intent = new Intent();
                    ArrayList<String> list = new ArrayList<>(1);
                    list.add(mOutputPortraitUri.getPath());
                    intent.putStringArrayListExtra("selectedFiles", list);
                    CommonUtil.processPicture(this, intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the panels are swapped; the portrait view is left as it is.
     */
    private void showNotLoggedIn () {
        UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(this, R.id.logged_in_panel, View.GONE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.person_info:// 弹框选择头像：相册或相机
                showChoosePortraitPopupMenu();
                break;
            case R.id.person_portrait:
                // The photo view and rename screen are reached only when wpsLoginCheck returns
                // true.
                if (CommonUtil.wpsLoginCheck(this, false, null)) {
                    CommonUtil.openPicture(mContext, mPhoto, mUser.mAvatar);
                }
                break;
            case R.id.name_root:
                if (CommonUtil.wpsLoginCheck(this, false, null)) {
                    Intent intent = new Intent(this, RenameActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.qr_code_root:
                CommonUtil.openQRCodeDisplayer(
                        mContext, Config.getQRCodeString(mContext), mUser != null ? mUser.mAvatar : null);
                break;
            case R.id.navigation_back_container:
                finish();
                break;

        }
    }

    private void showChoosePortraitPopupMenu() {
        // A second tap while the popup is showing closes it instead of showing it again.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            View contentView =
                    LayoutInflater.from(this).inflate(R.layout.choose_portrait_pop_up_menu, null);
            // A tap on the popup's own background, outside its two buttons, closes it.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupMenu != null && mPopupMenu.isShowing()) {
                        mPopupMenu.dismiss();
                    }
                }
            });
            View takePhotoBtn = contentView.findViewById(R.id.take_new_photo);
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file is created when missing so a file URI can be passed as
                    // EXTRA_OUTPUT; an IOException is only printed and the camera is still
                    // started.
                    File mTmpFile = new File(mTempImagePath);
                    if (!mTmpFile.exists()) {
                        try {
                            mTmpFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Uri fileUri = Uri.fromFile(mTmpFile);
                    it.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    // The result comes back to onActivityResult under 8901, where the photo at
                    // mTempImagePath is processed and cropped.
                    startActivityForResult(it, 8901);
                    mPopupMenu.dismiss();
                }
            });
            View chooseFromGalleryBtn = contentView.findViewById(R.id.choose_from_gallery);
            chooseFromGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker's result arrives in onActivityResult, where the first path under
                    // "selectedFiles" is cropped.
                    CommonUtil.startFileManager(
                            MyInfoActivity.this, null, 5, true);
                    mPopupMenu.dismiss();
                }
            });
            if (mPopupMenu == null) {
                mPopupMenu = new PopupWindow(contentView,
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A background drawable together with outside-touchable lets a touch outside the
                // window dismiss it.
                mPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
                mPopupMenu.setOutsideTouchable(true);
                // The width is taken from the root view once, when the popup is first built.
                mPopupMenu.setWidth(mRootView.getWidth());
                mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
            }
            mPopupMenu.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a crop result arriving after recreation can still read the crop target.
        outState.putParcelable("output_portrait_uri", mOutputPortraitUri);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Pairs with initLoader in onCreate.
        getSupportLoaderManager().destroyLoader(USER_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Ignores id and args and queries the row for mUser's server id, which onCreate's null
        // check guarantees at start.
        return new CursorLoader(this, User.CONTENT_URI,
                User.CONTENT_PROJECTION, "server_id = ?",
                new String[]{mUser.mServerId}, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor leaves the screen unchanged.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            // mUser is re-read from the database by server id, while the displayed name and avatar
            // come from the cursor, so the column positions below must match
            // User.CONTENT_PROJECTION's order.
            mUser = User.restoreContentWithServerId(this, mUser.mServerId);

            // column 8: nick name, column 4: avatar
            String nickname = data.getString(8);
            String avatarUrl = data.getString(4);

            ImageLoader.getInstance().displayImage(avatarUrl, mPhoto, CommonUtil.getImageOption());

            mUserName.setText(nickname);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open portrait popup and only leaves the screen when none is
        // showing.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
