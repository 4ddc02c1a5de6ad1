/*
 * Shows one task and lets the user view, edit or create it. When the arguments carry a TASK_ID, a
 * cursor loader fills mTask. Otherwise a new task is seeded from optional content, remind-time and
 * receiver arguments. mTask is a single shared instance: the attachment and bottom-bar controllers
 * hold it, and later data is copied into it with Task.copyValue, so every holder sees the changes.
 * Reminder, contact, camera and file-manager results come back through onActivityResult, which
 * updates mTask and then refreshes the screen with initData and initChatButton. Saving fills the
 * task from the editor, queues an ActionManager user action and finishes the activity.
 * onActionSuccess then links attachments to the task and schedules its reminder.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chatui.utils.TaskUtils;
import com.google.common.collect.Lists;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;
import com.velberia.lighting.controller.DetailAttachmentController;
import com.velberia.lighting.controller.TaskDetailBottomBarController;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.Notify;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.GuideManager;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.ReminderPickerActivity;
import com.velberia.lighting.ui.activity.SelectContactActivity;
import com.velberia.lighting.ui.controller.TaskDetailActivityController;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.utils.AnimationUtil;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the ActionManager callback for save and update results, the click listener for the
 * detail rows and attachment buttons, and the loader callback that delivers the stored task row.
 */
public class TaskDetailFragment extends BaseTaskFragment implements
		ActionManager.ActionCallback, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "TaskDetailFragment";

	/**
	 * The same id is used by initLoader in onActivityCreated and by destroyLoader in onDestroy.
	 */
	private static final int LOADER_ID_TASK = 1;

	/**
	 * Request codes matched in onActivityResult. Camera and file-manager launches use the literal
	 * codes 8901 and 8902 instead, so these constants must not take those values.
	 */
	private static final int REQUEST_CODE_RECORD = 1;
	private static final int REQUEST_CODE_FILE = 2;
	private static final int REQUEST_CODE_REMINDER = 3;
	private static final int REQUEST_CODE_MEMBER = 4;

	/**
	 * Joins the creator's name and the first receiver's name in the member row; for example X and
	 * Y are shown as "X, Y".
	 */
	public static final String MEM_SEP = ", ";

	private Intent mIntent;
	private EditText mContent;
	private TextView mRemindDisplayView;
	private TextView mMemberDisplayView;
	private View mFileChooserView;
	private View mFileChooserDimView;
	private ScrollView mScrollView;
	private Animation mInAnim;
	private TextView mToolBarTitle;
	private Animation mOutAnim;
	private View mButtonContainer;
	private View mActionBarLayout;
	/**
	 * Cached on the first titleAnimOut call so that titleAnimIn animates the same drawable back. A
	 * null value means titleAnimOut has not run yet.
	 */
	private Drawable mActionBarBackground;
	private TextView mSaveButton;
	private View mRoot;
	private View mShade;
	private Animation mShowAnimation;
	private Animation mDismissAnimation;
	/**
	 * Scroll offset saved when a scroll-view height animation starts and restored when it ends.
	 */
	private int lastScrollViewScrollPos;
	/**
	 * Created on the first showFileChooser call and reused for every later call.
	 */
	private PopupWindow mPopupMenu;
	private Context mContext;
	private TaskDetailActivityController mTaskDetailActivityController;

	/**
	 * Server ID of the logged-in user, read in onActivityCreated. When it is empty, initView never
	 * marks the task read-only and initChatButton offers no chat.
	 */
	private String mCurrentUser;

	private TaskDetailBottomBarController mBottomBarController;
	private DetailAttachmentController mAttachmentController;

	/**
	 存放task 和联系人信息的关键字
     */
	public static final String TASK_ITEM = "task_item";
	public static final String TASK_ID = "task_id";
	public static final String TASK_CHANGED = "task_changed";
	public static final String TASK_MEMBER = "task_member";
	public static final String TASK_CONTENT = "task_content";
	public static final String TASK_REMIND_TIME = "task_remind_time";
	public static final String TASK_SEND_USER_USID = "task_send_user_usid";
	public static final String TASK_SEND_USER_PHONE = "task_send_user_phone";
	/**
	 * Set when initOpenChatView posts a chat view. While it is set, initSaveButton leaves the save
	 * button alone, and the first edit makes initChatButton remove the chat view.
	 */
	private boolean mChatEnableFlag = false;
	/**
	 * Never replaced once constructed; loaded or returned values are copied into it, so the
	 * controllers built in initView keep seeing current data.
	 */
	private Task mTask = new Task();
	private String memberPhone;

	/**
	 * Without a controller, opening and removing the chat view are both skipped because every use
	 * checks for null first.
	 */
	public void setTaskDetailActivityController(
			TaskDetailActivityController taskDetailActivityController) {
		mTaskDetailActivityController = taskDetailActivityController;
	}

	/**
	 * Shows a one-time edit guide over the screen while the guide flag is not 1. The flag is set
	 * as soon as the guide is shown, so the next resume takes the else branch and hides it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 初始化guide逻辑
		final int outOfDate = GuideManager.instance(getActivity())
				.getTaskEditFlag();
		final ImageView guideView = (ImageView) getActivity().findViewById(
				R.id.guide_view);
		final FrameLayout root = (FrameLayout) getActivity().findViewById(
				R.id.root);
		if (outOfDate != 1) {
			// The keyboard is hidden while the guide covers the editor. Tapping the guide hides it
			// and gives focus and the keyboard back to the content field.
			final EditText content = (EditText) getActivity().findViewById(
					R.id.text_task_content);
			content.clearFocus();
			CommonUtil.hideKeyboard(content);
			root.setBackgroundColor(getResources().getColor(
					R.color.guide_view_background));
			guideView.setVisibility(View.VISIBLE);
			guideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuideView(root, guideView);
					content.requestFocus();
					CommonUtil.showKeyboard(content);
				}
			});
			guideView.setImageResource(GuideManager.instance(getActivity())
					.getTaskEditGuide());
			// 更新guide flag
			GuideManager.instance(getActivity()).setTaskEditFlag();
		} else {
			hideGuideView(root, guideView);
		}
	}

	/**
	 * Puts back the normal background color in place of the guide tint set in onResume.
	 */
	private void hideGuideView(final View root, View guideView) {
		root.setBackgroundColor(getResources().getColor(R.color.yellow_color));
		guideView.setVisibility(View.GONE);
	}

	/**
	 * Fragments created without arguments get an empty bundle, so lookups fall back to their
	 * defaults, for example TASK_ID becomes -1.
	 */
	private Bundle getBundle() {
		return (null == getArguments()) ? new Bundle() : getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only title-bar and chooser views are captured here. Everything else is looked up later
		// through getView(), which needs this method to have returned.
		View v = inflater.inflate(R.layout.task_detail, container, false);
		mActionBarLayout = v.findViewById(R.id.title_layout);
		mSaveButton = (TextView) v.findViewById(R.id.right_button);
		mToolBarTitle = (TextView) v.findViewById(R.id.title_content);
		mButtonContainer = v.findViewById(R.id.btn_container);
		ImageView back = (ImageView) v.findViewById(R.id.detail_back_button);
		CommonUtil.setImageTouchColorFade(back);
		mFileChooserView = v.findViewById(R.id.file_choose_layout);
		mFileChooserDimView = v.findViewById(R.id.item_spliter);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mCurrentUser must be read before initView, because the read-only decision depends on it.
		mContext = getActivity();
		mCurrentUser = MailPrefs.get(mContext).getLatestUserServerID();
		initView();
		mRoot = findViewById(R.id.task_detail_layout);

		mShade = findViewById(R.id.shade_layout);
		// The shade swallows taps so that touches behind the dimmed popup reach nothing.
		mShade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// nothing but consume the click

			}
		});
        mScrollView = (ScrollView) findViewById(R.id.list_layout);
        // Hides the keyboard on any touch. Returning false leaves the touch to the scroll view, so
        // scrolling still works.
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtil.hideKeyboard(v);
                return false;
            }
        });
		initAnimation();
		// A TASK_ID of -1 means a new task. For an existing task, mTask stays empty until
		// onLoadFinished copies the row in. A remind-time argument is passed through
		// DateUtils.mergeTime; if the key is present but holds no long, the current time is used.
		long taskId = getBundle().getLong(TASK_ID, -1);
        if (taskId != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong(TASK_ID, taskId);
            getLoaderManager().initLoader(LOADER_ID_TASK, bundle, this);
            mToolBarTitle.setText(R.string.detail);
        } else {
            mToolBarTitle.setText(R.string.new_todo);
            String titleContent = getBundle().getString(TASK_CONTENT);
            if (!TextUtils.isEmpty(titleContent)) {
                mTask.mTitle = titleContent;
            }
            if (getBundle().containsKey(TASK_REMIND_TIME)) {
                long remindTime = getBundle().getLong(TASK_REMIND_TIME, new Date().getTime());
                mTask.mRemindTime = DateUtils.mergeTime(new Date(remindTime)).getTime();
            }
        }
		String uSid = getBundle().getString(TASK_SEND_USER_USID);
		String uPhone = getBundle().getString(TASK_SEND_USER_PHONE);
		// A receiver given by server ID is added only while mFirstStart is true. It falls back to
		// a bare User holding just the ID when the cache has no entry. A phone-number receiver is
		// used when there is no server ID or mFirstStart is false.
		if (!TextUtils.isEmpty(uSid) && mFirstStart) {
			User u = UserCache.getInstance().getUser(getActivity(), uSid);
			if (u == null) {
				u = new User();
				u.mServerId = uSid;
			}
			mTask.getReceivers().add(u);
		} else if (!TextUtils.isEmpty(uPhone)) {
			User u = new User();
			u.mPhone = uPhone;
			mTask.getReceivers().add(u);
		}
		// Runs after the receivers are added so that the member row already shows them.
		initData();

		// New tasks show the save button at once, in its disabled look. Existing tasks get it in
		// onLoadFinished once the row is loaded.
		if (mTask.mId == -1 && taskId == -1) {
			initSaveButton();
		}
	}

	public View findViewById(int id) {
		// Valid only between onCreateView and view destruction; outside that window getView()
		// returns null.
		return getView().findViewById(id);
	}

	private void initView() {
		// The task is editable when it is new (mId -1), has no receivers, or no user is logged in.
		// Otherwise it is read-only unless the creator equals the current user, ignoring case; an
		// empty creator means read-only. For example, creator "abc" and current user "ABC" stay
		// editable. This method runs again from onLoadFinished with the real task, so every
		// listener and arrow visibility is rewired then.
		String latestUserServerID = mCurrentUser;

		if (mTask.mId == -1 || mTask.getReceivers().isEmpty()
				|| TextUtils.isEmpty(latestUserServerID)) {
			mReadOnly = false;
		} else {
			mReadOnly = TextUtils.isEmpty(mTask.mCreator)
					|| !latestUserServerID.equalsIgnoreCase(mTask.mCreator);
		}

		mFileChooserDimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFileChooser();
			}
		});

		UiUtilities.setOnClickListenerSafe(getView(), R.id.title_content, this);
		UiUtilities.setOnClickListenerSafe(getView(),
				R.id.detail_back_button, this);
		// Read-only tasks get null click listeners on the reminder, member and attachment rows,
		// and their arrows are hidden.
		UiUtilities.setOnClickListenerSafe(getView(),
				R.id.reminder_layout, mReadOnly ? null : this);
		UiUtilities.setOnClickListenerSafe(getView(),
				R.id.member_layout, mReadOnly ? null : this);
		UiUtilities.setOnClickListenerSafe(getView(),
                R.id.attachments_layout, mReadOnly ? null : this);

		UiUtilities.setVisibilitySafe(getView(), R.id.reminder_layout_arrow,
				mReadOnly ? View.GONE : View.VISIBLE);
		UiUtilities.setVisibilitySafe(getView(), R.id.member_layout_arrow,
				mReadOnly ? View.GONE : View.VISIBLE);
		UiUtilities.setVisibilitySafe(getView(), R.id.attachments_layout_arrow,
				mReadOnly ? View.GONE : View.VISIBLE);

		mRemindDisplayView = (TextView) findViewById(R.id.remind_time);
		mMemberDisplayView = (TextView) findViewById(R.id.member_text);
		mContent = (EditText) findViewById(R.id.text_task_content);

		// The watcher is removed in read-only mode so a second initView run leaves the editor
		// inert.
		if (!mReadOnly) {
			mContent.addTextChangedListener(textWatcher);
		} else {
			mContent.removeTextChangedListener(textWatcher);
		}

		mContent.setEnabled(!mReadOnly);
		// Existing tasks open without focus in the editor; new tasks get focus in initData.
		if (mTask.mId != -1) {
			mContent.clearFocus();
		}

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏小键盘
				CommonUtil.hideKeyboard(v);
				saveTask();
			}
		});

		if (mReadOnly) {
			mSaveButton.setVisibility(View.GONE);
		}

		// Both controllers are rebuilt on every initView call, each time with the same mTask
		// reference.
		mAttachmentController = new DetailAttachmentController(this,
				(GridView) findViewById(R.id.attachment_gridView), mTask);

		mBottomBarController = new TaskDetailBottomBarController(getActivity(),
				mTask, mAttachmentController);

	}

	private void initChatButton() {
		// For an unedited saved task with receivers and a logged-in user, this picks a chat
		// partner from the first receiver. A receiver with no server ID is reached by phone. When
		// the first receiver is the current user, the task was sent to them, so the partner
		// becomes the creator. Once the task is edited, any open chat view is removed so that the
		// save path takes over.
		if (!getEdited()) {
			mChatEnableFlag = false;
			if (mTask != null && mTask.mId != -1
					&& mTask.getReceiversCount() > 0
					&& !TextUtils.isEmpty(mCurrentUser)) {
				User theOtherUser = mTask.getReceivers().get(0);
				String theOtherUserId = theOtherUser.mServerId;
				if (TextUtils.isEmpty(theOtherUserId)) {
					if (!TextUtils.isEmpty(theOtherUser.mPhone)) {
						initOpenChatView(null, theOtherUser.mPhone);
					}
				} else {
					if (mCurrentUser.equalsIgnoreCase(theOtherUserId)) {
						theOtherUserId = mTask.mCreator;
					}
					User user = User.restoreContentWithServerId(mContext,
							theOtherUserId);
					if (user != null) {
						initOpenChatView(user.mEasemobId, user.mPhone);
					}
				}
			}
		} else {
			if (mChatEnableFlag) {
				if (mTaskDetailActivityController != null) {
					mTaskDetailActivityController.removeChatView();
				}
				mChatEnableFlag = false;
			}
		}
	}

	private void initOpenChatView(final String easemobId,
			final String phoneNumber) {
		// Needs either a chat ID or a phone number. The open is posted to the main-thread handler,
		// so it runs after the current callback returns rather than inline.
		if (!TextUtils.isEmpty(easemobId) || !TextUtils.isEmpty(phoneNumber)) {
			mChatEnableFlag = true;
			Utility.getMainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					onChatClicked(easemobId, phoneNumber);
				}
			});
		}
	}

	private void onChatClicked(final String easemobId, final String phoneNumber) {
		// Shows a toast instead when the IM session is not logged in. The bundle carries chatType
		// 1 and prefers "userId" (the chat ID) over "phone_number". After 200 ms,
		// showChatInputOnly(false) is called on the controller.
		if (!HXSDKHelper.getInstance().isLogined()) {
			Utility.showToast(mContext, R.string.im_login_invalid);
		} else {
			if (mTaskDetailActivityController != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("chatType", 1);
				if (!TextUtils.isEmpty(easemobId)) {
					bundle.putString("userId", easemobId);
				} else {
					bundle.putString("phone_number", phoneNumber);
				}
				mTaskDetailActivityController.loadChatView(bundle);
				Utility.getMainThreadHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mTaskDetailActivityController.showChatInputOnly(false);
					}
				}, 200);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Back button and title both behave like the system back key, which the host routes
		// through onBackPressed below.
		if (null == view) {
			LogUtils.e(TAG, "view is null in function onClick()");
			return;
		}

		int res = view.getId();
		switch (res) {
        case R.id.detail_back_button:
        case R.id.title_content:
            getActivity().onBackPressed();
            break;
        case R.id.reminder_layout:
            // The picker receives mTask as a parcel and returns an edited copy under TASK_ITEM,
            // which is handled in onActivityResult.
            Intent intent = new Intent(mContext, ReminderPickerActivity.class);
            intent.putExtra(TASK_ITEM, mTask);
            intent.setPackage(mContext.getPackageName());
            startActivityForResult(intent, REQUEST_CODE_REMINDER);
            break;
        case R.id.member_layout:
            CommonUtil.hideKeyboard(view);
            // Builds the picker's preselection from receivers not marked deleted, copying only
            // their non-empty fields.
            if (CommonUtil.loginCheck(mContext)) {
                ArrayList<ContactInfo> contactInfos = Lists.newArrayList();
                if (null != mTask && null != mTask.mReceivers
                        && !mTask.mReceivers.isEmpty()) {
                    for (final User tu : mTask.mReceivers) {
                        if (tu.mOperation != User.TYPE_OPERATION_DEL) {
                            ContactInfo contactInfo = new ContactInfo();
                            if (!TextUtils.isEmpty(tu.mPhone)) {
                                contactInfo.mPhoneNumber = tu.mPhone;
                            }
                            if (!TextUtils.isEmpty(tu.mServerId)) {
                                contactInfo.mServerId = tu.mServerId;
                            }
                            if (!TextUtils.isEmpty(tu.mEasemobId)) {
                                contactInfo.mChatAccount = tu.mEasemobId;
                            }
                            if (!TextUtils.isEmpty(tu.mAvatar)) {
                                contactInfo.mUserPhoto = tu.mAvatar;
                            }
                            contactInfos.add(contactInfo);
                        }
                    }
                }
                ArrayList<ContactInfo> filteredContacts = Lists.newArrayList();
                // The current user is passed as a filtered contact so the picker leaves them out.
                // The picker opens only when that user's record exists locally.
                String serverId = MailPrefs.get(getActivity())
                        .getLatestUserServerID();
                if (!TextUtils.isEmpty(serverId)) {
                    User u = User.restoreContentWithServerId(getActivity(),
                            serverId);
                    if (u != null) {
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.mChatAccount = u.mEasemobId;
                        contactInfo.mPhoneNumber = u.mPhone;
                        contactInfo.mServerId = u.mServerId;
						filteredContacts.add(contactInfo);// 过滤自己手机号的联系人
                        SelectContactActivity.selectContact(this,
                                contactInfos, filteredContacts);
                    }
                }
            }
            break;
            case R.id.attachments_layout:
                showFileChooser();
                break;
            case R.id.camera_button:
                onCameraClick(view);
                break;
            case R.id.picture_button:
                onPictureClick(view);
                break;
            case R.id.file_button:
                onFileClick(view);
                break;
			default:
				break;
		}
	}

	/**
	 * Both animations target the shade, which dims the screen while the attachment popup is open.
	 */
	private void initAnimation() {
		mDismissAnimation = UiUtilities.createDismissAnimation(mShade);
		mShowAnimation = UiUtilities.createShowAnimation(mShade);
	}

	public boolean onBackPressed() {
		// 如果正在选择文件，返回退出对文件的选择
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		} else if (mBottomBarController.isRecording()) {
			// 如果正在录音，返回退出录音界面
			mBottomBarController.exitRecordingView();
		} else if (mSaveButton.getVisibility() == View.VISIBLE && getEdited()) {
			showSaveTaskConfirmDialog();
		} else {
			CommonUtil.hideKeyboard(getActivity());
			return false;
		}
		return true;
	}

	private void showSaveTaskConfirmDialog() {
		// 隐藏小键盘
		CommonUtil.hideKeyboard(getActivity());

		// "Save" goes through saveTask, which also finishes the activity. "Discard" finishes
		// without saving.
		final AskDialog dialog = new AskDialog(mContext);
		dialog.setTitle(getString(R.string.confirm_save_task));
		dialog.setNoButtonText(R.string.confirm_save_task_discard);
		dialog.setYseButtonText(R.string.confirm_save_task_save);
		dialog.setYseButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				saveTask();
			}
		});

		dialog.setNoButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				getActivity().finish();
			}
		});
		dialog.show();
	}

	private void showFileChooser() {
		// Works as a toggle: a second call while the popup is showing just dismisses it.
		mContent.clearFocus();
		// 隐藏小键盘
		CommonUtil.hideKeyboard(getActivity());
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		} else {
			View window = LayoutInflater.from(mContext).inflate(
					R.layout.todo_attachment_pop_up_menu, null);
			View camera = window.findViewById(R.id.camera);
			camera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent camera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Created when missing, so the URI given to the camera as EXTRA_OUTPUT points
					// to an existing file.
					File tempFile = new File(TaskDetailBottomBarController.TEMP_IMAGE_FILE);
					if (!tempFile.exists()) {
						try {
							tempFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Uri imageUri = Uri.fromFile(tempFile);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(camera, 8901);
					mPopupMenu.dismiss();
				}
			});

			View gallery = window.findViewById(R.id.gallery);
			gallery.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The loaderId value chosen here is passed on to the file manager; the gallery
					// item and the files item pass different values.
					startFileManager(5);
					mPopupMenu.dismiss();
				}
			});

			View recorder = window.findViewById(R.id.recorder);
			recorder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The dismiss listener is cleared before dismissing so that starting the
					// recorder does not play the shade's fade-out. It is then put back for later
					// dismissals.
					mBottomBarController.startRecorder();
					mPopupMenu.setOnDismissListener(null);
					mPopupMenu.dismiss();
					mPopupMenu
							.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									mShade.startAnimation(mDismissAnimation);
								}
							});
				}
			});

			View files = window.findViewById(R.id.files);
			files.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					startFileManager(1);
					mPopupMenu.dismiss();
				}
			});

			if (mPopupMenu == null) {
				// Width is 80% of the root width, truncated; a 1080-pixel root gives 864. Both
				// outside touches and the transparent background dismiss it.
				mPopupMenu = new PopupWindow(window, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupMenu.setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				mPopupMenu.setOutsideTouchable(true);
				mPopupMenu.setWidth((int) (mRoot.getWidth() * 0.8));
				mPopupMenu
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								mShade.startAnimation(mDismissAnimation);
							}
						});
			}

			// The shade is made visible before its show animation so the fade-in can be seen
			// behind the centered popup.
			mShade.setVisibility(View.VISIBLE);
			mShade.startAnimation(mShowAnimation);
			mPopupMenu.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
		}
	}

	private void hideFileChooser() {
		// Hides the inline chooser and its dim layer, then plays their exit animations. It is
		// wired to taps on the dim view.
		mFileChooserView.setVisibility(View.GONE);
		mFileChooserDimView.setVisibility(View.GONE);
		mFileChooserView.startAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.push_bottom_out));
		mFileChooserDimView.startAnimation(AnimationUtils.loadAnimation(
				mContext, R.anim.fade_out));
	}

	public void onCameraClick(View view) {
		// Does the same as the popup's camera item, minus the popup handling. The result comes
		// back as request code 8901.
		Intent camera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = new File(TaskDetailBottomBarController.TEMP_IMAGE_FILE);
		if (!tempFile.exists()) {
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri imageUri = Uri.fromFile(tempFile);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(camera, 8901);
	}

	public void onPictureClick(View view) {
		startFileManager(5);
	}

	private void startFileManager(int loaderId) {
		// Every file-manager launch uses request code 8902, so its result always goes to
		// processPicture, whatever the loaderId.
		Intent intent = new Intent(mContext, FileManager.class);
		intent.putExtra("loaderId", loaderId);
		intent.setType("*/*");
		startActivityForResult(intent, 8902);
	}

	public void onFileClick(View view) {
		startFileManager(1);
	}

	public void onRecordCancel(View view) {
		mBottomBarController.onRecordCancel(view);
	}

	public void onRecordYes(View view) {
		mBottomBarController.onRecordYes();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are processed. super.onActivityResult runs in every case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 8901:
				mBottomBarController.processCamera(data);
				break;
			case 8902:
				mBottomBarController.processPicture(data);
				break;
			case REQUEST_CODE_FILE:
				mBottomBarController.processFile(data);
				break;
			case REQUEST_CODE_RECORD:
				mBottomBarController.processRecord(data);
				break;
			case REQUEST_CODE_REMINDER:
				// Copies the picker's task into mTask. An earlier edit stays flagged, and
				// TASK_CHANGED can only add the flag, never clear it.
				Task task = data.getParcelableExtra(TASK_ITEM);
				Task.copyValue(mTask, task);
				setEditFlag(getEdited()
						|| data.getBooleanExtra(TASK_CHANGED, false));
				initData();
				break;
			case REQUEST_CODE_MEMBER:
				// Matches one phone number against the receivers, ignoring case. Receivers before
				// the match are marked deleted, and the loop stops at the match, so later
				// receivers keep their state. For example, with [A, B] and B's number, A is
				// deleted and B is restored if it was deleted. With no match, all are deleted and
				// a new phone-only user is added. An empty number deletes all and adds nothing.
				String phoneNumber = data.getStringExtra(TASK_MEMBER);
				boolean found = false;
				boolean changed = false;
				for (final User user : mTask.getReceivers()) {
					if (TextUtils.isEmpty(phoneNumber)
							|| !phoneNumber.equalsIgnoreCase(user.mPhone)) {
						changed |= user.mOperation != User.TYPE_OPERATION_DEL;
						user.mOperation = User.TYPE_OPERATION_DEL;
					} else {
						found = true;
						if (user.mOperation == User.TYPE_OPERATION_DEL) {
							user.mOperation = User.TYPE_OPERATION_NORMAL;
							changed = true;
						}
						break;
					}
				}
				if (!found && !TextUtils.isEmpty(phoneNumber)) {
					User user = new User();
					user.mPhone = phoneNumber;
					mTask.getReceivers().add(user);
				}
				setEditFlag(getEdited() || !found || changed);
				initData();
				initChatButton();
				// falls through to the contact picker result handling
			case 100:
				// Uses only the first returned contact. A server ID takes precedence over a phone
				// number, and each is matched with the same delete-before-match walk described
				// above. A contact missing from the receivers is added, looked up locally by
				// server ID where possible. found and changed are reset first because the previous
				// case can leave values in them.
				if (null != data) {
					if (!CommonUtil.loginCheck(getActivity())){
						com.velberia.logger.LogUtils.w(TAG, "Login first, please");
						return;
					}
					ArrayList<ContactInfo> contacts = data
							.getParcelableArrayListExtra("contacts");
					if (contacts != null) {
						ContactInfo contactInfo = contacts.get(0);
						if (!TextUtils.isEmpty(contactInfo.mServerId)) {
							found = false;
							changed = false;
							String serverId = contactInfo.mServerId;
							for (final User user : mTask.getReceivers()) {
								if (!serverId
										.equalsIgnoreCase(user.mServerId)) {
									changed |= user.mOperation != User.TYPE_OPERATION_DEL;
									user.mOperation = User.TYPE_OPERATION_DEL;
								} else {
									found = true;
									if (user.mOperation == User.TYPE_OPERATION_DEL) {
										user.mOperation = User.TYPE_OPERATION_NORMAL;
										changed = true;
									}
									break;
								}
							}
							if (!found) {
								User user = User
										.restoreContentWithServerId(
												mContext, serverId);
								if (user == null) {
									user = new User();
									user.mServerId = serverId;
								}
								mTask.getReceivers().add(user);
							}
							setEditFlag(getEdited() || !found || changed);
						} else {
							phoneNumber = contactInfo.mPhoneNumber;
							found = false;
							changed = false;
							for (final User user : mTask.getReceivers()) {
								if (TextUtils.isEmpty(phoneNumber)
										|| !phoneNumber.equalsIgnoreCase(user.mPhone)) {
									changed |= user.mOperation != User.TYPE_OPERATION_DEL;
									user.mOperation = User.TYPE_OPERATION_DEL;
								} else {
									found = true;
									if (user.mOperation == User.TYPE_OPERATION_DEL) {
										user.mOperation = User.TYPE_OPERATION_NORMAL;
										changed = true;
									}
									break;
								}
							}
							if (!found && !TextUtils.isEmpty(phoneNumber)) {
								User user = new User();
								user.mPhone = phoneNumber;
								mTask.getReceivers().add(user);
							}
							setEditFlag(getEdited() || !found || changed);
						}
						initData();
						initChatButton();
					}
				}
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Releases both controllers and the task loader.
		mBottomBarController.onDestroy();
		mAttachmentController.onDestroy();
		getLoaderManager().destroyLoader(LOADER_ID_TASK);
		super.onDestroy();
	}

	private void saveTask() {

		if (mTask != null) {
			if (mTask.getReceiversCount() > 0) {
                for (User user : mTask.getReceivers()) {
                    if (TextUtils.isEmpty(user.mServerId)){
                        user = User.restoreContentWithPhone(getActivity(), user.mPhone);
                    }
                    if (user != null){
                        ToDoSharedPreference.getInstance(getActivity()).addRecentContact(user.mServerId);
                    }
                }
				KSOStat.onEventHappened("LIGHTING_BASIC_SAVE_MULTIPLE_PEOPLE_TASK",
                        MailPrefs.get(mContext).getLatestUserServerID());
			}
			KSOStat.onEventHappened("LIGHTING_BASIC_SAVE_TASK",
                    MailPrefs.get(mContext).getLatestUserServerID());
		}

		saveAction();
		getActivity().finish();
	}

	private void saveAction() {
		// Any alarm already set for a saved task is cancelled first, so a changed remind time does
		// not leave the old alarm behind.
		if (mTask.mId != -1 && mTask.mRemindTime > 0) {
			NotificationUtils.cancelAlarmService(mContext, mTask);
		}

		// A new task with attachments counts as edited even when its text is unchanged, so it
		// still gets saved.
		if (mTask != null && mTask.mId == -1 && mTask.mAttachments != null
				&& mTask.mAttachments.size() > 0) {
			setEditFlag(true);
		}

		if (getEdited()) {
			// The title is the first line of the editor text, and the full text becomes the
			// content.
			mTask.mContent = getContent();
			mTask.mTitle = getSubject();
			mTask.mAttachmentCount = mTask.mAttachments == null ? 0
					: mTask.mAttachments.size();

			ActionManager.UserAction action;
			// A new task is created with the current user as creator and owner. An existing task
			// is re-added when it has no server ID and updated otherwise.
			if (mTask.mId == -1) {// to create new task
				mTask.mSyncFlag = Task.SYNC_ADD;
				mTask.mCreator = mCurrentUser;
				mTask.mOwner = mCurrentUser;

				if (mTask.mCreateTime == 0) {
					mTask.mCreateTime = System.currentTimeMillis();
				}
				action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL, mTask, -1,
						"", this);
			} else {// to update task

				if (TextUtils.isEmpty(mTask.mServerId)) {// add
					mTask.mSyncFlag = Task.SYNC_ADD;
				} else {// update
					mTask.mSyncFlag = Task.SYNC_UPDATE;
				}
				if (TextUtils.isEmpty(mCurrentUser) && mTask.mVersion < 0) {
					mTask.mVersion = 0;
				}

				// Also cancels the alarm of the stored row, whose remind time may differ from the
				// edited one.
				Task oldTask = Task.restoreContentWithId(mContext, mTask.mId);
				NotificationUtils.cancelAlarmService(mContext, oldTask);
				action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL, mTask, -1,
						"", this);
			}

			// A repeating task whose remind time is already past moves forward via
			// computeNextReminderTime before queuing, so onActionSuccess can schedule it.
			if (mTask.mRemindTime < System.currentTimeMillis()
					&& !TextUtils.isEmpty(mTask.mRepeat)
					&& RepeatModel.valueOf(mTask.mRepeat) != RepeatModel.no) {
				mTask.mRemindTime = NotificationUtils
						.computeNextReminderTime(mContext,
								mTask.mRepeat, mTask.mRemindTime);
			}

			mAttachmentController.deleteAttachments();

			ActionManager manager = ActionManager.getInstance(mContext);
			// Queues the action asynchronously; results arrive in onActionSuccess. Clearing the
			// edit flag afterwards hides the save button.
			manager.put2FUAQ(action);
			setEditFlag(false);
		}
	}

	private void setRemind(Task task) {
		// Remind times below 10000 ms count as unset, so a time of 0 never sets an alarm.
		if (task.mRemindTime >= 10000) {
			NotificationUtils.setAlarmService(mContext, task);
		}
	}

	@Override
	public void onActionSuccess(ActionManager.UserAction action) {
		// Attachments created before the task had an id hold taskID 0 or -1. They are pointed at
		// the saved task's id through a content update.
		Task task = (Task) action.data;

		if (mTask.mAttachments != null && mTask.mAttachments.size() > 0) {
			for (Attachment attachment : mTask.mAttachments) {
				if (attachment.taskID == 0 || attachment.taskID == -1) {
					ContentValues values = new ContentValues();
					values.put("taskId", task.mId);
					Attachment.update(mContext, Attachment.CONTENT_URI,
							attachment.mId, values);
				}
			}
		}

		// Only future reminders are scheduled. A new task and an updated task both get one, since
		// saveAction cancelled the updated task's alarm.
		if (task.mRemindTime > System.currentTimeMillis()) {
			if (action.type == ActionManager.UserAction.TYPE_ACTION_TASK_SAVE_FROM_LOCAL
					|| action.type == ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL) {
				setRemind(task);
			}
		}
	}

	@Override
	public void onActionFailed(ActionManager.UserAction action) {
	}

	@Override
	public void onActionProgress(ActionManager.UserAction action, int percentage) {

	}

	@Override
	public void onActionStatus(ActionManager.UserAction action, int state) {

	}

	/**
	 * We implement this so as to dismissed popup window for attachment options.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down outside the grid's vertical span, the attachment grid drops back to
		// normal mode. For a grid at screen Y 400 with height 300, only raw Y values from 400 to
		// 700 keep the current mode. It always returns false, so it never consumes the event.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			float actionY = ev.getRawY();
			int[] position = new int[2];
			mAttachmentController.getGridView().getLocationOnScreen(position);
			float yStart = position[1];
			float yEnd = yStart
					+ mAttachmentController.getGridView().getMeasuredHeight();
			if (actionY < yStart || actionY > yEnd) {
				mAttachmentController.setAttMode(DetailAttachmentController.MODE_NORMAL);
			}
		}
		return false;
	}

	public boolean getEdited() {
		return mEdited;
	}

	public void setEditFlag(boolean editFlag) {
		// The save button appears only on a change from unedited to edited, and not in read-only
		// mode. Clearing the flag hides it. When it is visible, it reads Send if there are
		// receivers and Save otherwise, and it is made clickable, undoing the disabled look set by
		// initSaveButton.
		if (!getEdited() && editFlag) {
			mSaveButton.setVisibility((mReadOnly) ? View.GONE : View.VISIBLE);
		} else if (!editFlag) {
			mSaveButton.setVisibility(View.GONE);
		}
		mEdited = editFlag;
		if (mSaveButton.getVisibility() == View.VISIBLE) {
			int saveTextRes = mTask.getReceiversCount() > 0 ? R.string.button_send
					: R.string.save;
			mSaveButton.setText(saveTextRes);
			mSaveButton
					.setBackgroundResource(R.drawable.detail_right_button_selector);
			mSaveButton.setClickable(true);
		}
	}

	public String getSubject() {
		// Returns the text before the first newline; "Buy milk\nat store" gives "Buy milk". Text
		// with no newline is returned whole.
		String content = mContent.getText().toString();

		if (content.contains("\n")) {
			content = content.substring(0, content.indexOf("\n"));
		}
		return content;
	}

	public String getContent() {
		return mContent.getText().toString();
	}

	private void initData() {
		// Refilling the editor fires the text watcher, which ignores text equal to mTask.mContent,
		// so this refresh does not mark the task edited. Tasks opened without a TASK_ID argument
		// get focus with the cursor at the end.
		if (mTask != null) {
			mContent.setText(mTask.mContent);
			if (!mReadOnly && getBundle().getLong(TASK_ID, -1) < 0) {
				int len = mContent.getText().length();
				mContent.requestFocus();
				mContent.setSelection(len);
			}
			mRemindDisplayView.setText(TaskUtils.getRemindTime(
					mContext, mTask));

			// The member row shows the creator (or the current user when there is no creator) and
			// the first receiver not marked deleted. Each name is the nickname, or the phone when
			// there is no nickname. The two are joined only when both are non-empty.
			String owner = mTask.mCreator;
			if (TextUtils.isEmpty(owner)) {
				owner = mCurrentUser;
			}

			User user1 = User.restoreContentWithServerId(mContext, owner);
			String user1name = "";

			if (user1 != null) {
				if (!TextUtils.isEmpty(user1.mNickName)) {
					user1name = user1.mNickName;
				} else {
					user1name = user1.mPhone;
				}
			}

			String user2name = "";

			if (mTask.getReceivers().size() > 0) {

				for (final User user : mTask.getReceivers()) {
					if (user.mOperation != User.TYPE_OPERATION_DEL) {
						if (!TextUtils.isEmpty(user.mNickName)) {
							user2name = user.mNickName;
						} else {
							user2name = user.mPhone;
						}
						memberPhone = user.mPhone;
						break;
					}
				}

			}

			if (!TextUtils.isEmpty(user1name) && !TextUtils.isEmpty(user2name)) {
				user2name = user1name + MEM_SEP + user2name;
			}

			mMemberDisplayView.setText(user2name);
		}
	}

	@Override
	public CursorLoader onCreateLoader(int id, Bundle args) {
		// The args bundle always comes from onActivityCreated, which puts TASK_ID in it.
		return new Task.TaskCursorLoader(mContext, args.getLong(TASK_ID));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor leaves the screen as it is. Otherwise the row and its receivers are
		// copied into mTask, and initView runs again because the read-only state depends on
		// creator and receivers.
		if (!data.moveToFirst()) {
			return;
		}
		Task task = new Task();
		task.restore(data);
		task.mReceivers = task.getAllReceivers(mContext);

		Task.copyValue(mTask, task);
		initView();
		initData();
		initChatButton();
		initSaveButton();
		// A non-creator viewing a synced task sends a RESPONSE notify when no response flag is
		// stored yet for this user and task.
		if (!TextUtils.isEmpty(mCurrentUser) && mTask.getReceiversCount() > 0 && !TextUtils.isEmpty(mTask.mCreator)
				&& !TextUtils.isEmpty(mTask.mServerId) && !mTask.mCreator.equalsIgnoreCase(mCurrentUser)
				&& !MailPrefs.get(mContext).getResponseFlag(mCurrentUser, mTask.mServerId)) {
			HttpHelper.sendNotify(mContext,task, Notify.NOTIFY_EVENT_TYPE.RESPONSE);
		}

		// When the creator views a task whose first receiver has no chat ID, the receiver is
		// fetched by phone. Success refreshes the member row and the chat button; failure is
		// ignored.
		if (!TextUtils.isEmpty(mCurrentUser) && !TextUtils.isEmpty(mTask.mCreator) &&
				mTask.mCreator.equalsIgnoreCase(mCurrentUser) && mTask.getReceivers().size() > 0) {
			final User user = mTask.getReceivers().get(0);
			if (TextUtils.isEmpty(user.mEasemobId)) {
				UserService.getInstance(mContext).getUserInfoWithPhoneNumber(user.mPhone, new Callback<User>() {
					@Override
					public void success(User user, Response response) {
						initData();
						initChatButton();
					}

					@Override
					public void failure(RetrofitError retrofitError) {

					}
				});
			}
		}
	}

	private void initSaveButton() {
		// With no chat view, the save button is shown but not clickable, with the unclickable
		// background, until setEditFlag(true) enables it.
		if (!mChatEnableFlag) {
			mSaveButton.setVisibility(View.VISIBLE);
			mSaveButton
					.setBackgroundResource(R.drawable.detail_right_button_unclickable_bg);
			mSaveButton.setClickable(false);
			int textRes = mTask.getReceiversCount() > 0 ? R.string.button_send
					: R.string.save;
			mSaveButton.setText(textRes);
		}
	}

	@Override
	protected void reloadData() {

	}

	public String getTaskContent() {
		return mTask.mContent;
	}

	public void titleAnimOut() {
		// The background is captured once and animated through AnimationUtil. The title and
		// buttons share one out-animation whose end listener hides them; the listener is replaced
		// on each call.
		if (mActionBarBackground == null) {
			mActionBarBackground = mActionBarLayout.getBackground();
		}

		mToolBarTitle.clearAnimation();
		mButtonContainer.clearAnimation();

		AnimationUtil.getDrawableAnim(mActionBarBackground, false).start();

		ensureAnims();
		mOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mToolBarTitle.setVisibility(View.GONE);
				mButtonContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mToolBarTitle.startAnimation(mOutAnim);
		mButtonContainer.startAnimation(mOutAnim);
	}

	public void titleAnimIn() {
		// Needs the background cached by titleAnimOut. The views are made visible before the
		// in-animation starts.
		if (mActionBarBackground == null) {
			LogUtils.e(TAG, "titleAnimOut should be called before titleAnimIn");
			return;
		}
		AnimationUtil.getDrawableAnim(mActionBarBackground, true).start();
		mToolBarTitle.setVisibility(View.VISIBLE);
		mButtonContainer.setVisibility(View.VISIBLE);

		mToolBarTitle.clearAnimation();
		mButtonContainer.clearAnimation();
		ensureAnims();
		mToolBarTitle.startAnimation(mInAnim);
		mButtonContainer.startAnimation(mInAnim);
	}

	private void ensureAnims() {
		// Both animations are loaded once. fillAfter keeps each view in its final animated state.
		if (mInAnim == null) {
			mInAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_fade_in_from_right);
			mInAnim.setFillAfter(true);
		}

		if (mOutAnim == null) {
			mOutAnim = AnimationUtils.loadAnimation(mContext,
					R.anim.slide_fade_out_to_right);
			mOutAnim.setFillAfter(true);
		}
	}


	public void onScrollViewHeightAnimStart() {
		// While a scroll-view height animation runs, every layout change scrolls to the bottom. At
		// the end, the saved offset is restored smoothly.
		lastScrollViewScrollPos = mScrollView.getScrollY();
		mScrollView.addOnLayoutChangeListener(mOnScrollLayoutChangeListener);
	}

	public void onScrollViewHeightAnimEnd() {
		mScrollView.removeOnLayoutChangeListener(mOnScrollLayoutChangeListener);
		mScrollView.smoothScrollTo(mScrollView.getScrollX(), lastScrollViewScrollPos);
	}

	private View.OnLayoutChangeListener mOnScrollLayoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Reacts only when the bounds actually change, so a layout pass with the same
			// rectangle does not scroll.
			Rect rect = new Rect(left, top, right, bottom);
			Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
			if(!rect.equals(oldRect)) {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}
	};

	/**
	 * Marks unsaved changes; it is changed only through setEditFlag.
	 */
	private boolean mEdited = false;
	/**
	 * Decided in initView from the creator, receivers and current user.
	 */
	private boolean mReadOnly = false;
	private boolean mFirstStart = true;
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// A null stored content compares as "". The flag and chat update run before
			// mTask.mContent is updated. Because the flag is already set by then, initChatButton
			// takes its edited branch and removes any open chat.
			String oldContent = TextUtils.isEmpty(mTask.mContent) ? "" : mTask.mContent;
			if (!editable.toString().equals(oldContent)) {
				setEditFlag(true);
				initChatButton();
				mTask.mContent = editable.toString();
			}
		}
	};

}
