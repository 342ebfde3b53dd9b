/*
 * Static entry points that each start a new background task on AsyncTask's shared thread pool and
 * return at once. A new task is built per call because an AsyncTask instance can run only once.
 * The thread-pool executor lets several requests run at the same time instead of queueing one
 * behind another. Replies, where there are any, reach the supplied callbacks later on the main
 * thread.
 */
package com.parse.mobitaxi.api;

import android.os.AsyncTask;

import com.parse.mobitaxi.entity.DriverLocation;
import com.parse.mobitaxi.entity.UserLocation2;

public class APIUtil {

    /**
     * Base that every task in this package appends its endpoint path to. Setting the system
     * property points the client elsewhere; without it the built-in default is used. It is read
     * once, when the class loads.
     */
    public static final String API_URL = System.getProperty("mobitaxi.api.url", "http://203.0.113.1/mobitaxi-api/method");

    public static void sendNewOrderNotification(double lat, double lng) {
        // lat and lng are boxed and become params[0] and params[1] of the task; with no order id,
        // the sender builds the shorter URL.
        new NewOrderNotificationSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
    }

    public static void sendNewOrderNotification(double lat, double lng, int orderId) {
        new NewOrderNotificationSender(orderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
    }

    public static void sendNotification(Integer recipientId, int type) {
        new NotificationSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recipientId, type);
    }

    public static void sendNotification(Integer recipientId, int type, int senderId) {
        new NotificationSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recipientId, type, senderId);
    }

    public static void sendSafetyNotification(int sender, int order) {
        new SafetyNotificationSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sender, order);
    }

    public static void sendNotification(Integer recipientId, int type, int senderId, int orderId) {
        new NotificationSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recipientId, type, senderId, orderId);
    }

    public static void getNearbyUserLocations(double lat, double lng, int userId, FindMTCallback<UserLocation2> callback) {
        new NearbyUsersFinder(userId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
    }

    public static void getNearbyDriverLocations(double lat, double lng, int userId, FindMTCallback<DriverLocation> callback) {
        new NearbyDriversFinder(userId, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat, lng);
    }

}
