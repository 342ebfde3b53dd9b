// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, used because Play services can't run on this host.
package com.google.android.gms.common;

/** The result of a connection to Play services; the stand-ins always succeed. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
