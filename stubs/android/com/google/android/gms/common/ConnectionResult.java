// Stand-in for Google Play services' connection result: Google Play services is a program on a
// phone, not here.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    /** The reason a connection failed; none here, since connections do not fail. */
    public String getErrorMessage() {
        return null;
    }
}
