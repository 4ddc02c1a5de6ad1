/*
 * Answers, for each row position, whether a list row may be swiped at all and whether it may be
 * swiped to the left or to the right.
 */
package com.velberia.lighting.ui.view;

public interface ISwipeableListViewDataSource {
   public boolean getSwipeEnable(int position);
   public boolean getSwipeLeftEnable(int position);
   public boolean getSwipeRightEnable(int position);
}
