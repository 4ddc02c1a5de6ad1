/*
 * Thin layer over the FeedbackModel singleton that ties feedback operations to an account context
 * fixed at construction. Sends and praises pass the stored current account and the allAccounts
 * string to the model, so callers supply only messages and a listener. Queries, image re-download,
 * compression, deletion and read-marking are forwarded to the model unchanged, and results arrive
 * through the model's listener types. The static sHasUnreadFeedback flag is shared across the
 * process and is not touched in this class.
 */
package com.velberia.feedback;

import android.content.Context;
import android.database.Cursor;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class FeedbackController {
    public static boolean sHasUnreadFeedback;
    FeedbackModel mFeedbackModel;
    String mCurrentAccount;
    String mAllAccounts;

    public FeedbackController(Context context, String currentAccount, String allAccounts) {
        mFeedbackModel = FeedbackModel.getInstance(context);
        mCurrentAccount = currentAccount;
        mAllAccounts = allAccounts;
    }

    public String getAccount() {
        return mCurrentAccount;
    }

    public Cursor queryAllMessages() {
        return mFeedbackModel.queryAllMessages();
    }

    public void sendMessageAsync(List<FeedbackMessage> lstMsgs, FeedbackModel.OnMessageUpdateListener listener, boolean resend) {
        mFeedbackModel.sendMessageAsync(lstMsgs, listener, resend, mCurrentAccount, mAllAccounts);
    }

    public void reDownloadImageAsync(List<FeedbackMessage> lstMsgs, FeedbackModel.OnMessageUpdateListener listener, Context conText, FeedbackDBOperator operator) {
        mFeedbackModel.downloadImage(lstMsgs, listener, conText, operator);
    }

    public void deleteAllMessageAsync(FeedbackModel.OnMessageUpdateListener listener) {
        mFeedbackModel.deleteAllMessageAsync(listener);
    }

    public void praiseMessage(FeedbackMessage refMessage, FeedbackModel.OnMessageUpdateListener listener, boolean resend) {
        mFeedbackModel.praiseMessageAsync(refMessage, listener, mCurrentAccount, mAllAccounts);
    }

    public void compressImageAsync(List<String> imagePathList, List<FeedbackImage> imageList, FeedbackModel.OnCompressCompletedListener listener) {
        mFeedbackModel.compressImageAsync(imagePathList, imageList, listener);
    }

    public void markAllMessageRead() {
        mFeedbackModel.markAllMessageRead();
    }

    public void hideSoftKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard whether it was opened explicitly or implicitly; the token must
        // belong to a window that currently holds input focus.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }
}
