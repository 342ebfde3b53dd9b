// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings, used because Play services can't run on this host.
package com.google.android.gms.maps;

/** The map's control settings; the blank stand-in map shows no controls, it only keeps them. */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
