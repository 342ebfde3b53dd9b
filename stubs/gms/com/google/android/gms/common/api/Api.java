// Stand-in for Google Play services' com.google.android.gms.common.api.Api, used because Play services can't run on this host.
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built with. */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
