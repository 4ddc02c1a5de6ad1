/*
 * Static helpers shared by the app's screens and services, with state held in static fields: the
 * application context saved by onAppStart, a once-per-process sync flag, a fragment index, the
 * radar user choice and the comment voice player. Sync work is requested by starting SyncService
 * with an intent whose SYNC_TYPE extra names the job. Sign-in checks read the latest user server
 * id from MailPrefs, load that User and open LoginActivity when it has no token; server error
 * codes go to doError, which can end that session. Server calls go through UserService and
 * WpsAccountService with retrofit callbacks, using buildHttpCommonParameters for the shared
 * parameters. Members that get no context, such as exitApp and getImageFileUri, rely on onAppStart
 * having stored one.
 */
package com.velberia.lighting.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.ReminderTime;
import com.velberia.lighting.db.Sound;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.model.ActionManager;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.model.TaskModel;
import com.velberia.lighting.model.login.RelationAddResponse;
import com.velberia.lighting.model.login.RelationDeleteResponse;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.notification.NotificationUtils;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.service.ClipboardService;
import com.velberia.lighting.sync.AttachmentInfo;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.sync.TaskSyncInfo;
import com.velberia.lighting.sync.WpsAccountService;
import com.velberia.lighting.sync.WpsSessionIdResult;
import com.velberia.lighting.sync.WpsUserInfo;
import com.velberia.lighting.ui.PlayStateCallback;
import com.velberia.lighting.ui.activity.ContactDetailsActivity;
import com.velberia.lighting.ui.activity.FindNearByUserActivity;
import com.velberia.lighting.ui.activity.LoginActivity;
import com.velberia.lighting.ui.view.pitureview.PictureShower;
import com.velberia.lighting.zxing.encode.QREncodeActivity;
import com.velberia.logger.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared helpers of the app: starting the sync service, sign-in checks and session errors, the
 * common request parameters, task actions from the lists, media, pictures, contacts and screens.
 */
public class CommonUtil {

    /**
     * Log tag used by every warning written from this class.
     */
    private static final String TAG = "CommonUtil";

    /**
     * Request code passed when startFileManager opens the file picker for a result.
     */
    private static final int REQUEST_CODE_FILE_MANAGER = 8902;
    /**
     * Request code of the system crop screen started by cropPortrait.
     */
    private static final int REQUEST_CODE_CROP = 8903;
    /**
     * Side in pixels of the square portrait: the crop output size, and the decode target of the
     * fallback path in cropPortrait.
     */
    private static final int PORTRAIT_SIZE = 300;

    /**
     * The application context, kept by onAppStart for the members that get no context.
     */
    private static Context sAppContext;
    /**
     * Set by the first onAppStart so later calls (after a reboot, on clock ticks) don't start the
     * upload sync again; being static, it only resets when the process restarts.
     */
    private static boolean sSyncStarted = false;
    /**
     * Starts at -1 and is read and written only through getSwitchFragment and setSwitchFragment.
     */
    private static int sSwitchFragment = -1;
    /**
     * User ids chosen on the radar screen; setRadarUsers replaces the list with a copy, and
     * addRadarFriends clears it after the server accepts the add.
     */
    private static List<Long> sRadarUsers = new ArrayList<Long>();

    /**
     * The player of the comment voice playing now, null when none; playAudio creates it and
     * stopCommentAudio stops and releases it.
     */
    private static MediaPlayer sCommentPlayer;
    /**
     * Id of the comment whose voice sCommentPlayer is playing, -1 when none; playAudio compares it
     * with the tapped id to decide whether the tap means stop.
     */
    private static long sPlayingCommentId = -1;
    /**
     * One listener instance shared by pauseOtherPlayer and reStartOtherPlayer, so
     * abandonAudioFocus releases the same registration that requestAudioFocus made; it takes no
     * action on focus changes.
     */
    private static final AudioManager.OnAudioFocusChangeListener sFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };

    /**
     * Result of updateWpsUserInfo: onSuccess gets the profile read from the account host, onFalied
     * covers bad input, an empty reply, a network failure or an exception while building the
     * request.
     */
    public interface GetUserCallBack {
        void onSuccess(WpsUserInfo wpsUserInfo);

        void onFalied();
    }

    /**
     * Told which way the sign-in prompt of askLogin went; clickYesBtn also fires when no dialog is
     * shown, just before the sign-in screen opens.
     */
    public interface ILoginCheck {
        void clickYesBtn();

        void clickNoBtn();
    }

    /**
     * Outcome of deleteRelationUser; when a callback is given, exactly one of the two methods is
     * called per call.
     */
    public interface UpdateCallBack {
        void success();

        void failure();
    }

    // ---------------------------------------------------------------- app start and sync

    /**
     * Runs at process start, after a reboot and on every time tick of the clipboard service: keeps
     * the clipboard service up, and starts the sync service (which schedules its daily alarms) once
     * per process.
     */
    public static void onAppStart(Context context) {
        // Kept as the application context so the static field doesn't hold on to an activity;
        // later calls store the same process-wide object again.
        sAppContext = context.getApplicationContext();
        MailPrefs prefs = MailPrefs.get(context);
        // While the preference is on, every call starts the clipboard service; starting a service
        // that already runs just delivers another start command to it.
        if (prefs.getListenClipboardFlag()) {
            context.startService(new Intent(context, ClipboardService.class));
        }
        // Guard so only the first call in a process starts the upload sync.
        if (!sSyncStarted) {
            sSyncStarted = true;
            startSyncService(context);
        }
    }

    /**
     * Finds this app's process among the running ones by its package name and reports whether it
     * is in the foreground; a null process list counts as background.
     */
    public static boolean isAppRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named exactly after the package is checked; a process of the app
            // with a suffixed name does not match.
            if (packageName.equals(info.processName)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Every sync request in this class is built here: an intent for SyncService with SYNC_TYPE set
     * to the job it should run.
     */
    private static Intent buildSyncIntent(Context context, int syncType) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(SyncService.SYNC_TYPE, syncType);
        return intent;
    }

    /**
     * Uploads the local changes; the service downloads after every upload.
     */
    public static void startSyncService(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_UPLOAD_SYNC));
    }

    /**
     * Asks for a download sync without the upload step.
     */
    public static void syncTasks(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_DOWNLOAD_SYNC));
    }

    /**
     * Downloads only the tasks named in serverIds, which is passed to the service unchanged as one
     * string.
     */
    public static void downloadTasks(Context context, String serverIds) {
        Intent intent = buildSyncIntent(context, SyncService.MSG_DOWNLOAD_WITH_IDS);
        intent.putExtra(SyncService.TASK_SERVER_IDS, serverIds);
        context.startService(intent);
    }

    public static void syncHoliday(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_SYNC_HOLIDAY));
    }

    public static void syncAttachment(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_SYNC_ATTACHMENT));
    }

    public static void syncRelation(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_SYNC_RELATION));
    }

    public static void syncComment(Context context) {
        context.startService(buildSyncIntent(context, SyncService.MSG_SYNC_COMMENT));
    }

    /**
     * Starts the phone book import in SyncService; the activity only serves as the context.
     */
    public static void startImportPhoneBook(FragmentActivity activity) {
        activity.startService(buildSyncIntent(activity, SyncService.MSG_IMPORT_PHONE_BOOK));
    }

    /**
     * Downloads the comments of the task with this server id.
     */
    public static void downloadComment(Context context, long taskServerId) {
        Intent intent = buildSyncIntent(context, SyncService.MSG_SYNC_DOWNLOAD_COMMENT_WITH_TASK_ID);
        intent.putExtra(SyncService.TASK_SERVER_ID, taskServerId);
        context.startService(intent);
    }

    /**
     * String form for ids read from text; a non-numeric or empty id is logged and no download
     * starts.
     */
    public static void downloadComment(Context context, String taskServerId) {
        try {
            downloadComment(context, Long.parseLong(taskServerId));
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "Invalid task server id: " + taskServerId);
        }
    }

    /**
     * Downloads the files of the comment with this server id.
     */
    public static void downloadCommentWithServerId(Context context, long commentServerId) {
        Intent intent = buildSyncIntent(context, SyncService.MSG_SYNC_DOWNLOAD_COMMENT_WITH_COMMENT_ID);
        intent.putExtra(SyncService.COMMENT_SERVER_ID, commentServerId);
        context.startService(intent);
    }

    /**
     * Sends the location once through /users/neighbour and stamps the upload time on success.
     */
    public static void upLoadLocation(final Context context) {
        // Without a signed-in user id there is nothing to report, so no request is made.
        if (TextUtils.isEmpty(MailPrefs.get(context).getLatestUserServerID())) {
            return;
        }
        // Index 0 is latitude and 1 longitude, as getGpsLocation fills them; with no fix both are
        // 0 and zeros are sent.
        double[] location = getGpsLocation(context);
        // Passes index 1 before index 0, that is longitude before latitude, to getUsersNearBy.
        SyncService.getUsersNearBy(context, location[1], location[0], "", "0",
                new SyncService.GetUsersNearByCallback() {
                    @Override
                    public void onSuccess(com.velberia.lighting.sync.NearByUserInfo info) {
                        // Only a successful reply stamps the last upload time; on failure the
                        // stored time stays as it was.
                        ToDoSharedPreference.getInstance(context)
                                .setLastUploadLocationTime(System.currentTimeMillis());
                    }

                    @Override
                    public void onFail() {
                        LogUtils.w(TAG, "upload location failed");
                    }
                });
    }

    public static int getSwitchFragment() {
        return sSwitchFragment;
    }

    public static void setSwitchFragment(int index) {
        sSwitchFragment = index;
    }

    /**
     * Registers the reminders of whichever user id is latest in MailPrefs at the moment of the
     * call, so its order against setLastestUser decides whose reminders are set.
     */
    public static void registerCurrentUserReminder(Context context) {
        NotificationUtils.registerAllReminder(context, MailPrefs.get(context).getLatestUserServerID());
    }

    public static void unRegisterCurrentUserReminder(Context context) {
        NotificationUtils.unRegisterAllReminder(context, MailPrefs.get(context).getLatestUserServerID());
    }

    // ---------------------------------------------------------------- session

    private static User getCurrentUser(Context context) {
        // Loads the signed-in user from the database by the latest server id; null when no id is
        // stored or the lookup finds no user.
        String serverId = MailPrefs.get(context).getLatestUserServerID();
        if (TextUtils.isEmpty(serverId)) {
            return null;
        }
        return User.restoreContentWithServerId(context, serverId);
    }

    private static String getCurrentToken(Context context) {
        // The signed-in user's token, null when no user is loaded; a user whose session was ended
        // by doError has a null token as well.
        User user = getCurrentUser(context);
        return user == null ? null : user.mToken;
    }

    private static void startLoginActivity(Context context) {
        // setPackage keeps the intent inside this app.
        Intent intent = new Intent(context, LoginActivity.class).setPackage(context.getPackageName());
        // An activity gets the result back under LOGIN_REQUEST_CODE; any other context has no task
        // of its own, so NEW_TASK is needed to start the screen.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks to sign in with a dialog when showDialog is set and the context can hold one; otherwise
     * answers yes at once and opens the sign-in screen.
     */
    private static void askLogin(final Context context, boolean showDialog, final ILoginCheck check) {
        // A finishing activity can't show a dialog, so that case falls through to opening sign-in
        // directly.
        if (showDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.tip_not_login)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (check != null) {
                                check.clickYesBtn();
                            }
                            // Yes notifies the caller first, then opens the sign-in screen.
                            startLoginActivity(context);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No only notifies the caller; the check already returned false before
                            // the user answered.
                            if (check != null) {
                                check.clickNoBtn();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Without a dialog the answer counts as yes.
            if (check != null) {
                check.clickYesBtn();
            }
            startLoginActivity(context);
        }
    }

    /**
     * True when a user with a token is signed in; otherwise says so and opens the sign-in screen.
     */
    public static boolean loginCheck(Context context) {
        // A stored user with an empty token counts as signed out, which is the state doError
        // leaves behind.
        User user = getCurrentUser(context);
        if (user != null && !TextUtils.isEmpty(user.mToken)) {
            return true;
        }
        showToast(context, R.string.tip_not_login);
        startLoginActivity(context);
        return false;
    }

    /**
     * Returns false at once when nobody is signed in, before any answer to the dialog; the caller
     * learns the answer later through check.
     */
    public static boolean loginCheck(FragmentActivity activity, boolean showDialog, ILoginCheck check) {
        User user = getCurrentUser(activity);
        if (user != null && !TextUtils.isEmpty(user.mToken)) {
            return true;
        }
        askLogin(activity, showDialog, check);
        return false;
    }

    /**
     * Like loginCheck, but the signed-in user must also hold a WPS account.
     */
    public static boolean wpsLoginCheck(Context context, boolean showDialog, ILoginCheck check) {
        // Both the app token and mWpsUserId must be non-empty; a user lacking the second is asked
        // to sign in just like a signed-out one.
        User user = getCurrentUser(context);
        if (user != null && !TextUtils.isEmpty(user.mToken) && !TextUtils.isEmpty(user.mWpsUserId)) {
            return true;
        }
        askLogin(context, showDialog, check);
        return false;
    }

    /**
     * Code 1 is a network error. Codes 80003 to 80010 mean the token of that user is no longer
     * valid: its session ends (token dropped, reminders moved off, no latest user). Other codes are
     * only logged.
     */
    public static void doError(Context context, String userId, int code) {
        // Example: code 1 shows the network error toast; 80005 for the current user ends the
        // session; 80005 for another user id is ignored; 500 is only logged.
        if (code == 1) {
            showToast(context, R.string.network_error);
        } else if (code >= 80003 && code <= 80010) {
            String current = MailPrefs.get(context).getLatestUserServerID();
            // Nothing to end without a current user; an error about a user other than the latest
            // is dropped, while an empty userId is taken to mean the current one.
            if (TextUtils.isEmpty(current) || (!TextUtils.isEmpty(userId) && !userId.equals(current))) {
                return;
            }
            LogUtils.w(TAG, "session of " + current + " ended, code " + code);
            // The token is cleared in the stored row and the cached copy removed, so later lookups
            // see a signed-out user; the user's other fields stay.
            User user = User.restoreContentWithServerId(context, current);
            if (user != null) {
                user.mToken = null;
                user.saveOrUpdate(context);
                UserCache.getInstance().remove(current);
            }
            // Reminders are unregistered under the old id before the latest user is cleared, then
            // registered under the emptied id; in any other order the wrong user's reminders would
            // be affected.
            unRegisterCurrentUserReminder(context);
            MailPrefs.get(context).setLastestUser(null);
            registerCurrentUserReminder(context);
            showToast(context, R.string.tip_not_login);
        } else {
            LogUtils.w(TAG, "server error " + code + " for user " + userId);
        }
    }

    public static void handleErrorCode(Context context, Result<UserInfo> result) {
        // A missing result or code carries no error to act on.
        if (result == null || result.getCode() == null) {
            return;
        }
        // The error is always attributed to the latest user, so a session-ending code ends the
        // current session.
        doError(context, MailPrefs.get(context).getLatestUserServerID(), result.getCode());
    }

    /**
     * Posts the dismissal to the main thread handler, so it can be called from network callbacks
     * running on other threads.
     */
    public static void dismissDidlogUiThread() {
        ActivityHelper.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.dismissDialog();
            }
        });
    }

    // ---------------------------------------------------------------- request parameters

    /**
     * Adds the client's identification and, when the map has none, the signed-in user's token.
     * A null map gives a new one; the map given is filled and returned.
     */
    public static Map<String, Object> buildHttpCommonParameters(Context context, Map<String, Object> params) {
        // Example: given {token: t}, t is kept and client, client_version and uuid are added;
        // given null, a new map gets the stored token when one exists.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        // A token already in the map wins over the stored one; a key mapped to null counts as
        // absent.
        if (params.get("token") == null) {
            String token = getCurrentToken(context);
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
        }
        // client is always written, replacing any value the map had; client_version and uuid only
        // when Config knows them.
        params.put("client", Config.getClient(context));
        String version = Config.getClientVersion(context);
        if (version != null) {
            params.put("client_version", version);
        }
        String uuid = Config.getUuid(context);
        if (uuid != null) {
            params.put("uuid", uuid);
        }
        return params;
    }

    public static Map<String, Object> getParams(Context context) {
        return buildHttpCommonParameters(context, new HashMap<String, Object>());
    }

    public static String appendTokenParam(Context context, String url) {
        String token = getCurrentToken(context);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "token=" + Uri.encode(token);
    }

    /**
     * Body of a nickname update for an account, keyed userid and nickname; values are stored as
     * given, nulls included.
     */
    public static HashMap<String, String> buildUpdateWpsUserParams(String wpsUserId, String nickname) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", wpsUserId);
        params.put("nickname", nickname);
        return params;
    }

    /**
     * Parameters of a third-party login; the access token and union id are put as given, even when
     * null.
     */
    public static Map<String, Object> buildWpsThirdPartyLoginParameters(String type, Object accessToken, Object unionId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("access_token", accessToken);
        params.put("unionid", unionId);
        return params;
    }

    /**
     * Parses the account host's JSON reply; null when it is not one.
     */
    public static WpsSessionIdResult buildWpsSessionResult(String response) {
        // Any parse failure is logged and becomes null; an empty string also yields null, since
        // Gson returns null for empty input.
        try {
            return new Gson().fromJson(response, WpsSessionIdResult.class);
        } catch (Exception e) {
            LogUtils.w(TAG, "invalid session result: " + response);
            return null;
        }
    }

    // ---------------------------------------------------------------- users

    public static User convertUserInfoToUser(UserInfo info, User user) {
        // This form also overwrites a nickname the user already has.
        return convertUserInfoToUser(info, user, false);
    }

    /**
     * Copies the profile onto the user (a new one when null). With ignoreName a nickname the user
     * already has is kept.
     */
    public static User convertUserInfoToUser(UserInfo info, User user, boolean ignoreName) {
        // No profile leaves the user as it was, null included.
        if (info == null) {
            return user;
        }
        if (user == null) {
            user = new User();
        }
        // The server id is copied even when null; avatar, phone, email, signature and the account
        // fields only when the profile has them, so a partial profile keeps the older values.
        user.mServerId = info.getUserId();
        // Example: ignoreName true with mNickName "A" keeps "A"; ignoreName true with an empty
        // nickname takes the profile's one; ignoreName false always takes it, null included.
        if (!ignoreName || TextUtils.isEmpty(user.mNickName)) {
            user.mNickName = info.getNickname();
        }
        if (info.getAvatar() != null) {
            user.mAvatar = info.getAvatar();
        }
        if (info.getPhone() != null) {
            user.mPhone = info.getPhone();
        }
        if (info.getEmail() != null) {
            user.mEmail = info.getEmail();
        }
        if (info.getSignature() != null) {
            user.mSignature = info.getSignature();
        }
        if (info.getWpsUserId() != null) {
            user.mWpsUserId = info.getWpsUserId();
        }
        if (info.getWpsSessionId() != null) {
            user.mWpsSessionId = info.getWpsSessionId();
        }
        return user;
    }

    /**
     * Reads the WPS account's profile from the account host and keeps its nickname and picture on
     * the local user with this server id.
     */
    public static void updateWpsUserInfo(FragmentActivity activity, final String wpsUserId, final String userId,
                                         final GetUserCallBack callBack) {
        // Bad input is reported through the callback at once, without a request.
        if (activity == null || TextUtils.isEmpty(wpsUserId)) {
            if (callBack != null) {
                callBack.onFalied();
            }
            return;
        }
        final Context context = activity.getApplicationContext();
        try {
            // The request is signed: the content MD5 of the user info URI, the content type and
            // the date go into the authorization value from WpsAccountUtils, and the same three
            // values are sent along with it.
            String contentMd5 = WpsAccountUtils.getAuthorizationContentMd5(WpsAccountUtils.getUserInfoUri(wpsUserId));
            String contentType = WpsAccountUtils.getAuthorizationContentType();
            String date = WpsAccountUtils.getAuthorizationDate();
            String authorization = WpsAccountUtils.genAuthorization(contentMd5, contentType, date);
            WpsAccountService.getInstance(context).getWpsUserInfo(wpsUserId, authorization, date, contentMd5,
                    contentType, new Callback<WpsUserInfo>() {
                        @Override
                        public void success(WpsUserInfo info, Response response) {
                            // A null body counts as failure.
                            if (info == null) {
                                if (callBack != null) {
                                    callBack.onFalied();
                                }
                                return;
                            }
                            // The profile is stored on the local user found by userId, not by
                            // wpsUserId; an empty nickname or picture keeps the stored one, and
                            // the cache gets the saved row. With no such local user nothing is
                            // stored, yet onSuccess is still called.
                            User user = User.restoreContentWithServerId(context, userId);
                            if (user != null) {
                                if (!TextUtils.isEmpty(info.nickname)) {
                                    user.mNickName = info.nickname;
                                }
                                if (!TextUtils.isEmpty(info.pic)) {
                                    user.mAvatar = info.pic;
                                }
                                user.mWpsUserId = wpsUserId;
                                user.saveOrUpdate(context);
                                UserCache.getInstance().put(user.mServerId, user);
                            }
                            if (callBack != null) {
                                callBack.onSuccess(info);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            LogUtils.w(TAG, "get wps user info failed: " + error.getMessage());
                            if (callBack != null) {
                                callBack.onFalied();
                            }
                        }
                    });
        } catch (Exception e) {
            LogUtils.w(TAG, "get wps user info failed: " + e.getMessage());
            if (callBack != null) {
                callBack.onFalied();
            }
        }
    }

    /**
     * A task with no creator counts as one's own, as does one whose creator equals its owner.
     */
    public static boolean createdByYourself(Task task) {
        return TextUtils.isEmpty(task.mCreator) || task.mCreator.equals(task.mOwner);
    }

    /**
     * The comment pane belongs to a task the server knows, of a type other than care, while
     * somebody is signed in.
     */
    public static boolean shouldShowChatView(Context context, Task task) {
        // A task that was never uploaded has no server id and so gets no comment pane.
        return task != null && !TextUtils.isEmpty(task.mServerId)
                && task.mType != Task.TaskType.TASK_TYPE_CARE
                && !TextUtils.isEmpty(MailPrefs.get(context).getLatestUserServerID());
    }

    // ---------------------------------------------------------------- relations and radar

    public static void setRadarUsers(List<Long> users) {
        // Stores a copy, so later changes to the caller's list don't reach the kept choice; null
        // gives an empty list.
        sRadarUsers = users == null ? new ArrayList<Long>() : new ArrayList<Long>(users);
    }

    /**
     * Returns the kept list itself, so changes made by the caller change the kept choice.
     */
    public static List<Long> getRadarUsers() {
        return sRadarUsers;
    }

    /**
     * Adds the users as contacts through /users/relation/add, then drops the kept radar choice
     * and syncs the relations.
     */
    public static void addRadarFriends(FragmentActivity activity, List<Long> ids) {
        // The application context outlives the activity for the callback; with no activity the one
        // stored by onAppStart is used, and with neither nothing is sent.
        final Context context = activity != null ? activity.getApplicationContext() : sAppContext;
        if (context == null || ids == null || ids.isEmpty()) {
            return;
        }
        // The ids are copied before sending; the list of other identifiers is sent empty.
        UserService.getInstance(context).addRelation(getParams(context), new ArrayList<Long>(ids),
                new ArrayList<String>(), new Callback<Result<RelationAddResponse>>() {
                    @Override
                    public void success(Result<RelationAddResponse> result, Response response) {
                        // Code 0 is success; any other code goes to doError; a null result or code
                        // is ignored.
                        if (result != null && result.getCode() != null && result.getCode() == 0) {
                            setRadarUsers(null);
                            syncRelation(context);
                        } else if (result != null && result.getCode() != null) {
                            doError(context, MailPrefs.get(context).getLatestUserServerID(), result.getCode());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure is only logged and the radar choice is kept.
                        LogUtils.w(TAG, "add radar friends failed: " + error.getMessage());
                    }
                });
    }

    /**
     * Nothing is sent when either id is empty or a relation between the two is already stored.
     */
    public static void addRelationIfNot(final Context context, String userId, String friendId) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(friendId)
                || Relation.restoreRelationWithUserIDAndFriendID(context, userId, friendId) != null) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        try {
            // addRelation takes numeric ids, so a friend id that doesn't parse stops here.
            ids.add(Long.parseLong(friendId));
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "Invalid friend id: " + friendId);
            return;
        }
        UserService.getInstance(context).addRelation(getParams(context), ids, new ArrayList<String>(),
                new Callback<Result<RelationAddResponse>>() {
                    @Override
                    public void success(Result<RelationAddResponse> result, Response response) {
                        if (result != null && result.getCode() != null && result.getCode() == 0) {
                            // The new relation reaches the local database only through the
                            // relation sync, not by a direct insert here.
                            syncRelation(context);
                        } else if (result != null && result.getCode() != null) {
                            doError(context, MailPrefs.get(context).getLatestUserServerID(), result.getCode());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        LogUtils.w(TAG, "add relation failed: " + error.getMessage());
                    }
                });
    }

    /**
     * Deletes the relation on the server and, once it is gone there, here.
     */
    public static void deleteRelationUser(final Context context, String friendServerId, final UpdateCallBack callBack) {
        final List<Long> ids = new ArrayList<Long>();
        try {
            ids.add(Long.parseLong(friendServerId));
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "Invalid friend id: " + friendServerId);
            if (callBack != null) {
                callBack.failure();
            }
            return;
        }
        UserService.getInstance(context).deleteRelationUser(ids, new Callback<Result<RelationDeleteResponse>>() {
            @Override
            public void success(Result<RelationDeleteResponse> result, Response response) {
                if (result != null && result.getCode() != null && result.getCode() == 0) {
                    // The local relation is removed only once the server reports success, for the
                    // latest user and these ids.
                    Relation.deleteRelation(context, MailPrefs.get(context).getLatestUserServerID(), ids);
                    if (callBack != null) {
                        callBack.success();
                    }
                } else {
                    // A failing code goes to doError first, then the caller hears failure.
                    if (result != null && result.getCode() != null) {
                        doError(context, MailPrefs.get(context).getLatestUserServerID(), result.getCode());
                    }
                    if (callBack != null) {
                        callBack.failure();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure skips doError and reports failure only.
                if (callBack != null) {
                    callBack.failure();
                }
            }
        });
    }

    /**
     * Passes the whole contact, its server id, and a flag that is set for both account contact
     * types.
     */
    public static void openContactInfo(FragmentActivity activity, ContactInfo contact) {
        Intent intent = new Intent(activity, ContactDetailsActivity.class);
        intent.putExtra(ContactDetailsActivity.CONTACT_INFO, contact);
        intent.putExtra(ContactDetailsActivity.SERVER_ID, contact.mServerId);
        intent.putExtra(ContactDetailsActivity.WPS_USER, contact.type == ContactInfo.TYPE_WPS_COMPANY_USER
                || contact.type == ContactInfo.TYPE_WPS_USER);
        activity.startActivity(intent);
    }

    /**
     * The animation is applied only when asked, right after startActivity as
     * overridePendingTransition requires.
     */
    public static void openRadarActivity(FragmentActivity activity, boolean animate) {
        activity.startActivity(new Intent(activity, FindNearByUserActivity.class).setPackage(activity.getPackageName()));
        if (animate) {
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
        }
    }

    /**
     * Latitude and longitude of the last known fix of the GPS or the network; zeros without one.
     */
    public static double[] getGpsLocation(Context context) {
        // Returned as {latitude, longitude}; {0, 0} means no fix, which callers can't tell apart
        // from a real fix at that point.
        double[] result = new double[]{0, 0};
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return result;
        }
        Location location = null;
        try {
            // The GPS fix is taken first and the network fix only when GPS has none; the ages of
            // the two fixes are not compared.
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            LogUtils.w(TAG, "no location permission");
        } catch (IllegalArgumentException e) {
            LogUtils.w(TAG, "no location provider");
        }
        if (location != null) {
            result[0] = location.getLatitude();
            result[1] = location.getLongitude();
        }
        return result;
    }

    /**
     * The phone numbers of the contact picked in the system contacts.
     */
    public static List<String> getContact(Intent data, Context context) {
        // Two queries: the picked contact's _ID from the returned URI, then every phone row with
        // that CONTACT_ID; a null intent or URI gives an empty list.
        List<String> phones = new ArrayList<String>();
        if (data == null || data.getData() == null) {
            return phones;
        }
        ContentResolver resolver = context.getContentResolver();
        String contactId = null;
        Cursor cursor = resolver.query(data.getData(), new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // No contact row means no numbers.
        if (contactId == null) {
            return phones;
        }
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (phoneCursor != null) {
            try {
                // Numbers are kept as stored, spaces and signs included; empty ones are skipped.
                // extractPhone can reduce them to digits.
                while (phoneCursor.moveToNext()) {
                    String number = phoneCursor.getString(0);
                    if (!TextUtils.isEmpty(number)) {
                        phones.add(number);
                    }
                }
            } finally {
                phoneCursor.close();
            }
        }
        return phones;
    }

    /**
     * The digits of the number without the +86 country prefix, e.g. "+86 138-0013-8000" gives
     * "13800138000".
     */
    public static String extractPhone(String number) {
        // Null gives the empty string, never null.
        if (number == null) {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        // The prefix is stripped only when more than 11 digits remain, so an 11-digit number
        // starting with 86 is kept. Example: "8613800138000" has 13 digits and becomes
        // "13800138000".
        if (digits.length() > 11 && digits.startsWith("86")) {
            digits = digits.substring(2);
        }
        return digits;
    }

    /**
     * A mainland mobile number: 11 digits from 13 to 19, written with spaces, dashes or a +86.
     */
    public static boolean isValidMobile(String number) {
        // First the raw text may only hold digits, spaces, parentheses, dashes and plus; then its
        // digits must be 1, a digit from 3 to 9, and nine more. Example: "138 0013 8000" passes,
        // "12800138000" fails.
        if (TextUtils.isEmpty(number) || !number.trim().matches("[+0-9 ()\\-]+")) {
            return false;
        }
        return extractPhone(number).matches("1[3-9][0-9]{9}");
    }

    /**
     * Null and empty count as equal, so stringEqual(null, "") is true.
     */
    public static boolean stringEqual(String a, String b) {
        return TextUtils.equals(a == null ? "" : a, b == null ? "" : b);
    }

    public static void setPortraitWithContact(ImageView imageView, ContactInfo contact) {
        // An empty avatar shows the default picture at once; otherwise the image loader shows that
        // same default while loading and on failure.
        if (contact == null || TextUtils.isEmpty(contact.mAvatar)) {
            imageView.setImageResource(R.drawable.chat_list_avatar_man);
        } else {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(contact.mAvatar, imageView,
                    getImageOption(R.drawable.chat_list_avatar_man));
        }
    }

    /**
     * A colour picked by the name, the same for the same name.
     */
    public static int getWpsCompanyContactBg(String name) {
        int[] colors = new int[]{R.color.blue_text_normal, R.color.yellow_color, R.color.lighting_pink,
                R.color.lighting_red, R.color.assist_color};
        // The sign bit is masked so the index is never negative, and null names all get the first
        // colour. Example: a hash of -7 becomes 2147483641, and 2147483641 % 5 = 1, the second
        // colour.
        int hash = name == null ? 0 : name.hashCode();
        return colors[(hash & 0x7fffffff) % colors.length];
    }

    /**
     * Any lookup failure, not only a missing package, reports the app as not installed.
     */
    public static boolean appInStalledOrNot(FragmentActivity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- tasks

    private static void loadReminderTimes(Context context, Task task) {
        // Loaded from the database only for a saved task whose list is still null; a task with id
        // 0 or less, or one with a list already set, is left alone.
        if (task.mReminderTimes == null && task.mId > 0) {
            task.mReminderTimes = ReminderTime.restoreAllReminderByTaskId(context, task.mId);
        }
    }

    /**
     * Scrolls the row back and turns the task's star on or off, saved and synced.
     */
    public static void markStar(Context context, View scrollView, Task task, int duration) {
        // Animates the row's scrollX back to 0 over duration milliseconds, closing a swiped row;
        // this starts before the database work and whether or not the task is found.
        if (scrollView != null) {
            ObjectAnimator.ofInt(scrollView, "scrollX", scrollView.getScrollX(), 0).setDuration(duration).start();
        }
        // Works on a fresh copy from the database so its other stored fields are kept; the
        // caller's object only gets the new star value.
        Task stored = Task.restoreContentWithId(context, task.mId);
        if (stored == null) {
            return;
        }
        stored.setEmergency(!stored.isEmergency());
        task.mEmergency = stored.mEmergency;
        // A task never uploaded stays an add; one the server already has becomes an update.
        stored.mSyncFlag = TextUtils.isEmpty(stored.mServerId) ? Task.SYNC_ADD : Task.SYNC_UPDATE;
        loadReminderTimes(context, stored);
        // The change is not written here: an update action is queued on ActionManager, which
        // carries the save.
        ActionManager.getInstance(context).put2FUAQ(new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE_FROM_LOCAL, stored, -1, "", null));
    }

    /**
     * Cancels the task's alarm; a task the server never had is deleted, any other is marked
     * deleted for the sync.
     */
    public static void deleteTaskAndSync(Context context, Task task) {
        // Falls back to the caller's object when the row is gone, so the alarm is still cancelled.
        Task stored = Task.restoreContentWithId(context, task.mId);
        if (stored == null) {
            stored = task;
        }
        NotificationUtils.cancelAlarmService(context, stored);
        ActionManager.UserAction action;
        // A task never uploaded is deleted outright; otherwise it is flagged SYNC_DEL so the sync
        // can tell the server before it goes.
        if (TextUtils.isEmpty(stored.mServerId)) {
            action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_DEL, stored, -1, "", null);
        } else {
            stored.mSyncFlag = Task.SYNC_DEL;
            action = new ActionManager.UserAction(ActionManager.UserAction.TYPE_ACTION_TASK_DEL_FROM_LOCAL, stored, -1,
                    "", null);
        }
        ActionManager.getInstance(context).put2FUAQ(action);
    }

    /**
     * Marks the task done now, cancels its alarm, saves it and starts the sync. Runs on the
     * caller's thread.
     */
    public static void finishTask(Context context, Task task) {
        // The alarm is cancelled first, before the status changes.
        NotificationUtils.cancelAlarmService(context, task);
        task.mStatus = Task.STATUS_DONE;
        task.mCompleteTime = System.currentTimeMillis();
        task.mSyncFlag = TextUtils.isEmpty(task.mServerId) ? Task.SYNC_ADD : Task.SYNC_UPDATE;
        loadReminderTimes(context, task);
        // Written on the caller's thread through TaskModel, unlike markStar and deleteTaskAndSync
        // which queue on ActionManager; the sync starts after the write so it sees the finished
        // task.
        TaskModel.updateTask(context, new ActionManager.UserAction(
                ActionManager.UserAction.TYPE_ACTION_TASK_UPDATE, task, -1, "", null));
        startSyncService(context);
    }

    /**
     * Same time, repeat, calendar and extra reminder times.
     */
    public static boolean sameReminder(Task a, Task b) {
        // Two nulls are equal; one null is not.
        if (a == null || b == null) {
            return a == b;
        }
        // Remind time and calendar type compare by value, repeat as strings with null equal to
        // empty.
        if (a.mRemindTime != b.mRemindTime || a.mCalendarType != b.mCalendarType
                || !stringEqual(a.mRepeat, b.mRepeat)) {
            return false;
        }
        // Missing extra times count as an empty list; the lists must match in order, so the same
        // times in another order count as different.
        List<Long> ta = a.mReminderTimes == null ? new ArrayList<Long>() : a.mReminderTimes;
        List<Long> tb = b.mReminderTimes == null ? new ArrayList<Long>() : b.mReminderTimes;
        return ta.equals(tb);
    }

    /**
     * Maps a task to its upload form: local id, server id when numeric, and the task fields; it
     * may load the reminder times and task users from the database.
     */
    public static TaskSyncInfo convertTaskToSyncTask(Context context, Task task) {
        TaskSyncInfo info = new TaskSyncInfo();
        info.setLocalId(task.mId);
        if (!TextUtils.isEmpty(task.mServerId)) {
            try {
                // A server id that isn't a number is logged and the task id is left unset.
                info.setTaskId(Long.parseLong(task.mServerId));
            } catch (NumberFormatException e) {
                LogUtils.w(TAG, "Invalid task server id: " + task.mServerId);
            }
        }
        info.setParentId(task.mParentId);
        // A task without a type is sent as common.
        info.setType(task.mType == null ? Task.TaskType.TASK_TYPE_COMMON.value() : task.mType.value());
        info.setTitle(task.mTitle);
        info.setContent(task.mContent);
        info.setCreator(task.mCreator);
        info.setRepeat(task.mRepeat);
        info.setReminderTime(task.mRemindTime);
        loadReminderTimes(context, task);
        // Only the first two extra reminder times are sent, as reminder times 2 and 3; any further
        // ones are left out of the upload.
        List<Long> times = task.mReminderTimes;
        if (times != null && times.size() > 0) {
            info.setReminderTime2(times.get(0));
        }
        if (times != null && times.size() > 1) {
            info.setReminderTime3(times.get(1));
        }
        info.setEndTime(task.mEndTime);
        info.setCompleteTime(task.mCompleteTime);
        info.setUpdateTime(task.mLastUpdateTime);
        info.setVersion(task.mVersion);
        info.setStatus(task.mStatus);
        info.setEmergency(task.mEmergency);
        info.setCalendarType(task.mCalendarType);
        info.setNotifyType(task.mNotifyType);
        info.setAttachmentCount(task.mAttachmentCount);
        // Task users are looked up by local id, so an unsaved task sends none.
        if (task.mId > 0) {
            info.setTaskUsers(TaskUser.getTaskUsers(context, task.mId));
        }
        return info;
    }

    /**
     * The uploaded attachments (those with a server id) that are not deleted.
     */
    public static List<AttachmentInfo> convertAttachmentToAttachmentInfo(Context context, List<Attachment> attachments,
                                                                         String taskServerId) {
        List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
        if (attachments == null) {
            return infos;
        }
        for (Attachment attachment : attachments) {
            // Example: of three attachments, one never uploaded, one deleted and one uploaded,
            // only the uploaded one is returned.
            if (TextUtils.isEmpty(attachment.serverId) || attachment.status == Attachment.STATUS_DELETED) {
                continue;
            }
            AttachmentInfo info = new AttachmentInfo();
            info.setAttachmentId(attachment.serverId);
            info.setName(attachment.name);
            info.setUrl(attachment.url);
            info.setType(attachment.type);
            info.setTag(attachment.tag);
            info.setSize(attachment.size);
            info.setUserId(attachment.userId);
            infos.add(info);
        }
        return infos;
    }

    /**
     * The attachment type as the server names it: the Attachment.TYPE name in lower case.
     */
    public static String toServerFileType(String type) {
        // Null or empty means a plain file; Locale.US keeps the lower-casing the same on every
        // device locale, e.g. "IMAGE" gives "image".
        if (TextUtils.isEmpty(type)) {
            return Attachment.TYPE.FILE.toString().toLowerCase(Locale.US);
        }
        return type.toLowerCase(Locale.US);
    }

    /**
     * Shares the task's link as plain text through the system chooser; outside an activity
     * NEW_TASK is needed to start it.
     */
    public static void openShareUrl(Context context, String taskServerId) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, Config.getShareUrl(context, taskServerId));
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void openShareTaskActivity(Context context, String shareId) {
        // Opens the share page with the signed-in token appended as a query parameter.
        UiUtilities.startWebUrl(context, appendTokenParam(context, Config.getShareUrl(context, shareId)));
    }

    public static void openOperationActivity(Context context) {
        UiUtilities.startWebUrl(context, appendTokenParam(context, Config.getOperationUrl(context)));
    }

    // ---------------------------------------------------------------- dates

    public static Calendar getDateInstance() {
        return DateUtils.getInstance();
    }

    public static String getAutoHourFormatString(Context context, Date date) {
        return DateUtils.getAutoHourFormatString(context, date);
    }

    public static String getCustomMonthYearStringFromDate(Context context, Date date) {
        // Month and year without the day, in the device's locale.
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
                        | android.text.format.DateUtils.FORMAT_NO_MONTH_DAY);
    }

    public static String getCustomMonthDayStringFromDate(Context context, Date date) {
        // The pattern comes from the date_format_HH_mm string resource.
        return DateUtils.getDateStr(context.getString(R.string.date_format_HH_mm), date);
    }

    /**
     * Today, yesterday, tomorrow, or the date.
     */
    public static String getDateShort(Context context, long time) {
        return DateUtils.getDateString(context, new Date(time));
    }

    public static String getFormatDateSting(Context context, ListTask task) {
        return TaskUtils.getRepeatStyleDateSting(context, task);
    }

    /**
     * Whether the time falls in the last n days of its month.
     */
    public static boolean isLastNDays(long time, int n) {
        // Example: n = 3 on the 28th of a 30-day month: 30 - 28 = 2 < 3, true; the 27th gives 3,
        // false. So n = 1 matches only the last day.
        Calendar calendar = getDateInstance();
        calendar.setTimeInMillis(time);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH) < n;
    }

    // ---------------------------------------------------------------- text and ui

    public static void showToast(Context context, int resId) {
        ActivityHelper.toast(context, resId);
    }

    public static void showToast(Context context, String message) {
        ActivityHelper.toast(context, message);
    }

    public static String getDisplayString(Context context, String name) {
        // An empty or null name shows the empty placeholder string.
        return TextUtils.isEmpty(name) ? context.getString(R.string.empty) : name;
    }

    /**
     * The longest head of the text whose count stays within max, a character outside ASCII
     * counting two.
     */
    public static String subMaxCountString(String text, int max) {
        // ASCII counts 1 and anything above 0x7f counts 2; the text is cut just before the
        // character that takes the count over max. Example: "abéc" with max 3: a=1, b=2, é=4 > 3,
        // so "ab".
        if (text == null) {
            return "";
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            count += text.charAt(i) > 0x7f ? 2 : 1;
            if (count > max) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /**
     * Dims the view while it is pressed; the touch goes on to its click listener.
     */
    public static void setImageTouchColorFade(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Cancel restores the alpha too, or a touch dragged off the view would leave it
                // dimmed.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own press and click
                // handling still runs.
                return false;
            }
        });
    }

    public static void showKeyboard(Activity activity, final EditText editText) {
        // Forwards to the one-argument form.
        showKeyboard(editText);
    }

    public static void showKeyboard(final EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        // Posted so the keyboard is requested after the focus request has gone through the view's
        // message queue.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Hides the soft keyboard of a view or of an activity's focused view.
     */
    public static void hideKeyboard(KeyEvent.Callback target) {
        View view = null;
        Context context = null;
        // For an activity the focused view is used, else its decor view, since any view of the
        // window carries the window token.
        if (target instanceof Activity) {
            Activity activity = (Activity) target;
            context = activity;
            view = activity.getCurrentFocus();
            if (view == null && activity.getWindow() != null) {
                view = activity.getWindow().getDecorView();
            }
        } else if (target instanceof View) {
            view = (View) target;
            context = view.getContext();
        }
        // Any other target, or no view to take the token from, does nothing.
        if (view == null || context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dip2px(Context context, int dip) {
        // Adds 0.5 to round to nearest. Example: 10 dp at density 1.5 is 15.0 + 0.5, giving 15; 3
        // dp at 1.5 is 4.5 + 0.5, giving 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, int px) {
        // Same rounding the other way: 15 px at density 1.5 gives 10.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float getScreenWidth(Context context) {
        // Whole pixels, returned as a float.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the window's display metrics rather than the resources' ones.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Reads the platform's status_bar_height dimension; 0 when it doesn't exist.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static DisplayImageOptions getImageOption() {
        return getImageOption(R.drawable.chat_list_avatar_man);
    }

    public static DisplayImageOptions getImageOption(int defaultImage) {
        // The same image stands for loading, empty URI and failure; images are cached in memory
        // and on disk.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public static DisplayImageOptions getCommentImageOption(int defaultImage) {
        // Comment pictures are decoded at a power-of-two sample size in RGB_565, two bytes a pixel
        // instead of four, and turned by their EXIF data.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static DisplayImageOptions getOptionForPictureShower() {
        // Full-screen pictures skip the memory cache, keep the disk cache and are scaled exactly.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * The cloud image scaling parameter that fits a picture to the screen.
     */
    public static String getKsCloudImageParameterForPicViewer(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives "@base@tag=imgScale&h=1920&w=1080&m=1&c=0".
        return "@base@tag=imgScale&h=" + dm.heightPixels + "&w=" + dm.widthPixels + "&m=1&c=0";
    }

    // ---------------------------------------------------------------- files and pictures

    private static String ensureDir(File dir) {
        // Creates the folder tree on first use; the result ends with a separator so a file name
        // can be appended directly.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getImagePath(Context context) {
        // The app's external pictures folder when that storage is there, else an images folder in
        // internal storage.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        return ensureDir(dir);
    }

    public static String getVoicePath(Context context) {
        File dir = context.getExternalFilesDir("voice");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "voice");
        }
        return ensureDir(dir);
    }

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getFileNameNoExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Folders are stripped first; a name starting with its only dot keeps it. Example:
        // "/a/b.tar.gz" gives "b.tar", ".nomedia" stays ".nomedia".
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Text after the last dot, lower-cased; no dot gives "". Example: "Photo.JPG" gives "jpg".
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * The Attachment.TYPE name for the file's extension.
     */
    public static String getAttachmentType(String fileName) {
        String ext = getExtension(fileName);
        Attachment.TYPE type;
        // Matched on the lower-cased extension in this order; anything unlisted, or no extension,
        // is FILE. Example: "a.DOCX" is DOC, "a.zip" is FILE.
        if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) {
            type = Attachment.TYPE.IMAGE;
        } else if (ext.matches("mp3|amr|wav|aac|m4a|ogg|3gpp")) {
            type = Attachment.TYPE.MUSIC;
        } else if (ext.matches("mp4|3gp|avi|mkv|mov|wmv|rmvb")) {
            type = Attachment.TYPE.VIDEO;
        } else if (ext.matches("doc|docx|wps|txt|rtf")) {
            type = Attachment.TYPE.DOC;
        } else if (ext.matches("xls|xlsx|et|csv")) {
            type = Attachment.TYPE.XLS;
        } else if (ext.matches("ppt|pptx|dps")) {
            type = Attachment.TYPE.PPT;
        } else if (ext.equals("pdf")) {
            type = Attachment.TYPE.PDF;
        } else {
            type = Attachment.TYPE.FILE;
        }
        return type.toString();
    }

    public static void openAttachment(Context context, File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
        // NEW_TASK so a non-activity context can start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "no app opens " + file.getName());
            showToast(context, "没有可以打开此文件的应用");
        }
    }

    /**
     * Opens the picture viewer on a local path or a URL, with the image view's picture as the
     * thumbnail.
     */
    public static void openPicture(Context context, ImageView imageView, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(context, PictureShower.class);
        intent.putExtra(PictureShower.EXTRA_URI_STRING, path);
        // Absolute paths and file or content URIs count as local; anything else is treated as an
        // attachment URL.
        boolean local = path.startsWith("/") || path.startsWith("file:") || path.startsWith("content:");
        intent.putExtra(PictureShower.EXTRA_PICTURE_TYPE,
                local ? PictureShower.PICTURE_TYPE_OTHER : PictureShower.PICTURE_TYPE_ATTACHMENT);
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Scales the thumbnail so its longer side is at most 128 px, keeping the aspect,
                // since it travels inside the intent. Example: 1024 by 512 gives scale 0.125 and a
                // 128 by 64 thumbnail; 100 by 50 keeps scale 1.
                float scale = Math.min(1f, 128f / Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight())));
                intent.putExtra(PictureShower.EXTRA_THUMBNAIL, Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)),
                        true));
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Decodes the picture scaled down to fit width by height, turned by degree.
     */
    public static Bitmap processBitmap(String path, int width, int height, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved size still covers both targets. Example: 4000 by
        // 3000 for 1280 by 1280: 2000 by 1500 still covers it, so sample 2; 1000 by 750 doesn't,
        // so the picture decodes at 2000 by 1500.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Null for a file that can't be decoded; then no rotation is tried and null is returned.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // The source is recycled only when a new bitmap came back, since createBitmap can
            // return the same object.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    private static int readExifDegree(String path) {
        try {
            // Only the three plain rotations map to degrees; normal, mirrored or missing
            // orientations and an unreadable file give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static boolean saveBitmap(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90; the stream is closed on every path by the finally block.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.w(TAG, "save bitmap failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtils.w(TAG, e.getMessage());
                }
            }
        }
    }

    private static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtils.w(TAG, "copy failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtils.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Moves the camera's photo out of the temp file into a file of its own, upright as the EXIF
     * says; returns its path, or the temp path when that fails.
     */
    public static String processCamera(FragmentActivity activity, String tempPath) {
        File temp = new File(tempPath);
        // With no temp file the temp path is returned as it is.
        if (!temp.exists()) {
            return tempPath;
        }
        // A unique name from the current time, in the app's picture folder.
        File target = new File(getImagePath(activity) + "camera_" + System.currentTimeMillis() + ".jpg");
        int degree = readExifDegree(tempPath);
        // A rotated photo is decoded through processBitmap's power-of-two sampling toward 1280 by
        // 1280, turned upright and saved as JPEG; if that fails the temp path is returned.
        if (degree != 0) {
            Bitmap bitmap = processBitmap(tempPath, 1280, 1280, degree);
            if (bitmap != null && saveBitmap(bitmap, target)) {
                bitmap.recycle();
                temp.delete();
                return target.getAbsolutePath();
            }
            return tempPath;
        }
        // An upright photo is moved by rename; when rename fails, as it does across file systems,
        // it is copied and the temp file deleted.
        if (temp.renameTo(target) || (copyFile(temp, target) && temp.delete())) {
            return target.getAbsolutePath();
        }
        return tempPath;
    }

    /**
     * A new file for a portrait in the app's picture folder.
     */
    public static Uri getImageFileUri() {
        // Uses the app picture folder when onAppStart has stored a context, else the public
        // pictures folder; the file itself is not created here.
        File dir = sAppContext != null ? new File(getImagePath(sAppContext))
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return Uri.fromFile(new File(dir, "portrait_" + System.currentTimeMillis() + ".jpg"));
    }

    /**
     * Crops the picture to a square portrait with the system's crop screen (request 8903 to the
     * fragment or the activity). Without one, the centre square is written to the output here and
     * handed on as the crop step would be.
     */
    public static void cropPortrait(Uri input, Uri output, FragmentActivity activity, Fragment fragment) {
        // Asks a crop activity for a 1:1 crop scaled to PORTRAIT_SIZE, written to output rather
        // than returned as data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", PORTRAIT_SIZE);
        intent.putExtra("outputY", PORTRAIT_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Starts the crop only when some app handles the action; the result goes to the fragment
        // when one is given, else to the activity.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            if (fragment != null) {
                fragment.startActivityForResult(intent, REQUEST_CODE_CROP);
            } else {
                activity.startActivityForResult(intent, REQUEST_CODE_CROP);
            }
            return;
        }
        // Fallback: the input URI's path is read as a file, decoded with sampling toward 300 by
        // 300 and not rotated.
        Bitmap bitmap = processBitmap(input.getPath(), PORTRAIT_SIZE, PORTRAIT_SIZE, 0);
        if (bitmap == null) {
            LogUtils.w(TAG, "can't read the picture " + input);
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Cuts the centre square. Example: 600 by 400 gives a side of 400 taken from x 100, y 0.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2,
                side, side);
        if (saveBitmap(square, new File(output.getPath()))) {
            Intent data = new Intent();
            ArrayList<String> files = new ArrayList<String>(1);
            files.add(output.getPath());
            data.putStringArrayListExtra(FileManager.EXTRA_SELECTED_FILES, files);
            // Hands the saved file to processPicture in the same extra a file picker result uses,
            // so the upload starts here.
            processPicture(activity, data);
        }
    }

    /**
     * Uploads the first picked picture as the signed-in user's avatar and keeps the new profile.
     */
    public static void processPicture(FragmentActivity activity, Intent data) {
        if (activity == null || data == null) {
            return;
        }
        // Only the first picked file is uploaded.
        List<String> files = data.getStringArrayListExtra(FileManager.EXTRA_SELECTED_FILES);
        if (files == null || files.isEmpty()) {
            return;
        }
        final Context context = activity.getApplicationContext();
        UserService.getInstance(context).uploadAvatar(getParams(context), files.get(0),
                new Callback<Result<UserInfo>>() {
                    @Override
                    public void success(Result<UserInfo> result, Response response) {
                        if (result == null || result.getCode() == null) {
                            return;
                        }
                        // A non-zero code goes to doError; code 0 stores the returned profile
                        // through saveUserInfo.
                        if (result.getCode() != 0) {
                            doError(context, MailPrefs.get(context).getLatestUserServerID(), result.getCode());
                        } else {
                            UserService.getInstance(context).saveUserInfo(result.getData(), true);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network failure only shows a toast.
                        showToast(context, R.string.network_error);
                    }
                });
    }

    /**
     * Opens the file picker with this loader (FileManager.LOADER_IMAGES for pictures), for a
     * result (request 8902) to the fragment or the activity when forResult is set.
     */
    public static void startFileManager(FragmentActivity activity, Fragment fragment, int loaderId, boolean forResult) {
        Intent intent = new Intent(activity, FileManager.class);
        intent.putExtra(FileManager.EXTRA_LOADER_ID, loaderId);
        intent.setType("*/*");
        // Without forResult it is a plain start and the fragment is not used.
        if (!forResult) {
            activity.startActivity(intent);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_CODE_FILE_MANAGER);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE_FILE_MANAGER);
        }
    }

    /**
     * Puts the bitmap into the device's pictures.
     */
    public static void saveBitmapToStorage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Inserts into the device's image store under a time-stamped title; a null URL means the
        // insert failed.
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "lighting_" + System.currentTimeMillis(), null);
        if (url == null) {
            showToast(context, R.string.Failed_to_download_file);
        } else {
            showToast(context, R.string.download_complete_message);
        }
    }

    public static void openQRCodeDisplayer(Context context, String content, String logoUrl) {
        // Explicit class with the encode action; the extras carry the text, mark it as text in QR
        // format, and add the logo URL.
        Intent intent = new Intent("com.velberia.lighting.zxing.ENCODE");
        intent.setClass(context, QREncodeActivity.class);
        intent.putExtra("ENCODE_DATA", content);
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_FORMAT", "QR_CODE");
        intent.putExtra("ENCODE_LOGO_URL", logoUrl);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The request code of the scan; the scanner app hands the code back as SCAN_RESULT. */
    public static final int REQUEST_SCAN_QR_CODE = 0x5c;

    /**
     * This version has no scanner screen: a scanner app is asked for, and without one the user
     * is told so.
     */
    public static void openQRCodeScanner(Context context) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // With no scanner app a toast tells the user; an activity gets the result under
        // REQUEST_SCAN_QR_CODE, and other contexts start the scan without a result.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            showToast(context, "没有可以扫描二维码的应用");
        } else if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_SCAN_QR_CODE);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Closes the app's screens and stops its services.
     */
    public static void exitApp() {
        Context context = sAppContext;
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Finishes and removes each task of this app that the activity manager lists;
            // getAppTasks exists from API 21.
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }
        // The services are stopped after the tasks; the static state of this class stays until the
        // process ends.
        context.stopService(new Intent(context, SyncService.class));
        context.stopService(new Intent(context, ClipboardService.class));
    }

    // ---------------------------------------------------------------- sound

    /**
     * Takes the audio focus for a short while, so other players pause.
     */
    public static void pauseOtherPlayer(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Transient gain tells other players the interruption is short, so they pause rather
            // than stop.
            am.requestAudioFocus(sFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Gives the audio focus back, so paused players go on.
     */
    public static void reStartOtherPlayer(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(sFocusListener);
        }
    }

    public static void startPlayVoice(MediaPlayer player, String path, Context context) {
        try {
            // reset first so a player that played before can take a new source; prepare is
            // synchronous and blocks until ready. Any error is only logged.
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtils.w(TAG, "play voice failed: " + e.getMessage());
        }
    }

    /**
     * Plays the comment's voice; a tap on the one playing stops it. A file that can't be played
     * is reported by onAudioError.
     */
    public static void playAudio(final Context context, final long id, String path, final PlayStateCallback callback) {
        // Checked before stopping, since stopping clears sPlayingCommentId.
        boolean same = sCommentPlayer != null && sPlayingCommentId == id;
        stopCommentAudio(context);
        // The same comment tapped again is stopped and reported complete. Example: tap A plays A;
        // tap A again stops A; tap B while A plays stops A and plays B.
        if (same) {
            callback.onComplete();
            return;
        }
        // A missing path or file reports onAudioError with the id and plays nothing.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            callback.onAudioError(id);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is released and focus given back before the callback runs.
                stopCommentAudio(context);
                callback.onComplete();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopCommentAudio(context);
                callback.onError();
                // true marks the error handled, so the completion listener is not called as well.
                return true;
            }
        });
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            // A failed prepare releases the new player; any earlier one was already stopped above.
            player.release();
            callback.onAudioError(id);
            return;
        }
        // Focus is taken only once the file is prepared, then the player is kept as current.
        pauseOtherPlayer(context);
        player.start();
        sCommentPlayer = player;
        sPlayingCommentId = id;
        callback.onPlaying();
    }

    private static void stopCommentAudio(Context context) {
        if (sCommentPlayer == null) {
            return;
        }
        try {
            // stop can throw on a player in an unsuitable state; release still runs after it.
            sCommentPlayer.stop();
        } catch (IllegalStateException e) {
            LogUtils.w(TAG, e.getMessage());
        }
        sCommentPlayer.release();
        sCommentPlayer = null;
        sPlayingCommentId = -1;
        // Focus is given back each time a comment player is stopped, whether it finished, failed
        // or was tapped.
        reStartOtherPlayer(context);
    }

    /**
     * Plays the sound: an asset of the app or a sound file of the device.
     */
    public static void playSound(MediaPlayer player, Sound sound, Activity activity) {
        if (player == null || sound == null) {
            return;
        }
        try {
            player.reset();
            // Asset sounds play from the app package through a file descriptor range; others play
            // from their URI.
            if (sound.isAssetSound()) {
                AssetFileDescriptor afd = activity.getAssets().openFd(sound.mAssetName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(activity, Uri.parse(sound.mUrl));
            }
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtils.w(TAG, "play sound failed: " + e.getMessage());
        }
    }

    public static boolean checkAudioFile(String path, Context context) {
        File file = new File(path == null ? "" : path);
        // The file must exist, be non-empty and have an audio extension; its content isn't
        // checked. Example: an empty "a.mp3" fails, a non-empty "a.amr" passes.
        return file.exists() && file.length() > 0
                && Attachment.TYPE.MUSIC.toString().equals(getAttachmentType(path));
    }

    /**
     * The length of the audio file in whole seconds, 0 when it can't be read.
     */
    public static long getMusicLength(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration in milliseconds rounded to the nearest second: 1499 gives 1, 1500 gives
            // 2.
            return duration == null ? 0 : (Long.parseLong(duration) + 500) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * "mm:ss", e.g. 65 gives "01:05".
     */
    public static String getLengthFromSeconds(long seconds) {
        // Minutes aren't capped at 59: 3700 gives "61:40".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Seconds followed by a double quote, e.g. 5 gives 5".
     */
    public static String getSecondStringFromSecond(long seconds) {
        return seconds + "\"";
    }

    private static void playSoundEffect(Context context, int effect) {
        // System sound effects play only while the app's sound setting is on.
        if (!ToDoSharedPreference.getInstance(context).getSoundControl()) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.playSoundEffect(effect);
        }
    }

    public static void playSoundWhenSend(Context context) {
        playSoundEffect(context, AudioManager.FX_KEYPRESS_RETURN);
    }

    public static void playSoundWhenButtonClick(Context context) {
        playSoundEffect(context, AudioManager.FX_KEY_CLICK);
    }

    public static void startVibrate(Context context, long[] pattern, int repeat) {
        // The pattern lists off and on durations in milliseconds; repeat is the index to loop
        // from, or -1 to play once. Devices without a vibrator are skipped.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, repeat);
        }
    }

    // ---------------------------------------------------------------- device

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connected means an active network that reports itself connected; it doesn't show that
        // any server is reachable.
        return info != null && info.isConnected();
    }

    public static boolean isMadeByXiaomi() {
        // Case-insensitive match on Build.MANUFACTURER.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiuiV5() {
        try {
            // SystemProperties is hidden from apps, so its get is reached through reflection; any
            // failure gives false, and only the exact value "V5" matches.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return "V5".equals(get.invoke(null, "ro.miui.ui.version.name"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to this app's details settings when nothing handles the intent; both intents get
     * NEW_TASK since the context may not be an activity.
     */
    private static void startActivityOrAppDetails(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Covers the case where even the fallback screen can't be started.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "no settings screen: " + e.getMessage());
        }
    }

    /**
     * MIUI's permission screen of this app.
     */
    public static void startPermMainActivity(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The package name is passed so the editor opens on this app.
        intent.putExtra("extra_pkgname", context.getPackageName());
        startActivityOrAppDetails(context, intent);
    }

    /**
     * MIUI's auto-start manager.
     */
    public static void startAutoStartManager(Context context) {
        Intent intent = new Intent();
        // An explicit component of the system security app; on devices without it the app details
        // screen opens instead.
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        startActivityOrAppDetails(context, intent);
    }
}
