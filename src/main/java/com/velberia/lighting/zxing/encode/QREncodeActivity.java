/*
 * Shows a QR code built from the launching Intent. onCreate accepts only the package's encode
 * action or ACTION_SEND, then initQRCode builds a QRCodeEncoder on the main thread. A worker
 * thread loads an optional logo from a URL, encodes the bitmap and posts it to the image view. Any
 * failure shows a dialog whose OK button or cancel is handled by FinishListener.
 */
package com.velberia.lighting.zxing.encode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.velberia.lighting.R;
import com.velberia.lighting.ui.activity.BaseActivity;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.zxing.FinishListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Pattern;

public final class QREncodeActivity extends BaseActivity {

    private static final String TAG = QREncodeActivity.class.getSimpleName();

    private static final int MAX_BARCODE_FILENAME_LENGTH = 24;

    private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");

    /**
     * Boolean Intent extra, false when absent, that chooses vCard encoding.
     */
    private static final String USE_VCARD_KEY = "USE_VCARD";
    private QRCodeEncoder qrCodeEncoder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            String action = intent.getAction();
            // Any other action, or none, closes the activity before a layout is set.
            if (!"com.velberia.lighting.zxing.ENCODE".equals(action) && !Intent.ACTION_SEND.equals(action)) {
                finish();
            } else {
                setContentView(R.layout.encode);
                initQRCode();
                TextView title = (TextView) findViewById(R.id.action_bar_title);
                title.setText(R.string.my_qr_code);
            }
        }
    }

    /**
     * 显示错误信息
     *
     * @param message
     */
    private void showErrorMessage(final String message) {
        // Posted to the main thread because failures are also reported from the worker thread,
        // where dialogs cannot be shown.
        Utility.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new FinishListener((Activity) mContext));
                builder.setOnCancelListener(new FinishListener((Activity) mContext));
                builder.show();
            }
        });
    }

    /**
     * 初始化二维码编码器
     */
    private void initQRCode() {
        final Intent intent = getIntent();
        if (intent != null) {

            try {

                // 设置是否编码成vCard
                boolean useVCard = intent.getBooleanExtra(USE_VCARD_KEY,
                        false);
                // Built on the main thread with a pixel size from a dimension resource; a
                // WriterException here skips the worker thread and goes straight to the error
                // dialog.
                qrCodeEncoder = new QRCodeEncoder(this, intent,
                        getResources().getDimensionPixelSize(R.dimen.qr_code_real_size), useVCard);

                // Encoding runs off the main thread because loadImageSync blocks while the logo is
                // fetched.
                new Thread(new Runnable() {
                    public void run() {
                        // 取得头像Url，生成二维码的中心有用户头像
                        final String avatarUrl = intent.getStringExtra("ENCODE_LOGO_URL");
                        Bitmap logo = null;
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            // An empty or missing ENCODE_LOGO_URL leaves the logo null, and the
                            // code is encoded without one.
                            logo = ImageLoader.getInstance().loadImageSync(avatarUrl);
                        }

                        try {
                            final Bitmap bitmap = qrCodeEncoder.encodeAsBitmap(logo);
                            if (bitmap == null) {
                                // Thrown so a null bitmap takes the same error path as an encoding
                                // exception.
                                throw new Exception("could not encode qrcode");
                            }

                            // Views may only be touched on the UI thread, so the bitmap is handed
                            // back there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView image = (ImageView) findViewById(R.id.image_view);
                                    image.setImageBitmap(bitmap);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorMessage("无法生成条码");
                            qrCodeEncoder = null;
                        }
                    }
                }).start();

            } catch (WriterException e) {
                Log.w(TAG, "Could not encode barcode", e);
                showErrorMessage("无法生成条码");
                qrCodeEncoder = null;
            }

        }
    }

    /**
     * 显示错误信息
     *
     * @param message
     */
    private void showErrorMessage(int message) {
        // Resolves the string resource and shows it through the String overload.
        showErrorMessage(getString(message));
    }

}
