/*
 * Runs three calls the app makes against live back ends: a Parse sign-up that MobiTaxiUtil.getUser
 * then finds, the nearby-drivers REST query, and the map suggestion URL. Answers arrive over the
 * network, so the tests wait through waitFor or RestAnswer.rows rather than asserting right after
 * a call. Fresh ids from newUserId, and a random point for the drivers, keep rows left by other
 * runs from matching.
 */
package com.parse.mobitaxi;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.parse.mobitaxi.api.APIUtil;
import com.parse.mobitaxi.entity.DriverLocation;
import com.parse.mobitaxi.entity.UserLocation2;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.HttpConnection;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own calls reach Parse Server, the nearby-drivers endpoint and the suggest stand-in. */
public class BackEndTest extends AppTestCase {

    /** A new ParseUser signs up as ParseStarterProjectActivity makes one, and the app finds it by its userId. */
    @Test
    public void parseUserSignsUp() {
        String userId = String.valueOf(newUserId());
        ParseUser newUser = new ParseUser();
        newUser.setUsername(phoneOfUser(Integer.parseInt(userId)));
        newUser.setPassword("xxxx");
        newUser.put("userId", userId);
        // These are one-element arrays so that the anonymous callback can write to them. done is
        // kept apart from result because a null exception means success.
        final ParseException[] result = new ParseException[1];
        final boolean[] done = new boolean[1];
        newUser.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                result[0] = e;
                done[0] = true;
            }
        });
        // signUpInBackground answers asynchronously, and waitFor idles the main looper until the
        // callback has set done[0].
        waitFor("the sign-up", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        assertNull(result[0]);

        // The user is looked up by its userId field, not by username, and the username must then
        // equal the phone built from that id.
        ParseUser found = MobiTaxiUtil.getUser(app, userId, "userId");
        assertNotNull(found);
        assertEquals(phoneOfUser(Integer.parseInt(userId)), found.getUsername());
    }

    /** The latest location of each other user whose profile names a car, within reach of the point. */
    @Test
    public void nearbyDriverLocations() {
        // The point is random, at latitude 30–40 and longitude −60 to −70, which is far from
        // LAT/LNG. This makes it unlikely that other runs' locations fall near it.
        double lat = 30 + Math.random() * 10, lng = -60 - Math.random() * 10;
        int me = newUserId(), driver = me + 1, farDriver = me + 2, passenger = me + 3, movedAway = me + 4;
        // The passenger is the one user left without a profile naming a car.
        for (int user : new int[]{me, driver, farDriver, movedAway}) {
            UserProfile profile = new UserProfile();
            profile.setUserId(user);
            profile.setCarBrand("Toyota");
            savedRestObject(profile);
        }
        // One degree of latitude is about 111 km, so driver at +0.01 is about 1.1 km away and
        // farDriver at +0.2 about 22 km. The test expects only driver back: me is the asking user,
        // passenger has no car, and movedAway's latest fix is about 22 km off, though it was at
        // the point ten minutes earlier.
        location(me, lat, lng, 0);
        location(driver, lat + 0.01, lng, 0);
        location(farDriver, lat + 0.2, lng, 0);
        location(passenger, lat, lng, 0);
        location(movedAway, lat, lng, 10);
        location(movedAway, lat + 0.2, lng, 0);

        RestAnswer answer = new RestAnswer();
        APIUtil.getNearbyDriverLocations(lat, lng, me, answer);
        Set<Integer> users = new HashSet<Integer>();
        for (DriverLocation location : answer.rows(DriverLocation[].class)) {
            users.add(location.getUserId());
        }
        // Drivers from other tests near the point are dropped, so that only this test's five users
        // are compared.
        users.retainAll(Arrays.asList(me, driver, farDriver, passenger, movedAway));
        assertEquals(new HashSet<Integer>(Arrays.asList(driver)), users);
    }

    private void location(int userId, double lat, double lng, int minutesAgo) {
        UserLocation2 location = new UserLocation2();
        location.setUserId(userId);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // minutesAgo * 60000L is computed in long; 10 minutes puts the date 600000 ms in the past.
        location.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        savedRestObject(location);
    }

    /** The suggest stand-in answers the app's URL with JSONP results, read as AddressChooserActivity reads them. */
    @Test
    public void suggestAnswersTheAppsUrl() throws Exception {
        String body = new HttpConnection().readUrl(MobiTaxiUtil.getMapSuggestionsUrl("Алматы, Абая", LAT, LNG));
        // The answer is JSONP, so everything between the first "(" and the last ")" is the JSON
        // object. For example, cb({"results":[…]}) becomes {"results":[…]}.
        JSONArray results = new JSONObject(body.substring(body.indexOf("(") + 1, body.lastIndexOf(")"))).getJSONArray("results");
        assertTrue(results.length() > 0);
        JSONObject first = results.getJSONObject(0);
        assertTrue(first.get("name").toString(), first.get("name").toString().contains("Абая"));
        // The first suggestion must lie within 20 of the phone's point, measured by
        // MobiTaxiUtil.distance, since the URL carries LAT/LNG.
        double distance = MobiTaxiUtil.distance(LAT, LNG, Double.parseDouble(first.get("lat").toString()),
                Double.parseDouble(first.get("lon").toString()));
        assertTrue("suggestion " + distance + " away", distance < 20);
    }
}
