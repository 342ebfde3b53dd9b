// Stand-ins for the outside services the app calls: Yandex suggest and geocoder, Google Geocoding and Directions, GCM send.
package com.parse.mobitaxi.stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-ins for the outside services the app calls, at the paths the real ones use: Yandex suggest
 * (/suggest-geo) and geocoder (/1.x/), Google Geocoding (/maps/api/geocode/json) and Directions
 * (/maps/api/directions/json), and GCM send (/gcm/send). Answers are computed from the request and the address
 * list addresses.json (street, house, city, country, countryCode, lat, lon).
 */
class OutsideServices {

    /** How far a reverse lookup finds an address, in km. */
    static final double REVERSE_KM = 25;
    /** The speed a Directions answer assumes, in km/h. */
    static final double SPEED_KMH = 30;
    static final AtomicLong MESSAGES = new AtomicLong();
    static final List<JsonObject> ADDRESSES = new ArrayList<JsonObject>();
    static {
        try {
            for (JsonElement e : JsonParser.parseString(ApiServer.resource("addresses.json")).getAsJsonArray()) {
                ADDRESSES.add(e.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Yandex suggest: JSONP {@code callback({"part":..., "results":[{name, desc, lat, lon}]})}, nearest to ll first. */
    static String suggest(Map<String, String> q) {
        String part = q.containsKey("part") ? q.get("part") : "";
        JsonArray results = new JsonArray();
        for (JsonObject a : matching(part, q.get("ll"), 10)) {
            JsonObject r = new JsonObject();
            r.addProperty("type", "geo");
            r.addProperty("name", name(a));
            r.addProperty("desc", description(a));
            r.addProperty("lat", a.get("lat").getAsDouble());
            r.addProperty("lon", a.get("lon").getAsDouble());
            results.add(r);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("part", part);
        answer.add("results", results);
        return (q.containsKey("callback") ? q.get("callback") : "suggest.apply") + "(" + answer + ")";
    }

    /** Yandex geocoder: "lon,lat" looks up the nearest address, any other text the addresses that match it. */
    static String yandexGeocode(Map<String, String> q) {
        String geocode = q.containsKey("geocode") ? q.get("geocode").trim() : "";
        int limit = q.containsKey("results") ? Integer.parseInt(q.get("results")) : 10;
        List<JsonObject> found;
        double[] point = point(geocode);
        // Only a "lon,lat" pair of two numbers is looked up as a point. For a point the Yandex
        // geocoder returns several objects (house, street, district and up), while this stub
        // returns at most the one nearest listed address within REVERSE_KM, always of kind house.
        if (point != null) {
            found = nearest(point[1], point[0]);
        } else {
            found = matching(geocode, q.get("ll"), limit);
        }
        JsonArray members = new JsonArray();
        for (JsonObject a : found.subList(0, Math.min(limit, found.size()))) {
            JsonObject country = new JsonObject();
            country.addProperty("AddressLine", a.get("country").getAsString() + ", " + a.get("city").getAsString() + ", " + name(a));
            country.addProperty("CountryNameCode", a.get("countryCode").getAsString());
            country.addProperty("CountryName", a.get("country").getAsString());
            JsonObject details = new JsonObject();
            details.add("Country", country);
            JsonObject meta = new JsonObject();
            meta.addProperty("kind", "house");
            meta.addProperty("text", a.get("country").getAsString() + ", " + a.get("city").getAsString() + ", " + name(a));
            meta.add("AddressDetails", details);
            JsonObject metaData = new JsonObject();
            metaData.add("GeocoderMetaData", meta);
            JsonObject pos = new JsonObject();
            pos.addProperty("pos", a.get("lon").getAsDouble() + " " + a.get("lat").getAsDouble());
            JsonObject geo = new JsonObject();
            geo.add("metaDataProperty", metaData);
            geo.addProperty("name", name(a));
            geo.addProperty("description", description(a));
            geo.add("Point", pos);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geo);
            members.add(member);
        }
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        return answer.toString();
    }

    /** Google Geocoding, reverse: the nearest address's address_components. */
    static String googleGeocode(Map<String, String> q) {
        double[] point = point(q.containsKey("latlng") ? q.get("latlng") : "");
        JsonArray results = new JsonArray();
        // Google's reverse geocoding returns several results for a point, from street address up
        // to country. This stub returns at most the one nearest listed address within REVERSE_KM,
        // otherwise ZERO_RESULTS.
        if (point != null) {
            for (JsonObject a : nearest(point[0], point[1])) {
                JsonArray parts = new JsonArray();
                parts.add(component(a.get("house").getAsString(), a.get("house").getAsString(), "street_number"));
                parts.add(component(a.get("street").getAsString(), a.get("street").getAsString(), "route"));
                parts.add(component(a.get("city").getAsString(), a.get("city").getAsString(), "locality"));
                parts.add(component(a.get("country").getAsString(), a.get("countryCode").getAsString(), "country"));
                JsonObject r = new JsonObject();
                r.add("address_components", parts);
                r.addProperty("formatted_address", name(a) + ", " + description(a));
                JsonObject geometry = new JsonObject();
                geometry.add("location", latLng(a.get("lat").getAsDouble(), a.get("lon").getAsDouble()));
                r.add("geometry", geometry);
                results.add(r);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer.toString();
    }

    /** Google Directions: one straight leg from origin to destination, its distance, duration and polyline. */
    static String directions(Map<String, String> q) {
        double[] from = point(q.containsKey("origin") ? q.get("origin") : "");
        double[] to = point(q.containsKey("destination") ? q.get("destination") : "");
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        // Google Directions also accepts place names and follows roads. Here only two "lat,lng"
        // pairs give a route, and anything else is NOT_FOUND. That route is one straight step from
        // origin to destination, timed at SPEED_KMH.
        if (from != null && to != null) {
            double km = ApiServer.km(from[0], from[1], to[0], to[1]);
            long seconds = Math.round(km / SPEED_KMH * 3600);
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(from, to));
            JsonObject step = new JsonObject();
            step.addProperty("travel_mode", "DRIVING");
            step.add("distance", amount(String.format(Locale.US, "%.1f km", km), Math.round(km * 1000)));
            step.add("duration", amount(Math.max(1, Math.round(seconds / 60.0)) + " mins", seconds));
            step.add("start_location", latLng(from[0], from[1]));
            step.add("end_location", latLng(to[0], to[1]));
            step.add("polyline", polyline);
            JsonObject leg = step.deepCopy();
            leg.remove("travel_mode");
            leg.remove("polyline");
            JsonArray steps = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            JsonArray legs = new JsonArray();
            legs.add(leg);
            JsonObject route = new JsonObject();
            route.add("legs", legs);
            route.add("overview_polyline", polyline);
            routes.add(route);
        }
        answer.add("routes", routes);
        answer.addProperty("status", routes.size() > 0 ? "OK" : "NOT_FOUND");
        return answer.toString();
    }

    /** GCM send: logs the message and answers one success per recipient. */
    static String gcm(String body) {
        JsonObject in = JsonParser.parseString(body).getAsJsonObject();
        long id = MESSAGES.incrementAndGet();
        System.out.println("gcm send " + body);
        JsonObject result = new JsonObject();
        // Any value of "to" counts as delivered here, while GCM answers InvalidRegistration for a
        // token it does not know. A body that names its recipients by registration_ids instead of
        // "to" gets MissingRegistration here, though GCM sends to each of them.
        if (in.has("to")) result.addProperty("message_id", "0:" + id);
        else result.addProperty("error", "MissingRegistration");
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject answer = new JsonObject();
        answer.addProperty("multicast_id", id);
        answer.addProperty("success", in.has("to") ? 1 : 0);
        answer.addProperty("failure", in.has("to") ? 0 : 1);
        answer.addProperty("canonical_ids", 0);
        answer.add("results", results);
        return answer.toString();
    }

    /** The addresses holding every word of the text (street, house, city or country), nearest to "lon,lat" first. */
    static List<JsonObject> matching(String text, String ll, int limit) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        String[] words = text.toLowerCase(Locale.ROOT).split("[\\s,.]+");
        for (JsonObject a : ADDRESSES) {
            String all = (name(a) + " " + description(a)).toLowerCase(Locale.ROOT);
            boolean match = text.trim().length() > 0;
            for (String w : words) match &= all.contains(w);
            if (match) found.add(a);
        }
        final double[] near = point(ll == null ? "" : ll);
        if (near != null) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(distance(a, near[1], near[0]), distance(b, near[1], near[0]));
                }
            });
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    /** The nearest address within REVERSE_KM of the point, if any. */
    static List<JsonObject> nearest(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject a : ADDRESSES) {
            if (distance(a, lat, lng) <= REVERSE_KM && (best == null || distance(a, lat, lng) < distance(best, lat, lng))) best = a;
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (best != null) found.add(best);
        return found;
    }

    static double distance(JsonObject a, double lat, double lng) {
        return ApiServer.km(lat, lng, a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
    }

    static String name(JsonObject a) {
        return a.get("street").getAsString() + ", " + a.get("house").getAsString();
    }

    static String description(JsonObject a) {
        return a.get("city").getAsString() + ", " + a.get("country").getAsString();
    }

    /** Two numbers "a,b", or null. */
    static double[] point(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        if (!type.equals("street_number") && !type.equals("route")) types.add("political");
        c.add("types", types);
        return c;
    }

    static JsonObject latLng(double lat, double lng) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", lat);
        l.addProperty("lng", lng);
        return l;
    }

    static JsonObject amount(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** Google's encoded polyline of the points (lat, lng). */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
