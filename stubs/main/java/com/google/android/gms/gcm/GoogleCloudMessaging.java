/*
 * STAND-IN for Google Play Services' push client, GoogleCloudMessaging (play-services-gcm, which
 * no registry here serves), called from service/GcmRegistrationTask. No push service is present
 * here, so registering always fails with IOException("SERVICE_NOT_AVAILABLE"), which the caller
 * catches and records as no id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    /** The client for the given context. */
    public static GoogleCloudMessaging getInstance(final Context context) {
        return instance;
    }

    /** Would register with the push service for the senders and return the registration id. */
    public String register(final String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
