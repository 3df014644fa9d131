package com.cynevio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynevio.mobile.misc.Log;

/**
 * Broadcast receiver for boot completed action.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    /*
	 * Receives broadcasted intent and handles it.
	 * 
	 * @param Context The context in which the receiver is running.
	 *  
	 * @param Intent The intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootCompletedReceiver.onReceive()");

        // If we should now have connectivity, then get started...
        CyneVioService.requestSyncInspections();
	}
}
