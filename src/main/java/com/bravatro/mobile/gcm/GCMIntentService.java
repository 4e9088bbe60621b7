/*
 * Turns each incoming push message into a status-bar notification. onHandleIntent reads the
 * ticker, title, content and message type from the intent extras and passes them to
 * sendNotification. It then releases the wake lock whether or not a notification was posted.
 * sendNotification reads a running count from shared preferences and builds a notification that
 * opens the app's launch activity. It stores the incremented count and posts under one fixed ID,
 * so each message replaces the last while the shown number grows.
 */
package com.bravatro.mobile.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GCMIntentService extends IntentService {

    //constants
    public static final String TAG = "GlueGCMIntentService";

    /**
     * Keys expected in the incoming message extras; they differ from the GCMConstants keys written
     * into the launch intent.
     */
    private static final String NOTI_TICKER = "noti_ticker";
    private static final String NOTI_TITLE = "noti_title";
    private static final String NOTI_CONTENT = "noti_content";

    // Member.
    private NotificationManager mNotificationManager;
    private SharedPreferences notiPreference;

    /**
     * One fixed ID, so every post replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 9889;

    public GCMIntentService() {
        super(TAG);
    }

    /**
     * Put the message into a notification and post it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // An intent without extras posts nothing but still reaches the wake-lock release below.
        if (extras != null && !extras.isEmpty()) {
            String notiTicker = extras.getString(NOTI_TICKER);
            String notiTitle = extras.getString(NOTI_TITLE);
            String notiContent = extras.getString(NOTI_CONTENT);
            String gcmMessageType = extras.getString(GCMConstants.GCM_MESSAGE_TYPE);

            sendNotification(gcmMessageType, notiTicker, notiTitle, notiContent);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a notification that opens the launcher activity and posts it,
     * incrementing the stored notification count.
     */
    private void sendNotification(String messageType, String notiTicker, String notiTitle, String notiContent) {
        notiPreference = getSharedPreferences(GCMConstants.GCM_NOTI_PREFERENCE, Context.MODE_PRIVATE);
        // Nothing here resets the count, so it grows with every message.
        int notiCount = notiPreference.getInt(GCMConstants.NOTI_COUNT, 0);

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int notiIcon = 0;

        PackageManager pm = getPackageManager();
        Intent notificationIntent = pm.getLaunchIntentForPackage(getPackageName());

        try {
            // The app's own launcher icon becomes the small icon; a lookup failure turns into an
            // unchecked exception and nothing is posted.
            notiIcon = pm.getApplicationInfo(getPackageName(), 0).icon;
        }catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot find icon");
        }
        // CLEAR_TOP makes an already running launch activity come to the front with this intent,
        // after the activities above it are closed.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Only "gcm" messages pass their type, title and content on to the activity; other types
        // open the app without them.
        if ("gcm".equals(messageType)) {
            notificationIntent.putExtra(GCMConstants.GCM_MESSAGE_TYPE, messageType);
            notificationIntent.putExtra(GCMConstants.NOTIFICATION_TITLE, notiTitle);
            notificationIntent.putExtra(GCMConstants.NOTIFICATION_CONTENT, notiContent);
        }

        // With request code 0 the same PendingIntent is reused, and FLAG_UPDATE_CURRENT replaces
        // its extras, so a tap always delivers the latest message's title and content.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Pre-increment: a stored count of 0 shows 1 and stores 1; the next message shows 2 and
        // stores 2.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(notiIcon)
                .setTicker(notiTicker)
                .setNumber(++notiCount)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentTitle(notiTitle)
                .setContentText(notiContent);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Notification save in prferences.
        notiPreference.edit().putInt(GCMConstants.NOTI_COUNT, notiCount).commit();

        // Post a notification.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

}
