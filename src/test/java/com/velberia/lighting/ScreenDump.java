/*
 * Starts the app's launcher activity under Robolectric with native graphics, prints the text of
 * every visible non-empty TextView in its window, and saves a PNG of that window. dump finds the
 * activity class through the package manager's launch intent and sets the activity up. It then
 * idles the main looper, walks the decor view with print, and draws the same view into a bitmap.
 */
package com.velberia.lighting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start: the application comes from the manifest, the launcher activity is started
 * by the launcher intent, its texts are printed and a PNG of the screen is written to target/screen.png.
 * Not matched by surefire's includes; run through Launcher (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDump {
    @Test
    public void dump() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume. The launch intent is passed
        // so the activity sees the intent a real launch would give it.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Drains the work the activity posted during setup, so the printed texts and the drawing
        // show its settled state.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== screen of " + cls.getSimpleName() + " ===");
        print(root);
        // A view that was never laid out reports 0 for its width or height, and
        // Bitmap.createBitmap rejects a zero size. The clamp turns a 0x0 decor view into a 1x1
        // image.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== written target/screen.png (" + w + "x" + h + ") ===");
    }

    private static void print(View v) {
        // An INVISIBLE or GONE view stops the walk, so none of its descendants are printed either.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
