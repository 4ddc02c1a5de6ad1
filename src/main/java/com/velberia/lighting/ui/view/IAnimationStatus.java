/*
 * Holds one on/off flag for an item's animation state.
 */
package com.velberia.lighting.ui.view;

public interface IAnimationStatus {
    boolean getItemAnimationFlag();

    void setItemAnimationFlag(boolean flag);
}
