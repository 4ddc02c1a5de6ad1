/*
 * Sets up app-wide services when the process starts. The speech utility and stats module start
 * synchronously on the main thread. Image loader setup and push registration run on a separate
 * thread, then CommonUtil.onAppStart runs. onTerminate unregisters the push receiver.
 */
package com.velberia.lighting;

import android.support.multidex.MultiDexApplication;

import com.iflytek.cloud.SpeechUtility;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.mipush.LightingPushMessageReceiver;
import com.velberia.lighting.utils.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LightingApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        SpeechUtility.createUtility(this, "appid=YOUR_IFLY_APP_ID");
        KSOStat.KSOStatInit(this);
        // The image loader and push registration run off the main thread, so they may finish after
        // onCreate returns and after CommonUtil.onAppStart has run; code that uses ImageLoader
        // early cannot assume it is initialized.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));
                LightingPushMessageReceiver.registMiPush(LightingApplication.this);
            }
        }, "init miPush Receiver").start();
        CommonUtil.onAppStart(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with the registMiPush call made on the background thread in onCreate.
        LightingPushMessageReceiver.unregistMiPush(this);
    }

}
