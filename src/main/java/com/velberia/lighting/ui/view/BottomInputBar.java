/*
 * A LinearLayout that inflates a bottom input row and turns typed text into Task records, with
 * nested dialog classes. Text leaves the EditText by one of two paths: the Enter key or the send
 * view go through saveNewTask, which builds and saves a Task, and the new-task icon passes the
 * text to UiUtilities.startNewTask. Both paths then clear the field. A TextWatcher swaps the
 * record icon for the send view as the field fills or empties, and onLayout posts a delayed check
 * that shows an optional cover view when the bar is pushed well above the display bottom.
 * BaseDialog and LoadingDialog size their windows in show() from the display's shorter side minus
 * a resource margin; AppUpdateDialog changes that width rule, and LoadingDialog ties a rotation
 * animation to show and dismiss.
 */
package com.velberia.lighting.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BottomInputBar extends LinearLayout {

    private TextView mSend;
    private EditText mContent;
    private ImageView mRecord;
    private ImageView mNewTask;
    private Context mContext;
    /**
     * Holds this bar so the Runnable posted in onLayout can reach it, since inside that anonymous
     * class "this" is the Runnable.
     */
    private BottomInputBar mBar;
    /**
     * Null until setCoverView is called; onLayout skips the whole cover check while it is null.
     */
    private View mCoverView;

    public BottomInputBar(Context context) {
        super(context);
        initView(context);
    }

    public BottomInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BottomInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor calls this. inflate attaches the layout's views as children of this bar,
     * so the findViewById lookups below find them. initListeners must run after the lookups
     * because it dereferences every looked-up view.
     */
    private void initView(Context context) {
        mContext = context;
        inflate(mContext, R.layout.bottom_input_bar, this);
        mSend = (TextView) findViewById(R.id.bottom_bar_send);
        mRecord = (ImageView) findViewById(R.id.bottom_bar_record);
        mContent = (EditText) findViewById(R.id.bottom_bar_content);
        mNewTask = (ImageView) findViewById(R.id.bottom_bar_new);
        mBar = this;
        initListeners();
    }

    /**
     * coverView must not be null, since a click listener is set on it at once; tapping it passes
     * the EditText's sibling cover to CommonUtil.hideKeyboard.
     */
    public void setCoverView(View coverView) {
        mCoverView = coverView;
        mCoverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(mCoverView);
            }
        });
    }

    private void initListeners() {
        // The event's action is not checked, so this runs for both key down and key up. On key
        // down with text, addNewTask clears the field; on the following key up the length is 0 and
        // false is returned. Returning true consumes the event, so the EditText does not also
        // handle that Enter press.
        mContent.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && mContent.getText().length() > 0) {
                    CommonUtil.hideKeyboard(mContent);
                    addNewTask();
                    return true;
                }
                return false;
            }
        });
        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The record icon is shown exactly when the send view is hidden. Example: typing
                // "a" into an empty field gives length 1, so the record icon goes GONE; send was
                // GONE, so it becomes VISIBLE and gets the enter animation. Typing "b" next
                // changes nothing, because send is already VISIBLE.
                int visibility = s.length() > 0 ? View.VISIBLE : View.GONE;
                if (visibility == View.VISIBLE) {
                    mRecord.setVisibility(View.GONE);
                } else {
                    mRecord.setVisibility(View.VISIBLE);
                }
                if (mSend.getVisibility() != visibility) {
                    mSend.setVisibility(visibility);
                    // The cover animation is skipped when one is already attached to the send
                    // view, so a quick type-then-erase does not stack a second animation.
                    if (mSend.getAnimation() == null) {
                        Utility.setCoverAnim(
                                mSend,
                                s.length() > 0 ? R.anim.slide_right_enter
                                        : R.anim.slide_right_exit);
                    }
                }
            }
        });
        // Unlike the Enter key path, there is no length check here; saveNewTask itself returns
        // early on empty text.
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(mContent);
                addNewTask();
            }
        });
        // The current text, which may be empty, goes to UiUtilities.startNewTask with 0 as its
        // second argument. setText(null) then empties the field, and the watcher above hides the
        // send view again.
        mNewTask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String taskContent = mContent.getText().toString();
                CommonUtil.hideKeyboard(mContent);
                UiUtilities.startNewTask(mContext, 0, taskContent);
                mContent.setText(null);
            }
        });
    }

    /**
     * Saving must come first because saveNewTask reads the field; clearing it first would make
     * saveNewTask see empty text and return without saving.
     */
    private void addNewTask() {
        saveNewTask();
        mContent.setText("");
    }

    /**
     * Millisecond durations: ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000.
     */
    private final long ONE_HOUR = 60 * 60 * 1000L;
    private final long ONE_DAY = 24 * ONE_HOUR;
    private final int MIN_KEYBOARD_HEIGHT = 100;

    @SuppressWarnings("unused")
    private void setRemind(Task info) {
        if (info.mRemindTime >= ONE_HOUR / 360) {
            Bundle extras = new Bundle();
            extras.putLong("_id", info.mId);
            extras.putString("title", info.getTitle());
            extras.putString("content", info.mContent);
            extras.putBoolean("notification_enable", true);
            extras.putBoolean("widget_enable", true);
            if (TextUtils.isEmpty(info.mRepeat)) {
                NotificationUtils
                        .setAlarmService(mContext, info.mRemindTime, false, 0l,
                                extras);
            }
        }
    }

    /**
     * Nothing is saved when the text is empty or is exactly a single newline. Otherwise the full
     * text becomes both the title and the content, the task is marked Task.SYNC_ADD, and the
     * creator is the latest user server id from MailPrefs.
     */
    private void saveNewTask() {
        String content = mContent.getText().toString();
        if (TextUtils.isEmpty(content) || content.equalsIgnoreCase("\n")) {
            return;
        }
        Task info = new Task();
        info.setTitle(mContent.getText().toString());
        info.mContent = mContent.getText().toString();
        info.mCreateTime = System.currentTimeMillis();
        info.mCreateTime = System.currentTimeMillis();
        info.mSyncFlag = Task.SYNC_ADD;
        info.mCreator = MailPrefs.get(mContext).getLatestUserServerID();
        info.save(mContext);
    }

    /**
     * Focus is cleared after the keyboard is hidden, so the field no longer holds the cursor.
     */
    public void closeKeyPad() {
        CommonUtil.hideKeyboard(mContent);
        mContent.clearFocus();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Each layout pass posts a fresh check 200 ms later, so the bar's bottom is read after
        // layout has settled rather than during this pass.
        if (mCoverView != null) {
            // Show the cover view while the bar is pushed up far enough (soft keyboard open).
            mCoverView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // mContext must be an Activity here; any other Context makes this cast throw
                    // when the Runnable runs.
                    Display display = ((Activity) mContext).getWindowManager()
                            .getDefaultDisplay();
                    int height = display.getHeight();
                    int myBottom = mBar.getBottom();
                    myBottom = height - myBottom;
                    // The gap is the distance from the bar's bottom to the display's bottom.
                    // Example: with a display height of 1920 and the bar bottom at 1000, the gap
                    // is 920, which is above 640, so the cover is shown. With the bar bottom at
                    // 1900 the gap is 20, so the cover is hidden.
                    if (myBottom > height / 3) {
                        mCoverView.setVisibility(View.VISIBLE);
                    } else {
                        mCoverView.setVisibility(View.GONE);
                    }
                }
            }, 200);
        }
        // The parent layout still runs on every pass, whether or not a cover view is set.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * A single no-argument hook; WifiConnectedCallback adds no members of its own beyond call().
     */
    public static interface Callback {
        public void call();
    }

    public static interface WifiConnectedCallback extends Callback {
        ;
    }

    /**
     * Base settings-style dialog. Its child views are looked up only in onCreate, which runs on
     * the first show() or create(). Setters that null-check do nothing before then, and the
     * others, such as setCustomView or setTitile(String), need onCreate to have run first.
     */
    public static class BaseDialog extends Dialog {

        private TextView mTitleTextView;

        private EditText mEditText;

        private Button mPositive;

        private Button mNegative;

        private TextView mMessage;

        private LinearLayout mDialogButtonPanel;

        private View mCenterLine, mContainDivider;

        private TextWatcher mTextWatcher;

        private View titleLayout;

        private ViewGroup mContainer;

        /**
         * Every constructor calls init, which replaces this default with the dimension resource
         * before the dialog is shown.
         */
        private static final int DEFAULT_MARG_DISMENS = 50;

        private static final int EDITTEXT_MAX_LENTH = 80;

        protected int margDismens = DEFAULT_MARG_DISMENS;

        private View mButtonPanel, mMessageDivider;

        /**
         * Character cap enforced by the restriction watcher; it is protected so subclasses can
         * change it before the watcher runs.
         */
        protected int editTextMaxLenth = EDITTEXT_MAX_LENTH;

        private View root;

        public View getRootView() {
            return root;
        }

        public BaseDialog(Context context, int theme) {
            super(context, theme);
            init(context);
        }

        public BaseDialog(Context context, boolean cancelable,
                OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            init(context);
        }

        /**
         * Uses the SettingsDialog style; init runs once through the chained constructor and once
         * more here.
         */
        public BaseDialog(Context context) {
            this(context, R.style.SettingsDialog);
            init(context);
        }

        /**
         * getDimension returns pixels as a float, and the cast truncates them, so 24.75 becomes
         * 24.
         */
        protected void init(Context context) {
            margDismens = (int) context.getResources().getDimension(
                    R.dimen.dialog_margin_screen_dp);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings_dialog_layout);

            titleLayout = findViewById(R.id.title_layout);
            mContainer = (ViewGroup) findViewById(R.id.container);
            mTitleTextView = (TextView) findViewById(R.id.title);
            mEditText = (EditText) findViewById(R.id.edit);
            mPositive = (Button) findViewById(R.id.dialog_button_ok);
            mNegative = (Button) findViewById(R.id.dialog_button_cancel);
            mMessage = (TextView) findViewById(R.id.mention_message);

            // Plain text with each word capitalised; this applies even when the edit field is
            // later hidden.
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mCenterLine = findViewById(R.id.center_line);
            mContainDivider = findViewById(R.id.dialog_container_divider);
            mButtonPanel = findViewById(R.id.dialog_button_panel);
            mDialogButtonPanel = (LinearLayout) findViewById(R.id.dialog_button_panel);
            root = findViewById(R.id.root);
        }

        /**
         * Shows the caller's view in the container and hides both the edit field and the message,
         * so only the custom content appears.
         */
        public void setCustomView(View view) {
            mContainer.addView(view);
            mContainer.setVisibility(View.VISIBLE);
            mEditText.setVisibility(View.GONE);
            mMessage.setVisibility(View.GONE);
        }

        /**
         * Each setMessage overload also makes the message visible, since the message may start
         * hidden in the layout.
         */
        public void setMessage(int resId) {
            if (mMessage != null) {
                mMessage.setText(resId);
                mMessage.setVisibility(View.VISIBLE);
            }
        }

        public void setMessage(String message) {
            if (mMessage != null) {
                mMessage.setText(message);
                mMessage.setVisibility(View.VISIBLE);
            }
        }

        public void setMessage(CharSequence message) {
            if (mMessage != null) {
                mMessage.setText(message);
                mMessage.setVisibility(View.VISIBLE);
            }
        }

        public void setTitile(int resId) {
            if (mTitleTextView != null) {
                mTitleTextView.setText(resId);
            }
        }

        /**
         * Null or empty titles are ignored and leave the previous title in place.
         */
        public void setTitile(String title) {
            if (!TextUtils.isEmpty(title)) {
                mTitleTextView.setText(title);
            }
        }

        /**
         * Empty text is ignored. Otherwise the cursor is moved to the end and the field is shown,
         * but no length or character restriction is installed; setEditVisible(true) does that.
         */
        public void setEdit(String edit) {
            if (!TextUtils.isEmpty(edit)) {
                mEditText.setText(edit);
                mEditText.setSelection(mEditText.getText().length());
                mEditText.setVisibility(View.VISIBLE);
            }
        }

        public void setEditVisible(boolean isVisible) {
            if (isVisible) {
                mEditText.setVisibility(View.VISIBLE);
                setEditRestriction(true);
            } else {
                mEditText.setVisibility(View.GONE);
                setEditRestriction(false);
            }
        }

        /**
         * The watcher is built once and kept in mTextWatcher, so the false branch can remove the
         * same instance it added.
         */
        public void setEditRestriction(boolean required) {
            if (required) {
                if (mTextWatcher == null) {
                    mTextWatcher = new TextWatcher() {
                        int editEnd;

                        private int textCount;

                        @Override
                        public void afterTextChanged(Editable s) {
                            // textCount is the field length recorded in onTextChanged. Example:
                            // with a cap of 80 and 85 characters typed with the cursor at 85,
                            // characters 80 to 85 are deleted, leaving 80. If the cursor is at 50
                            // instead, characters from 80 to textCount are deleted. The cursor
                            // then goes to the end and a toast reports the overlength.
                            if (textCount > editTextMaxLenth) {
                                editEnd = mEditText.getSelectionEnd();
                                if (editEnd > editTextMaxLenth) {
                                    s.delete(editTextMaxLenth, editEnd);
                                } else {
                                    s.delete(editTextMaxLenth, textCount);
                                }
                                mEditText.setSelection(mEditText.length());
                                Utility.showToast(getContext(),
                                        R.string.string_overlength, 0);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {
                        }

                        // Removes forbidden characters as they arrive. Example: typing "/" after
                        // "a" gives "a/", which is filtered to "a"; setText re-enters this
                        // callback with the filtered text, which no longer changes, and the cursor
                        // is placed at 1, where the change began.
                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                            textCount = before + count;
                            String editable = mEditText.getText().toString();
                            String str = stringFilter(editable);
                            if (!editable.equals(str)) {
                                mEditText.setText(str);
                                mEditText.setSelection(start);
                                Utility.showToast(getContext(),
                                        R.string.special_character_error, 0);
                            }

                            // The final value is the field's length after any filtering; this is
                            // the figure afterTextChanged compares against the cap.
                            textCount = mEditText.length();
                        }
                    };
                }
                if (mEditText != null) {
                    mEditText.addTextChangedListener(mTextWatcher);
                }
            } else {
                if (mTextWatcher != null) {
                    mEditText.removeTextChangedListener(mTextWatcher);
                }
            }
        }

        /**
         * Strips each of / : * ? < > | " and newline and tab; in the class, \: is an escaped
         * colon, not a backslash. Example: "a:b?c" becomes "abc". The pattern is compiled on every
         * call.
         */
        public static String stringFilter(String str)
                throws PatternSyntaxException {
            String regEx = "[/\\:*?<>|\"\n\t]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            return m.replaceAll("");
        }

        /**
         * No null check: this needs onCreate to have run. The title overloads below skip silently
         * when the button is not yet looked up.
         */
        public void setPositveClickListener(View.OnClickListener listener) {
            mPositive.setOnClickListener(listener);
        }

        public void setPositveClickListener(int titleRes,
                View.OnClickListener listener) {
            if (mPositive != null) {
                mPositive.setText(titleRes);
                mPositive.setOnClickListener(listener);
            }
        }

        public void setPositveClickListener(String title,
                View.OnClickListener listener) {
            if (mPositive != null) {
                mPositive.setText(title);
                mPositive.setOnClickListener(listener);
            }
        }

        public void setNegativeClickListener(View.OnClickListener listener) {
            mNegative.setOnClickListener(listener);
        }

        public void setNegativeClickListener(int titleRes,
                View.OnClickListener listener) {
            if (mNegative != null) {
                mNegative.setText(titleRes);
                mNegative.setOnClickListener(listener);
            }
        }

        public void setNegativeClickListener(String title,
                View.OnClickListener listener) {
            if (mNegative != null) {
                mNegative.setText(title);
                mNegative.setOnClickListener(listener);
            }
        }

        /**
         * Leaves the positive button alone in the panel: the negative button and the centre
         * divider are hidden, and the positive button takes the single-button background.
         */
        public void setNegativeButtonDismiss() {
            if (mNegative != null) {
                mNegative.setVisibility(View.GONE);
            }
            if (mCenterLine != null) {
                mCenterLine.setVisibility(View.GONE);
            }
            if (mPositive != null) {
                mPositive.setBackgroundResource(R.drawable.settings_button_single_drawable);
            }

        }

        /**
         * Mirrors setNegativeButtonDismiss: the negative button is kept alone with the
         * single-button background.
         */
        public void setPositveButtonDismiss() {
            if (mPositive != null) {
                mPositive.setVisibility(View.GONE);
            }
            if (mCenterLine != null) {
                mCenterLine.setVisibility(View.GONE);
            }
            if (mNegative != null) {
                mNegative.setBackgroundResource(R.drawable.settings_button_single_drawable);
            }

        }

        /**
         * Hides the button panel and its dividers, leaving only the title and content.
         */
        public void setButtonPanelDismiss() {
            if (mButtonPanel != null) {
                mButtonPanel.setVisibility(View.GONE);
            }
            if (mMessageDivider != null) {
                mMessageDivider.setVisibility(View.GONE);
            }
            if (mCenterLine != null) {
                mCenterLine.setVisibility(View.GONE);
            }
            if (mContainDivider != null) {
                mContainDivider.setVisibility(View.GONE);
            }
        }

        public void setContainDividerDismiss() {
            if (mContainDivider != null) {
                mContainDivider.setVisibility(View.GONE);
            }
        }

        /**
         * The width is applied after super.show(), so it is set on the window of the dialog being
         * shown.
         */
        public void show() {
            super.show();
            onShow();
        }

        /**
         * Uses the shorter display side so the width is the same in either orientation. Example:
         * 1080x1920 with a 60 px margin gives a width of 1020.
         */
        public void onShow() {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager mWindowManager = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = Math.min(dm.widthPixels, dm.heightPixels) - margDismens;
            getWindow().setAttributes(lp);

        }

        public EditText getmEditText() {
            return mEditText;
        }

        public EditText getEditText() {
            return mEditText;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public TextView getMessageTextView() {
            return this.mMessage;
        }

        public Button getPostiveButton() {
            return mPositive;
        }

        public Button getNegativeButton() {
            return mNegative;
        }

        public void setPositiveButtonText(int resid) {
            mPositive.setText(resid);
        }

        public void setNegativeButtonText(int resid) {
            mNegative.setText(resid);
        }

        public void setNoButton() {
            mDialogButtonPanel.setVisibility(View.GONE);
        }

        public void setTitleDismiss() {
            titleLayout.setVisibility(View.GONE);
        }

        /**
         * The null check comes first, so isDestroyed is only reached for a non-null activity;
         * isDestroyed is called only on API 17 and above.
         */
        public static boolean isUnableToShow(Activity mActivity) {
            boolean unableToShow = false;
            if (mActivity == null || mActivity.isFinishing()) {
                unableToShow = true;
            }
            if (!unableToShow && (Build.VERSION.SDK_INT >= 17)
                    && (unableToShow || mActivity.isDestroyed())) {
                unableToShow = true;
            }
            return unableToShow;
        }

        /**
         * Takes effect on the next show(), since onShow reads margDismens each time.
         */
        public void setMargDimension(int marg) {
            margDismens = marg;
        }
    }

    /**
     * Same dialog as BaseDialog except for how its window width is chosen.
     */
    public static class AppUpdateDialog extends BaseDialog {

        public AppUpdateDialog(Context context, boolean cancelable,
                OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public AppUpdateDialog(Context context, int theme) {
            super(context, theme);
        }

        public AppUpdateDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Overrides the BaseDialog rule that BaseDialog.show() calls. Example: in landscape at
         * 1920x1080 the width is 960, half the display width; in portrait at 1080x1920 with a 60
         * px margin it is 1020.
         */
        public void onShow() {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (dm.widthPixels > dm.heightPixels) {
                lp.width = dm.widthPixels / 2;
            } else {
                lp.width = Math.min(dm.widthPixels, dm.heightPixels)
                        - margDismens;
            }
            getWindow().setAttributes(lp);
        }
    }

    /**
     * A standalone Dialog, not a BaseDialog, whose layout holds a single image that spins while
     * the dialog is shown.
     */
    public static class LoadingDialog extends Dialog {

        private ImageView mImage;

        private Animation operatingAnim;

        private static final int EDITTEXT_MAX_LENTH = 80;

        private static final int DEFAULT_MARG_DISMENS = 50;

        protected int margDismens = DEFAULT_MARG_DISMENS;

        public LoadingDialog(Context context, int theme) {
            super(context, theme);
            init(context);
        }

        public LoadingDialog(Context context, boolean cancelable,
                OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            init(context);
        }

        public LoadingDialog(Context context) {
            this(context, R.style.SettingsDialog);
            init(context);
        }

        protected void init(Context context) {
            margDismens = (int) context.getResources().getDimension(
                    R.dimen.dialog_margin_screen_dp);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.loading_dialog_layout);
            mImage = (ImageView) findViewById(R.id.image);
        }

        /**
         * Loads a fresh animation on each call. The linear interpolator keeps the speed constant,
         * and fillAfter keeps the final frame. This does nothing before onCreate has found mImage.
         */
        public void startRotate() {
            operatingAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.tip);
            operatingAnim.setInterpolator(new LinearInterpolator());
            operatingAnim.setFillAfter(true);
            if (mImage != null)
                mImage.startAnimation(operatingAnim);
        }

        /**
         * The animation is cleared only when one was loaded and has already started.
         */
        public void stopRotate() {
            if (operatingAnim != null && mImage != null) {
                if (operatingAnim.hasStarted())
                    mImage.clearAnimation();
            }
        }

        /**
         * Sizes the window like BaseDialog, then starts the rotation through onShow.
         */
        public void show() {
            super.show();
            onShow();
        }

        public void onShow() {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager mWindowManager = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = Math.min(dm.widthPixels, dm.heightPixels) - margDismens;
            getWindow().setAttributes(lp);
            startRotate();
        }

        /**
         * Stops the rotation after dismissing, so the animation does not keep running on a hidden
         * dialog.
         */
        public void dismiss() {
            super.dismiss();
            onDismiss();
        }

        public void onDismiss() {
            stopRotate();
        }
    }

}
