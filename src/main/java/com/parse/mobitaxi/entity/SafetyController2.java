/*
 * Plain-field version of the safety-control link that is sent to and loaded from the
 * "safety-control" path through MobiTaxiObjectSaver and MobiTaxiObjectFinder, not through
 * ParseObject. Saves and searches run asynchronously on AsyncTask's shared thread pool and report
 * back through the supplied callbacks. Unlike the Parse entity, it holds both the owner's and the
 * contact's phone numbers and a control type, and its ids are Integer values that may be null.
 */
package com.parse.mobitaxi.entity;

import android.os.AsyncTask;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.MobiTaxiObjectFinder;
import com.parse.mobitaxi.api.MobiTaxiObjectSaver;
import com.parse.mobitaxi.api.SaveMTCallback;

import java.util.HashMap;
import java.util.Map;

public class SafetyController2 extends MobiTaxiObject {
    private Integer id;
    private Integer userId;
    private Integer scUserId;
    private String phoneNumber;
    private String scPhoneNumber;
    private String scName;
    private Boolean archived;
    private String controlType;

 /**
  * Endpoint path shared by the saver and the finder; changing it moves both save and search
  * requests.
  */
 public static final String path = "safety-control";

    /**
     * A public no-argument constructor lets objects be created empty and then filled through the
     * setters.
     */
    public SafetyController2() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getScName() {
        return scName;
    }

    public void setScName(String scName) {
        this.scName = scName;
    }

    public String getScPhoneNumber() {
        return scPhoneNumber;
    }

    public void setScPhoneNumber(String scPhoneNumber) {
        this.scPhoneNumber = scPhoneNumber;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getScUserId() {
        return scUserId;
    }

    public void setScUserId(Integer scUserId) {
        this.scUserId = scUserId;
    }

    /**
     * The field is a boxed Boolean with no default, so this returns null until setArchived is
     * called.
     */
    public Boolean isArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    /**
     * THREAD_POOL_EXECUTOR lets this save run in parallel with other tasks rather than waiting on
     * the serial default executor.
     */
    @Override
    public void saveInBackground() {
        new MobiTaxiObjectSaver(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as the no-callback save, except that the callback is handed to the saver.
     */
    @Override
    public void saveInBackground(SaveMTCallback callback) {
        new MobiTaxiObjectSaver(callback, this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives the generic base code the concrete class to work with.
     */
    @Override
    public Class getTClass() {
        return SafetyController2.class;
    }

    /**
     * The query string is sent under the single parameter name "query", and results come back
     * through the callback typed as SafetyController2.
     */
    public static void findByQueryInBackground(String query, FindMTCallback<SafetyController2> callback){
        Map<String,String> params = new HashMap<String, String>();
        params.put("query",query);
        new MobiTaxiObjectFinder<SafetyController2>(callback, path, SafetyController2.class,params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
