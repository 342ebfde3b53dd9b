/*
 * Car amenity record for a user, holding an id and five Boolean flags, that saves and looks itself
 * up in the background. Both save overloads give this object and the "caroption" path to
 * MobiTaxiObjectSaver. Both finders build a one-entry map, either "id" or "query", and give it to
 * MobiTaxiObjectFinder with CarOption.class so results can be typed. Every task runs on
 * AsyncTask's thread pool executor, so several can run in parallel.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

public class CarOption extends MobiTaxiObject {
    /**
     * Resource name given to both the saver and the finder to pick which server collection is
     * used.
     */
    public static final String path = "caroption";

    private int id;
    private int userId;
    /**
     * Boxed Boolean, so each flag can be null as well as true or false; callers unboxing the
     * result of an is-getter must handle null.
     */
    private Boolean airConditioner;
    private Boolean allBeltsWork;
    private Boolean childrenSeat;
    private Boolean freeWifi;
    private Boolean nonSmoking;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Boolean isAirConditioner() {
        return airConditioner;
    }

    public void setAirConditioner(Boolean airConditioner) {
        this.airConditioner = airConditioner;
    }

    public Boolean isAllBeltsWork() {
        return allBeltsWork;
    }

    public void setAllBeltsWork(Boolean allBeltsWork) {
        this.allBeltsWork = allBeltsWork;
    }

    public Boolean isChildrenSeat() {
        return childrenSeat;
    }

    public void setChildrenSeat(Boolean childrenSeat) {
        this.childrenSeat = childrenSeat;
    }

    public Boolean isFreeWifi() {
        return freeWifi;
    }

    public void setFreeWifi(Boolean freeWifi) {
        this.freeWifi = freeWifi;
    }

    public Boolean isNonSmoking() {
        return nonSmoking;
    }

    public void setNonSmoking(Boolean nonSmoking) {
        this.nonSmoking = nonSmoking;
    }

    @Override
    public void saveInBackground() {
        // executeOnExecutor with THREAD_POOL_EXECUTOR avoids the single serial queue that plain
        // execute uses on newer Android versions.
        new MobiTaxiObjectSaver(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveInBackground(SaveMTCallback callback) {
        // Same as the no-argument save, but the given callback is handed to the saver as well.
        new MobiTaxiObjectSaver(callback, this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The id is passed as a String and placed in the map under the key "id".
     */
    public static void findByIdInBackground(String id, FindMTCallback<CarOption> callback) {
        Map<String, String> query = new HashMap<String, String>();
        query.put("id", id);
        new MobiTaxiObjectFinder<CarOption>(callback, path, CarOption.class, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void findByQueryInBackground(String query, FindMTCallback<CarOption> callback) {
        Map<String, String> m = new HashMap<String, String>();
        // The whole query string goes in under the single key "query", unparsed here.
        m.put("query", query);
        new MobiTaxiObjectFinder<CarOption>(callback, path, CarOption.class, m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Class getTClass() {
        // Gives the concrete class required by the base type.
        return CarOption.class;
    }
}
