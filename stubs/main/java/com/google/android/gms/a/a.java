/*
 * STAND-IN for the push-service client the app calls under the name com.google.android.gms.a.a
 * (service/GcmRegistrationTask). No push service is present here, so registering always fails
 * with IOException("SERVICE_NOT_AVAILABLE"), which the caller catches and records as no id.
 */
package com.google.android.gms.a;

import android.content.Context;

import java.io.IOException;

public class a {
    private static final a instance = new a();

    private a() {
    }

    /** The client for the given context. */
    public static a a(final Context context) {
        return instance;
    }

    /** Would register with the push service for senderId and return the registration id. */
    public String a(final String senderId) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
