// Stand-in for Google Play services' availability check (play-services-base): Google Play
// services is a program on a phone, not here. The vision stand-ins in this folder take its place,
// so it answers available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real check can report Play services missing, disabled or out of
        // date.
        return ConnectionResult.SUCCESS;
    }
}
