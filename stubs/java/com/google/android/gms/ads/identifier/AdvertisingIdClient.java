/*
 * Stand-in for Google Play services' advertising id client
 * (com.google.android.gms.ads.identifier.AdvertisingIdClient): answers a fixed stand-in id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    /** The stand-in advertising id. */
    public static final String STANDIN_ADVERTISING_ID = "00000000-0000-4000-8000-000000000001";

    /**
     * Answers at once on any thread; the real call blocks and throws IllegalStateException on the
     * main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(STANDIN_ADVERTISING_ID);
    }

    public static class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
