/*
 * Tariff record for a user with minimum, per-kilometre and for-take amounts, saved and found in
 * the background. Unlike DriverTariff it carries no waiting amount. Saves hand this object and the
 * "drivertariff" path to MobiTaxiObjectSaver. Finds wrap an "id" or "query" entry in a map for
 * MobiTaxiObjectFinder typed to DriverTariff2. Every task runs on AsyncTask's thread pool
 * executor.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

public class DriverTariff2 extends MobiTaxiObject {
    /**
     * Resource name shared by saving and finding to pick the server collection.
     */
    public static final String path = "drivertariff";

    private int id;
    private int userId;
    /**
     * Plain ints that default to 0 until set.
     */
    private int minAmount, kmAmount, forTakeAmount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getForTakeAmount() {
        return forTakeAmount;
    }

    public void setForTakeAmount(int forTakeAmount) {
        this.forTakeAmount = forTakeAmount;
    }

    public int getKmAmount() {
        return kmAmount;
    }

    public void setKmAmount(int kmAmount) {
        this.kmAmount = kmAmount;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public void saveInBackground() {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks.
        new MobiTaxiObjectSaver(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveInBackground(SaveMTCallback callback) {
        // The callback goes to the saver along with this object and the path.
        new MobiTaxiObjectSaver(callback, this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void findByIdInBackground(String id, FindMTCallback<DriverTariff2> callback) {
        // The id travels as a String under the "id" key.
        Map<String, String> query = new HashMap<String, String>();
        query.put("id", id);
        new MobiTaxiObjectFinder<DriverTariff2>(callback, path, DriverTariff2.class, query)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void findByQueryInBackground(String query, FindMTCallback<DriverTariff2> callback) {
        Map<String, String> m = new HashMap<String, String>();
        // The raw query string is wrapped under the "query" key without parsing.
        m.put("query", query);
        new MobiTaxiObjectFinder<DriverTariff2>(callback, path, DriverTariff2.class, m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Class getTClass() {
        // Reports the concrete class required by the base type.
        return DriverTariff2.class;
    }
}
