/*
 * Static helpers for toasts and dialogs. Toasts are posted to a main-looper Handler, so any thread
 * may call them. Dialogs are tracked in the single static sDialog, and each show method cancels
 * the tracked dialog before replacing it. getTitle fills a string resource with unread and total
 * counts.
 */
package com.velberia.lighting.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public final class ActivityHelper {
  public static final int X_OFFSET = 0;
  public static final int Y_OFFSET = 20;
  static Dialog sDialog;

  /**
   * Created on the first call to getMainThreadHandler and reused afterward.
   */
  private static Handler sMainThreadHandler = null;

  public static Handler getMainThreadHandler() {
    if (sMainThreadHandler == null) {
      sMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    return sMainThreadHandler;
  }

  private ActivityHelper() {
  }

  public static void toast(final Context context, final String msg) {
    // Posting instead of showing directly is what lets background threads call this. Each call
    // builds a new short Toast at the bottom, raised by Y_OFFSET pixels.
    getMainThreadHandler().post(new Runnable() {
      @Override
      public void run() {
        Toast mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.setText(msg);
        mToast.setGravity(Gravity.BOTTOM, X_OFFSET,
            Y_OFFSET);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
      }
    });
  }

  public static void toast(Context context, int msgId) {
    toast(context, context.getResources().getString(msgId));
  }

  /**
   * 同时只存在一个对话框
   */
  public static void dismissDialog() {
    // Cancelling rather than only dismissing also fires any cancel listener. The reference is then
    // cleared so a cancelled dialog is never reused.
    if (sDialog != null) {
      sDialog.cancel();
    }
    sDialog = null;
  }

  public static void showMessageDialog(Context context, CharSequence message) {
    dismissDialog();
    sDialog = new AlertDialog.Builder(context).setTitle("信息提示：")
        .setMessage(message).setPositiveButton("确定", null)
        .create();
    sDialog.show();
  }

  public static void showConfirmDialog(Context context, CharSequence message,
                                       DialogInterface.OnClickListener listener) {
    dismissDialog();
    sDialog = new AlertDialog.Builder(context).setTitle("信息提示：")
        .setMessage(message).setPositiveButton("确定", listener)
        .setNegativeButton("取消", null).create();
    sDialog.show();
  }

  /**
   * A null message falls back to the default loading text. isCancel decides whether back can close
   * the dialog.
   */
  public static void showProgressDialog(Context context, CharSequence message, boolean isCancel) {
    dismissDialog();
    ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    if (message != null) {
      progressDialog.setMessage(message);
    } else {
      progressDialog.setMessage("正在加载中...");
    }
    progressDialog.setCancelable(isCancel);
    sDialog = progressDialog;
    sDialog.show();
  }

  public static String getTitle(Context context, int resId, int unread, int total) {
    // For a resource "%1$d/%2$d" with 3 and 10, this returns "3/10". Appending "" does not change
    // a non-null string.
    return context.getResources().getString(resId, unread, total) + "";
  }

}
