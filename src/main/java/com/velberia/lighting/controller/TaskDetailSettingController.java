/*
 * Drives the date, time, repeat and remind-type controls of a task detail screen and turns the
 * user's choices into timestamps and a repeat string. Care tasks get three reminder slots that are
 * edited in a popup 12-hour picker. Other task types use one inline 24-hour picker and a
 * remind-type row. The chosen day lives in the mEnd fields, which the date picker callback sets.
 * Every returned time places a slot's hour and minute on that day. Callers read the result through
 * getEndDate, getReminderDate, getReminderDates and getRepeatMode.
 */
package com.velberia.lighting.controller;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.Task.TaskType;
import com.velberia.lighting.model.RemindTypeModel;
import com.velberia.lighting.model.RepeatModel;
import com.velberia.lighting.ui.view.AskDialog;
import com.velberia.lighting.ui.view.HorizontalTypeSelector;
import com.velberia.lighting.ui.view.calendar.TimePickerView;
import com.velberia.lighting.ui.view.calendar.TodoDatePicker;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.simonvt.timepicker.TimePicker;

/**
 * Registered as the listener for the date picker, for its own slot, delete and tag views, and for
 * both horizontal selectors, so the overridden callbacks below are where the user's edits land.
 */
public class TaskDetailSettingController implements TodoDatePicker.IDateChangedListener,
        View.OnClickListener, HorizontalTypeSelector.OnItemClickListener {

    private TodoDatePicker mTodoDatePicker;
    private TextView mMonthYearText;
    private TextView mDateTextView;

    private View mCareTaskView;
    private ImageView mReminder;
    private View mCommonTaskView;
    private TimePickerView mTimePicker;
    private TextView mReminderTime;
    private TextView mReminderTime2;
    private TextView mReminderTime3;
    private ImageView mReminderTimeDelete;
    private ImageView mReminderTime2Delete;
    private ImageView mReminderTime3Delete;
    /**
     * Looked up only for non-care tasks; a visible cover marks the inline reminder as removed, and
     * getReminderDate returns 0 while it shows.
     */
    private View mTimePickerDelete;
    private View mTimePickerCover;

    private TextView mMemoryModeTag;

    /**
     * Found only in the care layout; it is shown and animated behind the popup picker.
     */
    private View mShade;
    private AppCompatActivity mActivity;
    /**
     * The three care reminder slots as epoch milliseconds; -1 marks an empty slot, and the display
     * and result code treat any value of 0 or less as no time. For non-care tasks only mTime is
     * used, fed by the inline picker.
     */
    private long mTime = -1;
    private long mTime2 = -1;
    private long mTime3 = -1;
    /**
     * Which slot the popup picker writes to, 1, 2 or 3; onClick sets it just before calling
     * showTimePicker.
     */
    private int mEditingTimeSlot;
    private View mRootView;
    private HorizontalTypeSelector mLoopTypeSelector;
    private PopupWindow mTimeListPicker;
    private Animation mShowAnimation;
    private Animation mDismissAnimation;
    private Task mTask;
    /**
     * Selected date and time parts in java.util.Date terms, except that the year is the full year
     * rather than the offset from 1900; mEndMonth is 0-based. mEndMinute stays 0 for care tasks
     * until a picker sets it.
     */
    private int mEndHour;
    private int mEndYear;
    private int mEndMonth;
    private int mEndDay;
    private int mEndMinute;

    /**
     * Set at load only for non-care tasks.
     */
    private RemindTypeModel mRemindTypeModel;

    /**
     * Stays null for a care task with an empty stored repeat until the user picks one, which makes
     * getRepeatMode return null.
     */
    private RepeatModel mRepeatModel;

    private HorizontalTypeSelector mRemindTypeSelector;

    /**
     * initAnimation must follow initView because it reads mShade, and initData must come last
     * because it fills the date picker, labels and selectors that initView looked up.
     */
    public TaskDetailSettingController(View parent, AppCompatActivity activity, Task task) {
        mActivity = activity;
        mRootView = parent;
        mTask = task;
        initView();
        initAnimation();
        initData();
    }

    /**
     * Returns true when the back press was used to close the open popup picker, so the caller
     * should not handle it further; otherwise returns false.
     */
    public boolean onBackPressed() {
        if (mTimeListPicker != null && mTimeListPicker.isShowing()) {
            mTimeListPicker.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Builds the show and dismiss pair once; showTimePicker and the popup's dismiss listener
     * replay them on mShade.
     */
    private void initAnimation() {
        mDismissAnimation = UiUtilities.createDismissAnimation(mShade);
        mShowAnimation = UiUtilities.createShowAnimation(mShade);
    }

    /**
     * Opens the popup picker over the shade for the slot in mEditingTimeSlot, first dismissing a
     * popup still showing. Picked times are combined with the selected day through getCurrentTime,
     * so slot values sit on the date chosen in the calendar.
     */
    private void showTimePicker() {
        if (mTimeListPicker != null && mTimeListPicker.isShowing()) {
            mTimeListPicker.dismiss();
        }
        mShade.setVisibility(View.VISIBLE);
        mShade.startAnimation(mShowAnimation);
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_time_picker, null);
        final TimePickerView timePicker = (TimePickerView) view.findViewById(R.id.time_picker);
        TextView save = (TextView) view.findViewById(R.id.save);
        // Save reads the picker again, so a time the user never scrolled is still written to the
        // slot.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mEndHour = timePicker.getCurrentHour();
                mEndMinute = timePicker.getCurrentMinute();
                // mEditingTimeSlot is 1, 2 or 3 for the slot tapped; any other value writes nothing.
                if (mEditingTimeSlot == 1) {
                    mTime = getCurrentTime();
                } else if (mEditingTimeSlot == 2) {
                    mTime2 = getCurrentTime();
                } else if (mEditingTimeSlot == 3) {
                    mTime3 = getCurrentTime();
                }
                // updateTimeUi redraws all three labels and the clock icon from the slot fields;
                // dismissing then runs the shade's dismiss animation through the listener.
                updateTimeUi();
                mTimeListPicker.dismiss();
            }
        });

        timePicker.setIs24HourView(false);
        // Every scroll stores the time into the slot chosen by mEditingTimeSlot. Save only refreshes
        // the labels and closes.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHour = timePicker.getCurrentHour();
                mEndMinute = timePicker.getCurrentMinute();
                switch (mEditingTimeSlot) {
                    case 1:
                        mTime = getCurrentTime();
                        break;
                    case 2:
                        mTime2 = getCurrentTime();
                        break;
                    case 3:
                        mTime3 = getCurrentTime();
                        break;
                }
            }
        });
        // The PopupWindow is built once and reused. Its width is fixed at first use to 80% of the
        // root view's width; for example, a 1080 px root gives 864 px.
        if (mTimeListPicker == null) {
            mTimeListPicker = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            mTimeListPicker.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            mTimeListPicker.setOutsideTouchable(true);
            mTimeListPicker.setWidth((int) (mRootView.getWidth() * 0.8));
            mTimeListPicker.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    mShade.startAnimation(mDismissAnimation);
                }
            });
        }

        // With focus, outside touches and a background set, a touch outside or the back key closes
        // the popup instead of reaching the screen below.
        mTimeListPicker.setFocusable(true);
        mTimeListPicker.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
    }

    /**
     * Sets up the inline 24-hour picker, the remind-type row and the full repeat list for non-care
     * tasks, with the cover hidden, meaning a reminder is set. onClickItem maps selector positions
     * straight to enum ordinals, so the display name arrays must follow enum order.
     */
    private void initCommonTaskView() {
        mTimePicker = (TimePickerView) mRootView.findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
        mTimePickerDelete = mRootView.findViewById(R.id.reminder_delete);
        mTimePickerDelete.setOnClickListener(this);
        mTimePickerCover = mRootView.findViewById(R.id.reminder_cover);
        mTimePickerCover.setVisibility(View.GONE);

        mCommonTaskView.setVisibility(View.VISIBLE);

        mCareTaskView.setVisibility(View.GONE);

        UiUtilities.setVisibilitySafe(mRootView, R.id.remind_type_container, View.VISIBLE);
        mRemindTypeSelector = (HorizontalTypeSelector)
                mRootView.findViewById(R.id.reminder_type_selector);
        mRemindTypeSelector.setTypeStrings(Arrays.asList(RemindTypeModel.getDisplayNames(mActivity)));
        mRemindTypeSelector.setOnItemClickListener(this);

        mLoopTypeSelector.setTypeStrings(Arrays.asList(RepeatModel.getDisplayNames(mActivity)));
        mLoopTypeSelector.setOnItemClickListener(this);
        mMemoryModeTag = (TextView) mRootView.findViewById(R.id.memory_mode_tag);
        mMemoryModeTag.setOnClickListener(this);
        // setFlags replaces every paint flag and so clears anti-aliasing, which the next line
        // turns back on.
        mMemoryModeTag.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mMemoryModeTag.getPaint().setAntiAlias(true);
    }

    /**
     * For care tasks only, shows the three-slot view and wires each slot label and its delete icon
     * to onClick. It also hides the remind-type row and the memory tag.
     */
    private void initCareTaskView() {
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            mCommonTaskView.setVisibility(View.GONE);
            mCareTaskView.setVisibility(View.VISIBLE);

            mReminder = (ImageView) mRootView.findViewById(R.id.clock);
            mReminderTime = (TextView) mRootView.findViewById(R.id.reminder_time);
            mReminderTime2 = (TextView) mRootView.findViewById(R.id.reminder_time2);
            mReminderTime3 = (TextView) mRootView.findViewById(R.id.reminder_time3);
            mReminderTimeDelete = (ImageView) mRootView.findViewById(R.id.reminder_time_delete);
            mReminderTime2Delete = (ImageView) mRootView.findViewById(R.id.reminder_time2_delete);
            mReminderTime3Delete = (ImageView) mRootView.findViewById(R.id.reminder_time3_delete);

            mReminderTime.setOnClickListener(this);
            mReminderTime2.setOnClickListener(this);
            mReminderTime3.setOnClickListener(this);
            mReminderTimeDelete.setOnClickListener(this);
            mReminderTime2Delete.setOnClickListener(this);
            mReminderTime3Delete.setOnClickListener(this);

            mShade = mRootView.findViewById(R.id.shade_layout);
            mShade.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // swallow clicks so they don't reach the views under the shade
                }
            });
            UiUtilities.setVisibilitySafe(mRootView, R.id.remind_type_container, View.GONE);
            // Drops the last display name for care tasks, so the position in onClickItem can never
            // reach the last RepeatModel value.
            ArrayList<String> strings = new ArrayList<String>(Arrays.asList(RepeatModel.getDisplayNames(mActivity)));
            strings.remove(strings.size() - 1);
            mLoopTypeSelector.setTypeStrings(strings);
            mLoopTypeSelector.setOnItemClickListener(this);
            mRootView.findViewById(R.id.memory_mode_tag).setVisibility(View.GONE);
        }

    }

    /**
     * mLoopTypeSelector is looked up before the branch because both init methods fill it.
     */
    private void initView() {
        mMonthYearText = (TextView) mRootView.findViewById(R.id.month_and_year_text);
        mTodoDatePicker = (TodoDatePicker) mRootView.findViewById(R.id.date_picker);

        mDateTextView = (TextView) mRootView.findViewById(R.id.date_content_title);
        mCommonTaskView = mRootView.findViewById(R.id.task_common_time_picker);
        mCareTaskView = mRootView.findViewById(R.id.task_care_time_picker);
        mLoopTypeSelector = (HorizontalTypeSelector) mRootView.findViewById(R.id.loop_type_selector);
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            initCareTaskView();
        } else {
            initCommonTaskView();
        }
    }

    /**
     * Care tasks skip this because mTimePicker is never set for them.
     */
    public void onResume() {
        if (mTimePicker != null) {
            mTimePicker.autoAdjustHourFormat();
        }
    }

    /**
     * Loads the inline picker with the task's hour and minute, then keeps mTime in step with every
     * scroll. mEndMinute is read back from the picker, and initData already set mEndHour from the
     * same date, so mTime starts at the task's time on the selected day. mRepeatModel is reset to
     * no before the stored repeat is applied. The remind type is derived from the task's remind
     * and end times.
     */
    private void initCommonTask(Date date) {
        mTimePicker.setCurrentHour(date.getHours());
        mTimePicker.setCurrentMinute(date.getMinutes());
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHour = hourOfDay;
                mEndMinute = minute;
                mTime = getCurrentTime();
            }
        });
        mEndMinute = mTimePicker.getCurrentMinute();
        mTime = getCurrentTime();
        mRepeatModel = RepeatModel.no;
        if (!TextUtils.isEmpty(mTask.mRepeat)) {
            updateRepeatUI(mTask.mRepeat);
        }

        mRemindTypeModel = RemindTypeModel.getRemindeType(mTask.mRemindTime, mTask.mEndTime);
        updateRemindTypeUI();
    }

    /**
     * Builds a local-time timestamp from the mEnd fields. The day is set to 1 first so that
     * changing the month cannot overflow: on the 31st, setting month 1 would roll over into March
     * before the real day is applied.
     */
    private long getCurrentTime() {

        Date date = new Date();
        date.setDate(1);
        date.setYear(mEndYear - 1900);
        date.setMonth(mEndMonth);
        date.setDate(mEndDay);
        date.setHours(mEndHour);
        date.setMinutes(mEndMinute);
        date.setSeconds(0);
        return date.getTime();
    }

    /**
     * For care tasks, slot 1 takes the task's remind time, or the current moment when none is
     * stored. Slots 2 and 3 take the first two entries of mReminderTimes, ignore any further ones,
     * and stay -1 when entries are missing.
     */
    private void initTimeUi() {
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            if (mTask.mRemindTime <= 0) {
                mTime = new Date().getTime();
            } else {
                mTime = mTask.mRemindTime;
            }
            if (mTask.mReminderTimes != null && mTask.mReminderTimes.size() > 0) {
                mTime2 = mTask.mReminderTimes.get(0);
            }
            if (mTask.mReminderTimes != null && mTask.mReminderTimes.size() > 1) {
                mTime3 = mTask.mReminderTimes.get(1);
            }
            updateTimeUi();
        }
    }

    private void updateRemindTypeUI() {
        if (mRemindTypeSelector != null) {
            mRemindTypeSelector.setSeletedIndex(mRemindTypeModel.ordinal());
        }
    }

    /**
     * A set care slot shows its time in the blue_text_normal colour with its delete icon; an empty
     * slot shows its placeholder text. The clock icon switches to its active image when any slot
     * holds a time.
     */
    private void updateTimeUi() {
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            boolean hasTime = false;
            if (mTime > 0) {
                hasTime = true;
                mReminderTime.setTextColor(mActivity.getResources().getColor(
                        R.color.blue_text_normal));
                mReminderTime.setText(CommonUtil.getAutoHourFormatString(mActivity, new Date(mTime)));
                mReminderTimeDelete.setVisibility(View.VISIBLE);
            } else {
                mReminderTime.setText(R.string.task_care_time);
                mReminderTime.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
            }
            if (mTime2 > 0) {
                hasTime = true;
                mReminderTime2.setTextColor(mActivity.getResources().getColor(
                        R.color.blue_text_normal));
                mReminderTime2.setText(CommonUtil.getAutoHourFormatString(mActivity, new Date(mTime2)));
                mReminderTime2Delete.setVisibility(View.VISIBLE);
            } else {
                mReminderTime2.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
                mReminderTime2.setText(R.string.task_care_time2);
                mReminderTime2Delete.setVisibility(View.GONE);
            }

            if (mTime3 > 0) {
                hasTime = true;
                mReminderTime3.setTextColor(mActivity.getResources().getColor(
                        R.color.blue_text_normal));
                mReminderTime3.setText(CommonUtil.getAutoHourFormatString(mActivity, new Date(mTime3)));
                mReminderTime3Delete.setVisibility(View.VISIBLE);
            } else {
                mReminderTime3.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
                mReminderTime3.setText(R.string.task_care_time3);
                mReminderTime3Delete.setVisibility(View.GONE);
            }
            if (hasTime) {
                mReminder.setImageResource(R.drawable.detail_vooice);
            } else {
                mReminder.setImageResource(R.drawable.detail_vooice_nor);
            }

        }
    }

    private void initCareTask() {
        initTimeUi();
        updateRepeatUI(mTask.mRepeat);
    }

    /**
     * Picks the starting day: the task's end time, else its remind time, else now. When only a
     * remind time exists, it is copied into mTask.mEndTime, which changes the passed-in task.
     * updateRepeatUI runs before the type-specific setup, so the loop selector shows the stored
     * repeat for both task types.
     */
    private void initData() {
        Date date = new Date();
        if (null != mTask) {
            if (mTask.mEndTime > 0) {
                date = new Date(mTask.mEndTime);
            } else if (mTask.mRemindTime > 0) {
                mTask.mEndTime = mTask.mRemindTime;
                date = new Date(mTask.mRemindTime);
            }
        }
        mEndHour = date.getHours();
        mEndYear = date.getYear() + 1900;
        mEndMonth = date.getMonth();
        mEndDay = date.getDate();
        mTodoDatePicker.setInitialDate(date);
        mTodoDatePicker.initView(mActivity.getSupportFragmentManager());
        mTodoDatePicker.setDateItemClickListener(this);
        mDateTextView.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));
        mMonthYearText.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));

        updateRepeatUI(mTask.mRepeat);
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            initCareTask();
        } else {
            initCommonTask(date);
        }

    }

    /**
     * An empty string or the no string selects position 0 and leaves mRepeatModel unchanged, so
     * callers that need it reset set it first, as initCommonTask and deleteReminderTime do. Any
     * other string is mapped with getEnum and its ordinal is selected. The memory tag exists only
     * for non-care tasks and shows only in memory mode.
     */
    private void updateRepeatUI(String repeat) {

        if (TextUtils.isEmpty(repeat) || RepeatModel.no.toString().equals(repeat)) {
            mLoopTypeSelector.setSeletedIndex(0);
        } else {
            mRepeatModel = RepeatModel.getEnum(repeat);
            mLoopTypeSelector.setSeletedIndex(mRepeatModel.ordinal());
        }
        if (mMemoryModeTag != null) {
            mMemoryModeTag.setVisibility(mRepeatModel == RepeatModel.memoryMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A tapped day updates the labels and the mEnd date parts. Hour and minute are kept, and slot
     * times move onto the new day only when read back through normalizeDate.
     */
    @Override
    public void DateItemClick(Date date) {
        mMonthYearText.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));
        mDateTextView.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));
        mEndYear = date.getYear() + 1900;
        mEndMonth = date.getMonth();
        mEndDay = date.getDate();
    }

    /**
     * Keeps the day from getCurrentTime and takes only hour and minute from time; for example,
     * with day D selected and time at 18:30 on another day, the result is D at 18:30.
     */
    private long normalizeDate(long time) {
        Date currentDate = new Date(getCurrentTime());
        Date date = new Date(time);
        currentDate.setHours(date.getHours());
        currentDate.setMinutes(date.getMinutes());
        return currentDate.getTime();
    }

    /**
     * For non-care tasks this is mTime on the selected day. For care tasks it is the latest set
     * slot on that day: with slot 1 at -1, slot 2 at 09:00 and slot 3 at 18:30, date becomes 0,
     * then 09:00, then 18:30.
     */
    public long getEndDate() {
        long date = normalizeDate(mTime);
        if (mTask.mType == TaskType.TASK_TYPE_CARE) {
            if (mTime <= 0 && (mTime2 > 0 || mTime3 > 0)) {
                date = 0;
            }
            if (mTime2 > 0) {
                date = Math.max(date, normalizeDate(mTime2));
            }
            if (mTime3 > 0) {
                date = Math.max(date, normalizeDate(mTime3));
            }
        }
        return date;
    }

    /**
     * Returns 0 for non-care tasks whose inline reminder was deleted (cover showing) or that
     * repeat in memory mode. Otherwise the slot-1 time on the selected day goes to getRemindTime
     * with the current remind type.
     */
    public long getReminderDate() {
        if (((mTask.mType == TaskType.TASK_TYPE_COMMON || mTask.mType == TaskType.TASK_TYPE_CONFERENCE
                || mTask.mType == TaskType.TASK_TYPE_SUB_CONFERENCE))
                && (mTimePickerCover.getVisibility() == View.VISIBLE
                || mRepeatModel == RepeatModel.memoryMode)) {
            return 0;
        }
        // An emptied care slot 1 (-1) gives no reminder rather than a time on the chosen day.
        if (mTask.mType == TaskType.TASK_TYPE_CARE && mTime <= 0) {
            return 0;
        }
        return RemindTypeModel.getRemindTime(normalizeDate(mTime) , mRemindTypeModel);
    }

    /**
     * Returns slots 2 and 3 on the selected day, in that order, skipping empty ones, or an empty
     * list when neither is set. Slot 1 is reported through getReminderDate instead.
     */
    public List<Long> getReminderDates() {
        List<Long> reminders = Lists.newArrayList();
        if (mTime2 > 0) {
            reminders.add(normalizeDate(mTime2));
        }
        if (mTime3 > 0) {
            reminders.add(normalizeDate(mTime3));
        }
        return reminders;
    }

    public String getRepeatMode() {
        return mRepeatModel != null ? mRepeatModel.toString() : null;
    }

    /**
     * Browsing months only relabels the headers; the mEnd date parts change only when a day is
     * tapped in DateItemClick.
     */
    @Override
    public void monthChoose(Date date) {
        mMonthYearText.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));
        mDateTextView.setText(CommonUtil.getCustomMonthYearStringFromDate(mActivity, date));
    }

    /**
     * For non-care tasks this removes the inline reminder: the delete button hides and the cover
     * shows, and repeat and remind type fall back to no and in time. Tapping the cover later
     * restores the picker to mEndHour and mEndMinute and hides the cover again, but keeps the
     * reset repeat and remind type.
     */
    private void deleteReminderTime() {
        if (((mTask.mType == TaskType.TASK_TYPE_COMMON || mTask.mType == TaskType.TASK_TYPE_CONFERENCE
                || mTask.mType == TaskType.TASK_TYPE_SUB_CONFERENCE))
                && mTimePicker != null) {
            mTimePickerDelete.setVisibility(View.GONE);
            mTimePickerCover.setVisibility(View.VISIBLE);
            mTimePickerCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTimePicker.setCurrentMinute(mEndMinute);
                    mTimePicker.setCurrentHour(mEndHour);
                    mTimePickerDelete.setVisibility(View.VISIBLE);
                    mTimePickerCover.setVisibility(View.GONE);
                }
            });
            mRepeatModel = RepeatModel.no;
            updateRepeatUI(null);
            mRemindTypeModel = RemindTypeModel.inTime;
            updateRemindTypeUI();
        } else {
            mTimePickerDelete.setVisibility(View.VISIBLE);
            mTimePickerCover.setOnClickListener(null);
            mTimePickerCover.setVisibility(View.GONE);
        }
    }

    /**
     * Empties one care slot by setting it to -1 and restoring its placeholder; any value other
     * than 1 to 3 changes no slot. The clock icon turns inactive only when all three slots are
     * negative.
     */
    private void deleteTime(int type) {
        switch (type) {
            case 1:
                mTime = -1;
                mReminderTime.setText(R.string.task_care_time);
                mReminderTime.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
                mReminderTimeDelete.setVisibility(View.GONE);
                break;
            case 2:
                mTime2 = -1;
                mReminderTime2.setText(R.string.task_care_time2);
                mReminderTime2.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
                mReminderTime2Delete.setVisibility(View.GONE);
                break;
            case 3:
                mTime3 = -1;
                mReminderTime3.setText(R.string.task_care_time3);
                mReminderTime3.setTextColor(mActivity.getResources().getColor(R.color.assist_color));
                mReminderTime3Delete.setVisibility(View.GONE);
                break;
        }
        if (mTime < 0 && mTime2 < 0 && mTime3 < 0) {
            mReminder.setImageResource(R.drawable.detail_vooice_nor);
        } else {
            mReminder.setImageResource(R.drawable.detail_vooice);
        }
    }

    /**
     * Slot labels record which slot the popup will edit before opening it, while delete icons
     * empty their slot directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reminder_delete:
            deleteReminderTime();
            break;
        case R.id.reminder_time:
            mEditingTimeSlot = 1;
            showTimePicker();
            break;
        case R.id.reminder_time_delete:
            deleteTime(1);
            break;
        case R.id.reminder_time2:
            mEditingTimeSlot = 2;
            showTimePicker();
            break;
        case R.id.reminder_time2_delete:
            deleteTime(2);
            break;
        case R.id.reminder_time3:
            mEditingTimeSlot = 3;
            showTimePicker();
            break;
        case R.id.reminder_time3_delete:
            deleteTime(3);
            break;
        case R.id.memory_mode_tag:
            showMemofyTagDialog();
            break;

        default:
            break;
        }
    }

    /**
     * Shows a one-button dialog with the memory mode text; its button only closes it.
     */
    private void showMemofyTagDialog() {
        final AskDialog dialog = new AskDialog(mActivity, mActivity.getString(R.string.memory_mode_text),
                mActivity.getString(R.string.ok), null);
        dialog.setYseButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Positions index straight into the enum values. Memory mode and any remind type other than in
     * time exclude each other: choosing memory mode forces in time. With memory mode on, picking a
     * remind type that is not in time sets repeat to no, moves the loop selector to 0 and hides
     * the memory tag.
     */
    @Override
    public void onClickItem(HorizontalTypeSelector selector, int position, String info) {
        if (selector == mLoopTypeSelector) {
            mRepeatModel = RepeatModel.values()[position];

            if (mRepeatModel == RepeatModel.memoryMode) {
                // memory mode forces the remind type to in time
                if (mRemindTypeModel != RemindTypeModel.inTime) {
                    mRemindTypeModel = RemindTypeModel.inTime;
                    updateRemindTypeUI();
                }
            }

            if (mMemoryModeTag != null) {
                mMemoryModeTag.setVisibility(mRepeatModel == RepeatModel.memoryMode
                        ? View.VISIBLE : View.GONE);
            }
        } else if (selector == mRemindTypeSelector) {
            mRemindTypeModel = RemindTypeModel.values()[position];
            if (mRepeatModel == RepeatModel.memoryMode) {
                if (mRemindTypeModel != RemindTypeModel.inTime) {
                    mRepeatModel = RepeatModel.no;
                    updateRepeatUI(mRepeatModel.toString());
                }
            }
        }
    }
}
