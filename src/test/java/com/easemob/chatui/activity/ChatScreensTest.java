/*
 * Runs two chat screens under Robolectric. The first starts ShowNormalFileActivity with a
 * FileMessageBody whose remote URL points at TestServer and whose local path is in the cache. It
 * polls until the activity finishes, then checks that it downloaded the file and opened it with
 * ACTION_VIEW. The second opens ChatDetailActivity for one user id and clicks the top and block
 * switches, checking which images each click shows.
 */
package com.easemob.chatui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.FileMessageBody;
import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    @Test
    public void fileMessageIsDownloadedAndOpened() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat/banner.png");
        String url = TestServer.get().url() + "/attachments/download?attachment_id=banner.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowNormalFileActivity.class)
                .putExtra("msgbody", new FileMessageBody(file.getPath(), url, null));
        Activity activity = Robolectric.buildActivity(ShowNormalFileActivity.class, intent).setup().get();
        // Polls up to 100 × 50 ms, about 5 s. The sleep lets the download thread progress, and
        // idleMainLooper runs what it posts to the UI thread. The loop stops as soon as the
        // activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed URI must be the same local path given in the message body, showing the
        // download landed there.
        assertEquals(Uri.fromFile(file), view.getData());
        assertTrue(file.length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatDetailSwitchesToggleTheirImages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra(ChatDetailActivity.USER_ID, "alice");
        Activity activity = Robolectric.buildActivity(ChatDetailActivity.class, intent).setup().get();
        assertEquals("alice", ((TextView) activity.findViewById(R.id.chat_member_name)).getText().toString());

        View top = activity.findViewById(R.id.iv_switch_top_chat_msg);
        View untop = activity.findViewById(R.id.iv_switch_untop_chat_msg);
        View block = activity.findViewById(R.id.iv_switch_block_chat_msg);
        View unblock = activity.findViewById(R.id.iv_switch_unblock_chat_msg);
        ((View) top.getParent()).performClick();
        // After one click, top is shown and untop hidden, and block stays hidden; a second click
        // flips top and untop back.
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, untop.getVisibility());
        assertEquals(View.GONE, block.getVisibility());
        ((View) top.getParent()).performClick();
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, untop.getVisibility());

        ((View) block.getParent()).performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertEquals(View.GONE, unblock.getVisibility());
    }
}
