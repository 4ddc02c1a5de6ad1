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
    public void messageIsSentStoredAndShown() throws Exception {
        TestServer.get();
        FeedbackHomeActivity home = Robolectric.buildActivity(FeedbackHomeActivity.class).setup().get();
        ViewGroup bar = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        bar = (ViewGroup) bar.getChildAt(1);
        ((EditText) bar.getChildAt(1)).setText("The list forgets my order");
        bar.getChildAt(2).performClick();
        String serverId = null;
        for (int i = 0; i < 100 && serverId == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Cursor c = FeedbackModel.getInstance(app).queryAllMessages();
            if (c.moveToLast()) {
                serverId = new FeedbackMessage(c).serverId;
            }
            c.close();
        }
        String kept = new Scanner(new URL(TestServer.get().url() + "/wpsmail-api/config/feedback").openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(kept, kept.contains(serverId) && kept.contains("The list forgets my order"));
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowLooper.idleMainLooper();
        assertEquals("The list forgets my order",
                ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.feedback_text))
                        .getText().toString());
    }
}
