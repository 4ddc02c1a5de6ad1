/*
 * Inflates a row for one sub-task: a check box or add icon, the content text, an optional receiver
 * and time line, and a more button. fillData stores the caller's data object and applies it
 * through the update helpers. Clicks on the check box, more button or content area become action
 * codes, passed with that same object to the registered callback. Ticking the check box flips the
 * stored finished flag before the callback runs, so the caller sees the new value.
 */
package com.velberia.lighting.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

/**
 * 展示会议子项的自定义view
 */
public class ConferenceSubTaskItemView extends RelativeLayout implements View.OnClickListener {

    /**
     * Codes passed to onTriggerAction; onClick produces only CLICK_ITEM, CHECK and MORE.
     */
    public static final int ACTION_TYPE_CLICK_ITEM = 1;
    public static final int ACTION_TYPE_CHECK = 2;
    public static final int ACTION_TYPE_MORE = 3;
    public static final int ACTION_TYPE_DELETE = 4;

    private Context mContext;

    private ImageView mAddImage;
    private ImageView mCheckBox;
    private TextView mContentText;
    private TextView mTimeInfo;
    private TextView mReceiverInfo;
    private ImageView mMoreImage;
    private View mMoreInfoArea;
    private View mContentContainer;

    /**
     * Starts with defaults so updateBackgroundResource and onClick work before the first fillData.
     */
    private ConferenceSubTaskItemViewData mData = new ConferenceSubTaskItemViewData();
    /**
     * Content text colors: the hint color for finished items, very_black otherwise.
     */
    private int mDoneContentColor;
    private int mUnDoneContentColor;
    private ConferenceSubTaskItemViewCallBack mCallBack;

    public ConferenceSubTaskItemView(Context context) {
        super(context);
        initView(context);
    }

    public ConferenceSubTaskItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ConferenceSubTaskItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setCallBack(ConferenceSubTaskItemViewCallBack callBack) {
        mCallBack = callBack;
    }

    private void initView(Context context) {
        mContext = context;
        View.inflate(mContext, R.layout.conference_sub_task_item_layout, this);
        mAddImage = (ImageView) findViewById(R.id.item_add);
        mCheckBox = (ImageView) findViewById(R.id.item_choose);
        mContentText = (TextView) findViewById(R.id.item_content);
        mTimeInfo = (TextView) findViewById(R.id.item_time);
        mReceiverInfo = (TextView) findViewById(R.id.item_receiver);
        mMoreImage = (ImageView) findViewById(R.id.item_more_setting_btn);
        mMoreInfoArea = findViewById(R.id.item_more_info_area);
        mContentContainer = findViewById(R.id.content_inner_layout);
        mUnDoneContentColor = getResources().getColor(R.color.very_black);
        mDoneContentColor = getResources().getColor(R.color.title_hint_text_color);
    }

    /**
     * Keeps a reference to data rather than a copy, so later toggles in onClick change the
     * caller's object; a null argument leaves the view unchanged. Editable state is applied before
     * checkable state, so the check box's enabled flag comes from checkable alone.
     */
    public void fillData(ConferenceSubTaskItemViewData data) {
        if (data != null) {
            mData = data;
            updateBackgroundResource(data.backgroundResource);
            markDone(data.finished, false);
            mContentText.setText(data.content);
            updateEmptyState();
            updateMoreInfoArea();
            updateEditableState();
            updateCheckableState();
        }
    }

    /**
     * Also records the resource in the stored data, keeping it in step with what is shown.
     */
    public void updateBackgroundResource(int res) {
        mData.backgroundResource = res;
        mContentContainer.setBackgroundResource(res);
    }

    /**
     * An empty row shows the add icon in place of the check box.
     */
    private void updateEmptyState() {
        mAddImage.setVisibility(mData.isEmpty ? VISIBLE : GONE);
        mCheckBox.setVisibility(mData.isEmpty ? GONE : VISIBLE);
    }

    /**
     * The selected state drives the check box image, and the text color follows the same flag.
     */
    public void markDone(boolean isDone, boolean withAnimation) {
        mCheckBox.setSelected(isDone);
        // TODO: modify it with anmation if necessary
        mContentText.setTextColor(isDone ? mDoneContentColor : mUnDoneContentColor);
    }

    private void updateMoreInfoArea() {
        // The info line hides only when both receiver and time are empty; with one set, the
        // other's view shows an empty string.
        if (TextUtils.isEmpty(mData.receiver) && TextUtils.isEmpty(mData.timeString)) {
            mMoreInfoArea.setVisibility(GONE);
        } else {
            mMoreInfoArea.setVisibility(VISIBLE);
            mReceiverInfo.setText(mData.receiver);
            mTimeInfo.setText(mData.timeString);
        }
    }

    /**
     * A disabled check box receives no clicks, so a non-checkable row never reports
     * ACTION_TYPE_CHECK even though its listener is set.
     */
    private void updateCheckableState() {
        if (mData.checkable) {
            CommonUtil.setImageTouchColorFade(mCheckBox);
            mCheckBox.setEnabled(true);
        } else {
            mCheckBox.setEnabled(false);
        }
    }

    /**
     * When not editable, the touch fade is removed and the more button and content area stop
     * reporting clicks; updateCheckableState, run next, can add the fade back to the check box.
     */
    private void updateEditableState() {
        if (mData.editable) {
            CommonUtil.setImageTouchColorFade(mCheckBox);
            CommonUtil.setImageTouchColorFade(mMoreImage);
        } else {
            mCheckBox.setOnTouchListener(null);
            mMoreImage.setOnTouchListener(null);
        }
        mCheckBox.setOnClickListener(this);
        mMoreImage.setOnClickListener(mData.editable ? this : null);
        mMoreImage.setVisibility(mData.editable ? VISIBLE : GONE);
        mContentContainer.setClickable(mData.editable);
        mContentContainer.setOnClickListener(mData.editable ? this : null);
    }

    @Override
    public void onClick(View v) {
        int actionType = -1;
        // With no callback set, clicks do nothing at all, including the check toggle.
        if (v != null && mCallBack != null) {
            switch (v.getId()) {
                case R.id.item_choose:
                    actionType = ACTION_TYPE_CHECK;
                    // Toggled before the callback so the data passed along already holds the new
                    // state.
                    mData.finished = !mData.finished;
                    markDone(mData.finished, true);
                    break;
                case R.id.item_more_setting_btn:
                    actionType = ACTION_TYPE_MORE;
                    break;
                case R.id.content_inner_layout:
                    actionType = ACTION_TYPE_CLICK_ITEM;
                    break;
                default:
                    break;
            }
            if (actionType != -1) {
                mCallBack.onTriggerAction(this, actionType, mData);
            }
        }
    }

    /**
     * 用来控制子项视图状态的对象
     */
    public static class ConferenceSubTaskItemViewData {
        /**
         * 是否是空状态（即什么内容都没填写）
         */
        public boolean isEmpty = true;
        /**
         * 是否已完成（打勾）
         */
        public boolean finished = false;
        /**
         * 是否可以编辑
         */
        public boolean editable = true;
        /**
         * 是否可以勾选
         */
        public boolean checkable = true;
        /**
         * 主题内容
         */
        public String content = "";
        /**
         * 执行人
         */
        public String receiver = "";
        /**
         * 截止日期
         */
        public String timeString = "";
        /**
         * 当前的背景样式
         */
        public int backgroundResource = R.drawable.list_item_middle_bg;
    }

    /**
     * Receives the row, the action code and the row's live data object.
     */
    public interface ConferenceSubTaskItemViewCallBack {
        void onTriggerAction(ConferenceSubTaskItemView itemView, int actionType,
                             ConferenceSubTaskItemViewData data);
    }
}
