/*
 * Ends one activity from any of three triggers: a dialog button click, a dialog cancel, or being
 * run as a Runnable. Both dialog callbacks go through run, so every trigger ends the activity the
 * same way, and one instance can serve as a dialog's listeners and as a posted task.
 */
package com.velberia.lighting.zxing;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its dialog is answered or cancelled, or when run.
 */
public final class FinishListener implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener, Runnable {

    private final Activity mActivityToFinish;

    public FinishListener(Activity activityToFinish) {
        mActivityToFinish = activityToFinish;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    @Override
    public void run() {
        // Each call only asks the activity to finish; an activity already finishing is not checked
        // first.
        mActivityToFinish.finish();
    }
}
