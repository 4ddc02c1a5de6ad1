/*
 * Spins the radar image one full turn about its centre every 2000 ms, at constant speed and
 * repeating without end, for as long as the fragment is resumed.
 */
package com.velberia.lighting.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.velberia.lighting.R;

public class FindNearByUserAnimFragment extends Fragment {

    private ImageView mRadarView;
    private RotateAnimation animation;
    /**
     * Milliseconds for one full turn; the animation restarts after each turn.
     */
    private final int ANIMATION_LENGTH = 2000;

    public FindNearByUserAnimFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.fragment_find_near_by_anim, null);
        mRadarView = (ImageView) root.findViewById(R.id.turn_around_image);
        // Pivot values of 0.5 relative to the view itself put the rotation centre in the middle of
        // the image.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ANIMATION_LENGTH);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation is built once in onCreateView and started on each resume, so the radar
        // spins only while the fragment is resumed.
        mRadarView.startAnimation(animation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing on pause stops the spin while the screen is not in front; the next onResume
        // starts it again from 0 degrees.
        mRadarView.clearAnimation();
    }
}
