/*
 * Counts app starts in private preferences, decides when the one-time rating prompt is due, and
 * shows it; confirming opens the app's market page. Callers should call onOpenApp on each start,
 * then check shouldShowScoreDialog before calling showScoreDialog. showScoreDialog sets the shown
 * flag, which makes every later check false.
 */
package com.velberia.lighting.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.velberia.lighting.R;

/**
 * Asks a regular user, once, to rate the app in the market: after OPEN_COUNT starts spread over
 * at least MIN_DAYS days and CREATED_TASK_COUNT tasks created.
 */
public class MarketUtil {

    /**
     * Keys of the private "market" preferences file, which onOpenApp, shouldShowScoreDialog and
     * showScoreDialog all read or write.
     */
    private static final String PREFS_NAME = "market";
    private static final String KEY_OPEN_COUNT = "open_count";
    private static final String KEY_FIRST_OPEN_TIME = "first_open_time";
    private static final String KEY_SCORE_DIALOG_SHOWN = "score_dialog_shown";

    private static final int OPEN_COUNT = 5;
    private static final int CREATED_TASK_COUNT = 3;
    /**
     * Compared through MIN_DAYS * DAY_MILLIS: 3 * 86,400,000 = 259,200,000 ms since the first
     * recorded start.
     */
    private static final long MIN_DAYS = 3;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String PREFIX_OPEN_MARKET = "market://details?id=";
    private static final String PREFIX_OPEN_MARKET_BY_WEB = "http://www.wandoujia.com/apps/";

    private static final String SCORE_MESSAGE = "Enjoying the app? Please take a moment to rate it.";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts one start of the app; the first one also records its time.
     */
    public static void onOpenApp(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing counter reads as 0, so the first start stores 1.
        editor.putInt(KEY_OPEN_COUNT, prefs.getInt(KEY_OPEN_COUNT, 0) + 1);
        // The contains check keeps the first start time fixed across later starts.
        if (!prefs.contains(KEY_FIRST_OPEN_TIME)) {
            editor.putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public static boolean shouldShowScoreDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        // The cheap preference checks come first; the created-task count is only queried when both
        // pass, because && short-circuits.
        if (prefs.getBoolean(KEY_SCORE_DIALOG_SHOWN, false)
                || prefs.getInt(KEY_OPEN_COUNT, 0) < OPEN_COUNT) {
            return false;
        }
        // Defaulting to now makes the elapsed time 0, so a missing start time yields false.
        // Example: first start at t and now t + 2 days gives 172,800,000 ms, below 259,200,000, so
        // the result is false.
        long firstOpen = prefs.getLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis());
        return System.currentTimeMillis() - firstOpen >= MIN_DAYS * DAY_MILLIS
                && ToDoSharedPreference.getInstance(context).getCreatedTaskCount() >= CREATED_TASK_COUNT;
    }

    /**
     * Shows the rating dialog and records that it was shown, so it never comes again.
     */
    public static void showScoreDialog(FragmentManager fragmentManager, Context context) {
        // The flag is stored before the dialog is shown, so a dismissed or cancelled prompt is not
        // offered again.
        prefs(context).edit().putBoolean(KEY_SCORE_DIALOG_SHOWN, true).apply();
        new ScoreDialogFragment().show(fragmentManager, ScoreDialogFragment.TAG);
    }

    /**
     * Opens the app's page in a market app, else on the web; a toast when neither can be opened.
     */
    static void openMarket(Context context) {
        // The market scheme is tried first; ActivityNotFoundException means nothing handles it, so
        // the web page URL built from the same package name is tried next.
        try {
            context.startActivity(marketIntent(PREFIX_OPEN_MARKET + context.getPackageName()));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(marketIntent(PREFIX_OPEN_MARKET_BY_WEB + context.getPackageName()));
            } catch (ActivityNotFoundException e2) {
                Utility.showToast(context, R.string.support_us_withno_response_app);
            }
        }
    }

    private static Intent marketIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context passed in is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static class ScoreDialogFragment extends DialogFragment {

        static final String TAG = "ScoreDialogFragment";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured as final so the positive button's listener can hand it to
            // openMarket.
            final Context context = getActivity();
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(SCORE_MESSAGE)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openMarket(context);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
