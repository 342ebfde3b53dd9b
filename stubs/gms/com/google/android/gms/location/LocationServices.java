// Stand-in for Google Play services' com.google.android.gms.location.LocationServices, used because Play services can't run on this host.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
