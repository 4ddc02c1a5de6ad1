/*
 * Callback reporting that a contact was checked or unchecked.
 */
package com.velberia.lighting.ui.fragment;

import com.velberia.lighting.db.ContactInfo;

public interface ContactCheckListener {
    public void onCheck(ContactInfo contactInfo, boolean isChecked);
}
