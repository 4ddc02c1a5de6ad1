/*
 * Drives the task detail screen's attachment flows under Robolectric. It covers picking files
 * through the chooser dialog and FileManager, opening a picture, the three-attachment limit, and
 * upload, deletion and download through sync against the server from TestServer. Helpers write PNG
 * files to external storage, build tasks with attachment rows, open the detail screen for a task
 * id (-1 for a new task), and read Attachment rows back through the content provider. Background
 * work is awaited by polling with sleeps and main-looper idling. TestServer keeps one server per
 * JVM, so the server's state carries from test to test.
 */
package com.velberia.lighting.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velberia.filemanager.FileEntry;
import com.velberia.filemanager.FileManager;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Attachment;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.TaskDetailActivity;
import com.velberia.lighting.ui.photoview.PhotoView;
import com.velberia.lighting.ui.view.pitureview.PictureShower;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.server.LightingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LightingServer server = TestServer.get();

    @After
    public void signOut() {
        // Undoes the latest-user setting that TestServer.signIn makes inside uploadedPicture.
        MailPrefs.get(context).setLastestUser(null);
    }

    @Test
    public void galleryPictureIsAttachedStoredAndListed() throws Exception {
        File picture = picture("cat.png");
        TaskDetailActivity activity = open(-1);
        pick(activity, R.id.gallery, picture.getName());
        // The attachment shows in the grid before the task is saved, and it refers to the picked
        // file at its own path.
        assertEquals(picture.getPath(), ((Attachment) grid(activity).getItemAtPosition(0)).path);

        // The back press leads to the task and its attachment being stored. The row appears later,
        // so waitForAttachment polls for it.
        activity.onBackPressed();
        Attachment stored = waitForAttachment(picture.getPath());
        assertEquals(Attachment.TYPE.IMAGE.toString(), stored.type);
        // Opens a second screen from the stored row's task id, so the grid here is filled from the
        // database and not from the first screen.
        Attachment listed = (Attachment) grid(open(stored.taskID)).getItemAtPosition(0);
        assertEquals(picture.getPath(), listed.path);
    }

    @Test
    public void fileFromFileManagerIsAttachedAndStored() throws Exception {
        File pdf = new File(Environment.getExternalStorageDirectory(), "plan.pdf");
        // The file is left empty, so the PDF type checked below can come only from its name.
        new FileOutputStream(pdf).close();
        TaskDetailActivity activity = open(-1);
        pick(activity, R.id.files, pdf.getName());
        assertEquals(pdf.getPath(), ((Attachment) grid(activity).getItemAtPosition(0)).path);

        activity.onBackPressed();
        assertEquals(Attachment.TYPE.PDF.toString(), waitForAttachment(pdf.getPath()).type);
    }

    @Test
    public void tappingPictureOpensPictureShowerWithIt() throws Exception {
        TaskDetailActivity activity = open(taskWith("dog.png"));
        // The task holds a single image, and a click on its cell starts PictureShower for a
        // result-less launch that the test then builds by hand.
        clickGridItem(activity, 0);

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureShower.class.getName(), shown.getComponent().getClassName());
        PictureShower shower = Robolectric.buildActivity(PictureShower.class, shown).setup().get();
        PhotoView photo = (PhotoView) shower.findViewById(R.id.image_view);
        // The image loads off the main thread. This polls up to 100 times at 50 ms (about 5 s),
        // idling the main looper each round so the posted result lands.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // 40 is the width of the PNG that picture writes, so the shown drawable is the attached
        // file at its natural size.
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void attachmentIsUploadedBySyncAndDeletionIsMarkedThenDoneOnServer() throws Exception {
        Attachment uploaded = uploadedPicture("up.png");
        assertNotNull(uploaded.serverId);
        // The server's task JSON must name the attachment by the server id that sync stored in the
        // local row.
        assertTrue(serverTask(uploaded).toString().contains("\"attachmentId\":\"" + uploaded.serverId + "\""));

        TaskDetailActivity activity = open(uploaded.taskID);
        // A click on position 1 and then on position 0 removes the attachment, as the count check
        // shows. A click on 0 alone opens or fetches the file instead, as the other tests show.
        clickGridItem(activity, 1);
        clickGridItem(activity, 0);
        assertEquals(0, grid(activity).getCount());
        activity.onBackPressed();
        // The row stays in the database, marked STATUS_DELETED, until sync has told the server.
        // Only after the sync below does it disappear.
        assertEquals(Attachment.STATUS_DELETED, stored(uploaded.mId).status);

        CommonUtil.startSyncService(context);
        // Robolectric records service starts without running them, so runStartedSync runs the
        // SyncService start that startSyncService queued.
        TestServer.runStartedSync(context);
        assertNull(stored(uploaded.mId));
        assertEquals(0, serverTask(uploaded).getAsJsonArray("attachments").size());
    }

    @Test
    public void attachmentHeldByServerIsDownloadedIntoAppFiles() throws Exception {
        Attachment uploaded = uploadedPicture("down.png");
        // Keeps the uploaded bytes for comparison, then deletes the local file so the only copy is
        // on the server.
        byte[] bytes = Files.readAllBytes(new File(uploaded.path).toPath());
        new File(uploaded.path).delete();

        // A tap on an attachment whose file is missing queues a sync, and runStartedSync then runs
        // it to fetch the file.
        clickGridItem(open(uploaded.taskID), 0);
        TestServer.runStartedSync(context);
        File downloaded = new File(stored(uploaded.mId).path);
        // The fetched file lands in the app's external cache directory, not at the path the
        // attachment first had.
        assertEquals(context.getExternalCacheDir(), downloaded.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void fourthAttachmentIsRefused() throws Exception {
        TaskDetailActivity activity = open(taskWith("a.png", "b.png", "c.png"));
        // With three attachments already stored, a tap on the attach area must refuse a fourth.
        activity.findViewById(R.id.attachments_layout).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(ShadowDialog.getLatestDialog());
        // The toast is the max_attachment_text format filled with "3", and no chooser dialog
        // opens.
        assertEquals(String.format(context.getString(R.string.max_attachment_text), "3"),
                ShadowToast.getTextOfLatestToast());
    }

    /** A picture attached to a new task in the detail by a signed-in user, saved and synced. */
    private Attachment uploadedPicture(String name) throws Exception {
        // Signing in first gives the sync a user token, without which the attachment would not be
        // uploaded.
        TestServer.signIn(context, "1001", "13800000001", "Ann");
        File picture = picture(name);
        TaskDetailActivity activity = open(-1);
        pick(activity, R.id.gallery, name);
        activity.onBackPressed();
        // Sync runs only once the row is tied to a saved task. The row is then read again so the
        // returned copy carries the serverId that sync wrote.
        long id = waitForAttachment(picture.getPath()).mId;
        TestServer.runStartedSync(context);
        return stored(id);
    }

    private JsonObject serverTask(Attachment attachment) {
        // Server tasks are matched by their taskId string against the local task's mServerId. The
        // result is null when the server holds no such task.
        String serverId = Task.restoreContentWithId(context, attachment.taskID).mServerId;
        for (JsonObject task : server.tasks()) {
            if (task.get("taskId").getAsString().equals(serverId)) return task;
        }
        return null;
    }

    private Attachment stored(long id) {
        return query("_id = ?", String.valueOf(id));
    }

    private Attachment query(String where, String arg) {
        Cursor c = context.getContentResolver().query(Attachment.CONTENT_URI, Attachment.CONTENT_PROJECTION,
                where, new String[] {arg}, null);
        try {
            // An empty cursor gives null. stored relies on this to show a row is gone, and
            // waitForAttachment relies on it to keep polling.
            if (!c.moveToFirst()) return null;
            Attachment attachment = new Attachment();
            attachment.restore(c);
            return attachment;
        } finally {
            c.close();
        }
    }

    private File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is a blank 40x30 ARGB PNG. Its width 40 is what the PictureShower test
            // checks.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private long taskWith(String... pictures) throws Exception {
        Task task = new Task();
        task.mContent = "with pictures";
        // The count is kept equal to the number of Attachment rows saved below.
        task.mAttachmentCount = pictures.length;
        // The provider's insert URI ends in the new row's id, so its last segment is the task id
        // the attachments point to.
        long taskId = Long.parseLong(task.save(context, Task.CONTENT_URI).getLastPathSegment());
        for (String name : pictures) {
            Attachment attachment = new Attachment();
            attachment.taskID = taskId;
            attachment.path = picture(name).getPath();
            attachment.name = name;
            attachment.type = Attachment.TYPE.IMAGE.toString();
            attachment.save(context, Attachment.CONTENT_URI);
        }
        return taskId;
    }

    private TaskDetailActivity open(long taskId) throws InterruptedException {
        // A taskId of -1 opens a new, unsaved task. settle then lets the screen's loaders deliver
        // before the test touches it.
        Intent intent = UiUtilities.getNewTaskIntent(context, taskId, null);
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the chooser, takes the given item, marks the named file in FileManager and returns OK. */
    private void pick(TaskDetailActivity activity, int chooserItem, String fileName) {
        activity.findViewById(R.id.attachments_layout).performClick();
        // chooserItem is the id of a view in the chooser dialog, such as R.id.gallery or
        // R.id.files.
        ShadowDialog.getLatestDialog().findViewById(chooserItem).performClick();
        // The same intent starts FileManager here and routes its result back to the detail screen
        // further down.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileManager manager = Robolectric.buildActivity(FileManager.class, pick).setup().get();
        ListView list = find(manager.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Each entry whose name matches is clicked, marking it in FileManager's list.
            if (((FileEntry) list.getItemAtPosition(i)).mName.equals(fileName)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The first Button found in FileManager's window is pressed to confirm the marked files.
        find(manager.getWindow().getDecorView(), Button.class).performClick();
        // Hands FileManager's result intent to the detail screen as the system would on return.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
    }

    /** Lets the loaders' and tasks' background threads finish and their results land. */
    static void settle() throws InterruptedException {
        // Twenty rounds of a 20 ms sleep and a main-looper idle give background threads about 400
        // ms. The method is package-visible because VoiceNoteTest uses it too.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.attachment_gridView);
    }

    private void clickGridItem(Activity activity, int position) {
        GridView grid = grid(activity);
        // The adapter builds a fresh cell for the position, so its click listener runs without the
        // grid being laid out.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    private Attachment waitForAttachment(String path) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // The taskId > 0 condition waits until the row belongs to a saved task, not just until
            // the path exists. It polls 100 times at 50 ms, then fails.
            Attachment attachment = query("path = ? AND taskId > 0", path);
            if (attachment != null) return attachment;
            Thread.sleep(50);
        }
        throw new AssertionError("not stored: " + path);
    }

    private static <T> T find(View view, Class<T> type) {
        // The search is depth-first in child order and checks the view itself first, so the first
        // match in that order is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
