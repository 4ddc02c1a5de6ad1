/*
 * Custom on/off toggle built from an inflated switcher layout; a click on the container flips the
 * state. setChecked, reached from a click or called directly, first notifies the listener, then
 * swaps the background and moves the knob by gravity, and records the new state last. When
 * disabled, every setChecked call only shows an uneditable toast and changes nothing, clicks
 * included.
 */
package com.velberia.lighting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

public class Switcher extends LinearLayout {
    private Context mContext;
    private LinearLayout mContainerLayout;
    private ImageView mRoundPoint;
    private OnStateChangedListener mListener;
    /**
     * Starts true without applying the highlighted background; the look until the first setChecked
     * comes from the layout.
     */
    private boolean mIsChecked = true;
    /**
     * When false, setChecked shows a toast instead of changing anything.
     */
    private boolean mEnable = true;

    public Switcher(Context context) {
        super(context);
        initView(context);
    }

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public Switcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context context) {
        mContext = context;
        View view = inflate(context, R.layout.switcher, this);
        mContainerLayout = (LinearLayout) view.findViewById(R.id.switcher_layout);
        // Searched from this view; inflate with this as root returns this, so it finds the same
        // tree as view.
        mRoundPoint = (ImageView) findViewById(R.id.round_point);
        mContainerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChecked();
            }
        });
    }

    private void toggleChecked() {
        if (mIsChecked) {
            setChecked(false);
        } else {
            setChecked(true);
        }
    }

    /**
     * Runs the listener and the redraw even when checked equals the current state, so repeated
     * calls notify again.
     */
    public void setChecked(boolean checked) {
        if (!mEnable) {
            CommonUtil.showToast(mContext, mContext.getString(R.string.default_uneditable));
        } else {
            if (mListener != null) {
                // The listener fires before mIsChecked changes, so isChecked() inside stateChange
                // still returns the old value.
                mListener.stateChange(checked);
            }
            if (checked) {
                mContainerLayout.setBackgroundResource(R.drawable.switch_bg_highlight);
                // Gravity RIGHT moves the round point to the right for on; LEFT below moves it
                // back for off.
                mContainerLayout.setGravity(Gravity.RIGHT);
            } else {
                mContainerLayout.setBackgroundResource(R.drawable.switch_bg);
                mContainerLayout.setGravity(Gravity.LEFT);
            }
            mIsChecked = checked;
            invalidate();
        }
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setEnable(boolean isEnable) {
        mEnable = isEnable;
    }

    public void setStateChangeListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public interface OnStateChangedListener {
        public void stateChange(boolean isChecked);
    }
}
