/*
 * Holds the name of the app's custom C2D_MESSAGE permission as a constant.
 */
package com.parse.mobitaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.parse.mobitaxi.permission.C2D_MESSAGE";
    }
}
