/*
 * Lets a swipe helper reach a list's plain touch handling and rows.
 */
package com.velberia.lighting.ui.view;

import android.view.MotionEvent;

public interface ISwipeEventController {

    boolean dispatchTouchEventOriginal(MotionEvent event);

    boolean onTouchEventOriginal(MotionEvent event);

    TaskItemView getItem(int postion);

}
