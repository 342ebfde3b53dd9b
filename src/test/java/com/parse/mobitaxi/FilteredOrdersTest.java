/*
 * Each case fixes the driver and a random spot, stores orders and driver data over REST, and
 * queries the server filter through filtered. filtered keeps only ids this instance stored in
 * mine, so other data never changes the compared sets. Passing -1 for rating or cancels drops that
 * rule: the cases let unrated passengers and a two-time canceller through with it.
 */
package com.parse.mobitaxi;

import com.parse.mobitaxi.entity.CarOption;
import com.parse.mobitaxi.entity.DriverTariff2;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.UserProfile;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/**
 * get-filtered-orders as the driver's screens call it (TaxiOrder.getFilteredOrdersInBackground with a
 * TaxiOrderFilter): each rule checked on own orders at a spot of their own, away from other tests' data.
 */
public class FilteredOrdersTest extends AppTestCase {

    /**
     * Latitude between -20 and -30 and longitude between 20 and 30, fresh for each case.
     */
    private final double spotLat = -20 - Math.random() * 10;
    private final double spotLng = 20 + Math.random() * 10;
    private final int driver = newUserId();
    /**
     * Ids of the orders this instance stored; filtered drops every other id.
     */
    private final Set<Integer> mine = new HashSet<Integer>();

    /** An active order of the passenger, made minutesAgo, from kmNorth of the spot, 3 km long. */
    private int order(int passenger, double kmNorth, String status, long minutesAgo, int price) {
        // 3000 m, asking for no children seat or air conditioner.
        return order(passenger, kmNorth, status, minutesAgo, price, 3000, false, false).getId();
    }

    private TaxiOrder order(int passenger, double kmNorth, String status, long minutesAgo, int price, double meters,
                            boolean childrenSeat, boolean airConditioner) {
        TaxiOrder order = new TaxiOrder();
        order.setUserId(passenger);
        order.setStatus(status);
        // minutesAgo times 60000 ms; 31 minutes puts an order past the 30-minute window.
        order.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        // One degree of latitude is taken as 111.2 km, so kmNorth 1 adds about 0.009 degrees; the
        // destination lies meters further north, and the distance is set to the same meters.
        order.setFromLatitude(spotLat + kmNorth / 111.2);
        order.setFromLongitude(spotLng);
        order.setDestLatitude(spotLat + (kmNorth + meters / 1000) / 111.2);
        order.setDestLongitude(spotLng);
        order.setDistance(meters);
        order.setPrice(price);
        order.setChildrenSeat(childrenSeat);
        order.setAirConditioner(airConditioner);
        TaxiOrder saved = savedRestObject(order);
        mine.add(saved.getId());
        return saved;
    }

    /** The ids of own orders that get-filtered-orders answers the driver at the spot. */
    private Set<Integer> filtered(boolean considerPrice, double radius, double rating, int cancels, boolean carOptions, boolean tariff) {
        RestAnswer answer = new RestAnswer();
        // The spot stands for the driver's position, and the radius is in km from it.
        TaxiOrder.getFilteredOrdersInBackground(driver, considerPrice, spotLat, spotLng, radius, rating, cancels, carOptions, tariff, answer);
        Set<Integer> ids = new HashSet<Integer>();
        for (TaxiOrder order : answer.rows(TaxiOrder[].class)) {
            if (mine.contains(order.getId())) {
                ids.add(order.getId());
            }
        }
        return ids;
    }

    private static Set<Integer> set(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }

    private void profile(int userId, double rating) {
        UserProfile profile = new UserProfile();
        profile.setUserId(userId);
        profile.setRating(rating);
        // Stores the rating that the filter reads for this passenger.
        savedRestObject(profile);
    }

    /** Radius (km from the driver), active status, the last 30 minutes, not the driver's own. */
    @Test
    public void radiusStatusAgeAndOwnOrders() {
        int passenger = driver + 1;
        int near = order(passenger, 1, "ORDER_ACTIVE", 0, 1000);
        int far = order(passenger, 4, "ORDER_ACTIVE", 0, 1000);
        order(passenger, 0, "ORDER_IN_WORK", 0, 1000);
        order(passenger, 0, "ORDER_CANCELLED", 0, 1000);
        order(passenger, 0, "ORDER_ACTIVE", 31, 1000);
        order(driver, 0, "ORDER_ACTIVE", 0, 1000);

        // Radius 2 keeps the order 1 km away and drops the one 4 km away; the in-work, cancelled,
        // 31-minute-old and own orders come back in neither call.
        assertEquals(set(near), filtered(false, 2, -1, -1, false, false));
        assertEquals(set(near, far), filtered(false, 5, -1, -1, false, false));
    }

    /** The driver's car options (caroption) and tariff (drivertariff: minimum, per km plus for taking). */
    @Test
    public void carOptionsAndTariff() {
        CarOption car = new CarOption();
        car.setUserId(driver);
        car.setChildrenSeat(false);
        car.setAirConditioner(true);
        savedRestObject(car);
        DriverTariff2 tariff = new DriverTariff2();
        tariff.setUserId(driver);
        tariff.setMinAmount(500);
        tariff.setKmAmount(100);
        tariff.setForTakeAmount(200);
        // Tariff: at least 500, and 100 per km plus 200 for taking.
        savedRestObject(tariff);
        int passenger = driver + 1;
        int plain = order(passenger, 0, "ORDER_ACTIVE", 0, 500, 3000, false, false).getId();
        int seat = order(passenger, 0, "ORDER_ACTIVE", 0, 1000, 3000, true, false).getId();
        int conditioner = order(passenger, 0, "ORDER_ACTIVE", 0, 1000, 3000, false, true).getId();
        int underMinimum = order(passenger, 0, "ORDER_ACTIVE", 0, 450, 2000, false, false).getId();
        int underPerKm = order(passenger, 0, "ORDER_ACTIVE", 0, 690, 5000, false, false).getId();

        assertEquals(set(plain, seat, conditioner, underMinimum, underPerKm), filtered(false, 3, -1, -1, false, false));
        // With car options on, the order asking for a children seat goes, as the car has none; the
        // air-conditioner order stays, as the car has one.
        assertEquals(set(plain, conditioner, underMinimum, underPerKm), filtered(false, 3, -1, -1, true, false));
        // With price and tariff on, an order must meet both the minimum and the per-km price. For
        // 2 km, 2 × 100 + 200 = 400, but the 500 minimum is above the 450 offered. For 5 km, 5 ×
        // 100 + 200 = 700 is above 690. The plain 3 km order at 500 meets both.
        assertEquals(set(plain, seat, conditioner), filtered(true, 3, -1, -1, false, true));
        // the tariff counts only where the driver asks for price and has one
        assertEquals(set(plain, seat, conditioner, underMinimum, underPerKm), filtered(true, 3, -1, -1, false, false));
    }

    /** The passenger's profile rating (none counts as the lowest) and cancelled orders (at most the filter's number). */
    @Test
    public void passengerRatingAndCancels() {
        int good = driver + 1, poor = driver + 2, unrated = driver + 3, canceller = driver + 4;
        profile(good, 4.5);
        profile(poor, 3.9);
        profile(canceller, 5.0);
        int fromGood = order(good, 0, "ORDER_ACTIVE", 0, 1000);
        int fromPoor = order(poor, 0, "ORDER_ACTIVE", 0, 1000);
        int fromUnrated = order(unrated, 0, "ORDER_ACTIVE", 0, 1000);
        int fromCanceller = order(canceller, 0, "ORDER_ACTIVE", 0, 1000);
        // The canceller's two cancelled orders lie 50 km away and are an hour old, so they only
        // add to the cancel count and never show in results.
        order(canceller, 50, "ORDER_CANCELLED", 60, 1000);
        order(canceller, 50, "ORDER_CANCELLED", 60, 1000);

        // Minimum rating 4 keeps 4.5 and 5.0 and drops 3.9 and the passenger with no profile.
        assertEquals(set(fromGood, fromCanceller), filtered(false, 3, 4, -1, false, false));
        // At most one cancel drops the canceller, who has two; at most two keeps them.
        assertEquals(set(fromGood, fromPoor, fromUnrated), filtered(false, 3, -1, 1, false, false));
        assertEquals(set(fromGood, fromPoor, fromUnrated, fromCanceller), filtered(false, 3, -1, 2, false, false));
    }
}
