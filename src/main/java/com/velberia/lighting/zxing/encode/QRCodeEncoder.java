package com.velberia.lighting.zxing.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes the QR code bitmap of the text an intent carries: the "ENCODE_DATA" extra, or the shared
 * text of an ACTION_SEND. The text is encoded as it is, so useVCard changes nothing here.
 */
public final class QRCodeEncoder {

    private static final String EXTRA_ENCODE_DATA = "ENCODE_DATA";

    /**
     * The logo covers at most this part of the code's width; error correction H restores it.
     */
    private static final int LOGO_FRACTION = 5;

    private final String mContents;
    private final int mDimension;

    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard)
            throws WriterException {
        String contents = intent.getStringExtra(EXTRA_ENCODE_DATA);
        if (TextUtils.isEmpty(contents) && Intent.ACTION_SEND.equals(intent.getAction())) {
            contents = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (TextUtils.isEmpty(contents)) {
            throw new WriterException("No contents to encode");
        }
        mContents = contents;
        mDimension = dimension;
    }

    /**
     * A square code of the given dimension, with the logo, when there is one, in its middle.
     */
    public Bitmap encodeAsBitmap(Bitmap logo) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(mContents, BarcodeFormat.QR_CODE,
                mDimension, mDimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            int logoSize = width / LOGO_FRACTION;
            int left = (width - logoSize) / 2;
            int top = (height - logoSize) / 2;
            new Canvas(bitmap).drawBitmap(logo, null,
                    new Rect(left, top, left + logoSize, top + logoSize), null);
        }
        return bitmap;
    }
}
