/*
 * Describes a detail record for an order, holding the order id, a user id, and the passenger's
 * name and phone, and exchanged through the "ts-order" path. Saves go through MobiTaxiObjectSaver
 * and lookups through MobiTaxiObjectFinder, both run on AsyncTask's thread pool. The class has
 * getters but no setters.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TSOrderDetail extends MobiTaxiObject {
    private int id;
    private int orderId;
    private int tsUserId;
    private String passengerName;
    private String passengerPhone;

    /**
     * Shared by the saver and both finders below, so all of them use the same endpoint.
     */
    public static final String path = "ts-order";

    /**
     * The int fields start at 0 and the strings at null, so these getters return those values
     * until the fields are filled.
     */
    public int getId() {
        return id;
    }


    public int getOrderId() {
        return orderId;
    }

    public int getTsUserId() {
        return tsUserId;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }

    @Override
    public void saveInBackground() {
        new MobiTaxiObjectSaver(this, TSOrderDetail.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void saveInBackground(SaveMTCallback callback) {
        new MobiTaxiObjectSaver(callback, this, TSOrderDetail.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives the generic base code the concrete class to work with.
     */
    @Override
    public Class getTClass() {
        return TSOrderDetail.class;
    }

    public static List<TaxiOrder> find() throws Exception {
        return null;
    }

    /**
     * The id is passed as a string under the parameter name "id"; this helper differs from the
     * query search only in that name.
     */
    public static void findByIdInBackground(String tsOrderDetailId, FindMTCallback<TSOrderDetail> callback){
        Map<String,String> params = new HashMap<String, String>();
        params.put("id",tsOrderDetailId);
        new MobiTaxiObjectFinder<TSOrderDetail>(callback, path, TSOrderDetail.class,params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the query string under the parameter name "query"; matches are delivered to the
     * callback.
     */
    public static void findByQueryInBackground(String query,FindMTCallback<TSOrderDetail> callback){
        Map<String,String> params = new HashMap<String, String>();
        params.put("query",query);
        new MobiTaxiObjectFinder<TSOrderDetail>(callback, path, TSOrderDetail.class,params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
