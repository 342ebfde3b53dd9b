/*
 * Takes one snapshot of the location when constructed and never refreshes it, so a newer position
 * needs a new GPSTracker. The constructor records whether GPS or network is switched on and copies
 * the coordinates of the first last known fix; the getters only return those stored values.
 * showSettingsAlert builds its dialog on the given context, so that context must be able to show
 * windows, such as an Activity.
 */
package com.parse.mobitaxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.parse.mobitaxi.R;

/**
 * The device's location as LocationManager last knew it when this tracker was made: from GPS,
 * else the network, else the passive provider.
 */
public class GPSTracker {

    private final Context mContext;
    /**
     * Depends only on the providers being enabled, not on a fix being found: with both off but a
     * passive fix cached, this stays false while the coordinates are set.
     */
    private boolean canGetLocation = false;
    /**
     * Latitude and longitude stay 0.0 when no provider has a last known fix.
     */
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        this.mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        canGetLocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        // Tried in order and the first non-null fix wins, so an older GPS fix is kept over a newer
        // network one.
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                break;
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Whether GPS or the network location provider is switched on. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    /** Says that location is off and offers the location settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.gps_turn_on))
                .setPositiveButton(mContext.getString(R.string.turn_on), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; this tracker does not see the
                        // change, so a new one must be made afterwards.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
