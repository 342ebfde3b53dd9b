/*
 * Callback that receives a saved object and any exception raised by the save.
 */
package com.parse.mobitaxi.api;

import com.parse.mobitaxi.entity.MobiTaxiObject;

public interface SaveMTCallback<T extends MobiTaxiObject> {
    void done(T object, Exception e);

}
