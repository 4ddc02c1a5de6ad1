/*
 * A base fragment for task screens: subclasses supply reloadData, which checkAccountChanged and
 * notifyDataSetChange both call. It stores an item-animation flag for IAnimationStatus.
 */
package com.velberia.lighting.ui.fragment;

import android.support.v4.app.Fragment;

import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.view.IAnimationStatus;

public abstract class BaseTaskFragment extends Fragment implements IAnimationStatus {

    protected String loadedUserId;
    protected boolean loadedFlag = false;
    private boolean mItemAnimating = false;

    /**
     * Reloads every time, then records the current user id and sets the loaded flag.
     */
    public void checkAccountChanged() {
        String serverUserId = MailPrefs.get(this.getActivity()).getLatestUserServerID();
        reloadData();
        loadedFlag = true;
        loadedUserId = serverUserId;
    }

    protected abstract void reloadData();

    protected void groupChanged() {
    }

    public void notifyDataSetChange() {
        reloadData();
    }

    @Override
    public boolean getItemAnimationFlag() {
        return mItemAnimating;
    }

    @Override
    public void setItemAnimationFlag(boolean itemAnimationFlag) {
        mItemAnimating = itemAnimationFlag;
    }
}
