package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

/**
 * A driver's last location as location/get-nearby-drivers answers it: the location row with the
 * driver's taxi station, if any. archived tells whether the driver has left that station; both
 * stay null for a driver outside any station.
 */
public class DriverLocation extends MobiTaxiObject {
    public static final String path = UserLocation2.path;

    private Integer userId;
    private Double latitude;
    private Double longitude;
    private Long taxiStationId;
    private Boolean archived;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getTaxiStationId() {
        return taxiStationId;
    }

    public void setTaxiStationId(Long taxiStationId) {
        this.taxiStationId = taxiStationId;
    }

    public Boolean isArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    @Override
    public void saveInBackground() {
        new MobiTaxiObjectSaver(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveInBackground(SaveMTCallback callback) {
        new MobiTaxiObjectSaver(callback, this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Class getTClass() {
        return DriverLocation.class;
    }
}
