/*
 * Tests the contact features: phone-book import, the contact and company lists, picking a task
 * receiver, contact details with call and text, note names, deleting relations, nearby users and
 * invite validation. signIn stores a user and its token, which call() appends to POST requests so
 * the server holds relations before the app syncs. await drives every background step, running
 * each SyncService start and idling the loopers until a condition holds. count reads provider
 * tables by name, and names turns list rows into display names whose indexes match list positions.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.ContactInfo;
import com.velberia.lighting.db.ContactNoteNameCache;
import com.velberia.lighting.db.Relation;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.db.TaskUser;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.WpsCompanyContactCache;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.ui.fragment.TaskDetailContainerFragment;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.server.LightingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();
    /**
     * Set by signIn, so call() needs signIn to run first.
     */
    private String token;

    @Test
    public void importFillsPhoneBookAndRelationsAndContactActivityListsThem() throws Exception {
        signIn("7101");
        server.putUser("7102", "13800071002", "Zoe");
        server.putUser("7103", "13800071003", "李雷");
        server.putUser("7104", "13800071004", "Amy");
        call("/users/relation/add?ids=7102,7103,7104");
        RoboCursor pb = new RoboCursor();
        pb.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        // Three phone-book rows: 7103's number in a spaced, dashed form with the +86 prefix, a
        // number no server user has, and a five-digit one. The test expects two local rows, with
        // 7103's row bearing its server id despite the format.
        pb.setResults(new Object[][] {{"1", "+86 138-0007-1003", "李雷"}, {"1", "13800071009", "王五"}, {"1", "12345", "Bad"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pb);

        SyncService.importTelephoneBook(app, true);
        // Import is done once 7103's phone-book row carries its server id, three relations exist
        // and user 7104 is stored locally.
        await(() -> count("local_pb", "server_id=7103") == 1 && count("relation", null) == 3
                && User.restoreContentWithServerId(app, "7104") != null);
        assertEquals(2, count("local_pb", null));

        // The company cache is initialised before the activity opens. Its segment appears only
        // later, which is why the test waits for it.
        WpsCompanyContactCache.getInstance().init(app);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.contact_list_view);
        await(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("Amy", "李雷", "Zoe"), names(list));
        activity.findViewById(R.id.contact_phone_book_segment).performClick();
        // The phone-book segment lists the two local rows, matched and unmatched, in the same list
        // view.
        assertEquals(Arrays.asList("李雷", "王五"), names(list));
        await(() -> activity.findViewById(R.id.contact_company_contact_segment).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.contact_company_contact_segment).performClick();
        await(() -> names(list).contains("Product"));
        list.performItemClick(null, names(list).indexOf("Product"), 0);
        ShadowLooper.idleMainLooper();
        // The department opens as a second fragment (index 1) with its own contact_list_view,
        // which must list "Design" and "Ann Lee".
        ListView inner = (ListView) activity.getSupportFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.contact_list_view);
        await(() -> names(inner).containsAll(Arrays.asList("Design", "Ann Lee")));
        inner.performItemClick(null, names(inner).indexOf("Ann Lee"), 0);
        callsAndTexts(openedDetails(activity, "Ann Lee"), "13800000001");
    }

    @Test
    public void contactPickedInSelectContactActivityBecomesTheTaskReceiver() throws Exception {
        signIn("7201");
        server.putUser("7202", "13800072002", "Ann");
        server.putUser("7203", "13800072003", "Ben");
        call("/users/relation/add?ids=7202,7203");
        syncRelations();
        // -1L asks for a new, unsaved task.
        TaskDetailActivity task = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, -1L, null)).setup().get();
        ShadowLooper.idleMainLooper();
        // The task opens the picker in mode 2, which keeps only the latest pick (the task has one receiver).
        Intent result = pickInSelectContact(task, 2, 0, 1);
        ArrayList<ContactInfo> picked = result.getParcelableArrayListExtra("contacts");
        assertEquals(1, picked.size());
        // Of the two taps (rows 0 and 1), only the later one, 7203 Ben, survives in the result,
        // and his name shows in the task's member field.
        assertEquals("7203", picked.get(0).mServerId);
        assertTrue(((TextView) task.findViewById(R.id.member_text)).getText().toString().contains("Ben"));
    }

    @Test
    public void pickingTheCurrentReceiverAgainKeepsThatReceiver() throws Exception {
        signIn("7211");
        server.putUser("7212", "13800072012", "Ann");
        call("/users/relation/add?ids=7212");
        syncRelations();
        // A saved task that already has Ann (7212) as its one receiver, stored locally without
        // syncing.
        Task saved = new Task();
        saved.mContent = "Print the tickets";
        saved.setTitle("Print the tickets");
        saved.mCreator = saved.mOwner = "7211";
        saved.save(app, Task.CONTENT_URI);
        TaskUser receiver = new TaskUser();
        receiver.mTaskId = saved.mId;
        receiver.mUserId = "7212";
        receiver.save(app, TaskUser.CONTENT_URI);
        WpsCompanyContactCache.getInstance().init(app);

        ActivityController<TaskDetailActivity> detail = Robolectric.buildActivity(TaskDetailActivity.class,
                UiUtilities.getNewTaskIntent(app, saved.mId, null)).setup();
        TaskDetailActivity task = detail.get();
        TextView member = task.findViewById(R.id.member_text);
        await(() -> member.getText().toString().contains("Ann"));
        // Ann comes checked as the current receiver: unchecked, then picked again.
        pickInSelectContact(task, 1, 0, 0);

        List<User> receivers = ((TaskDetailContainerFragment) task.getSupportFragmentManager()
                .findFragmentByTag("TaskDetailContainer")).getTask().getReceivers();
        assertEquals(1, receivers.size());
        assertEquals("7212", receivers.get(0).mServerId);
        // The remaining receiver must also not carry operation value 3.
        assertTrue(receivers.get(0).mOperation != 3);
        task.findViewById(R.id.detail_back_button).performClick();
        // Leaving by the back button and destroying the activity triggers the save. After the
        // action queue finishes, the stored receivers must still be Ann alone.
        detail.pause().stop().destroy();
        TestServer.awaitActions();
        List<TaskUser> stored = TaskUser.getTaskUsers(app, saved.mId);
        assertEquals(1, stored.size());
        assertEquals("7212", stored.get(0).mUserId);
    }

    @Test
    public void contactDetailsShowsUserCallsTextsAndChangedNoteNameReachesListAndServer() throws Exception {
        signIn("7301");
        server.putUser("7302", "13800073002", "Ming");
        call("/users/relation/add?ids=7302");
        syncRelations();
        ContactActivity opener = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView rows = opener.findViewById(R.id.contact_list_view);
        await(() -> names(rows).contains("Ming"));
        rows.performItemClick(null, names(rows).indexOf("Ming"), 0);
        ContactDetailsActivity details = openedDetails(opener, "Ming");
        TextView name = details.findViewById(R.id.register_name);
        callsAndTexts(details, "13800073002");

        details.findViewById(R.id.change_note_name).performClick();
        // The note-name editor is opened for a result. The test builds it from that intent and
        // hands its result intent back to the details screen, which must then show the new name.
        Intent change = shadowOf(details).getNextStartedActivityForResult().intent;
        ChangeNoteNameActivity changer = Robolectric.buildActivity(ChangeNoteNameActivity.class, change).setup().get();
        ((EditText) changer.findViewById(R.id.name)).setText("Boss");
        changer.findViewById(R.id.save).performClick();
        shadowOf(details).receiveResult(change, Activity.RESULT_OK, shadowOf(changer).getResultIntent());
        assertEquals("Boss", name.getText().toString());

        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView list = contacts.findViewById(R.id.contact_list_view);
        // A fresh contact list must show the relation under its note name alone.
        await(() -> names(list).equals(Arrays.asList("Boss")));
        CommonUtil.startSyncService(app);
        // The server copy is polled through call() inside await until the note name "Boss" reaches
        // it by sync.
        await(() -> call("/users/relation/get").contains("\"note_name\":\"Boss\""));
    }

    @Test
    public void noteNameOfPhoneBookContactKeepsCommaAndColonWhenReloaded() {
        // A contact known only by phone number, with no user row. resetCache reloads from storage,
        // so the note name must come back with its comma and colon intact.
        ChangeNoteNameActivity changer = Robolectric.buildActivity(ChangeNoteNameActivity.class,
                new Intent(app, ChangeNoteNameActivity.class).putExtra(ChangeNoteNameActivity.PHONE_NUMBER, "13800075001"))
                .setup().get();
        ((EditText) changer.findViewById(R.id.name)).setText("Li, M: boss");
        changer.findViewById(R.id.save).performClick();
        ContactNoteNameCache.getInstance().resetCache(app);
        assertEquals("Li, M: boss", ContactNoteNameCache.getInstance().getNoteNameByPhoneNumber("13800075001"));
    }

    @Test
    public void deletedRelationLeavesListAndServer() throws Exception {
        signIn("7401");
        server.putUser("7402", "13800074002", "Dan");
        call("/users/relation/add?ids=7402");
        syncRelations();
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.contact_list_view);
        await(() -> list.getCount() == 1);
        // getView builds a row outside the list's layout, so the test can click its swipe menu
        // button without any swipe gesture.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.swipe_left_menu).performClick();
        // Deletion must remove the local relation and the list row, and must leave the server's
        // relation marked "invalid":1.
        await(() -> count("relation", null) == 0);
        await(() -> list.getCount() == 0);
        assertTrue(call("/users/relation/get").contains("\"invalid\":1"));
    }

    @Test
    public void nearbyUserPickedBecomesContact() throws Exception {
        signIn("7501");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.909);
        here.setLongitude(116.397);
        // A last-known GPS fix lets the nearby search run without waiting for location updates.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        FindNearByUserActivity activity = Robolectric.buildActivity(FindNearByUserActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.search_result_list);
        await(() -> names(list).contains("Bo Chen"));
        list.performItemClick(null, names(list).indexOf("Bo Chen"), 0);
        activity.findViewById(R.id.next_step).performClick();
        assertTrue(activity.isFinishing());
        // Picking "Bo Chen" must create only the relation to 1002, not to 1001, and must reach the
        // server.
        await(() -> Relation.restoreRelationWithUserIDAndFriendID(app, "7501", "1002") != null);
        assertNull(Relation.restoreRelationWithUserIDAndFriendID(app, "7501", "1001"));
        assertTrue(call("/users/relation/get").contains("\"id\":1002"));
    }

    @Test
    public void invalidPhoneNumberTypedToInviteIsRefused() throws Exception {
        signIn("7601");
        InviteMemberActivity activity = Robolectric.buildActivity(InviteMemberActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_identify)).setText("1380007");
        activity.findViewById(R.id.right_button).performClick();
        assertEquals(app.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** The details that the list opened, once they show the name. */
    /**
     * Opens the task's receiver picker, waits for its rows, taps the given rows and hands the
     * picker's result back to the task.
     */
    private Intent pickInSelectContact(TaskDetailActivity task, int rows, int... taps) throws Exception {
        // The picker is built from the exact intent the task started, so any extras on that
        // intent, such as its mode, reach it. add_contacts sets the picker's result, which is then
        // delivered to the task as RESULT_OK.
        task.findViewById(R.id.member_layout).performClick();
        Intent pick = shadowOf(task).getNextStartedActivityForResult().intent;
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.contact_list_view);
        await(() -> list.getCount() == rows);
        for (int row : taps) {
            list.performItemClick(null, row, 0);
        }
        picker.findViewById(R.id.add_contacts).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(task).receiveResult(pick, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return result;
    }

    private ContactDetailsActivity openedDetails(Activity list, String name) throws Exception {
        // The list's click starts the details activity. The details are read only once
        // register_name shows the expected name, since they fill in later.
        Intent open = shadowOf(list).getNextStartedActivity();
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
        await(() -> name.equals(((TextView) details.findViewById(R.id.register_name)).getText().toString()));
        return details;
    }

    /**
     * Call and text each ask for confirmation in a dialog. After confirming, they must start
     * ACTION_CALL with "tel:" plus the number and ACTION_SENDTO with "smsto:" plus the number.
     */
    private static void callsAndTexts(ContactDetailsActivity details, String phone) {
        details.findViewById(R.id.make_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());
        details.findViewById(R.id.send_message).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_yes).performClick();
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + phone, sms.getDataString());
    }

    /** Leaves the signed-in state the app's sign-in leaves: the user row with its token, and its id in MailPrefs. */
    private void signIn(String id) {
        // The phone number is built from the id: "7101" gives "13971010000". The row is saved
        // again locally with that phone and the nickname "Me".
        User me = TestServer.signIn(app, id, "139" + id + "0000", "Me");
        token = me.mToken;
        me.mPhone = "139" + id + "0000";
        me.mNickName = "Me";
        me.saveOrUpdate(app);
    }

    private void syncRelations() throws Exception {
        // Returns once at least one relation row exists. await runs the SyncService that the sync
        // started.
        CommonUtil.syncRelation(app);
        await(() -> count("relation", null) > 0);
    }

    private String call(String path) throws Exception {
        // Adds the token with "&" when the path already has a query and "?" otherwise. For
        // example, "/users/relation/add?ids=7402" becomes "…?ids=7402&token=…".
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path + (path.contains("?") ? "&" : "?")
                + "token=" + token).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next() return the whole response body as one string. An empty
            // body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private int count(String table, String where) {
        Cursor c = app.getContentResolver().query(android.net.Uri.parse("content://" + Relation.CONTENT_URI.getAuthority()
                + "/" + table), null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not ContactInfo become null rather than being skipped, so an index in
            // the returned list equals a list position for performItemClick.
            names.add(item instanceof ContactInfo ? ((ContactInfo) item).getNameForDisplay() : null);
        }
        return names;
    }

    /** Runs the sync services the app started and the loopers, until the condition holds (10 s at most). */
    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds. Each round runs every queued SyncService start (startId = round
        // number) and drops other started services, idles all non-main loopers, advances the main
        // looper by 100 ms, then checks the condition and sleeps 50 ms of real time. If the
        // condition never holds, it throws AssertionError.
        for (int i = 0; i < 200; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SyncService.class, started).create().startCommand(0, i);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }
}
