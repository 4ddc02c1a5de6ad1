/*
 * Shows one contact's detail screen: avatar, names, phone, department and account lines, plus
 * call, text, new-task, note-name and recommend actions. onCreate takes a ContactInfo and/or a
 * server id from the intent. When a server id or the WPS_USER flag is present, loadData fills the
 * ContactInfo from the local User table or, failing that, from the remote user-info service, and
 * mInitViewNow holds back viewControl until that data is ready. viewControl renders mContactInfo
 * into the views; it runs again after a remote load and whenever the relation observer registered
 * in onResume completes a phone-only contact.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.ContactNoteNameCache;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.RelationUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.ui.view.RoundImageView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 功能描述 联系人详情页
 */
public class ContactDetailsActivity extends BaseActivity {
    private static final String TAG = ContactDetailsActivity.class.getSimpleName();

    /**
     * Intent extra key for a Parcelable ContactInfo to display as given.
     */
    public static final String CONTACT_INFO = "contact_info";

    /**
     * Intent extra key for a user server id; when it is non-empty, the user is looked up in the
     * database or over the network.
     */
    public static final String SERVER_ID = "server_id";

    /**
     * Intent extra key for a boolean. When true, the local lookup uses the WPS id taken from the
     * passed ContactInfo's mServerId, and the WPS account line may be shown.
     */
    public static final String WPS_USER = "wps_user";

    /**
     * Alpha the dimming shade fades up to while the popup menu is open, and back down from when it
     * closes.
     */
    private static final float ALPHA_WHEN_MENU_SHOW = 0.7f;

    /**
     * Length in milliseconds of both shade fade animations.
     */
    private static final int DURATION_WHEN_MENU_SHOW = 200;

    /**
     * Request code that matches the change-note-name screen's result in onActivityResult.
     */
    public static final int REQUEST_CODE_CHANGE_NOTE_NAME = 1;

    private RoundImageView mUserPhoto;

    private ProgressBar mLoadingProgress;

    private TextView mNoteName;

    private TextView mRegisterName;

    private TextView mPhoneBookName;

    private TextView mPhoneNumber;

    private TextView mWpsAccount;

    private View mWpsCompanyContact;

    private TextView mWpsDepartment;

    private View mNewTodo;

    private View mPhoneMessageLayout;

    private View mMoreMenuImage;

    private PopupWindow mPopupMenu;

    private View mShade;

    private Animation mDismissAnimation;

    private Animation mShowAnimation;

    private ContactInfo mContactInfo;

    private String mUserServerId;

    /**
     * Gate for viewControl: while false, viewControl only shows the shade and the progress bar. It
     * becomes true once mContactInfo holds displayable data.
     */
    private boolean mInitViewNow = false;

    private boolean mIsWpsUser = false;

    /**
     * Set only when loadData finds the user in the local database; viewControl needs it to show
     * the WPS account line.
     */
    private User mUser;

    /**
     * Holds the observer registered in onResume so that a later onResume or onDestroy can
     * unregister it.
     */
    private ContentObserver contentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactInfo = getIntent().getParcelableExtra(CONTACT_INFO);
        mUserServerId = getIntent().getStringExtra(SERVER_ID);
        // At least one source of data is required. With neither a ContactInfo nor a server id,
        // there is nothing to show, so the screen closes at once.
        if (mContactInfo == null
                && android.text.TextUtils.isEmpty(mUserServerId)) {
            Utility.showToast(this, R.string.no_user_find);
            finish();
            return;
        }
        mIsWpsUser = getIntent().getBooleanExtra(WPS_USER, false);

        // A plain ContactInfo with no server id and no WPS flag is shown as passed. Otherwise
        // loadData runs before setContentView, which is possible because its local branch touches
        // no views. Its remote branch uses the views only inside the callback.
        if (android.text.TextUtils.isEmpty(mUserServerId) && !mIsWpsUser) {
            mInitViewNow = true;
        } else {
            loadData();
        }
        // initView must come before viewControl, because viewControl writes to the view fields
        // that initView assigns.
        setContentView(R.layout.activity_contract_details);
        initView();
        viewControl();

    }

    /**
     * 根据user id 获取用户详细信息
     */
    private void loadData() {
        // Resolves the user in two steps: the local User table first, then the remote service on a
        // miss. If the local table has the user, mContactInfo is filled synchronously and
        // mInitViewNow is set, so the viewControl call in onCreate renders it. A remote fetch
        // leaves the flag false until its callback fills the data and calls viewControl itself.
        User user;
        if (mIsWpsUser) {
            user = User.restoreContentWithWpsId(this, mContactInfo.mServerId);
        } else {
            user = User.restoreContentWithServerId(this, mUserServerId);
        }
        // No local row, so the request goes to the server. Every failure path (null result, non-OK
        // code, null data, transport error) shows the same toast and closes the screen.
        if (user == null) {
            mInitViewNow = false;
            List<String> ids = new ArrayList<String>();
            ids.add(mUserServerId);
            Map<String, Object> params = CommonUtil.buildHttpCommonParameters(mContext, null);
            params.put("user_id", mUserServerId);
            UserService.getInstance(mContext).getUserInfo(params,
                    new Callback<Result<UserInfo>>() {

                        @Override
                        public void success(Result<UserInfo> result, Response response) {
                            if (result == null) {
                                LogUtils.e(TAG, "get user info is null");
                                Utility.showToast(mContext, R.string.no_user_find);
                                finish();
                            } else if (result.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
                                CommonUtil.doError(mContext, MailPrefs.get(mContext).getLatestUserServerID(), result.getCode());

                                LogUtils.e(TAG, "get user info failed: " + result);
                                Utility.showToast(mContext, R.string.no_user_find);
                                finish();
                            } else {
                                UserInfo data = result.getData();
                                if (data == null) {
                                    Utility.showToast(mContext,
                                            R.string.no_user_find);
                                    finish();
                                    LogUtils.e(TAG, "user info is null");
                                } else {
                                    // With only a server id passed, mContactInfo is still null
                                    // here, and initUserInfo needs an instance to write into.
                                    if (mContactInfo == null) {
                                        mContactInfo = new ContactInfo();
                                    }
                                    initUserInfo(data);
                                    mInitViewNow = true;
                                    // Hides the loading overlay that viewControl showed while
                                    // mInitViewNow was false, then calls viewControl again to
                                    // render the fetched data.
                                    mShade.setVisibility(View.GONE);
                                    mLoadingProgress.setVisibility(View.GONE);
                                    viewControl();
                                }
                            }
                        }


                        @Override
                        public void failure(RetrofitError error) {
                            Utility.showToast(mContext,
                                    R.string.no_user_find);
                            finish();

                        }
                    });
        } else {
            // Looks up the logged-in user's relation to this contact, so that any note name saved
            // for them can be shown. A relation that is missing leaves mNoteName unchanged.
            Relation relation = Relation
                    .restoreRelationWithUserIDAndFriendID(this,
                            MailPrefs.get(this).getLatestUserServerID(),
                            user.mServerId);
            if (mContactInfo == null) {
                mContactInfo = new ContactInfo();
            }
            initUserInfo(user);
            if (relation != null) {
                mContactInfo.mNoteName = relation.mNoteName;
            }
            mInitViewNow = true;
            mUser = user;
        }
    }

    /**
     * Copies the nickname, id, avatar and phone from a database User into mContactInfo,
     * overwriting what it held; mContactInfo must already be non-null.
     */
    private void initUserInfo(User user) {
        mContactInfo.mName = user.mNickName;
        mContactInfo.mServerId = user.mServerId;
        mContactInfo.mAvatar = user.mAvatar;
        mContactInfo.mPhone = user.mPhone;

    }

    /**
     * Same copy as the User overload, but from the remote UserInfo model returned by the service.
     */
    private void initUserInfo(UserInfo userInfo) {
        mContactInfo.mName = userInfo.getNickname();
        mContactInfo.mServerId = userInfo.getUserId();
        mContactInfo.mAvatar = userInfo.getAvatar();
        mContactInfo.mPhone = userInfo.getPhone();

    }

    /**
     * 根据数据填充页面
     */
    private void viewControl() {
        // Renders mContactInfo when it is ready, and shows the loading overlay otherwise. isMyself
        // compares the contact's server id with the logged-in user's id. When they match, the SMS
        // and new-task actions are hidden further down.
        if (mContactInfo != null && mInitViewNow) {
            boolean isMyself = false;
            final String currentUserId = MailPrefs.get(mContext).getLatestUserServerID();
            if (mContactInfo.mServerId != null && mContactInfo.mServerId.equals(currentUserId)) {
                isMyself = true;
            }
            // Company-directory contacts take their phone and note name from the RelationUser row
            // stored for the current user, when one exists.
            if (mContactInfo != null
                    && mContactInfo.type == ContactInfo.TYPE_WPS_COMPANY_USER) {
                if (mContext == null) {
                    return;
                }

                final RelationUser rUser = RelationUser
                        .restoreContentWithServerId(mContext,
                                mContactInfo.mServerId, currentUserId);

                if (rUser != null) {
                    mContactInfo.mPhone = rUser.mPhone;
                    mContactInfo.mNoteName = rUser.mNickName;
                }

                // The runnable is queued, so when viewControl runs on the main thread this block
                // runs after the rest of the method. Its visibility and text changes for the
                // department, phone and note-name views are therefore applied last.
                Utility.getMainThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        mWpsDepartment.setText(mContactInfo.mDepName);
                        mWpsCompanyContact.setVisibility(View.VISIBLE);

                        if (rUser != null && !TextUtils.isEmpty(rUser.mPhone)
                                || !TextUtils.isEmpty(mContactInfo.mPhone)) {
                            if (TextUtils.isEmpty(mContactInfo.mPhone)
                                    && rUser != null
                                    && !TextUtils.isEmpty(rUser.mPhone)) {
                                mContactInfo.mPhone = rUser.mPhone;
                            }
                            mPhoneNumber.setVisibility(View.VISIBLE);
                            mPhoneMessageLayout.setVisibility(View.VISIBLE);
                            mPhoneNumber.setText(String.format(
                                    getString(R.string.phone_number),
                                    mContactInfo.mPhone));

                        }

                        // Shows the note name only when it differs from the registered name,
                        // ignoring case; for example, note "bob" with name "Bob" adds nothing
                        // here.
                        if (!TextUtils.isEmpty(mContactInfo.mNoteName) && !mContactInfo.mNoteName.equalsIgnoreCase(mContactInfo.mName)) {
                            mNoteName.setVisibility(View.VISIBLE);
                            mNoteName.setText(mContactInfo.mNoteName);
                        }
                    }
                });

            } else {
                mWpsCompanyContact.setVisibility(View.GONE);
            }

            // Avatar URL: loads it with the default avatar drawable for loading, empty and failed
            // states, cached in memory and on disk, and lets a tap open the full picture. With no
            // URL but a server id, the default avatar is set directly. With neither, the layout's
            // own image is kept.
            if (!TextUtils.isEmpty(mContactInfo.mAvatar)) {
                DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.chat_list_avatar_man)
                        .showImageForEmptyUri(R.drawable.chat_list_avatar_man)
                        .showImageOnFail(R.drawable.chat_list_avatar_man)
                        .resetViewBeforeLoading(false).cacheInMemory(true)
                        .cacheOnDisk(true).build();
                ImageLoader.getInstance().displayImage(mContactInfo.mAvatar,
                        mUserPhoto, iconOptions);
                mUserPhoto.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        CommonUtil.openPicture(mContext, mUserPhoto,
                                mContactInfo.mAvatar);

                    }
                });
                CommonUtil.setImageTouchColorFade(mUserPhoto);
            } else if (!TextUtils.isEmpty(mContactInfo.mServerId)) {
                mUserPhoto.setImageResource(R.drawable.chat_list_avatar_man);
            }
            // Name lines. mNoteName is the main line and mRegisterName the secondary one. The
            // second block overrides the first when only the registered name exists. For example,
            // note "Bob" and name "Robert" give "Bob" plus "Robert" formatted with
            // note_name_style. Note empty and name "Robert" give only "Robert". Both empty hide
            // both lines.
            if (!TextUtils.isEmpty(mContactInfo.mNoteName)) {
                mNoteName.setVisibility(View.VISIBLE);
                mNoteName.setText(mContactInfo.mNoteName);
            } else {
                mNoteName.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(mContactInfo.mName) && TextUtils.isEmpty(mContactInfo.mNoteName)) {
                mRegisterName.setVisibility(View.GONE);
                mNoteName.setVisibility(View.VISIBLE);
                mNoteName.setText(mContactInfo.mName);
            } else if (!TextUtils.isEmpty(mContactInfo.mNoteName) && !TextUtils.isEmpty(mContactInfo.mName)) {
                mRegisterName.setVisibility(View.VISIBLE);
                mRegisterName.setText(String.format(getString(R.string.note_name_style), mContactInfo.mName));
            } else {
                mRegisterName.setVisibility(View.GONE);
            }
            // The phone-book name line appears only when the contact carries a name from the
            // device phone book.
            if (!TextUtils.isEmpty(mContactInfo.mPBName)) {
                mPhoneBookName.setVisibility(View.VISIBLE);
                mPhoneBookName.setText(String.format(
                        getString(R.string.mobile_contract),
                        mContactInfo.mPBName));
            } else {
                mPhoneBookName.setVisibility(View.GONE);
            }
            // The phone line and the call/SMS layout appear together and need a phone number.
            if (!TextUtils.isEmpty(mContactInfo.mPhone)) {
                mPhoneNumber.setVisibility(View.VISIBLE);
                mPhoneMessageLayout.setVisibility(View.VISIBLE);
                mPhoneNumber.setText(String.format(
                        getString(R.string.phone_number),
                        mContactInfo.mPhone));
            } else {
                mPhoneNumber.setVisibility(View.GONE);
                mPhoneMessageLayout.setVisibility(View.GONE);
            }

            // A task needs some way to address the recipient, so the new-task entry is hidden only
            // when there is neither a server id nor a phone number.
            if (TextUtils.isEmpty(mContactInfo.mServerId) &&
                    TextUtils.isEmpty(mContactInfo.mPhone)) {
                mNewTodo.setVisibility(View.GONE);
            } else {
                mNewTodo.setVisibility(View.VISIBLE);
            }
            // mUser is only set when loadData finds the user locally, so a user fetched remotely
            // never shows this line.
            if (mIsWpsUser && mUser != null && !TextUtils.isEmpty(mUser.mWpsUserId)) {
                mWpsAccount.setVisibility(View.VISIBLE);
                mWpsAccount.setText(String.format(getString(R.string.wps_account), mUser.mWpsUserId));
            } else {
                mWpsAccount.setVisibility(View.GONE);
            }

            // 自己的联系方式详情，隐藏发送短信和新建待办事项功能
            if (isMyself) {
                mPhoneMessageLayout.setVisibility(View.GONE);
                mNewTodo.setVisibility(View.GONE);
            }

            // The note-name icon is hidden for both WPS contact types.
            if (mContactInfo.type == ContactInfo.TYPE_WPS_USER             // wps成员
                    || mContactInfo.type == ContactInfo.TYPE_WPS_COMPANY_USER) {  // wps企业通讯录成员

                // 隐藏设置备注名图标
                View view = findViewById(R.id.change_note_name);
                view.setVisibility(View.GONE);
            }

        } else {
            // Not ready yet: the shade doubles as a loading overlay over the content, along with
            // the progress bar.
            mShade.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 初始化页面基本控件
     */
    private void initView() {
        ((TextView) findViewById(R.id.action_bar_title))
                .setText(R.string.detail);
        // Binds views and builds the two shade fade animations. The overflow button starts hidden
        // but still has a click handler.
        mUserPhoto = (RoundImageView) findViewById(R.id.user_head_avatar);
        mMoreMenuImage = findViewById(R.id.right_button);
        mMoreMenuImage.setVisibility(View.GONE);
        mMoreMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMore();
            }
        });

        mShade = findViewById(R.id.shade_view);

        // Tapping the dimmed area closes an open popup and fades the shade out.
        mShade.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopupMenu != null && mPopupMenu.isShowing()) {
                    mPopupMenu.dismiss();
                    mDismissAnimation.start();
                }

            }
        });

        // A view animation only changes how the view is drawn. Each end listener therefore clears
        // the animation and sets the real alpha and visibility to the final state, so the shade
        // does not jump back to its previous alpha afterwards.
        mDismissAnimation = new AlphaAnimation(ALPHA_WHEN_MENU_SHOW, 0);
        mDismissAnimation.setDuration(DURATION_WHEN_MENU_SHOW);
        mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mShade.clearAnimation();
                // Fully transparent and GONE, so the hidden shade no longer catches taps.
                mShade.setAlpha(0);
                mShade.setVisibility(View.GONE);
            }
        });

        mShowAnimation = new AlphaAnimation(0, ALPHA_WHEN_MENU_SHOW);
        mShowAnimation.setDuration(DURATION_WHEN_MENU_SHOW);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mShade.clearAnimation();
                // Keeps the shade dimmed at 0.7 after the fade-in ends.
                mShade.setAlpha(ALPHA_WHEN_MENU_SHOW);
                mShade.setVisibility(View.VISIBLE);
            }
        });

        // The ids cross over: mNoteName is bound to the register_name view and mRegisterName to
        // the note_name view. All display logic refers to the fields, not the ids.
        mNoteName = (TextView)findViewById(R.id.register_name);

        mRegisterName = (TextView)findViewById(R.id.note_name);
        mPhoneBookName = (TextView) findViewById(R.id.phone_book_name);
        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
        mWpsAccount = (TextView) findViewById(R.id.wps_account);
        mPhoneMessageLayout = findViewById(R.id.phone_message_layout);
        mNewTodo = findViewById(R.id.new_todo);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        mWpsCompanyContact = findViewById(R.id.wps_company_contact_info_layout);
        mWpsDepartment = (TextView) findViewById(R.id.wps_company_contact_info_dep_text);

    }

    @Override
    protected void onResume() {
        // The previous observer is unregistered first, so each pass through onResume leaves
        // exactly one observer registered. Its Handler is created here on the main thread, so
        // onChange is delivered there.
        super.onResume();
        // 注册一个用户改变监听器
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Only acts for a contact known by phone that still lacks a server id or a name,
                // for instance someone from the phone book who may since have registered. Every
                // other change to the relation data is ignored.
                if ((TextUtils.isEmpty(mContactInfo.mServerId) || TextUtils.isEmpty(mContactInfo.mName))
                        && !TextUtils.isEmpty(mContactInfo.mPhone)) {
                    Log.e("ContactDetailsActivity", "user or relation changed, refresh view");
                } else {
                    return;
                }
                // 通过手机获取用户信息
                User user = User.restoreContentWithPhone(mContext, mContactInfo.mPhone);
                if (user == null) {
                    return;
                }

                // 查找信息
                Relation relation = Relation.restoreRelationWithUserIDAndFriendID(mContext, MailPrefs.get(mContext).getLatestUserServerID(), user.mServerId);
                // A note name cached against this phone number takes priority over the one stored
                // in the relation.
                String noteName = ContactNoteNameCache.getInstance().getNoteNameByPhoneNumber(mContactInfo.mPhone);

                mContactInfo.mName = user.mNickName;
                mContactInfo.mServerId = user.mServerId;
                mContactInfo.mAvatar = user.mAvatar;
                mContactInfo.mPhone = user.mPhone;

                if (relation != null && !TextUtils.isEmpty(relation.mNoteName)) {
                    mContactInfo.mNoteName = relation.mNoteName;
                }

                // 更改备注名
                if (!TextUtils.isEmpty(noteName)) {
                    // A cached note name is written into the relation row together with sync_flag,
                    // and the cache entry is removed, but only when a relation exists. Without a
                    // relation, the cached name is shown but stays in the cache.
                    mContactInfo.mNoteName = noteName;
                    if (relation != null) {
                        relation.mNoteName = noteName;

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("note_name", noteName);
                        contentValues.put("sync_flag", 2);

                        relation.update(mContext, contentValues);
                        ContactNoteNameCache.getInstance().deleteByPhone(mContext, mContactInfo.mPhone);
                    }
                }

                //　更新UI
                Utility.getMainThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        viewControl();
                    }
                });

                super.onChange(selfChange);
            }
        };

        // Passing true also delivers changes to URIs below Relation.CONTENT_URI.
        getContentResolver().registerContentObserver(Relation.CONTENT_URI, true, contentObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (contentObserver != null) {
            // The last registered observer is removed here, at destroy.
            getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches taps on the action views by their id; ids that are not listed are ignored.
        switch (v.getId()) {
            case R.id.make_call: // 打电话
                makeCall();
                break;

            case R.id.send_message: // 发短信
                sendMessage();
                break;

            case R.id.new_todo: // 新建任务
                newTodo();
                break;

            case R.id.navigation_back_container: // 返回
                finish();
                break;

            case R.id.right_button: // 显示选项
                clickMore();
                break;

            case R.id.change_note_name: // 显示备注修改界面
                showChangeNoteNameActivity();
                break;

            default:
                break;
        }
    }

    /**
     * 打电话
     */
    private void makeCall() {
        // Asks for confirmation with the number as the title. ACTION_CALL with a tel: URI dials
        // directly rather than opening the dialer, which needs the CALL_PHONE permission.
        final AskDialog dialog = new AskDialog(mContext);

        dialog.setTitle(mContactInfo.mPhone);
        dialog.setNoButtonText(R.string.cancel);
        dialog.setYseButtonText(R.string.call_the_phone);
        dialog.setYseButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContactInfo.mPhone));
                startActivity(intent);
            }
        });

        dialog.setNoButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 发短信
     */
    private void sendMessage() {
        // Same confirmation as makeCall; ACTION_SENDTO with an smsto: URI opens a messaging app
        // addressed to the number.
        final AskDialog dialog = new AskDialog(mContext);
        dialog.setTitle(mContactInfo.mPhone);
        dialog.setNoButtonText(R.string.cancel);
        dialog.setYseButtonText(R.string.send_message);
        dialog.setYseButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Uri smsToUri = Uri.parse("smsto:" + mContactInfo.mPhone);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                startActivity(intent);
            }
        });
        dialog.setNoButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 新建任务
     */
    private void newTodo() {
        // When the login check fails, only a warning is logged here.
        if (!CommonUtil.loginCheck(this)) {
            LogUtils.w(TAG, "Login first before create a new task, please!");
        } else {
            Intent intent = new Intent(mContext, TaskDetailActivity.class);
            // Picks one way to address the task's recipient, in this order: the server id (unless
            // it is empty or the text "null", in any case), then the WPS id for company-directory
            // contacts, then the phone. If none applies, the task screen opens with no recipient
            // extra.
            if (!android.text.TextUtils.isEmpty(mContactInfo.mServerId)
                    && !mContactInfo.mServerId.equalsIgnoreCase("null")) {
                intent.putExtra("task_send_user_usid", mContactInfo.mServerId);
            } else if (mContactInfo.type == ContactInfo.TYPE_WPS_COMPANY_USER) {
                intent.putExtra("task_send_user_wps_id", mContactInfo.mWpsId);
            } else if (!android.text.TextUtils.isEmpty(mContactInfo.mPhone)) {
                intent.putExtra("task_send_user_phone", mContactInfo.mPhone);
            }
            mContext.startActivity(intent);
        }
    }

    /**
     * 显示靠右下的popup Menu
     */
    private void clickMore() {
        // Toggles the overflow menu: a second tap while it is open closes it.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            View popView = LayoutInflater.from(mContext).inflate(
                    R.layout.todo_contract_pop_up_menu, null);
            View setNoteName = popView.findViewById(R.id.set_note_name);
            setNoteName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPopupMenu.dismiss();
                    showChangeNoteNameActivity();
                }
            });

            final View recommendToFriend = popView.findViewById(R.id.recommend_to_friend);
            // Recommending needs a registered user, so the item is hidden for contacts without a
            // server id.
            if (TextUtils.isEmpty(mContactInfo.mServerId)) {
                recommendToFriend.setVisibility(View.GONE);
            }
            recommendToFriend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPopupMenu.dismiss();
                    // Builds a one-item list holding the logged-in user, looked up locally, and
                    // passes it to the contact picker. With no logged-in id, the login check runs
                    // instead. If that user has no local row, nothing happens.
                    final ArrayList<ContactInfo> filteredContacts = Lists.newArrayList();
                    String serverId = MailPrefs.get(getApplicationContext()).getLatestUserServerID();
                    if (android.text.TextUtils.isEmpty(serverId)) {
                        CommonUtil.loginCheck(ContactDetailsActivity.this);
                    } else {
                        User u = User.restoreContentWithServerId(
                                getApplicationContext(), serverId);
                        if (u != null) {
                            ContactInfo info = new ContactInfo();
                            info.mPhone = u.mPhone;
                            info.mServerId = u.mServerId;
                            filteredContacts.add(info);

                            SelectContactActivity.selectContact(ContactDetailsActivity.this, null,
                                    filteredContacts);
                        }
                    }
                }
            });

            // Measuring with 0,0 (UNSPECIFIED in both directions) gives the menu's natural width,
            // which is used for the window width and the offset.
            popView.measure(0, 0);
            int width = popView.getMeasuredWidth();

            // The window is built only once. A transparent background together with
            // outside-touchable lets a tap outside close it, and its dismiss listener fades the
            // shade out.
            if (mPopupMenu == null) {
                mPopupMenu = new PopupWindow(popView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopupMenu.setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                mPopupMenu.setOutsideTouchable(true);
                mPopupMenu.setWidth(width);
                mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
                mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        mShade.startAnimation(mDismissAnimation);
                    }
                });

            }
            mShade.setVisibility(View.VISIBLE);
            mShade.startAnimation(mShowAnimation);
            // Places the menu near the button. For example, with a menu width of 300 and an anchor
            // width of 96, xoff is -300 + 48 + 41 = -211, so the menu's right edge lands 41 px
            // right of the anchor's centre and 10 px below it.
            mPopupMenu.showAsDropDown(mMoreMenuImage, -width
                    + mMoreMenuImage.getMeasuredWidth() / 2 + 41, 10);
        }

    }

    /**
     * 打开“更改备注名”页面
     */
    private void showChangeNoteNameActivity() {
        // Opens the note-name editor with the current display name, server id and phone. The cast
        // requires mContext to be an Activity, so that the result comes back to onActivityResult.
        Intent intent = new Intent(mContext, ChangeNoteNameActivity.class);
        String noteName = mContactInfo.getNameForDisplay();
        intent.putExtra("original_note_name", noteName);
        intent.putExtra("relation_user_sid", mContactInfo.mServerId);
        intent.putExtra("phone_number", mContactInfo.mPhone);

        ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_CHANGE_NOTE_NAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The edited name comes back under the same "original_note_name" key that was sent. It
        // then redraws only the two name lines, with four cases. For example, note "Bob" and name
        // empty give main line "Bob" with the second line hidden. Both empty hide both lines.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHANGE_NOTE_NAME) {
            if (data != null) {
                String newNoteName = data
                        .getStringExtra("original_note_name");

                mContactInfo.mNoteName = newNoteName;
                if (!TextUtils.isEmpty(mContactInfo.mNoteName)
                        && TextUtils.isEmpty(mContactInfo.mName)) {
                    // 有备注名 无名称
                    mRegisterName.setVisibility(View.GONE);
                    mNoteName.setVisibility(View.VISIBLE);
                    mNoteName.setText(mContactInfo.mNoteName);
                } else if (!TextUtils.isEmpty(mContactInfo.mNoteName)
                        && !TextUtils.isEmpty(mContactInfo.mName)) {
                    // 第一行备注名
                    mRegisterName.setVisibility(View.VISIBLE);
                    mRegisterName.setText(String.format(getString(R.string.note_name_style), mContactInfo.mName));
                    mNoteName.setVisibility(View.VISIBLE);
                    mNoteName.setText(mContactInfo.mNoteName);
                } else if (TextUtils.isEmpty(mContactInfo.mNoteName)
                        && !TextUtils.isEmpty(mContactInfo.mName)) {
                    mRegisterName.setVisibility(View.GONE);
                    mNoteName.setVisibility(View.VISIBLE);
                    mNoteName.setText(mContactInfo.mName);
                } else {
                    mRegisterName.setVisibility(View.GONE);
                    mNoteName.setVisibility(View.GONE);
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
