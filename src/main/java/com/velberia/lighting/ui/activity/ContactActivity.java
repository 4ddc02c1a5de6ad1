/*
 * Hosts ContactFragment in the contact_content container and does nothing else.
 */
package com.velberia.lighting.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velberia.lighting.R;
import com.velberia.lighting.ui.fragment.ContactFragment;

public class ContactActivity extends BaseActivity {

    private static final String TAG = "ContactActivity";
    private ContactFragment mContactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag first avoids adding a second copy when the activity is
        // recreated and the fragment manager has already restored the earlier one. A new fragment
        // is added only when none is found.
        mContactFragment = (ContactFragment) fm.findFragmentByTag("ContactFragment");
        if (mContactFragment == null) {
            mContactFragment = new ContactFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.contact_content, mContactFragment, "ContactFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
