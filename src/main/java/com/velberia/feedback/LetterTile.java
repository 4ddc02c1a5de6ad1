/*
 * Draws a 40 dp circle in one fixed colour and writes the name's first character on it in white
 * and upper case. A null or empty name gives a plain circle.
 */
package com.velberia.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * Round avatars showing the first letter of a name.
 */
public class LetterTile {
    private static final int TILE_SIZE_DP = 40;
    private static final int TILE_COLOR = 0xFF5B9BD5;

    /**
     * The user's avatar in the feedback conversation.
     */
    public static Bitmap getMeBitmap4Chat(Context context, String displayName) {
        // The size is in pixels: at density 2.0 the tile is 80 square, with radius 40 and text 40
        // high.
        int size = (int) (TILE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TILE_COLOR);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (!TextUtils.isEmpty(displayName)) {
            // offsetByCodePoints takes a whole code point, so a leading surrogate pair is not
            // split.
            String letter = displayName.substring(0, displayName.offsetByCodePoints(0, 1)).toUpperCase();
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative and descent positive, so subtracting half their sum centres the
            // glyphs vertically on the circle.
            canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return bitmap;
    }
}
