/*
 * Callback taking a map-shaped result plus any exception raised.
 */
package com.parse.mobitaxi.api;

import com.parse.mobitaxi.entity.MobiTaxiObject;

import java.util.Map;

public interface MTCallback<T extends MobiTaxiObject> {
    void done(Map mtObject, Exception e);
}
