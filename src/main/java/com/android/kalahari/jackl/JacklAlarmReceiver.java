/*
 * Receives an alarm broadcast and passes its intent to JacklIntentService as queued background
 * work.
 */
package com.android.kalahari.jackl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JacklAlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 621;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts the JacklIntentService
        JacklIntentService.enqueueWork(context, intent);
    }
}
