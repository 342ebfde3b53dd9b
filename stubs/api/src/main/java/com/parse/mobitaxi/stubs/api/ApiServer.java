// Stand-in for the MobiTaxi REST server, which can't be had here (see the class comment and README.md).
package com.parse.mobitaxi.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * A stand-in for the MobiTaxi REST server (APIUtil.API_URL, path /mobitaxi-api/method), which can't be had:
 * one H2 table per path (schema.sql), save / get / query as the app's MobiTaxiObjectSaver and MobiTaxiObjectFinder
 * call them, the computed endpoints (filtered orders, nearby drivers and users, taxi station details), the
 * notification endpoints (accepted and logged) and the terms page. The same server also answers the outside
 * services' paths through {@link OutsideServices}.
 */
public class ApiServer {

    static final String BASE = "/mobitaxi-api/method/";
    /** The date format of ParseApplication.gson: keeps the time zone. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final double NEARBY_KM = 5;
    /** Rating of a passenger without a profile, as ParseApplication.MIN_RATING in the old client filter. */
    static final double MIN_RATING = 0;

    static final Map<String, String> TABLES = new HashMap<String, String>();
    static final Set<String> BY_USER = new HashSet<String>();
    static {
        TABLES.put("taxiorder", "taxiorder");
        TABLES.put("user", "userprofile");
        TABLES.put("location", "userlocation");
        TABLES.put("token", "usertoken");
        TABLES.put("caroption", "caroption");
        TABLES.put("drivertariff", "drivertariff");
        TABLES.put("safety-control", "safetycontrol");
        TABLES.put("ts-order", "tsorder");
        TABLES.put("orderbid", "orderbid");
        TABLES.put("taxi-station", "taxistation");
        TABLES.put("taxi-station-driver", "taxistationdriver");
        BY_USER.add("caroption");
        BY_USER.add("drivertariff");
    }

    static Connection db;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8090"));
        String url = System.getProperty("db", "jdbc:h2:file:/tmp/mobitaxi-api/db")
                + ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        db = DriverManager.getConnection(url, "sa", "");
        Statement st = db.createStatement();
        for (String sql : resource("schema.sql").replaceAll("(?m)^--.*$", "").split(";")) {
            if (sql.trim().length() > 0) st.execute(sql);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = read(ex.getRequestBody());
                try {
                    handleRequest(ex, body);
                } catch (Exception e) {
                    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
                    send(ex, 500, "text/plain", String.valueOf(e.getMessage()));
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("MobiTaxi API stand-in on http://127.0.0.1:" + port + BASE);
    }

    static void handleRequest(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = OutsideServices.query(ex.getRequestURI().getRawQuery());
        if (path.equals("/terms_and_conditions_mobitaxi.html")) {
            send(ex, 200, "text/html; charset=UTF-8", resource("terms_and_conditions_mobitaxi.html"));
        } else if (path.equals("/suggest-geo")) {
            send(ex, 200, "application/javascript; charset=UTF-8", OutsideServices.suggest(q));
        } else if (path.startsWith("/1.x")) {
            send(ex, 200, "application/json; charset=UTF-8", OutsideServices.yandexGeocode(q));
        } else if (path.equals("/maps/api/geocode/json")) {
            send(ex, 200, "application/json; charset=UTF-8", OutsideServices.googleGeocode(q));
        } else if (path.equals("/maps/api/directions/json")) {
            send(ex, 200, "application/json; charset=UTF-8", OutsideServices.directions(q));
        } else if (path.equals("/gcm/send")) {
            send(ex, 200, "application/json; charset=UTF-8", OutsideServices.gcm(body));
        } else if (path.startsWith(BASE)) {
            String answer = api(path.substring(BASE.length()).split("/"), body);
            if (answer == null) send(ex, 404, "text/plain", "no such method: " + path);
            else send(ex, 200, "application/json; charset=UTF-8", answer);
        } else {
            send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** Answers a /mobitaxi-api/method/... call, or null when there is no such method. */
    static synchronized String api(String[] p, String body) throws SQLException {
        String table = TABLES.get(p[0]);
        if (p[0].equals("notification")) {
            System.out.println("notification " + String.join("/", p) + " " + body);
            return "{\"accepted\":true}";
        } else if (p[0].equals("taxiorder") && p.length == 2 && p[1].equals("get-filtered-orders")) {
            return filteredOrders(JsonParser.parseString(body).getAsJsonObject()).toString();
        } else if (p[0].equals("location") && p.length == 5 && p[1].startsWith("get-nearby-")) {
            return nearby(p[1].equals("get-nearby-drivers"), Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                    Integer.parseInt(p[4])).toString();
        } else if (p[0].equals("taxi-station") && p.length == 3 && p[1].equals("get-details")) {
            return rows("select t.* from taxistation t join taxistationdriver d on d.taxiStationId = t.id"
                    + " where d.userId = ? and (d.archived is null or d.archived = false) order by t.id",
                    Integer.parseInt(p[2])).toString();
        } else if (table == null) {
            return null;
        } else if (p.length == 1) {
            return save(table, BY_USER.contains(p[0]), JsonParser.parseString(body).getAsJsonObject()).toString();
        } else if (p.length == 3 && p[1].equals("get")) {
            if (!p[2].matches("-?\\d+")) return "";
            JsonArray found = rows("select * from " + table + " where " + (BY_USER.contains(p[0]) ? "userId" : "id")
                    + " = ? order by id desc limit 1", Long.parseLong(p[2]));
            return found.size() > 0 ? found.get(0).toString() : "";
        } else if (p.length == 2 && p[1].equals("query")) {
            // the where-clause (and order by) comes as the app's own SQL text
            return rows("select o.* from " + table + " o " + body).toString();
        }
        return null;
    }

    /** Inserts (id 0 or absent) or replaces the whole row; fields left out become null. */
    static JsonObject save(String table, boolean byUser, JsonObject in) throws SQLException {
        long id = in.has("id") && !in.get("id").isJsonNull() ? in.get("id").getAsLong() : 0;
        if (id == 0 && byUser && in.has("userId")) {
            JsonArray old = rows("select id from " + table + " where userId = ? order by id desc limit 1",
                    in.get("userId").getAsInt());
            if (old.size() > 0) id = old.get(0).getAsJsonObject().get("id").getAsLong();
        }
        ResultSetMetaData md = db.createStatement().executeQuery("select * from " + table + " where 1 = 0").getMetaData();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        java.util.List<Object> values = new java.util.ArrayList<Object>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String col = md.getColumnLabel(i);
            if (col.equals("id") && id == 0) continue;
            names.append(names.length() > 0 ? ", " : "").append(col);
            marks.append(marks.length() > 0 ? ", " : "").append('?');
            values.add(col.equals("id") ? (Object) id : toSql(in.get(col), md.getColumnType(i)));
        }
        String sql = (id == 0 ? "insert into " : "merge into ") + table + " (" + names + ") "
                + (id == 0 ? "" : "key (id) ") + "values (" + marks + ")";
        PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
        ps.executeUpdate();
        if (id == 0) {
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            id = keys.getLong(1);
        }
        return rows("select * from " + table + " where id = ?", id).get(0).getAsJsonObject();
    }

    static Object toSql(JsonElement e, int type) {
        if (e == null || e.isJsonNull()) return null;
        switch (type) {
            case Types.BOOLEAN: return e.getAsBoolean();
            case Types.INTEGER: return e.getAsInt();
            case Types.BIGINT: return e.getAsLong();
            case Types.DOUBLE: return e.getAsDouble();
            case Types.TIMESTAMP_WITH_TIMEZONE: return OffsetDateTime.parse(e.getAsString(), DATE);
            default: return e.getAsString();
        }
    }

    /** Runs a query with parameters and answers its rows as JSON objects named by column (nulls left out). */
    static JsonArray rows(String sql, Object... params) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData md = rs.getMetaData();
        JsonArray out = new JsonArray();
        while (rs.next()) {
            JsonObject o = new JsonObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                String name = md.getColumnLabel(i);
                if (v instanceof Boolean) o.addProperty(name, (Boolean) v);
                else if (v instanceof Number) o.addProperty(name, (Number) v);
                else if (v instanceof OffsetDateTime) o.addProperty(name, DATE.format((OffsetDateTime) v));
                else if (v instanceof Timestamp) o.addProperty(name, DATE.format(((Timestamp) v).toInstant()
                        .atOffset(OffsetDateTime.now().getOffset())));
                else if (v != null) o.addProperty(name, v.toString());
            }
            out.add(o);
        }
        return out;
    }

    /**
     * What TaxiOrderFilter says, as the old client filter did it: active orders of the last 30 minutes within the
     * radius (km) of the driver, not the driver's own; with considerCarOptions only the orders whose wished options
     * the driver's caroption has; with considerPrice and considerDriverTariff only the orders whose price reaches
     * the driver's tariff (minAmount, and kmAmount per km of the order plus forTakeAmount); the passenger's rating
     * at least {@code rating} and cancelled orders at most {@code cancels} (each when above 0). Newest first.
     */
    static JsonArray filteredOrders(JsonObject f) throws SQLException {
        int userId = f.get("userId").getAsInt();
        double lat = f.get("latitude").getAsDouble(), lng = f.get("longitude").getAsDouble();
        double radius = f.get("radius").getAsDouble(), rating = f.get("rating").getAsDouble();
        int cancels = f.get("cancels").getAsInt();
        JsonObject car = null, tariff = null;
        if (f.get("considerCarOptions").getAsBoolean()) {
            car = first(rows("select * from caroption where userId = ? order by id desc limit 1", userId));
        }
        if (f.get("considerPrice").getAsBoolean() && f.get("considerDriverTariff").getAsBoolean()) {
            tariff = first(rows("select * from drivertariff where userId = ? order by id desc limit 1", userId));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : rows("select o.* from taxiorder o where o.status = 'ORDER_ACTIVE' and o.date >= ?"
                + " and (o.userId is null or o.userId <> ?) order by o.id desc", OffsetDateTime.now().minusMinutes(30), userId)) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("fromLatitude") || !o.has("fromLongitude")
                    || km(lat, lng, num(o, "fromLatitude"), num(o, "fromLongitude")) > radius) continue;
            if (car != null && !hasOptions(car, o)) continue;
            if (tariff != null) {
                double meters = o.has("distance") ? num(o, "distance") : o.has("destLatitude") && o.has("destLongitude")
                        ? 1000 * km(num(o, "fromLatitude"), num(o, "fromLongitude"), num(o, "destLatitude"), num(o, "destLongitude")) : 0;
                double price = num(o, "price");
                if (price < num(tariff, "minAmount")
                        || price < (int) (meters / 1000 * num(tariff, "kmAmount") + num(tariff, "forTakeAmount"))) continue;
            }
            if (rating > 0 && o.has("userId")) {
                JsonArray profiles = rows("select rating from userprofile where userId = ? order by id desc limit 1",
                        o.get("userId").getAsInt());
                double passengerRating = profiles.size() == 0 ? MIN_RATING : num(first(profiles), "rating");
                if (passengerRating < rating) continue;
            }
            if (cancels > 0 && o.has("userId")) {
                JsonObject count = first(rows("select count(*) as n from taxiorder where userId = ? and status = 'ORDER_CANCELLED'",
                        o.get("userId").getAsInt()));
                if (num(count, "n") > cancels) continue;
            }
            out.add(o);
        }
        return out;
    }

    /** The order wishes no option that the driver's car lacks. */
    static boolean hasOptions(JsonObject car, JsonObject order) {
        for (String option : new String[]{"airConditioner", "allBeltsWork", "childrenSeat", "freeWifi", "nonSmoking"}) {
            if (order.has(option) && order.get(option).getAsBoolean()
                    && !(car.has(option) && car.get(option).getAsBoolean())) return false;
        }
        return true;
    }

    /**
     * The latest location of each other user within NEARBY_KM; for drivers only the users whose profile names a
     * car, answered as DriverLocation (with the driver's taxi station, if any), else as UserLocation2.
     */
    static JsonArray nearby(boolean drivers, double lat, double lng, int userId) throws SQLException {
        String sql = drivers
                ? "select l.userId, l.latitude, l.longitude,"
                + " (select d.taxiStationId from taxistationdriver d where d.userId = l.userId order by d.archived, d.id limit 1) as taxiStationId,"
                + " (select d.archived from taxistationdriver d where d.userId = l.userId order by d.archived, d.id limit 1) as archived"
                + " from userlocation l where l.userId <> ? and exists (select 1 from userprofile p where p.userId = l.userId"
                + " and coalesce(p.carBrand, '') || coalesce(p.carModel, '') <> '') order by l.date desc, l.id desc"
                : "select l.* from userlocation l where l.userId <> ? order by l.date desc, l.id desc";
        Set<Integer> seen = new HashSet<Integer>();
        JsonArray out = new JsonArray();
        for (JsonElement e : rows(sql, userId)) {
            JsonObject l = e.getAsJsonObject();
            if (!l.has("latitude") || !l.has("longitude") || !seen.add(l.get("userId").getAsInt())) continue;
            if (km(lat, lng, num(l, "latitude"), num(l, "longitude")) <= NEARBY_KM) out.add(l);
        }
        return out;
    }

    static JsonObject first(JsonArray a) {
        return a.size() > 0 ? a.get(0).getAsJsonObject() : new JsonObject();
    }

    static double num(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsDouble() : 0;
    }

    /** Great-circle distance in km, as MobiTaxiUtil.distance. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String resource(String name) throws IOException {
        InputStream in = ApiServer.class.getClassLoader().getResourceAsStream(name);
        return read(in);
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
