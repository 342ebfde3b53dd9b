package com.parse.mobitaxi.service;

/**
 * Runs while the driver has orders in work, so that the passenger and guards can follow the car.
 */
public class DriverGpsService extends LocationSavingService {
}
