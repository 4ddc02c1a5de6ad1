/*
 * Runs the feedback flow end to end under Robolectric against TestServer. send types a message in
 * the home screen's input bar, taps send and polls the FeedbackModel store until the last message
 * has a server id. The test then reads what the server kept, queues a reply, builds a fresh home
 * activity and waits until the reply is the last row. Finally it checks that the stored last
 * message has the ServerSide role.
 */
package com.velberia.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageIsSentStoredAnsweredAndShownWithTheAnswer() throws Exception {
        FeedbackHomeActivity home = Robolectric.buildActivity(FeedbackHomeActivity.class).setup().get();
        String serverId = send(home, "Add a dark theme");
        // The "\\A" delimiter makes the Scanner return the whole response as one token.
        String kept = new Scanner(new URL(TestServer.get().url() + "/wpsmail-api/config/feedback").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        // The kept text is the assertion message, so a failure prints what the server held.
        assertTrue(kept, kept.contains(serverId) && kept.contains("Add a dark theme"));
        // The reply is queued before a fresh activity is built, and that activity is expected to
        // show it.
        TestServer.get().addFeedbackReply("A dark theme is planned");
        home = Robolectric.buildActivity(FeedbackHomeActivity.class).setup().get();
        // Polls up to 100 × 50 ms, stopping once the last row shows the reply.
        for (int i = 0; i < 100 && !"A dark theme is planned".equals(textFromEnd(home, 1)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("A dark theme is planned", textFromEnd(home, 1));
        // The sent message is second from the end, so the list shows it before the reply.
        assertEquals("Add a dark theme", textFromEnd(home, 2));
        Cursor c = FeedbackModel.getInstance(app).queryAllMessages();
        c.moveToLast();
        assertEquals(FeedbackMessage.Role.ServerSide, new FeedbackMessage(c).role);
        c.close();
    }

    /** Types and sends a message; returns the id the server gave it once it is kept. */
    private String send(FeedbackHomeActivity home, String text) throws Exception {
        // Finds the input bar by position: the content root's first child, then its second child.
        // The EditText is at index 1 and the send button at 2, so reordering the layout breaks
        // this.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        ((EditText) bar.getChildAt(1)).setText(text);
        bar.getChildAt(2).performClick();
        String serverId = null;
        // Polls up to about 5 s until the newest stored message carries a server id. The result is
        // null if none appears in time.
        for (int i = 0; i < 100 && serverId == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Cursor c = FeedbackModel.getInstance(app).queryAllMessages();
            if (c.moveToLast()) {
                serverId = new FeedbackMessage(c).serverId;
            }
            c.close();
        }
        return serverId;
    }

    private static String textFromEnd(FeedbackHomeActivity home, int n) {
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // getView with no view to reuse builds the row for position count − n, so n = 1 is the
        // last row and n = 2 the one before it.
        return ((TextView) list.getAdapter().getView(list.getCount() - n, null, list).findViewById(R.id.feedback_text))
                .getText().toString();
    }
}
