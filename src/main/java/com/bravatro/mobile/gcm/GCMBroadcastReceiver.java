/*
 * Turns each incoming push broadcast into a start of GCMIntentService, copying the broadcast's
 * extras and adding the message type that GoogleCloudMessaging reads from the broadcast, stored
 * under GCMConstants.GCM_MESSAGE_TYPE.
 */
package com.bravatro.mobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives GCM's RECEIVE broadcast and hands the message to GCMIntentService, holding a wake lock
 * until the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // The wake lock ID that startWakefulService adds would make an empty message look full
        // to GCMIntentService, so a message without a payload starts nothing.
        if (extras == null || extras.isEmpty()) {
            return;
        }
        // The service receives only this new intent, not the broadcast that getMessageType reads,
        // so the type has to travel with it as an extra.
        Intent service = new Intent(context, GCMIntentService.class)
                .putExtras(extras)
                .putExtra(GCMConstants.GCM_MESSAGE_TYPE,
                        GoogleCloudMessaging.getInstance(context).getMessageType(intent));

        startWakefulService(context, service);
    }
}
