/*
 * Receives a raw JSON reply, or the exception that prevented one.
 */
package com.parse.mobitaxi.api;

import com.parse.mobitaxi.entity.MobiTaxiObject;

public interface FindMTCallback<T extends MobiTaxiObject> {
    void done(String json, Exception e);
}
