package com.parse.mobitaxi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.parse.mobitaxi.util.MobiTaxiUtil;

/**
 * Saves the user's location on the MobiTaxi server while it runs: the last known one at start,
 * then each new fix from the GPS and network providers. The subclasses are separate services so
 * that each can be started, stopped and looked up on its own. An intent with the action
 * "STOP_SERVICE" stops the service; "START_SERVICE", or a start without an action, starts the
 * saving if it is not running yet.
 */
public abstract class LocationSavingService extends Service {

    private LocationManager locationManager;
    private LocationListener locationListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (locationListener == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new UserLocationListener();

            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastLocation != null) {
                saveLocation(lastLocation);
            }

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Nothing is saved until the user has an id ("-1" before registration).
     */
    private void saveLocation(Location location) {
        String userId = MobiTaxiUtil.getUserId(this);
        if (userId != null && !userId.equals("-1")) {
            MobiTaxiUtil.saveUserLocation(location.getLatitude(), location.getLongitude(), Integer.parseInt(userId));
        }
    }

    private class UserLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
