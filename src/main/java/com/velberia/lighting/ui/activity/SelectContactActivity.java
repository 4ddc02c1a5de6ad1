/*
 * Hosts a contact-picking screen and provides the static launchers that open it for a result. Each
 * launcher packs a contact_mode number (0, 1 or 2), optional contact lists and optional filter
 * options into the Intent and starts it with request code 100. onCreate copies those extras into
 * the arguments of one root ContactFragment. When a later screen returns request code 111,
 * onActivityResult passes each returned contact to that fragment's onAdd.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.ui.fragment.ContactFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;

public class SelectContactActivity extends BaseActivity {
    private static final String TAG = "SelectContactActivity";
    /**
     * Root page, either created in onCreate or found again by tag after recreation;
     * onActivityResult feeds returned contacts into it.
     */
    private ContactFragment mContactFragment;
    /**
     * May be null when the caller passed no list; it is forwarded to the fragment unchanged.
     */
    private ArrayList<ContactInfo> mAlreadySelectedContacts;
    private ArrayList<ContactInfo> mFilteredContacts;
    /**
     * Defaults to 0 when the extra is absent; only the selectContact(Activity, int) launcher sets
     * it.
     */
    private int mFilterOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // Stays 0 when there is no Intent or no contact_mode extra.
        int mode = 0;
        Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getIntExtra("contact_mode", 0);
            mAlreadySelectedContacts = intent.getParcelableArrayListExtra("selected_contacts");
            mFilteredContacts = intent.getParcelableArrayListExtra("filtered_contacts");
            mFilterOptions = intent.getIntExtra("contact_filter_options", 0);
        }
        final FragmentManager fm = getSupportFragmentManager();
        // The root page is found by its tag, because department pages are added on top of it in
        // the same container.
        mContactFragment = (ContactFragment) fm.findFragmentByTag(TAG);
        // After recreation the fragment manager has already restored the fragment with its
        // arguments, so adding another would stack a duplicate root page.
        if (mContactFragment != null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        mContactFragment = new ContactFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("contact_mode", mode);
        // The caller's "selected_contacts" extra is passed on under the argument key "contacts".
        bundle.putParcelableArrayList("contacts", mAlreadySelectedContacts);
        bundle.putParcelableArrayList("filtered_contacts", mFilteredContacts);
        bundle.putInt("contact_filter_options", mFilterOptions);
        mContactFragment.setArguments(bundle);
        // commitAllowingStateLoss avoids the exception a commit throws after state is saved, but
        // in that case the add can be lost.
        ft.add(R.id.place_holder, mContactFragment, TAG).commitAllowingStateLoss();
    }

    @Override
    protected void onStop() {
        // Runs before super.onStop so the keyboard is dismissed while the window is still
        // attached.
        CommonUtil.hideKeyboard(this);
        super.onStop();
    }

    /**
     * Starts mode 0 with no contact lists; the result comes back to the caller's onActivityResult
     * with request code 100.
     */
    public static void showContacts(Activity activity) {
        // Every Activity-based launcher returns early with a warning when the caller is null or
        // finishing.
        if (activity == null || activity.isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;

        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("contact_mode", 0);
        activity.startActivityForResult(intent, 100);
    }

    public static void selectContact(Activity activity) {
        selectContact(activity, null, null);
    }

    /**
     * Unlike the other mode 2 launchers, this one sends no contact lists, only the filter options.
     */
    public static void selectContact(Activity activity, int filterOptions) {
        if (activity == null || activity.isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;

        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("contact_mode", 2);
        intent.putExtra("contact_filter_options", filterOptions);
        activity.startActivityForResult(intent, 100);
    }

    public static void selectContact(Activity activity, ArrayList<ContactInfo> alreadySelectedContacts, ArrayList<ContactInfo> filteredContacts) {
        if (activity == null || activity.isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;
        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("contact_mode", 2);
        intent.putParcelableArrayListExtra("selected_contacts", alreadySelectedContacts);
        intent.putParcelableArrayListExtra("filtered_contacts", filteredContacts);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * The Fragment launchers call fragment.startActivityForResult, so the result goes to that
     * fragment's onActivityResult rather than to its activity's.
     */
    public static void selectContact(Fragment fragment) {
        selectContact(fragment, null, null);
    }

    public static void selectContact(Fragment fragment, ArrayList<ContactInfo> alreadySelectedContacts, ArrayList<ContactInfo> filteredContacts) {
        // Only null is checked here, not whether the host activity is finishing.
        if (fragment == null) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), SelectContactActivity.class);
        intent.putExtra("contact_mode", 2);
        intent.putParcelableArrayListExtra("selected_contacts", alreadySelectedContacts);
        intent.putParcelableArrayListExtra("filtered_contacts", filteredContacts);
        fragment.startActivityForResult(intent, 100);
    }

    public static void selectContacts(Activity activity) {
        selectContacts(activity, null);
    }

    public static void selectContacts(Activity activity, ArrayList<ContactInfo> alreadySelectedContacts) {
        if (activity == null || activity.isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;

        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("contact_mode", 1);
        intent.putParcelableArrayListExtra("selected_contacts", alreadySelectedContacts);
        activity.startActivityForResult(intent, 100);
    }

    public static void selectContacts(Activity activity, ArrayList<ContactInfo> alreadySelectedContacts, ArrayList<ContactInfo> filteredContacts) {
        if (activity == null || activity.isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;
        }
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("contact_mode", 1);
        intent.putParcelableArrayListExtra("selected_contacts", alreadySelectedContacts);
        intent.putParcelableArrayListExtra("filtered_contacts", filteredContacts);
        activity.startActivityForResult(intent, 100);
    }

    public static void selectContacts(Fragment fragment, ArrayList<ContactInfo> alreadySelectedContacts, ArrayList<ContactInfo> filteredContacts) {
        // This Fragment variant also rejects a finishing host activity.
        if (fragment == null || fragment.getActivity().isFinishing()) {
            LogUtils.w(TAG, "Invalid context while selecting a contact");
            return;

        }
        Intent intent = new Intent(fragment.getActivity(), SelectContactActivity.class);
        intent.putExtra("contact_mode", 1);
        intent.putParcelableArrayListExtra("selected_contacts", alreadySelectedContacts);
        intent.putParcelableArrayListExtra("filtered_contacts", filteredContacts);
        fragment.startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored, but they still reach super below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 111:
                    if (mContactFragment != null) {
                        // With request code 111 the Intent carries the picked contacts under
                        // WpsGroupActivity.RESULT; a list of three calls onAdd three times, in
                        // list order.
                        ArrayList<ContactInfo> selectedContacts = data.getParcelableArrayListExtra(WpsGroupActivity.RESULT);
                        for (ContactInfo selectedContact : selectedContacts) {
                            mContactFragment.onAdd(selectedContact);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Called for every result, whether it is handled above or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
