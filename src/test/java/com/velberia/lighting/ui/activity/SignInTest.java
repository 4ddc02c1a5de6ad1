/*
 * Exercises sign-in against the shared LightingServer from TestServer. LoginActivity is driven by
 * calling its WebView's script bridge through reflection. Results are read back from MailPrefs,
 * stored User rows, toasts, started intents and the server's own HTTP endpoints. Work that ends on
 * other threads is awaited with waitFor, which sleeps and idles the main looper in turns. Sign-in
 * state is kept in MailPrefs and in static LoginActivity fields, so signOut runs after each test
 * to reset them. Stored User rows are left in place.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velberia.lighting.MainActivity;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.server.LightingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Sign-in through the login page's bridge, the hand-offs into it, the session's end and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server that answers the app's requests; get() reads its records over plain HTTP.
     */
    private final LightingServer server = TestServer.get();

    /**
     * Clears the latest user and the two static LoginActivity fields, so a later test does not
     * begin signed in or with a leftover token.
     */
    @After
    public void signOut() {
        MailPrefs.get(app).setLastestUser(null);
        LoginActivity.mLoginFromWpsOffice = false;
        LoginActivity.mToken = null;
    }

    /** A user signed in with a token the server never gave: saved with it and made the latest user. */
    private User signedIn(String userId, String token) {
        User user = new User();
        user.mServerId = userId;
        user.mToken = token;
        // The row is saved before its id becomes the latest user, so the latest-user id always
        // points at a stored row.
        user.save(app);
        MailPrefs.get(app).setLastestUser(userId);
        return user;
    }

    /** Starts an upload as the app does and runs SyncService on it. */
    private void upload() {
        CommonUtil.startSyncService(app);
        // Runs the sync that startSyncService queued, so its effects are visible as soon as
        // upload() returns.
        TestServer.runStartedSync(app);
    }

    /** Plays the login page: calls its bridge's method as the page's script would. */
    private static void callPage(LoginActivity login, String method, Object... args) throws Exception {
        // The WebView is reached through the fragment's root view, so the activity must be set up
        // before this is called.
        WebView web = (WebView) login.mFragment.getView().findViewById(R.id.webView);
        // Fetches the object the page sees under the name "qing".
        Object bridge = shadowOf(web).getJavascriptInterface("qing");
        // Every public method with that name is invoked, including overloads. An overload whose
        // parameters don't fit the arguments makes invoke throw IllegalArgumentException. A name
        // with no match does nothing and raises no error.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the bridge's class is not public; otherwise invoking even a public
                // method throws IllegalAccessException.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    /** Opens LoginActivity, whose page hands the account host's code to the bridge. */
    private LoginActivity signIn(String code) throws Exception {
        // setup() creates the fragment's view, and with it the WebView that callPage looks up.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        callPage(login, "loginCallback", code);
        return login;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, stopping as soon as the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more, so a timeout fails here instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(server.url() + path).openStream()) {
            // The "\\A" delimiter makes the whole body a single token; an empty body makes next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void codeFromLoginPageSignsInSavesUserBindsDeviceAndFinishes() throws Exception {
        // The page's code "5001" must lead to server user "1001", whose stored row keeps "5001" as
        // its account-host id.
        LoginActivity login = signIn("5001");
        waitFor(login::isFinishing);
        assertEquals("1001", MailPrefs.get(app).getLatestUserServerID());
        User user = User.restoreContentWithServerId(app, "1001");
        assertNotNull(user.mToken);
        assertEquals("5001", user.mWpsUserId);
        assertEquals("Ann Lee", user.mNickName);
        // The device binding is checked from the server's /notify/bind record. A failed request
        // counts as not yet done, so polling continues.
        waitFor(() -> {
            try {
                return get("/notify/bind").contains("\"from_user\":\"1001\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void refusedCodeShowsLoginError() throws Exception {
        // A code the server refuses must show login_error and leave no latest user.
        signIn("bad");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(MailPrefs.get(app).getLatestUserServerID());
    }

    @Test
    public void weChatNotInstalledClosesItsLoginAndWeChatCodeStillSignsIn() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // The bridge's install check answers by loading a javascript: URL into the WebView; the
        // assertion pins that exact call.
        callPage(login, "checkAppInstall");
        ShadowLooper.idleMainLooper();
        WebView web = (WebView) login.findViewById(R.id.webView);
        assertEquals("javascript:window.appJs_closeTPLogin('wechat')", shadowOf(web).getLastLoadedUrl());

        // newIntent delivers the extras to the same running instance, so login.isFinishing below
        // watches that instance.
        controller.newIntent(new Intent(app, LoginActivity.class).putExtra(LoginActivity.WE_CHAT_LOGIN, true)
                .putExtra("code", "wx-code"));
        waitFor(login::isFinishing);
        // Restores the row by the latest-user id; if sign-in stored nothing, that id is null and
        // the lookup fails before the token check.
        assertNotNull(User.restoreContentWithServerId(app, MailPrefs.get(app).getLatestUserServerID()).mToken);
    }

    @Test
    public void mainScreenAvatarShowsUserAfterBroadcast() throws Exception {
        // The main screen is already showing before the user is saved and made latest, so the
        // avatar has to change while the screen is up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView avatar = (ImageView) main.findViewById(R.id.toolbar_navigator);
        User user = new User();
        user.mServerId = "1001";
        user.mAvatar = server.url() + "/attachments/download?attachment_id=banner.png";
        user.save(app);
        MailPrefs.get(app).setLastestUser("1001");
        waitFor(() -> { // the seed's 360 x 90 banner.png, maybe scaled down
            Bitmap shown = avatar.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) avatar.getDrawable()).getBitmap() : null;
            // Checks the 4:1 shape rather than an exact size because the image may be scaled. For
            // example, 360 × 90 and 180 × 45 both pass, since 360 = 4 × 90 and 180 = 4 × 45.
            return shown != null && shown.getWidth() == 4 * shown.getHeight();
        });
    }

    @Test
    public void authLinkWithTokenHandsOnToLoginActivity() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("LightingApp://auth?token=tk-office"));
        // Resolves the link through the manifest's intent filters, which proves that
        // WpsAuthActivity is declared to receive it.
        String target = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(WpsAuthActivity.class.getName(), target);
        // setClassName makes the intent explicit, so Robolectric launches exactly the resolved
        // activity with the link as its data.
        Activity auth = Robolectric.buildActivity(WpsAuthActivity.class, link.setClassName(app, target)).setup().get();
        assertTrue(auth.isFinishing());
        // The hand-off is read from the application's shadow, which records activities started
        // from any context.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tk-office", next.getStringExtra(LoginActivity.TOKEN));
        // The recorded intent is launched as-is, so the token travels in the extra just checked;
        // the progress dialog confirms the token path was taken.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
        assertEquals(app.getString(R.string.wps_office_logining),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * Builds the confirmation screen from the intent, presses the given button, and waits until
     * the screen finishes, which the tests take as the sign that the choice was sent.
     */
    private void confirmWebSignIn(Intent intent, int button) throws Exception {
        Activity confirm = Robolectric.buildActivity(WebLoginConfirmActivity.class, intent).setup().get();
        confirm.findViewById(button).performClick();
        waitFor(confirm::isFinishing);
    }

    @Test
    public void scannedWebSignInIsAllowedAndRefusedOnServer() throws Exception {
        // Signs in through the server, so the token is one the server accepts.
        TestServer.signIn(app, "3001", "13900000031", "Cai Wu");
        // the phone's scanner app
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        // The action is given the default category and registered on a fake activity, so
        // MeActivity's scan intent resolves in the Robolectric package manager.
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.scan_qr_layout).performClick();
        // The scan is started for a result. Feeding back RESULT_OK with SCAN_RESULT makes
        // MeActivity open the confirmation screen with that code.
        IntentForResult scan = shadowOf(me).getNextStartedActivityForResult();
        shadowOf(me).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "r-allow"));
        Intent opened = shadowOf(me).getNextStartedActivity();
        assertEquals(WebLoginConfirmActivity.class.getName(), opened.getComponent().getClassName());
        confirmWebSignIn(opened, R.id.login_btn);
        // The second confirmation is built directly with the code extra, skipping the scanner, and
        // is refused.
        confirmWebSignIn(new Intent(app, WebLoginConfirmActivity.class)
                .putExtra(WebLoginConfirmActivity.EXTRA_RAND_CODE, "r-refuse"), R.id.cancel_login_btn);
        // The server's record must hold both answers from user "3001": "1" for the allowed code
        // and "2" for the refused one.
        String kept = get("/login/authorize");
        assertTrue(kept, kept.contains("{\"rand_code\":\"r-allow\",\"authorized\":\"1\",\"from_user\":\"3001\"}"));
        assertTrue(kept, kept.contains("{\"rand_code\":\"r-refuse\",\"authorized\":\"2\",\"from_user\":\"3001\"}"));
    }

    @Test
    public void tokenIsRefreshedBeforeUploadAtMostOnceADay() {
        // A server-issued token, so the server accepts the refresh that the first upload triggers.
        String first = TestServer.signIn(app, "3002", "13900000032", "Dee").mToken;
        upload();
        String refreshed = User.restoreContentWithServerId(app, "3002").mToken;
        assertNotNull(refreshed);
        assertNotEquals(first, refreshed);
        // A second upload on the same day must keep the token from the first refresh.
        upload();
        assertEquals(refreshed, User.restoreContentWithServerId(app, "3002").mToken);
    }

    @Test
    public void replyWithCode80003EndsSession() {
        // A token the server never issued. The server's reply to the upload must clear the latest
        // user and the stored token.
        signedIn("3003", "tk-stale");
        upload();
        assertNull(MailPrefs.get(app).getLatestUserServerID());
        assertNull(User.restoreContentWithServerId(app, "3003").mToken);
    }

    @Test
    public void signOutFromSettingsClearsUserAndAlarms() {
        TestServer.signIn(app, "3004", "13900000034", "Eve");
        Task task = new Task();
        task.mTitle = task.mContent = "Call back";
        // One hour ahead, so the reminder lies in the future and gets an alarm.
        task.mRemindTime = System.currentTimeMillis() + 3600 * 1000L;
        task.mCreator = "3004";
        task.save(app, Task.CONTENT_URI);
        // Exactly one alarm is expected, for the single task created by "3004".
        CommonUtil.registerCurrentUserReminder(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.action_exit).performClick();
        // Sign-out needs the confirmation dialog's yes button after the exit click; idling then
        // runs the posted work.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(MailPrefs.get(app).getLatestUserServerID());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
