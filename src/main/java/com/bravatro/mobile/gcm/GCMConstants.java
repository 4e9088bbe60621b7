/*
 * Holds the strings the GCM plugin checks against the app manifest, plus the keys shared by the
 * registrar, the intent service and the activity the notification opens. MESSAGE_PERMISSION is
 * only a suffix: the manifest check puts the package name and a dot in front of it.
 */
package com.bravatro.mobile.gcm;

public class GCMConstants {

    // Built in constant
    public static final String MESSAGE_PERMISSION = "permission.C2D_MESSAGE";
    public static final String RECEIVE_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";
    public static final String GMS_VERSION_META = "com.google.android.gms.version";

    // GCM constant
    public static final String GCM_BROADCASTRECEIVER                = "com.bravatro.mobile.gcm.GCMBroadcastReceiver";
    public static final String GCM_BROADCASTRECEIVER_PERMISSION     = "com.google.android.c2dm.permission.SEND";
    public static final String GCM_BROADCASTRECEIVER_INTENT_FILTER_ACTION   = "com.google.android.c2dm.intent.RECEIVE";

    public static final String GCM_SERVICE = "com.bravatro.mobile.gcm.GCMIntentService";

    // GCM Custom for Intent
    public static final String GCM_MESSAGE_TYPE = "GCM_MESSAGE_TYPE";
    /**
     * GCMIntentService and GCMRegistrar both open this preferences file, so the notification count
     * and the registration ID live in one store.
     */
    public static final String GCM_NOTI_PREFERENCE = "GCM_NOTI_PREFERENCE";
    public static final String NOTI_COUNT = "NOTI_COUNT";
    /**
     * These keys go on the launch intent only when the message type is "gcm".
     */
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";

}
