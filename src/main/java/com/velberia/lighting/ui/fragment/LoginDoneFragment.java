/*
 * Lets a user who has just logged in set a nickname and an avatar. A CursorLoader reads the User
 * row whose server_id comes from the "server_id" argument, shows its avatar, and fills the
 * nickname field when it is empty. The Done button either closes the screen when the nickname is
 * unchanged or sends the new nickname to the account service; both paths also add any radar users
 * stored earlier through CommonUtil.setRadarUsers. The avatar opens a popup for camera or gallery,
 * and onActivityResult then crops the picture into mOutputPortraitUri and processes it. That URI
 * is saved in the instance state so the crop result can still be found after the fragment is
 * recreated.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.WpsAccountUtils;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginDoneFragment.LoginDoneCallback} interface.
 */
public class LoginDoneFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag for LogUtils.
     */
    private static final String TAG = "LoginDoneFragment";
    /**
     * File name joined to CommonUtil.getImagePath to give the camera's output path.
     */
    private static final String TEMP_IMAGE_NAME = "lighting_portrait_temp.jpg";

    /**
     * ID under which the User cursor loader is registered with this fragment's LoaderManager.
     */
    private static final int USER_LODER_ID = 1010;
    private LoginDoneCallback mLoginDoneCallback;

    private ImageView mAvatar;
    private EditText mNickname;
    private Button mDone;

    private String mOwnerId;
    /**
     * Loaded directly from the database in onCreateView; it stays null when no server_id argument
     * is given, and then Done only logs a warning.
     */
    private User mUser;
    private View mRoot;
    private PopupWindow mPopupMenu;
    /**
     * Set at the end of onCreateView; the take-photo click and the camera result both read it.
     */
    private String mTempImagePath;
    /**
     * Target URI for the cropped portrait. It is set before each crop and read when the crop
     * result comes back.
     */
    private Uri mOutputPortraitUri;

    /**
     * Creates a new instance of this fragment; the parameters are not used.
     */
    public static LoginDoneFragment newInstance(String param1, String param2) {
        LoginDoneFragment fragment = new LoginDoneFragment();
        return fragment;
    }

    public LoginDoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the crop target when the fragment is recreated while the camera, gallery or
        // crop screen was open, because the crop result case reads it.
        if (savedInstanceState != null) {
            mOutputPortraitUri = savedInstanceState.getParcelable("output_portrait_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the one read in onCreate.
        outState.putParcelable("output_portrait_uri", mOutputPortraitUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.fragment_login_done, container, false);
        // The views are looked up first because init wires listeners onto mDone and mAvatar.
        mAvatar = (ImageView) mRoot.findViewById(R.id.avatar);
        mNickname = (EditText) mRoot.findViewById(R.id.nickname);
        TextView loginTitle = (TextView) mRoot.findViewById(R.id.login_title);
        loginTitle.setText(R.string.login_success);
        mNickname.requestFocus();
        // Keeps the nickname within the length allowed by CommonUtil.subMaxCountString with a
        // limit of 12.
        mNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String result = CommonUtil.subMaxCountString(s.toString(), 12);
                // Only text that subMaxCountString shortened is rewritten; shorter input passes
                // through unchanged.
                if (!result.equals(s.toString())) {
                    // Drops everything past the allowed prefix, then writes the text back and puts
                    // the cursor at its end.
                    s.delete(result.length(), s.length());
                    // setText fires this watcher again, and that call changes nothing once the
                    // text comes back unchanged from subMaxCountString.
                    mNickname.setText(s);
                    mNickname.setSelection(result.length());
                }
            }
        });
        CommonUtil.showKeyboard(getActivity(), mNickname);
        mDone = (Button) mRoot.findViewById(R.id.done);
        
        // init only attaches click listeners; mUser and mOwnerId are read when a click happens, so
        // it can run before they are set.
        init();

        Bundle args = getArguments();
        if (args != null) {
            mOwnerId = args.getString("server_id");
        }
        
        // mUser is read synchronously for the Done button; the loader started below fills the
        // views separately.
        if (!TextUtils.isEmpty(mOwnerId)) {
            mUser = User.restoreContentWithServerId(getActivity(), mOwnerId);
        }
        // The loader is registered against this fragment, so onCreateLoader and onLoadFinished are
        // called here.
        getLoaderManager().initLoader(USER_LODER_ID, null, this);
        mTempImagePath = CommonUtil.getImagePath(getActivity()) + TEMP_IMAGE_NAME;
    	return mRoot;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The loader is destroyed together with the view so that a recreated view starts a new one
    	// through initLoader.
    	getLoaderManager().destroyLoader(USER_LODER_ID);
    }
    
    private void init() {
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded user there is no account ID to update, so the click is ignored.
                if (mUser == null) {
                    LogUtils.w(TAG, "Invalid user!");
                    return;
                }
                final String newNickname = mNickname.getText().toString();
                // Users stored by the radar result screen while the login was pending.
                final List<Long> radarFriends = CommonUtil.getRadarUsers();
                // The comparison ignores case, so changing "anna" to "Anna" counts as the same
                // nickname and nothing is sent.
                if (newNickname.equalsIgnoreCase(mUser.mNickName)) {
                    LogUtils.w(TAG, "The same nickname, do nothing!");
                    CommonUtil.hideKeyboard(mNickname);
                    getActivity().finish();
                    // Stored radar users are added after the close request, on this
                    // unchanged-nickname path as well.
                    if(radarFriends.size() > 0){
                        CommonUtil.addRadarFriends(getActivity(), radarFriends);
                    }
                } else {
                    // The new nickname goes into mUser, and is cached and saved, only if the
                    // server replies with result "ok". Radar friends are added without waiting for
                    // that reply, and this branch does not close the screen.
                    HashMap<String, String> parameters = CommonUtil.buildUpdateWpsUserParams(mUser.mWpsUserId,
                            newNickname);
                    WpsAccountUtils.updateWpsInfo(getActivity(), WpsAccountUtils.getUpdateUserUri(mUser.mWpsUserId),
                            parameters, new WpsAccountUtils.WpsCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            // A reply that is not JSON or has no "result" key throws here and is
                            // only printed, so mUser keeps its old nickname.
                            try {
                                JSONObject json = new JSONObject(result);
                                String res = json.getString("result");
                                if (!TextUtils.isEmpty(res) && res.equals("ok")) {
                                    mUser.mNickName = newNickname;
                                    // The cache entry is replaced before the row is saved, so
                                    // readers of UserCache see the new nickname at once.
                                    UserCache.getInstance().put(mUser.mServerId, mUser);
                                    mUser.saveOrUpdate(getActivity());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(String result) {

                        }
                    }, 0);
                    if(radarFriends.size() > 0){
                        CommonUtil.addRadarFriends(getActivity(), radarFriends);
                    }
                }
            }
        });

        // Hides the keyboard first so it does not cover the popup.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(mNickname);
                showChoosePortraitPopupMenu();
            }
        });
    }

    private void showChoosePortraitPopupMenu() {
        // A second tap on the avatar closes an open popup instead of opening another one.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            View window = LayoutInflater.from(getActivity()).inflate(R.layout.choose_portrait_pop_up_menu, null);
            // Tapping the popup's own background closes it; the two buttons below have their own
            // handlers.
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupMenu != null && mPopupMenu.isShowing()) {
                        mPopupMenu.dismiss();
                    }
                }
            });

            View takePhoto = window.findViewById(R.id.take_new_photo);
            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera is told to write the full picture to the temporary file instead
                    // of returning a thumbnail.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(mTempImagePath);
                    // The file is created if it does not exist yet; an IOException is only
                    // printed, and the camera is still started with the same URI.
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Uri photoFileFormat = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileFormat);

                    // Request 8901 is handled in onActivityResult, which reads the picture back
                    // from mTempImagePath.
                    startActivityForResult(intent, 8901);
                    mPopupMenu.dismiss();
                }
            });

            View chooseFromGallery = window.findViewById(R.id.choose_from_gallery);
            chooseFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the file manager with this fragment as the receiver of its result.
                    CommonUtil.startFileManager(getActivity(), LoginDoneFragment.this, 5, true);
                    mPopupMenu.dismiss();
                }
            });

            // The PopupWindow is built only once and reused on later taps.
            if (mPopupMenu == null) {
                mPopupMenu = new PopupWindow(window, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A transparent background drawable lets the popup draw the layout's own
                // background.
                mPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
                // Touches outside the popup do not dismiss it; it closes through a tap on its
                // background, a button, or the avatar.
                mPopupMenu.setOutsideTouchable(false);
                // The width is copied from the root view at the moment the popup is first built.
                mPopupMenu.setWidth(mRoot.getWidth());
                mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
            }
            mPopupMenu.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // LoginDoneCallback.
        mLoginDoneCallback = (LoginDoneCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface LoginDoneCallback {
        public void onLoginDone(int state);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // With no server_id argument no query can be built, so null is returned.
        if (!TextUtils.isEmpty(mOwnerId)) {
            cursorLoader = new CursorLoader(getActivity(), User.CONTENT_URI, User.CONTENT_PROJECTION,
                    "server_id = ? ", new String[] {mOwnerId}, null);
        }
        // The selection matches rows on the server_id column with the owner ID bound as its
        // parameter.
        return cursorLoader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 8901: {
                    // The camera result is read from the temporary file, and the path returned by
                    // processCamera is cropped into a new image file URI.
                    String imagePath = CommonUtil.processCamera(getActivity(), mTempImagePath);
                    mOutputPortraitUri = CommonUtil.getImageFileUri();
                    CommonUtil.cropPortrait(Uri.fromFile(new File(imagePath)), mOutputPortraitUri, getActivity(), this);
                }
                    break;

                case 8902: {
                    // The result Intent is expected to carry a "selectedFiles" string list; only
                    // its first entry is cropped, and an empty list does nothing.
                    List<String> selectedFiles = data.getStringArrayListExtra("selectedFiles");
                    if (!selectedFiles.isEmpty()) {
                        mOutputPortraitUri = CommonUtil.getImageFileUri();
                        CommonUtil.cropPortrait(Uri.fromFile(new File(selectedFiles.get(0))), mOutputPortraitUri,
                                getActivity(), this);
                    }
                }
                    break;

                // Hands the cropped file on as a one-entry "selectedFiles" list, the same shape
                // the gallery result uses. It depends on mOutputPortraitUri being set before the
                // crop, either in memory or restored in onCreate.
                case 8903: {
                    Intent intent = new Intent();
                    ArrayList<String> files = new ArrayList<String>(1);
                    files.add(mOutputPortraitUri.getPath());
                    intent.putStringArrayListExtra("selectedFiles", files);
                    CommonUtil.processPicture(getActivity(), intent);
                }
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // Only the first row is used, and an empty cursor leaves the views as they are.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            // Columns are read by position in User.CONTENT_PROJECTION: index 4 is used as the
            // avatar URL and index 8 as the nickname.
            String avatarUrl = data.getString(4);
            String nickName = data.getString(8);

            // The camera icon is shown while loading, for an empty URL and on failure, and the
            // image is drawn with rounded corners of radius 149 and cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(149))
                    .showImageOnLoading(R.drawable.sign_icon_camera)
                    .showImageForEmptyUri(R.drawable.sign_icon_camera)
                    .showImageOnFail(R.drawable.sign_icon_camera)
                    .resetViewBeforeLoading(false).cacheInMemory(true)
                    .cacheOnDisk(true).build();
            ImageLoader.getInstance().displayImage(avatarUrl, mAvatar, options);
            
            // The nickname is filled only while the field is empty, so a later load does not
            // overwrite what the user has typed.
            if (mNickname.getText().length() <= 0) {
                // A nickname that passes CommonUtil.isValidMobile is not shown and the field stays
                // empty; any other nickname, including an empty one, is copied in.
                if (TextUtils.isEmpty(nickName) || !CommonUtil.isValidMobile(nickName)) {
                    mNickname.setText(nickName);
                } else {
                    mNickname.setText("");
                }
                // Puts the cursor after the filled text so typing continues at its end.
                mNickname.setSelection(mNickname.getText().length());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

}
