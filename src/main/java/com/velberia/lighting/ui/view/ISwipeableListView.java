/*
 * Per-position flags telling whether a list row allows swiping, overall or per direction.
 */
package com.velberia.lighting.ui.view;

public interface ISwipeableListView {

    boolean getSwipeEnable(int position);

    boolean getSwipeLeftEnable(int position);

    boolean getSwipeRightEnable(int position);

}
