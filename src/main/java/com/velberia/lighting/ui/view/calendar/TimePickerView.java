package com.velberia.lighting.ui.view.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import net.simonvt.timepicker.TimePicker;

/**
 * The time picker of the task detail; it can follow the device's 12/24-hour setting.
 */
public class TimePickerView extends TimePicker {

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void autoAdjustHourFormat() {
        setIs24HourView(DateFormat.is24HourFormat(getContext()));
    }
}
