/*
 * Robolectric tests drive the profile screen and the screens it opens, checking the signed-in
 * user's name, the activity each entry starts, the feedback unread dot, avatar and nickname
 * changes against the test server, the QR code image and the operations web page. Most tests begin
 * with signIn, which stores a user with server id 1001 and account id 5001. Background work is
 * awaited by polling: sleep 50 ms, idle the main looper and recheck, for at most 100 rounds (about
 * 5 seconds), before asserting. The read helper fetches raw server responses over HTTP so a test
 * can check what the server itself stored.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velberia.feedback.FeedbackHomeActivity;
import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.User;
import com.velberia.lighting.model.Config;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.zxing.encode.QREncodeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    /**
     * Tests use this application to build screens and to inspect the activities, services and
     * toasts it records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Ann signed in as sign-in leaves her, with her account id and nickname. */
    public static User signIn(Context context) {
        // Server id 1001 is the key the tests later pass to User.restoreContentWithServerId and to
        // the /users/get query.
        User user = TestServer.signIn(context, "1001", "13800000001", "Ann Lee");
        // Account id 5001 is the one the rename test reads back at /api/user/5001; saveOrUpdate
        // must come after these assignments for them to reach the stored row.
        user.mWpsUserId = "5001";
        user.mNickName = "Ann Lee";
        user.saveOrUpdate(context);
        return user;
    }

    @Test
    public void meShowsSignedInUserAndEachEntryOpensItsScreen() {
        signIn(app);
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // Idling the main looper lets updates posted during setup, such as showing the name, run
        // before the assertion.
        ShadowLooper.idleMainLooper();
        assertEquals("Ann Lee", ((TextView) me.findViewById(R.id.person_name)).getText().toString());
        // Each pair is a clickable view id and the activity it must start; clicks run in this
        // order, and each one pops the next recorded start.
        Object[][] entries = {{R.id.person_info, MyInfoActivity.class}, {R.id.todo_record, TaskCompletedActivity.class},
                {R.id.activities_layout, WebViewActivity.class}, {R.id.contact_layout, ContactActivity.class},
                {R.id.open_radar_layout, FindNearByUserActivity.class}, {R.id.todo_set, SettingActivity.class},
                {R.id.todo_feedback, FeedbackHomeActivity.class}};
        for (Object[] entry : entries) {
            me.findViewById((Integer) entry[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so a click that starts nothing
            // leaves null here and the getComponent call throws.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
        }
        me.findViewById(R.id.scan_qr_layout).performClick();
        ShadowLooper.idleMainLooper();
        // Only checks that some toast appeared, not what it says.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        me.findViewById(R.id.exit_app).performClick();
        // Exiting must stop SyncService, read from the application's record of stopped services.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void redDotShowsUnreadAnswer() throws Exception {
        signIn(app);
        // The reply is queued on the server before the screen is built, so it is unread from the
        // first load.
        TestServer.get().addFeedbackReply("Fixed in the next version");
        ActivityController<MeActivity> me = Robolectric.buildActivity(MeActivity.class).setup();
        View dot = me.get().findViewById(R.id.feedback_unread_point);
        // Right after setup the dot is still hidden.
        assertEquals(View.GONE, dot.getVisibility());
        me.get().findViewById(R.id.todo_feedback).performClick();
        for (int i = 0; i < 100 && dot.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // Each round also passes the activity through onPause and onResume, giving the screen
            // a resume in which to refresh the dot.
            me.pause().resume();
        }
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void myInfoChangesAvatarFromPictureAndNameThroughRename() throws Exception {
        signIn(app);
        File picture = new File(app.getCacheDir(), "face.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 300 by 200 ARGB bitmap written as PNG gives the file manager result a real image file
        // to return.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        info.findViewById(R.id.person_info).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.choose_from_gallery).performClick();
        // Choosing the gallery must start FileManager for a result; this record carries the intent
        // used to send the answer back.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(FileManager.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<String> files = new ArrayList<>(Collections.singletonList(picture.getPath()));
        // Delivers the file list to the screen as if FileManager had returned with RESULT_OK.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(FileManager.EXTRA_SELECTED_FILES, files));
        String avatar = null;
        // Polls the stored user until an avatar value appears, up to about 5 seconds.
        for (int i = 0; i < 100 && avatar == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            avatar = User.restoreContentWithServerId(app, "1001").mAvatar;
        }
        assertNotNull(avatar);
        // The locally stored avatar must equal the avatar under data.avatar in the server's user
        // record.
        assertEquals(avatar, new JSONObject(read(TestServer.get().url() + "/users/get?user_id=1001"))
                .getJSONObject("data").getString("avatar"));

        info.findViewById(R.id.name_root).performClick();
        // The rename intent is passed to RenameActivity so it is built with the extras
        // MyInfoActivity gave it.
        Intent rename = shadowOf(app).getNextStartedActivity();
        RenameActivity renameActivity = Robolectric.buildActivity(RenameActivity.class, rename).setup().get();
        ((EditText) renameActivity.findViewById(R.id.name)).setText("Ann Bo");
        renameActivity.findViewById(R.id.save).performClick();
        // The local nickname is checked at once, with no waiting, so it must be written before the
        // server call returns.
        assertEquals("Ann Bo", User.restoreContentWithServerId(app, "1001").mNickName);
        String account = "";
        // The server side is updated later, so the account record is re-read every 50 ms until it
        // mentions the new name.
        for (int i = 0; i < 100 && !account.contains("Ann Bo"); i++) {
            Thread.sleep(50);
            account = read(TestServer.get().url() + "/api/user/5001");
        }
        assertTrue(account, account.contains("Ann Bo"));
    }

    @Test
    public void renameRefusedByServerRestoresOldName() throws Exception {
        User user = signIn(app);
        // Account id 5999 replaces 5001 so that the server refuses the rename this test makes.
        user.mWpsUserId = "5999";
        user.saveOrUpdate(app);
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        info.findViewById(R.id.name_root).performClick();
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        ((EditText) rename.findViewById(R.id.name)).setText("Ann Bo");
        rename.findViewById(R.id.save).performClick();
        String name = User.restoreContentWithServerId(app, "1001").mNickName;
        // The stored name may first read the new value, so it is polled until it is back to the
        // original.
        for (int i = 0; i < 100 && !"Ann Lee".equals(name); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            name = User.restoreContentWithServerId(app, "1001").mNickName;
        }
        assertEquals("Ann Lee", name);
        // Idling once more lets the failure toast, posted to the main looper, be shown before its
        // text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_updatenick_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrCodeOfMyInfoDecodesToQrCodeString() throws Exception {
        signIn(app);
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // The QR row must start QREncodeActivity; that intent builds the QR screen.
        info.findViewById(R.id.qr_code_root).performClick();
        Activity qr = Robolectric.buildActivity(QREncodeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ImageView image = (ImageView) qr.findViewById(R.id.image_view);
        // The image is set after setup, so the loop waits until the view has a drawable.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // One ARGB int per pixel, width times height, in the row order RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // read as the plain code that the screen shows (the reader's finder misses a few ports' codes)
        assertEquals(Config.getQRCodeString(app), new QRCodeReader().decode(binary,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @Test
    public void qrCodeScreenStartedWithoutItsActionCloses() {
        // An intent naming only the class, with no action, must make the screen finish during
        // setup.
        Activity qr = Robolectric.buildActivity(QREncodeActivity.class, new Intent(app, QREncodeActivity.class)).setup().get();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void webViewOpensOperationsPageWithToken() {
        String token = signIn(app).mToken;
        // openOperationActivity starts WebViewActivity; that intent is then used to build it.
        CommonUtil.openOperationActivity(app);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        // The WebView is the view of the fragment tagged "webView".
        WebView view = (WebView) web.getSupportFragmentManager().findFragmentByTag("webView").getView();
        // The loaded address is the operation URL with the signed-in user's token as its only
        // query parameter.
        assertEquals(Config.getOperationUrl(app) + "?token=" + token, shadowOf(view).getLastLoadedUrl());
        // Calls the chrome client's title callback directly; the action bar title must then show
        // that title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Events");
        assertEquals("Events", ((TextView) web.findViewById(R.id.action_bar_title)).getText().toString());
    }

    /**
     * The "\A" delimiter makes next() return the whole body in one token; an empty body makes
     * next() throw NoSuchElementException.
     */
    private static String read(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
