// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves and whose
// server can't be reached from here. register() makes the registration id here instead of asking
// the server; the message types are the ones the cloud messages carry.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public void close() {
    }

    /** A new id for this app and these sender ids at each call. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return mContext.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
    }
}
