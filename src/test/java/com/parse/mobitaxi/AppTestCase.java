package com.parse.mobitaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.parse.ParseReset;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the real ParseApplication from the manifest, the back ends of
 * scripts/backends.sh, a phone whose GPS is on at a place in Almaty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final double LAT = 43.2389;
    public static final double LNG = 76.8897;

    protected Application app;

    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    private HttpServer failingProxy;
    /** The order saves that orderSavesFail() has failed so far. */
    private final AtomicInteger failedSaves = new AtomicInteger();

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        moveTo(LAT, LNG);
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /** From now on the network fails each save of an order: a proxy answers it 503. */
    protected void orderSavesFail() throws IOException {
        failingProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingProxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                failedSaves.incrementAndGet();
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        failingProxy.start();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.toString().equals(com.parse.mobitaxi.api.APIUtil.API_URL + "/taxiorder")
                        ? new Proxy(Proxy.Type.HTTP, failingProxy.getAddress()) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Waits until orderSavesFail() has failed a save, and a moment more for the app to answer it. */
    protected void waitForFailedSave() {
        waitFor("the failed save", new Callable<Boolean>() {
            public Boolean call() {
                return failedSaves.get() > 0;
            }
        });
        pauseFor(1500);
    }

    /**
     * Starts the profile screen of the intent and waits until its phone view shows the phone. Answers what that
     * view held when the main thread was next free after the name was shown: "" where the phone is looked up
     * in the background.
     */
    protected <T extends Activity> String phoneWhenNameShown(Class<T> type, Intent intent, String phone) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        final android.widget.TextView phoneView = (android.widget.TextView) controller.get().findViewById(R.id.userPhoneTextView);
        final String[] phoneWhenFree = new String[1];
        ((android.widget.TextView) controller.get().findViewById(R.id.userNameTextView)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(android.text.Editable s) {
                new android.os.Handler().post(new Runnable() {
                    public void run() {
                        phoneWhenFree[0] = phoneView.getText().toString();
                    }
                });
            }
        });
        controller.start().resume().visible();
        waitForText(phoneView, phone);
        return phoneWhenFree[0];
    }

    /** The network as it was before orderSavesFail(). */
    @After
    public void networkBack() {
        if (failingProxy != null) {
            ProxySelector.setDefault(DIRECT);
            failingProxy.stop(0);
            failingProxy = null;
        }
    }

    protected void moveTo(double lat, double lng) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("kz.mobitaxi", Context.MODE_PRIVATE);
    }

    /** A signed-up, authorized user in the given mode ("PASSENGER_MODE" or "TAXI_MODE"). */
    protected void signedIn(int userId, String phone, String mode) {
        prefs().edit().putString("userId", String.valueOf(userId)).putString("PHONE_NUMBER", phone)
                .putBoolean("AUTHORIZED", true).putString("MODE", mode).putString("userToken", "token-" + userId)
                .putBoolean("tokenSaved", true).commit();
    }

    /** A fresh user id, unique across runs against the same back ends. */
    protected static int newUserId() {
        return (int) (System.currentTimeMillis() % 100000000L) + (int) (Math.random() * 1000);
    }

    protected <T extends Activity> T start(Class<T> activityClass) {
        return start(new Intent(app, activityClass), activityClass);
    }

    protected <T extends Activity> T start(Intent intent, Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs what the main looper has now. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while AsyncTasks and network calls finish, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /**
     * The passenger's home screen reached from the app's start: a signed-in passenger who has
     * answered the referral screen, routed by WelcomeActivity.
     */
    protected TaxiOrderActivity2 startPassengerHome(int userId) {
        signedIn(userId, "+7701" + userId, "PASSENGER_MODE");
        prefs().edit().putBoolean("WITH_REFERRAL", true).commit();
        Intent routed = nextStarted(start(WelcomeActivity.class));
        org.junit.Assert.assertEquals(TaxiOrderActivity2.class.getName(), routed.getComponent().getClassName());
        return start(routed, TaxiOrderActivity2.class);
    }

    /**
     * Taps the home screen's destination field; once the AddressChooserActivity has looked up the
     * place it opens at, moves its map to the point, waits for the point's address and selects it;
     * the home screen gets the result. The move waits for the first lookup's answer, so that no
     * earlier answer can land after the point's.
     */
    protected void chooseDestinationOnMap(TaxiOrderActivity2 home, double lat, double lng, final String address) {
        home.findViewById(R.id.destTextView).performClick();
        Intent started = nextStarted(home);
        final AddressChooserActivity chooser = start(started, AddressChooserActivity.class);
        final android.widget.TextView field = (android.widget.TextView) chooser.findViewById(R.id.addressEditText);
        final android.view.View lookingUp = chooser.findViewById(R.id.addressProgressBar);
        // the camera settles where the chooser opens, which starts its lookup of that place
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor("the chooser's first address", new Callable<Boolean>() {
            public Boolean call() {
                return field.getText().length() > 0 && lookingUp.getVisibility() != android.view.View.VISIBLE;
            }
        });
        ((com.google.android.gms.maps.SupportMapFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
                        new com.google.android.gms.maps.model.LatLng(lat, lng)));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor(address, new Callable<Boolean>() {
            public Boolean call() {
                return field.getText().toString().equals(address);
            }
        });
        chooser.findViewById(R.id.addressChooserButton).performClick();
        shadowOf(home).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The activity the given one started last, or waits for one. */
    protected Intent nextStarted(final Activity from) {
        final Intent[] found = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = shadowOf(from).getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Plain HTTP to the REST replacement: POSTs body to /mobitaxi-api/method/{method} (GET when null), answers the body. */
    protected static String restCall(String method, String body) throws java.io.IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                com.parse.mobitaxi.api.APIUtil.API_URL + "/" + method).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.getOutputStream().write(body.getBytes("UTF-8"));
        }
        java.util.Scanner in = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** Signs up a Parse user as the sign-up screen does (username = phone); it stays the current user. */
    protected static com.parse.ParseUser signedUpParseUser(int userId, String phone) throws com.parse.ParseException {
        com.parse.ParseUser user = new com.parse.ParseUser();
        user.setUsername(phone);
        user.setPassword("pw-" + Math.random());
        user.put("userId", String.valueOf(userId));
        user.signUp();
        return user;
    }

    /**
     * A Parse user as ParseStarterProjectActivity signs one up (username = phone), through Parse Server's REST API,
     * readable by other users as scripts/backends.sh has Parse Server make new users (--enforcePrivateUsers false).
     */
    protected static void parseUserWithPhone(int userId, String phone) throws java.io.IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("mobitaxi.parse.server", "http://127.0.0.1:1337/parse/") + "users").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Parse-Application-Id", System.getProperty("mobitaxi.parse.appId", "mobitaxi"));
        conn.setRequestProperty("Content-Type", "application/json");
        conn.getOutputStream().write(("{\"username\":\"" + phone + "\",\"password\":\"xxxx\",\"userId\":\"" + userId
                + "\",\"ACL\":{\"*\":{\"read\":true}}}").getBytes("UTF-8"));
        assertTrue("sign-up of " + phone, conn.getResponseCode() / 100 == 2);
    }

    /** The driver's main screen as WelcomeActivity routes a signed-in driver (answered referral) by ORDER_MODE. */
    protected Intent driverHomeIntent(int userId, String orderMode) {
        signedIn(userId, "+7702" + userId, "TAXI_MODE");
        prefs().edit().putBoolean("WITH_REFERRAL", true).putString("ORDER_MODE", orderMode).commit();
        return nextStarted(start(WelcomeActivity.class));
    }

    /** The driver's order list around (lat, lng), as WelcomeActivity routes him in LIST_MODE, once it shows the given number of rows. */
    protected android.widget.ListView driverOrderList(int driverId, double lat, double lng, int rows) {
        prefs().edit().putString("userLatitude", String.valueOf(lat)).putString("userLongitude", String.valueOf(lng)).commit();
        Intent routed = driverHomeIntent(driverId, "LIST_MODE");
        org.junit.Assert.assertEquals(OrdersActivity.class.getName(), routed.getComponent().getClassName());
        android.widget.ListView list = (android.widget.ListView) start(routed, OrdersActivity.class).findViewById(R.id.ordersListView);
        waitForRows(list, rows);
        return list;
    }

    /** Saves a REST entity with its own saveInBackground and answers the saved copy (with its id). */
    @SuppressWarnings("unchecked")
    protected <T extends com.parse.mobitaxi.entity.MobiTaxiObject> T savedRestObject(T object) {
        final Object[] saved = new Object[1];
        object.saveInBackground(new com.parse.mobitaxi.api.SaveMTCallback() {
            @Override
            public void done(com.parse.mobitaxi.entity.MobiTaxiObject o, Exception e) {
                saved[0] = e == null ? o : e;
            }
        });
        waitFor("saving " + object.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return saved[0] != null;
            }
        });
        assertTrue(String.valueOf(saved[0]), !(saved[0] instanceof Exception));
        return (T) saved[0];
    }

    /** A passenger's active order made now, from the given place to 3 km north, at the given price. */
    protected com.parse.mobitaxi.entity.TaxiOrder activeOrderFrom(int passengerId, double lat, double lng, int price) {
        com.parse.mobitaxi.entity.TaxiOrder order = new com.parse.mobitaxi.entity.TaxiOrder();
        order.setUserId(passengerId);
        order.setStatus("ORDER_ACTIVE");
        order.setDate(new java.util.Date());
        order.setTime("12:00");
        order.setFromAddress("From " + passengerId);
        order.setDestAddress("To " + passengerId);
        order.setFromLatitude(lat);
        order.setFromLongitude(lng);
        order.setDestLatitude(lat + 0.027);
        order.setDestLongitude(lng);
        order.setDistance(3000d);
        order.setPrice(price);
        order.setPriceInCash(price);
        return savedRestObject(order);
    }

    /** Lets background look-ups that show nothing finish: idles the main looper for the given real time. */
    protected void pauseFor(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitFor("a pause", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** Whether a location listener of the given activity (one of its inner classes) still gets updates. */
    protected boolean listensForLocation(Class<? extends Activity> activityClass) {
        for (android.location.LocationListener l : shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
            if (l.getClass().getName().startsWith(activityClass.getName() + "$")) return true;
        }
        return false;
    }

    /** Waits until the order's one bid is the driver's, at that price. */
    protected void waitForBid(final com.parse.mobitaxi.entity.TaxiOrder order, final int driver, final int price) {
        waitFor("the bid " + price, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<com.parse.mobitaxi.entity.OrderBid> bids = restRows("orderbid", "where o.orderId = " + order.getId(), com.parse.mobitaxi.entity.OrderBid[].class);
                return bids.size() == 1 && bids.get(0).getUserId() == driver && bids.get(0).getPrice() == price;
            }
        });
    }

    /** The REST rows of a path that the where-clause selects. */
    protected static <T> java.util.List<T> restRows(String path, String where, Class<T[]> type) throws java.io.IOException {
        return java.util.Arrays.asList(ParseApplication.gson.fromJson(restCall(path + "/query/", where), type));
    }

    /** The REST taxiorder row of the given id. */
    protected static com.parse.mobitaxi.entity.TaxiOrder restOrder(int id) throws java.io.IOException {
        return restRows("taxiorder", "where o.id = " + id, com.parse.mobitaxi.entity.TaxiOrder[].class).get(0);
    }

    /** A passenger's order from LAT/LNG (as activeOrderFrom) with the given status and driver. */
    protected com.parse.mobitaxi.entity.TaxiOrder orderWithStatus(int passengerId, Integer driverId, String status) {
        com.parse.mobitaxi.entity.TaxiOrder order = activeOrderFrom(passengerId, LAT, LNG, 900);
        order.setStatus(status);
        order.setPerformerId(driverId);
        return savedRestObject(order);
    }

    /** A driver whose name and car are filled in, as the settings screen saves them and MobiTaxiUtil.takeOrder checks them. */
    protected void driverProfileFilled() {
        prefs().edit().putBoolean("SETTINGS_SAVED", true).putString("USER_NAME", "Driver").putString("USER_CAR", "Lada")
                .putString("USER_CAR_NUM", "A001").commit();
    }

    /** Taps a list row as the user does (with the adapter's view of it) and answers the dialog it opens, if any. */
    protected static android.app.Dialog tapListRow(android.widget.ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The text a TextView shows. */
    protected static String text(android.view.View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    /** Waits until a TextView shows the given text. */
    protected void waitForText(final android.view.View view, final String expected) {
        waitFor("the text " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(view).equals(expected);
            }
        });
    }

    /** Waits until a list shows the given number of rows. */
    protected void waitForRows(final android.widget.ListView list, final int rows) {
        waitFor(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    /** Waits until the latest toast starts with the given string. */
    protected void waitForToast(final int stringId) {
        waitFor("toast " + app.getString(stringId), new Callable<Boolean>() {
            public Boolean call() {
                String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith(app.getString(stringId));
            }
        });
    }

    /** Adds a Parse AppSettings row; the test deletes it in a finally (ParseObject.deleteAll). */
    protected static com.parse.mobitaxi.entity.AppSettings appSettingForTest(String name, String value) throws com.parse.ParseException {
        com.parse.mobitaxi.entity.AppSettings setting = new com.parse.mobitaxi.entity.AppSettings();
        setting.setName(name);
        setting.setValue(value);
        setting.save();
        return setting;
    }

    /** A valid phone number of the given user, as MobiTaxiUtil.checkPhoneNumber leaves it (8 and ten digits). */
    protected static String phoneOfUser(int userId) {
        return "87" + String.format("%09d", userId);
    }

    /**
     * The phone's contacts provider, holding the given name, number pairs: contact i (from 1) has one phone row,
     * content://com.android.contacts/data/i, which is what the contact picker hands back.
     */
    protected static void phoneContactsForSafety(final String... namesAndNumbers) {
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts", new android.content.ContentProvider() {
            @Override
            public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                boolean contacts = uri.getPathSegments().get(0).equals("contacts");
                android.database.MatrixCursor cursor = new android.database.MatrixCursor(contacts
                        ? new String[]{"_id", "display_name", "has_phone_number"} : new String[]{"contact_id", "display_name", "data1"});
                for (int i = 0; i < namesAndNumbers.length; i += 2) {
                    String id = String.valueOf(i / 2 + 1);
                    if (contacts || id.equals(args != null ? args[0] : uri.getLastPathSegment())) {
                        cursor.addRow(new Object[]{id, namesAndNumbers[i], contacts ? "1" : namesAndNumbers[i + 1]});
                    }
                }
                return cursor;
            }

            public boolean onCreate() { return true; }
            public String getType(android.net.Uri uri) { return null; }
            public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
            public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
            public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** A FindMTCallback for the app's REST finders: rows(...) waits for the answer and parses it as the app does. */
    protected class RestAnswer implements com.parse.mobitaxi.api.FindMTCallback {
        private String json;
        private Exception error;
        private boolean answered;

        @Override
        public void done(String json, Exception e) {
            this.json = json;
            this.error = e;
            this.answered = true;
        }

        public <T> java.util.List<T> rows(Class<T[]> type) {
            waitFor("the REST answer", new Callable<Boolean>() {
                public Boolean call() {
                    return answered;
                }
            });
            assertTrue(String.valueOf(error), error == null);
            java.util.List<T> list = com.parse.mobitaxi.util.MobiTaxiUtil.stringToArray(json, type);
            return list == null ? new java.util.ArrayList<T>() : list;
        }
    }
}
