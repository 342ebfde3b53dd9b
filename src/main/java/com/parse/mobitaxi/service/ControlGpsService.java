package com.parse.mobitaxi.service;

/**
 * Runs while the user is watched by a guard (always, or during orders in work).
 */
public class ControlGpsService extends LocationSavingService {
}
