/*
 * Stand-in for Google Play services' GoogleCloudMessaging, which no package registry serves.
 * register() stands in for the GCM server, which can't be reached here: it hands out a new
 * registration ID for this app and sender, and rejects a sender ID that isn't a project number.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Each call returns a new object, whereas the library hands back one shared instance;
        // nothing here depends on that, since this stub holds only the application context.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * @return a new registration ID for this app and the given senders.
     * @throws IOException with GCM's error name INVALID_SENDER for a sender ID that isn't numeric.
     */
    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (!senderId.matches("[0-9]+")) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    /**
     * @return the message's type, "gcm" for a regular message.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }
}
