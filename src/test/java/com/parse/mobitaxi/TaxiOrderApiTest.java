/*
 * Exercises the REST-backed entity layer through the calls the app makes: saves through
 * savedRestObject, findByIdInBackground, and findByQueryInBackground with where-clauses in the
 * app's forms. query and get pass a RestAnswer as the callback and decode its rows as TaxiOrder
 * arrays. order builds and saves an order with a chosen performer, status, controlled flag and
 * age. The assertions compare ids and fields, so they check filtering, ordering by date and
 * updating in place.
 */
package com.parse.mobitaxi;

import com.parse.mobitaxi.entity.SafetyController2;
import com.parse.mobitaxi.entity.TaxiOrder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The REST replacement as the app's entities save, get and query it, with the where-clauses the app sends. */
public class TaxiOrderApiTest extends AppTestCase {

    private List<TaxiOrder> query(String where) {
        RestAnswer answer = new RestAnswer();
        TaxiOrder.findByQueryInBackground(where, answer);
        return answer.rows(TaxiOrder[].class);
    }

    private List<TaxiOrder> get(int id) {
        RestAnswer answer = new RestAnswer();
        // The finder takes the id as a string, so the int is concatenated into one.
        TaxiOrder.findByIdInBackground("" + id, answer);
        return answer.rows(TaxiOrder[].class);
    }

    private static List<Integer> ids(List<TaxiOrder> orders) {
        List<Integer> ids = new ArrayList<Integer>();
        for (TaxiOrder order : orders) {
            ids.add(order.getId());
        }
        return ids;
    }

    private TaxiOrder order(int passenger, Integer performer, String status, Boolean controlled, long minutesAgo) {
        // Starts from activeOrderFrom at price 900 and overrides the rest. The date is minutesAgo
        // * 60000 ms before now, so 10 gives ten minutes earlier, which drives the ordering by
        // date below.
        TaxiOrder order = activeOrderFrom(passenger, LAT, LNG, 900);
        order.setPerformerId(performer);
        order.setStatus(status);
        order.setControlled(controlled);
        order.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000));
        return savedRestObject(order);
    }

    /** A TaxiOrder saved with saveInBackground comes back from the app's finders; saving it again updates it. */
    @Test
    public void savedOrderComesBackFromTheAppsQueryAndById() {
        int passenger = newUserId();
        TaxiOrder saved = activeOrderFrom(passenger, LAT, LNG, 1200);
        // A positive id shows that the save assigned an id to the returned object.
        assertTrue(saved.getId() > 0);

        // TaxiOrderActivity2: the passenger's active orders at the same pickup
        List<TaxiOrder> found = query("where o.userId = " + passenger + " and o.status = 'ORDER_ACTIVE'");
        assertEquals(1, found.size());
        TaxiOrder back = found.get(0);
        assertEquals(saved.getId(), back.getId());
        assertEquals(saved.getDate(), back.getDate());
        assertEquals("From " + passenger, back.getFromAddress());
        assertEquals(LAT, back.getFromLatitude(), 1e-9);
        assertEquals(Integer.valueOf(1200), back.getPrice());

        back.setStatus("ORDER_IN_WORK");
        back.setPerformerId(passenger + 1);
        savedRestObject(back);
        List<TaxiOrder> byId = get(saved.getId());
        assertEquals(1, byId.size());
        assertEquals("ORDER_IN_WORK", byId.get(0).getStatus());
        assertEquals(Integer.valueOf(passenger + 1), byId.get(0).getPerformerId());
        // The passenger still has one order after the second save, so saving an object that has an
        // id updates that row and adds none.
        assertEquals(1, query("where o.userId = " + passenger).size());

        // An id that no saved order has gives an empty list.
        assertTrue(get(Integer.MAX_VALUE).isEmpty());
    }

    /** in (...), columns without "o.", booleans against 1 and 0, is not null and order by, as the app's screens send them. */
    @Test
    public void whereClauseFormsOfTheApp() {
        int passenger = newUserId(), other = passenger + 1, driver = passenger + 2, guard = passenger + 3;
        // The ages are inWork 0 minutes, done and the other passenger's order 5, and older 10. The
        // active tab therefore lists inWork before older, and done is left out by its status.
        TaxiOrder older = order(passenger, null, "ORDER_ACTIVE", true, 10);
        TaxiOrder inWork = order(passenger, driver, "ORDER_IN_WORK", true, 0);
        TaxiOrder done = order(passenger, driver, "ORDER_DONE", true, 5);
        order(other, driver, "ORDER_DONE", false, 5);

        // PassengerOrdersFragment, active tab
        assertEquals(ids(java.util.Arrays.asList(inWork, older)), ids(query("where o.userId = " + passenger
                + " and o.status in ('ORDER_ACTIVE', 'ORDER_IN_WORK', 'ORDER_DRIVER_ARRIVED')" + " order by o.date desc")));
        // DriverOrdersFragment, in work tab: status without "o."
        assertEquals(ids(java.util.Arrays.asList(inWork)), ids(query("where o.performerId = " + driver
                + " and (status = 'ORDER_IN_WORK' or status = 'ORDER_DRIVER_ARRIVED') order by o.date desc")));
        // SafetyControlFragment, done tab of several watched users: performerId without "o.", controlled = 1
        String ids = "(" + passenger + "," + other + "," + driver + ")";
        // Of the orders that involve the three ids, only done is both ORDER_DONE and controlled;
        // the other passenger's done order has controlled set to false.
        assertEquals(ids(java.util.Arrays.asList(done)), ids(query("where (o.userId in " + ids + " or performerId in " + ids
                + ") and o.status = 'ORDER_DONE' and o.controlled = 1 order by o.date desc")));

        // The passenger gets three controllers. Only the first is both unarchived and has a guard
        // id, so it is the only one the query below returns.
        SafetyController2 watching = guardOf(passenger, guard, false);
        guardOf(passenger, null, false);
        guardOf(passenger, guard, true);
        // MobiTaxiUtil.checkIfUserControlled: archived = 0 and scUserId is not null
        RestAnswer answer = new RestAnswer();
        SafetyController2.findByQueryInBackground("where o.userId = " + passenger + " and o.archived = 0 and o.scUserId is not null", answer);
        List<SafetyController2> guards = answer.rows(SafetyController2[].class);
        assertEquals(1, guards.size());
        assertEquals(watching.getId(), guards.get(0).getId());
    }

    private SafetyController2 guardOf(int userId, Integer guardId, boolean archived) {
        SafetyController2 controller = new SafetyController2();
        controller.setUserId(userId);
        controller.setScUserId(guardId);
        controller.setScPhoneNumber("8701" + userId);
        controller.setArchived(archived);
        controller.setControlType("CONTROL_ALWAYS");
        return savedRestObject(controller);
    }
}
