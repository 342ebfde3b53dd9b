/*
 * Base for entities that save themselves in the background and report their concrete class through
 * getTClass.
 */
package com.parse.mobitaxi.entity;

import com.parse.mobitaxi.api.SaveMTCallback;

public abstract class MobiTaxiObject<T extends MobiTaxiObject> {
    public abstract void saveInBackground();
    public abstract void saveInBackground(SaveMTCallback<T> callback);
    public abstract Class getTClass();
}
