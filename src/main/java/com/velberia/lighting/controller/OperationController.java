/*
 * Fetches operations from the user service and shows the first one as a clickable banner inside a
 * root view. syncOperations asks the service for the list, wires a banner click to that
 * operation's URL, and then either displays a banner image already cached on external storage or
 * downloads it and displays it once the download succeeds. display loads the file into the banner
 * view and makes both the banner and the root visible only after loading completes. The hide
 * button makes the whole root gone again.
 */
package com.velberia.lighting.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.Operation;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.DownloadFileTask;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.logger.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OperationController {
	private static final String TAG = "OperationController";
	private Context mContext;
	private View mRootView;

	private ImageView mBanner;
	private ImageView mHideBanner;

	public OperationController(Context context, View rootView) {
		mContext = context;
		mRootView = rootView;

		mBanner = (ImageView) mRootView.findViewById(R.id.banner);
		mHideBanner = (ImageView) mRootView.findViewById(R.id.hide_banner);

		initView();
	}

	private void initView() {
		mHideBanner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the whole root, not only the image; the root becomes visible again only
				// when a later display finishes loading.
				mRootView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The loader's own memory and disk caching are off, so the image is read from the given file
	 * on every call and stretched to fill the view exactly.
	 */
	private void display(File image) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(false)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		ImageLoader.getInstance().displayImage
				(Uri.fromFile(image).toString(), mBanner, options,
						new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri,
							View view,
							Bitmap loadedImage) {
						mBanner.setVisibility(View.VISIBLE);
						mRootView.setVisibility(View.VISIBLE);
					};
				});
		// Logged when loading is started rather than when it completes, so it is counted even if
		// decoding later fails.
		KSOStat.onEventHappened("LIGHTING_AD_SHOW_BANNER",
				MailPrefs.get(mContext).getLatestUserServerID());
	}

	public void syncOperations() {
		UserService.getInstance(mContext).syncOperations(null,
				new Callback<Result<List<Operation>>>() {

					@Override
					public void success(Result<List<Operation>> listResult,
							Response response) {
						// A reply counts as usable only when it is non-null and its code is 0;
						// anything else is logged as a warning and leaves the banner as it was.
						if (listResult != null
								&& listResult.getCode().intValue() == 0) {
							List<Operation> operations = listResult.getData();
							if (operations == null || operations.isEmpty()) {
								// Only the image is hidden; the root keeps whatever visibility it
								// already had.
								mBanner.setVisibility(View.GONE);
							} else {
								// Only the first operation is shown as the banner.
								for (final Operation operation : operations) {
									mBanner.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// The listener captures the operation chosen on this
											// sync, so a click opens that operation's URL with the
											// token parameter appended by CommonUtil.
											UiUtilities.startWebUrl(mContext, 
													CommonUtil.appendTokenParam(mContext, operation.getUrl()));
											KSOStat.onEventHappened("LIGHTING_AD_CLICK_BANNER",
													MailPrefs.get(mContext).getLatestUserServerID());
										}
									});
									
									String name = Strings.nullToEmpty(operation.getBannerUrl());
									if (TextUtils.isEmpty(name)) {
										LogUtils.w(TAG, "banner url is empty!");
									} else {
										// The cache file name is the decimal form of the URL's
										// hash code and may carry a minus sign; a hash of -42, for
										// example, names the file "-42". If a file with that name
										// already exists, it is shown without downloading again.
										name = String.valueOf(name.hashCode());
										File banner = new File(mContext.getExternalCacheDir(), name);
										if (!banner.exists()) {
											try {
												Callback<File> callback = new Callback<File>() {

													@Override
													public void failure(
															RetrofitError error) {

													}

													@Override
													public void success(
															File file,
															Response response) {
														if (file != null && file.exists()){
															display(file);
														}
													}
												};
												// The download runs asynchronously, and display is
												// called from its success callback only when a file
												// came back and exists. A URL that java.net.URL
												// cannot parse skips the download, and its stack
												// trace is printed.
												new DownloadFileTask(mContext, callback)
												.execute(new URL(operation.getBannerUrl()));
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										} else {
											display(banner);
										}
									}
									break;
								}
							}
						} else {
							LogUtils.w(TAG, "" + listResult);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						LogUtils.e(TAG, error.toString());
					}
				});
	}
}
