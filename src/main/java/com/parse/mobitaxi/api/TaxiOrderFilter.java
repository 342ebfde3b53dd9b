/*
 * Holds the criteria for matching taxi orders. These are a user id; three flags saying whether
 * price, car options and driver tariff count; a position and a radius; a rating; and a cancel
 * count. It only stores values. Nothing here checks ranges or applies the filter, so code that
 * reads it decides what each field means.
 */
package com.parse.mobitaxi.api;

public class TaxiOrderFilter {
    private int userId;
    private boolean considerPrice, considerCarOptions;
    private boolean considerDriverTariff;
    /**
     * Stored exactly as given, with no unit or range enforced, so a negative radius or
     * out-of-range coordinate passes through unchanged.
     */
    private double latitude, longitude, radius;
    private double rating;
    private int cancels;

    /**
     * Argument order differs from field order: considerPrice is second, while considerCarOptions
     * and considerDriverTariff come last, after cancels. Swapping two adjacent booleans or doubles
     * still compiles, so check every call site when changing this signature.
     */
    public TaxiOrderFilter(int userId, boolean considerPrice, double latitude, double longitude, double radius,
            double rating, int cancels, boolean considerCarOptions, boolean considerDriverTariff) {
        this.userId = userId;
        this.considerPrice = considerPrice;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.rating = rating;
        this.cancels = cancels;
        this.considerCarOptions = considerCarOptions;
        this.considerDriverTariff = considerDriverTariff;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isConsiderPrice() {
        return considerPrice;
    }

    public void setConsiderPrice(boolean considerPrice) {
        this.considerPrice = considerPrice;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getCancels() {
        return cancels;
    }

    public void setCancels(int cancels) {
        this.cancels = cancels;
    }

    public boolean isConsiderCarOptions() {
        return considerCarOptions;
    }

    public void setConsiderCarOptions(boolean considerCarOptions) {
        this.considerCarOptions = considerCarOptions;
    }

    public boolean isConsiderDriverTariff() {
        return considerDriverTariff;
    }

    public void setConsiderDriverTariff(boolean considerDriverTariff) {
        this.considerDriverTariff = considerDriverTariff;
    }

}
