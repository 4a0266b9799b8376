// Stand-in for Google Cloud Messaging (not available here): register() hands out a new, unique
// registration id made of the package name and a random UUID.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Ignores senderIds and contacts no server, unlike GCM's networked registration.
        return packageName + ":" + UUID.randomUUID();
    }
}
