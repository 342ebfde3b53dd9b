package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.api.TaxiStationDetailsFinder;

/**
 * A taxi station drivers belong to, stored on the MobiTaxi server under the "taxi-station" path.
 */
public class TaxiStation extends MobiTaxiObject {
    public static final String path = "taxi-station";

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        return TaxiStation.class;
    }

    /**
     * Answers, as a JSON array, the stations the given user drives for; an empty array when none.
     */
    public static void getTaxiStationDetails(int userId, FindMTCallback callback) {
        new TaxiStationDetailsFinder(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }
}
