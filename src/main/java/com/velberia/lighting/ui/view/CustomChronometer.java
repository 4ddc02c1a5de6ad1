package com.velberia.lighting.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * A Chronometer that can show its elapsed whole seconds through an "important" format, such as
 * "%s\"" for 12".
 */
public class CustomChronometer extends Chronometer {

    private String mImportantFormat;

    public CustomChronometer(Context context) {
        super(context);
    }

    public CustomChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The format gets the elapsed seconds as its one argument on every tick.
     */
    public void setImportantFormat(String format) {
        mImportantFormat = format;
        setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long seconds = (SystemClock.elapsedRealtime() - getBase()) / 1000;
                setText(String.format(mImportantFormat, seconds));
            }
        });
    }
}
