package com.parse.mobitaxi.service;

/**
 * Started by both main screens; keeps the user's location up to date while the app is in use.
 */
public class GpsService extends LocationSavingService {
}
