// Stand-in for the backported TimePicker widget library (not served): a FrameLayout around the
// framework's own android.widget.TimePicker, in spinner mode where the framework has it, with the
// members its callers use. Its listener is told of this view.
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TimePicker extends FrameLayout {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }

    private final android.widget.TimePicker mPicker;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int spinnerStyle = context.getResources().getIdentifier("Widget.Holo.TimePicker", "style", "android");
        // The attrs and defStyle given here style only this frame, and the inner framework picker
        // gets none of them; the library instead draws its own spinners rather than delegating to
        // android.widget.TimePicker.
        mPicker = new android.widget.TimePicker(context, null, 0, spinnerStyle);
        addView(mPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public int getCurrentHour() {
        return mPicker.getHour();
    }

    public void setCurrentHour(int hour) {
        mPicker.setHour(hour);
    }

    public int getCurrentMinute() {
        return mPicker.getMinute();
    }

    public void setCurrentMinute(int minute) {
        mPicker.setMinute(minute);
    }

    public boolean is24HourView() {
        return mPicker.is24HourView();
    }

    public void setIs24HourView(boolean is24HourView) {
        mPicker.setIs24HourView(is24HourView);
    }

    public void setOnTimeChangedListener(final OnTimeChangedListener listener) {
        mPicker.setOnTimeChangedListener(listener == null ? null : new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                listener.onTimeChanged(TimePicker.this, hourOfDay, minute);
            }
        });
    }
}
