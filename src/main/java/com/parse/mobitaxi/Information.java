/*
 * Holds one entry's title, icon resource id and Class value, set by the constructor.
 */
package com.parse.mobitaxi;

public class Information {
    public String title;
    public int iconId;
    public Class idClass;

    Information(String title, int iconId, Class idClass) {
        this.title = title;
        this.iconId = iconId;
        this.idClass = idClass;
    }
}
