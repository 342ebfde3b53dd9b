/*
 * A plain object kept on the MobiTaxi server rather than in Parse. Saving hands this object and
 * path to MobiTaxiObjectSaver. findByQueryInBackground sends a query through MobiTaxiObjectFinder.
 * Both run as AsyncTasks and report through their callbacks.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A price a driver offers for an order, stored on the MobiTaxi server under the "orderbid" path.
 * A driver keeps one bid per order and raises or lowers its price.
 */
public class OrderBid extends MobiTaxiObject {
    public static final String path = "orderbid";

    /**
     * These are primitive ints, so an unset id or price is 0 rather than null, unlike the boxed
     * fields of DriverLocation.
     */
    private int id;
    private int orderId;
    private int userId;
    private int price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public void saveInBackground() {
        // THREAD_POOL_EXECUTOR lets this save run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new MobiTaxiObjectSaver(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveInBackground(SaveMTCallback callback) {
        new MobiTaxiObjectSaver(callback, this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The query string goes unchanged as the only entry of the parameter map, under the key
     * "query". The matching bids arrive through callback.
     */
    public static void findByQueryInBackground(String query, FindMTCallback<OrderBid> callback) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("query", query);
        new MobiTaxiObjectFinder<OrderBid>(callback, path, OrderBid.class, m).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Class getTClass() {
        return OrderBid.class;
    }
}
