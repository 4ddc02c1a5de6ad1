/*
 * Full-screen image viewer whose image source depends on the picture type in the intent. Chat
 * pictures load from a local file, either from the bitmap cache or through a background decode
 * task; when there is no local file, they start the download path. The other types go through
 * Universal Image Loader. The full bitmap is kept in mBitmap so the long-press menu can save it.
 * That menu opens only when downloaded is set, which happens only for chat pictures found on disk.
 * A spinning progress view covers loading until a loader callback or onLoadImgFinished hides it. A
 * tap closes the screen, and back reports a result taken from the same downloaded flag.
 */
package com.velberia.lighting.ui.view.pitureview;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.ui.activity.BaseActivity;
import com.velberia.lighting.ui.photoview.LoadLocalBigImgTask;
import com.velberia.lighting.ui.photoview.PhotoView;
import com.velberia.lighting.ui.photoview.PhotoViewAttacher;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.ImageCache;
import com.velberia.lighting.utils.TodoImageLoader;
import com.velberia.mail.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements LoadLocalBigImgCallback so the decode task started in onCreate can hand its bitmap
 * back through onLoadImgFinished.
 */
@SuppressWarnings("WeakerAccess") public class PictureShower extends BaseActivity
    implements LoadLocalBigImgTask.LoadLocalBigImgCallback {

  protected static final String TAG = "PictureShower";

  /**
   * Intent keys read in onCreate. EXTRA_URI carries a parcelable Uri and is used only for chat
   * pictures. EXTRA_URI_STRING carries a string and is used for the other types.
   */
  public static final String EXTRA_IMAGE_NAME = "image_name";
  public static final String EXTRA_URI = "uri";
  public static final String EXTRA_URI_STRING = "uri_string";
  public static final String EXTRA_READ_ONLY = "read_only";
  public static final String EXTRA_PICTURE_TYPE = "picture_type";
  public static final String EXTRA_THUMBNAIL = "thumbnail";
  public static final String EXTRA_REMOTE_PATH = "remote_path";
  public static final String EXTRA_SECRET = "secret";

  /**
   * 附件查看图片，默认为0
   */
  public static final int PICTURE_TYPE_ATTACHMENT = 0;

  /**
   * 本地图片
   */
  public static final int PICTURE_TYPE_OTHER = 1;

  /**
   * 群聊图片查看
   */
  public static final int PICTURE_TYPE_CHAT_PICTURE = 2;

  protected PhotoView mImageView;
  /**
   * The last full image shown, set from the cache, the decode task or the attachment loader. The
   * thumbnail never goes here, so saving has nothing to write until one of those finishes.
   */
  private Bitmap mBitmap;
  private ProgressDialog mProgressDialog; //下载图片进度条
  private boolean downloaded = false;//图片是否已成功下载，长按保存出现的popupmenu需要这个flag
  private PopupWindow mPopupMenu; //长按查看图片出现的popup menu
  private ImageView mProgressView;
  private View mRootView;//popupWindow 作用的window的位于中间的View
  private TextView title;
  /**
   * Stays attachment when the intent carries no picture type.
   */
  private int mType = PICTURE_TYPE_ATTACHMENT;
  /**
   * Empty for content: URIs, file: URIs or a missing string, and filled from CommonUtil otherwise.
   */
  private String extraParameter;
  private String localFilePath;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.picture_shower);
    mRootView = findViewById(R.id.container);
    // Find out the bitmap to display
    Intent intent = getIntent();
    title = (TextView) findViewById(R.id.big_image_name);
    if (intent.getStringExtra(EXTRA_IMAGE_NAME) != null) {
      title.setText(intent.getStringExtra(EXTRA_IMAGE_NAME));
    }
    mImageView = (PhotoView) findViewById(R.id.image_view);
    // Closing here without setResult leaves the activity's default result of RESULT_CANCELED.
    mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
      @Override
      public void onViewTap(View view, float x, float y) {
        finish();
      }
    });

    // Returning false until the image is on disk leaves the long press unconsumed, so no save menu
    // can appear before there is a bitmap to save.
    mImageView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        boolean ret = false;
        if (downloaded) {
          showLongPressMenu();
          ret = true;
        }
        return ret;
      }
    });
    mProgressView = (ImageView) findViewById(R.id.image_view_progress);
    // Shown at once as a placeholder until the full image replaces it.
    Bitmap thumbnail = intent.getParcelableExtra(EXTRA_THUMBNAIL);
    if (thumbnail != null) {
      mImageView.setImageBitmap(thumbnail);
    }

    mType = intent.getIntExtra(EXTRA_PICTURE_TYPE, PICTURE_TYPE_ATTACHMENT);
    if (mType == PICTURE_TYPE_CHAT_PICTURE) {
      // Uses the local file when its path exists. Otherwise it falls back to the remote path,
      // sending the secret as a share-secret header when one is given.
      Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
      String remotePath = getIntent().getExtras().getString(EXTRA_REMOTE_PATH);
      String secret = getIntent().getExtras().getString(EXTRA_SECRET);
      if (uri != null && new File(uri.getPath()).exists()) {
        downloaded = true;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Cache lookup keyed by file path. A hit shows at once with no spinner; a miss starts the
        // decode task and the spinner, which runs until onLoadImgFinished.
        mBitmap = ImageCache.getInstance().get(uri.getPath());
        if (mBitmap == null) {
          LoadLocalBigImgTask task = new LoadLocalBigImgTask(this, uri.getPath(), 640, 960);
          // executeOnExecutor exists from API 11. The thread pool lets the decode run alongside
          // other AsyncTasks instead of waiting in the serial queue.
          if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            task.execute();
          }
          startProgressAnimation();
        } else {
          mImageView.setImageBitmap(mBitmap);
        }
      } else { // 获取不到本地 uri，需要自己去下载
        // With neither a local file nor a remote path, only the thumbnail (if any) is shown and no
        // spinner starts.
        if (remotePath != null) {
          Map<String, String> maps = new HashMap<>();
          if (!TextUtils.isEmpty(secret)) {
            maps.put("share-secret", secret);
          }
          downloadImage(remotePath, maps);
        }
      }
    } else {
      Uri uri;
      String uriString = intent.getStringExtra(EXTRA_URI_STRING);
      if (uriString != null && uriString.startsWith("/")) {
        uriString = Uri.fromFile(new File(uriString)).toString();
      }
      // The loader must be set up before ImageLoader.getInstance() is used further down.
      TodoImageLoader.ensureImageLoader(this);
      if (uriString == null || uriString.startsWith("content:") || uriString.startsWith("file:")) {
        //如果url是以file开头的，说明下载到本地的，不用添加额外的参数
        extraParameter = "";
      } else {
        // 需要添加ks cloud的图片处理参数
        extraParameter = CommonUtil.getKsCloudImageParameterForPicViewer(this);
      }
      if (uriString != null) {
        uri = Uri.parse(uriString);
        // Only attachments show the spinner. Local images are bound directly to the view, with no
        // callback to stop a spinner.
        if (mType == PICTURE_TYPE_ATTACHMENT) {
          startProgressAnimation();
        }
        if (mType == PICTURE_TYPE_OTHER) {
          String fileUrl = uri.getPath();
          // displayImage writes straight into the view, so for this type mBitmap stays null and
          // saving has nothing to write.
          ImageLoader.getInstance().displayImage("file://" + fileUrl, mImageView);
        } else {
          // Any type other than chat or local, including unknown values, is loaded here with a
          // listener so the bitmap can be kept for saving.
          ImageLoader.getInstance().
              loadImage(uriString, CommonUtil.getOptionForPictureShower(), new ImageLoadingListener() {
                @Override public void onLoadingStarted(String s, View view) {
                  LogUtils.v(TAG, "onLoadingStarted:" + s);
                }

                @Override public void onLoadingFailed(String s, View view, FailReason failReason) {
                  LogUtils.e(TAG, "onLoadingFailed:" + s + "  failReason:" + failReason.getCause());
                  // A failure only stops the spinner; the thumbnail, if any, stays on screen.
                  endProgressAnimation();
                }

                @Override public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                  endProgressAnimation();
                  mImageView.setImageDrawable(
                      new BitmapDrawable(getBaseContext().getResources(), bitmap));
                  mBitmap = bitmap;
                }

                @Override public void onLoadingCancelled(String s, View view) {
                }
              });
        }
      }
    }
  }

  /**
   * Runs when LoadLocalBigImgTask finishes. It stops the spinner, shows the decoded bitmap and
   * keeps it as the image to save.
   */
  @Override public void onLoadImgFinished(Bitmap bitmap) {
    endProgressAnimation();
    mImageView.setImageDrawable(new BitmapDrawable(getBaseContext().getResources(), bitmap));
    this.mBitmap = bitmap;
  }

  /**
   * The linear interpolator makes the spinner turn at a steady speed instead of easing in and out
   * on each turn.
   */
  private void startProgressAnimation() {
    mProgressView.setImageResource(R.drawable.ic_spinner_outer_holo);
    mProgressView.setVisibility(View.VISIBLE);
    Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_360);
    LinearInterpolator lin = new LinearInterpolator();
    rotateAnim.setInterpolator(lin);
    mProgressView.startAnimation(rotateAnim);
  }

  private void endProgressAnimation() {
    mProgressView.clearAnimation();
    mProgressView.setVisibility(View.GONE);
  }

  /**
   * Acts as a toggle: a long press while the menu is showing dismisses it. The PopupWindow is
   * built on the first call and reused later, with its width taken from mRootView at that moment.
   */
  private void showLongPressMenu() {
    if (mPopupMenu != null && mPopupMenu.isShowing()) {
      mPopupMenu.dismiss();
    } else {
      View longClickView = LayoutInflater.from(this).inflate(R.layout.picture_shower_pop_up_menu, null);
      // A tap on the menu's own background, outside its buttons, also closes it.
      longClickView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
          }
        }
      });
      View savePicture = longClickView.findViewById(R.id.save_picture);
      savePicture.setOnClickListener(new View.OnClickListener() {

        @Override public void onClick(View v) {
          CommonUtil.saveBitmapToStorage(PictureShower.this, mBitmap);
          mPopupMenu.dismiss();
        }
      });

      View cancel = longClickView.findViewById(R.id.cancel);
      cancel.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mPopupMenu.dismiss();
        }
      });
      if (mPopupMenu == null) {
        mPopupMenu = new PopupWindow(longClickView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable together with outside touchability lets a touch
        // outside the popup dismiss it.
        mPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.setWidth(mRootView.getWidth());
        mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
      }
      mPopupMenu.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
    }
  }

  /**
   * Takes a View so a layout can use it as an onClick handler; onBackPressed passes null. It
   * reports RESULT_OK only when the local image was found.
   */
  public void back(View v) {
    if (downloaded) {
      setResult(RESULT_OK);
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    back(null);
  }

  @Override
  protected void onDestroy() {
    // Only downloadImage creates this dialog. Dismissing it before destruction avoids leaking its
    // window.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Returns null for every URL, so downloadImage stores null in localFilePath.
   */
  public String getLocalFilePath(String remoteUrl) {
    return null;
  }

  /**
   * Shows a spinner dialog that a touch outside cannot cancel, then resolves the local path.
   * onDestroy dismisses the dialog if it is still showing.
   */
  private void downloadImage(String remoteFilePath, Map<String, String> headers) {
    String strSaveTitle = getResources().getString(R.string.Download_the_pictures);
    // init progress bar
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.setCanceledOnTouchOutside(false);
    mProgressDialog.setMessage(strSaveTitle);
    mProgressDialog.show();
    localFilePath = getLocalFilePath(remoteFilePath);


  }
}
