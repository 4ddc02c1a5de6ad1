/*
 * Turns an app-internal "user changed" broadcast into a restart of a support loader. The new
 * user's server id is passed as the "extraUserServerId" argument. The owner builds it with a
 * context, loader callbacks and a loader id, calls register to start listening and unregister when
 * done. Registering as not exported means broadcasts from other apps are not delivered to it.
 */
package com.velberia.lighting.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;

import com.velberia.logger.LogUtils;

public class UserChangedReceiver extends BroadcastReceiver {
	private static final String TAG = "UserChangedReceiver";
	
	private LoaderManager.LoaderCallbacks mCallback;
	private int mLoaderId;
	private Context mContext;
	
	/**
	 * Leaves mContext null, so onReceive only logs a warning and returns.
	 */
	public UserChangedReceiver() {
		super();
	}
	
	/**
	 * The context must be the AppCompatActivity whose support loader manager should be restarted,
	 * or broadcasts are ignored.
	 */
	public UserChangedReceiver(Context context, LoaderManager.LoaderCallbacks callback, int loaderId) {
		mCallback = callback;
		mContext = context;
		mLoaderId = loaderId;
	}
	
	public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velberia.lighting.user.changed"); 
        // Must be paired with unregister on the same context before that context is destroyed.
        mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	public void unregister() {
		mContext.unregisterReceiver(this);
	}

	@Override  
	public void onReceive(Context context, Intent intent) {
		if (mContext == null) {
			LogUtils.w(TAG, "Invalid context!");
			return;
		}
		
		String action = intent.getAction();
		if ("com.velberia.lighting.user.changed".equals(action)) {
			// The new server id may be absent, in which case the argument is null.
			String userServerId = intent.getStringExtra("extraNewUserServerId");
			Bundle args = new Bundle();
			args.putString("extraUserServerId", userServerId);
			// restartLoader discards the loader's current data and recreates it with the new
			// arguments.
			if (mContext instanceof AppCompatActivity) {
				((AppCompatActivity)mContext).getSupportLoaderManager().restartLoader(mLoaderId, args, mCallback);
			}
		}
	}	
}
