/*
 * Lets the user pick a pickup or destination address, either by panning the map or by typing with
 * autocomplete suggestions, and returns the choice with its coordinates as the activity result.
 * Camera changes are polled every 100 ms until the center stops moving, and the resting center is
 * then reverse-geocoded on a background task into the text field. Typed text runs through an
 * adapter filter that fetches suggestions near the current coordinates, and choosing one
 * forward-geocodes it and animates the camera there. The fields latitude, longitude,
 * selectedAddress, city and country hold the current choice, while showSuggestions,
 * addressFromMap, addressFromList, typing and stopped keep the text watcher, filter and camera
 * poller from starting new lookups when the code itself fills the field.
 */
package com.parse.mobitaxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.mobitaxi.entity.Suggestion;
import com.parse.mobitaxi.util.HttpConnection;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the extras latitude, longitude, address and requestCode, and finishes with a result code
 * equal to requestCode and an intent carrying address, city, country, latitude and longitude.
 */
public class AddressChooserActivity extends AppCompatActivity {

    private Button mapNormalButton;
    private Button mapHybridButton;

    /**
     * Boxed so select can test for null; filled from the intent, the last known location, the
     * resting camera center or a geocoding result.
     */
    private Double latitude;
    private Double longitude;

    private Location userLocation;

    private Marker userMarker;

    private DelayAutoCompleteTextView addressEditText;
    /**
     * Read by the filter both on its background thread and when publishing; set to false after the
     * code fills the field so that fill does not trigger a suggestion request.
     */
    private boolean showSuggestions = true;
    /**
     * One-shot flag set before a programmatic setText; the next afterTextChanged consumes it and
     * keeps suggestions off.
     */
    private boolean addressFromMap = false;
    private boolean addressFromList = false;
    private ProgressBar addressProgressBar;
    private ImageView addressDeleteImageView;
    private ImageView mapTypeImageView;
    private Button addressChooserButton;
    private String city = "";
    private String country = "";
    private String selectedAddress = "";
    /**
     * Holds "city, " from the last chosen suggestion and is put in front of later suggestion and
     * geocode queries; cleared when an edit only deletes characters.
     */
    private String prefix = "";

    private LocationManager locationManager;

    private Drawable marker;

    /**
     * Compared with requestCode to pick the pin image and to decide whether a reverse geocode runs
     * on start.
     */
    private int FROM_ADDRESS = 1;
    private int DEST_ADDRESS = 2;

    private int requestCode;

    private ImageView centralMarkerImageView;

    private SupportMapFragment smf;
    private GoogleMap mMap;

    private MapCameraChangeListener mMapAnimationListener;

    /**
     * Successive camera centers that the poller compares to tell when the map has come to rest.
     */
    private LatLng mPreviousCenter;
    private LatLng mCurrentCenter;

    private Handler mHandler;

    private boolean mapIsTouched = false;
    /**
     * Set when the text field is clicked; while true the poller does nothing, and the next camera
     * change clears it.
     */
    private boolean typing = false;
    /**
     * True once onMapStoppedAnimating has run for the current rest, so the poller does not fire it
     * again until movement is seen.
     */
    private boolean stopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_chooser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields 100500, which the check below treats as "no coordinates given".
        latitude = getIntent().getDoubleExtra("latitude", 100500);
        longitude = getIntent().getDoubleExtra("longitude", 100500);
        selectedAddress = getIntent().getStringExtra("address");

        requestCode = getIntent().getIntExtra("requestCode", 0);

        centralMarkerImageView = (ImageView) this.findViewById(R.id.centralMarkerImageView);

        if (requestCode == FROM_ADDRESS)
            centralMarkerImageView.setImageResource(R.drawable.from_pin_half);
        else if (requestCode == DEST_ADDRESS)
            centralMarkerImageView.setImageResource(R.drawable.to_pin_half);

        addressEditText = (DelayAutoCompleteTextView) this.findViewById(R.id.addressEditText);

        addressDeleteImageView = (ImageView) this.findViewById(R.id.addressDeleteImageView);

        // With no coordinates, start from the last network location or fixed fallback coordinates,
        // and reverse-geocode only for a pickup. With coordinates and an address, just show the
        // address. With coordinates but no address, reverse-geocode only for a pickup.
        if (latitude == 100500 || longitude == 100500) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // getLastKnownLocation returns null when the provider has no cached fix, hence the
            // fallback branch.
            userLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (this.userLocation != null) {
                latitude = userLocation.getLatitude();
                longitude = userLocation.getLongitude();
            } else {
                latitude = 43.244983;
                longitude = 76.940747;
            }
            if (requestCode == FROM_ADDRESS)
                new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);
        } else if (selectedAddress != null) {
            addressEditText.setText(selectedAddress);
            addressEditText.setSelection(addressEditText.getText().length());
            addressDeleteImageView.setVisibility(View.VISIBLE);
        } else if (requestCode == FROM_ADDRESS) {
            new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);
        }

        mapNormalButton = (Button) this.findViewById(R.id.mapNormalButton);
        mapHybridButton = (Button) this.findViewById(R.id.mapHybridButton);
        addressProgressBar = (ProgressBar) this.findViewById(R.id.addressProgressBar);

        // Filtering, and with it a suggestion request, starts only once the field holds at least 3
        // characters.
        addressEditText.setThreshold(3);
        addressEditText.setAdapter(new AddressAutoCompleteAdapter(this));

        addressEditText.setOnItemClickListener(new AddressOnClickListener());
        addressEditText.addTextChangedListener(new AddressTextWatcher());
        addressEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typing = true;
            }
        });

        // Runs last, after every view the camera listener and poller touch has been looked up.
        setUpMapIfNeeded();
    }

    /**
     * Bolds the tapped button and un-bolds the other; any view whose id is not mapNormalButton
     * selects the hybrid type.
     */
    public void changeMapType(View v) {
        Button button = (Button) v;
        button.setTypeface(null, Typeface.BOLD);

        int mapType;

        if (v.getId() == R.id.mapNormalButton) {
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            mapHybridButton.setTypeface(null, Typeface.NORMAL);
        } else {
            mapType = GoogleMap.MAP_TYPE_HYBRID;
            mapNormalButton.setTypeface(null, Typeface.NORMAL);
        }

        if (mMap != null) {
            mMap.setMapType(mapType);
        }
    }

    /**
     * The view argument is not read, so the Up button can call this with null. The result code is
     * requestCode itself, which lets the caller tell a pickup result from a destination result.
     */
    public void select(View v) {
        if (latitude != null && longitude != null) {
            Intent intent = new Intent(this, TaxiOrderActivity2.class);
            intent.putExtra("address", selectedAddress);
            intent.putExtra("city", city);
            intent.putExtra("country", country);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);

            setResult(requestCode, intent);
            finish();

            overridePendingTransition(R.anim.animation_right2, R.anim.animation_right);
        } else {
            Toast.makeText(this, getString(R.string.select_address), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the map if it has not already been instantiated.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // The fragment may not hand out a map yet, so mMap can still be null here, hence the
            // second check. The Handler made here is the one the poller posts to.
            smf = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            mMap = smf.getMap();
            mHandler = new Handler();
        }

        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.setMyLocationEnabled(false);
            mMapAnimationListener = new MapCameraChangeListener();
            mMap.setOnCameraChangeListener(mMapAnimationListener);
            // The instant jump to zoom 13 also fires onCameraChange, which starts the first
            // polling round.
            setUpMap(false);
        }
    }

    /**
     * Each camera change records the new target, cancels any pending poll and checks at once;
     * onMapStoppedAnimating runs once the poller sees the center stay put.
     */
    private class MapCameraChangeListener implements GoogleMap.OnCameraChangeListener {

        @Override
        public void onCameraChange(CameraPosition position) {
            // Moving the map ends typing mode so the poller is allowed to act.
            typing = false;
            mCurrentCenter = position.target;
            mHandler.removeCallbacks(mMapCheckerRunnable);
            checkForMapAnimationPosition();
        }

        /**
         * stopped is set first so later polls skip this. The animateCamera call here fires another
         * camera change, but its center matches the last sample within the threshold, so with
         * stopped true nothing runs again. addressFromMap is set before the loader writes its
         * text.
         */
        public void onMapStoppedAnimating() {
            stopped = true;
            hideKeyboard();
            latitude = mCurrentCenter.latitude;
            longitude = mCurrentCenter.longitude;
            setUpMap(true);
            addressFromMap = true;

            addMarker(latitude, longitude);
            // The spinner stays visible until AddressLoader.onPostExecute hides it.
            addressProgressBar.setVisibility(View.VISIBLE);
            addressDeleteImageView.setVisibility(View.GONE);

            new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);
        }

    }

    private Runnable mMapCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            checkForMapAnimationPosition();
        }
    };

    private void checkForMapAnimationPosition() {
        if (!typing) {
            // Movement counts while latitude or longitude still differs from the last sample by
            // more than 0.0001 degrees. A null previous center (the first camera change) always
            // starts polling.
            if (mPreviousCenter == null || (mPreviousCenter != null
                    && mCurrentCenter != null
                    && (Math.abs(mPreviousCenter.latitude - mCurrentCenter.latitude) > 0.0001
                    || Math.abs(mPreviousCenter.longitude - mCurrentCenter.longitude) > 0.0001))) {

                mPreviousCenter = mCurrentCenter;

                // Each round compares against the newest sample, so the center must stay within
                // 0.0001 degrees for one 100 ms interval. For example, 43.2450 then 43.2452 differ
                // by 0.0002 and schedule another check, while 43.2452 then 43.24525 differ by
                // 0.00005 and count as stopped.
                mHandler.postDelayed(mMapCheckerRunnable, 100);
                // Fresh movement re-arms the stop handler for the next rest.
                stopped = false;
            } else {
                if (!stopped) {
                    mHandler.removeCallbacks(mMapCheckerRunnable);
                    mMapAnimationListener.onMapStoppedAnimating();
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * true animates to the current coordinates and keeps the zoom; false jumps instantly at zoom
     * 13.
     */
    private void setUpMap(boolean animation) {
        if (animation) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
        }
        addMarker(latitude, longitude);
    }

    private void addMarker(double latitude, double longitude) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up button returns the current choice through select instead of cancelling; without
        // coordinates it only shows a toast and stays.
        if (menuItem.getItemId() == android.R.id.home) {
            select(null);
        }
        return true;
    }

    /**
     * Clearing replaces the text with nothing, so beforeTextChanged sees after == 0 and resets
     * prefix, and afterTextChanged turns suggestions back on.
     */
    public void clearAddress(View view) {
        addressEditText.setText(null);
        showKeyboard(view);
        addressDeleteImageView.setVisibility(View.GONE);
    }

    /**
     * Reverse-geocodes (latitude, longitude) into {address line, second field, country}, or null
     * on any network or JSON failure.
     */
    private class AddressLoader extends AsyncTask<Double, Void, String[]> {

        private LocationListener listener;

        public AddressLoader() {

        }

        @Override
        protected String[] doInBackground(Double... args) {
            // A stored COUNTRY_CODE outside SNG_COUNTRIES selects Google; a missing code, or one
            // inside the set, selects Yandex. The Yandex lookup stores the code it finds, so later
            // lookups can switch provider.
            String countryCode = MobiTaxiUtil.getStringPreference(AddressChooserActivity.this, "COUNTRY_CODE", null);
            if(countryCode != null && !ParseApplication.SNG_COUNTRIES.contains(countryCode)) {
                return getAddressByGoogleAPI(args);
            } else {
                return getAddressByYandexAPI(args);
            }
        }

        private String[] getAddressByGoogleAPI(Double... args) {
            String url;
            Double latitude = args[0];
            Double longitude = args[1];
            Locale currentLocale = getResources().getConfiguration().locale;
            // The base URL can be overridden by a system property; latlng is sent in
            // latitude,longitude order.
            url = System.getProperty("mobitaxi.google.maps.url", "https://maps.googleapis.com") + "/maps/api/geocode/json?latlng="
                    + latitude + "," + longitude
                    + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY"
                    + "&lang=" + currentLocale.getLanguage();
            try {
                HttpConnection http = new HttpConnection();
                String data = http.readUrl(url);
                JSONObject jObject = new JSONObject(data);
                JSONArray results = jObject.getJSONArray("results");
                // Only the first result is used; an empty results array makes getJSONObject(0)
                // throw a JSONException, which ends in the null return.
                JSONArray addr_parts = results.getJSONObject(0).getJSONArray("address_components");

                String street_number = "";
                String route = "";
                String country = "";
                // A component is matched on its first type only, and a later match overwrites an
                // earlier one. For route "Main St" and street_number "5" the line becomes "Main St
                // 5"; with no number it is "Main St " with a trailing space.
                for (int i = 0; i < addr_parts.length(); i++) {
                    JSONObject jo = addr_parts.getJSONObject(i);
                    JSONArray types = jo.getJSONArray("types");
                    if (types.length() > 0 && types.get(0).toString().equals("street_number")) {
                        street_number = jo.getString("short_name");
                    }
                    if (types.length() > 0 && types.get(0).toString().equals("route")) {
                        route = jo.getString("short_name");
                    }
                    if (types.length() > 0 && types.get(0).toString().equals("country")) {
                        country = jo.getString("long_name");
                    }
                }
                return new String[]{route + " " + street_number, country, country};
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        private String[] getAddressByYandexAPI(Double... args) {
            Double latitude = args[0];
            Double longitude = args[1];
            Locale currentLocale = getResources().getConfiguration().locale;
            // Builds a tag such as "en_US" from the locale's language and country.
            String lang = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
            // Yandex takes longitude before latitude, the reverse of the Google URL, and is asked
            // for one house-level result.
            String url = System.getProperty("mobitaxi.yandex.geocode.url", "https://geocode-maps.yandex.ru") + "/1.x/?geocode="
                    + longitude + "," + latitude + "&kind=house"
                    + "&format=json&results=1&lang=" + lang;
            String city = "";
            String name = "";
            try {
                HttpConnection http = new HttpConnection();
                String data = http.readUrl(url);
                JSONObject jObject = new JSONObject(data);
                JSONArray jMetaData = jObject.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
                JSONObject jMetaDataProperty = jMetaData.getJSONObject(0).getJSONObject("GeoObject");
                JSONObject jCountry = jMetaDataProperty.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData").getJSONObject("AddressDetails").getJSONObject("Country");
                String countryCode = jCountry.getString("CountryNameCode");
                // Runs on the background thread; the stored code steers provider choice in the
                // next doInBackground.
                MobiTaxiUtil.setStringPreference(AddressChooserActivity.this, "COUNTRY_CODE", countryCode);
                city = jMetaDataProperty.get("description").toString();
                name = jMetaDataProperty.get("name").toString();
                // The object's name becomes the address line and its description becomes the city
                // field.
                return new String[]{name, city, jCountry.getString("CountryName")};
            } catch (JSONException | IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String[] address) {
            // Runs on the UI thread. A null result clears both the selection and the field.
            if (address != null) {
                addressEditText.setText(address[0]);
                addressEditText.setSelection(addressEditText.getText().length());
                selectedAddress = address[0];
                city = address[1];
                country = address[2];
            } else {
                selectedAddress = null;
                addressEditText.setText(null);
            }
            // Forced off after setText so the filter that this text change starts neither fetches
            // nor publishes; this matters for the start-up lookup, where no addressFromMap flag
            // was set.
            showSuggestions = false;

            // The delete icon appears only when a non-blank address was loaded.
            if (addressProgressBar != null) {
                addressProgressBar.setVisibility(View.GONE);
                if (selectedAddress != null && selectedAddress.trim().length() > 0)
                    addressDeleteImageView.setVisibility(View.VISIBLE);
                else
                    addressDeleteImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forward-geocodes a query into [latitude, longitude] and animates the camera there, falling
     * back to the coordinates given to the constructor when the lookup fails or finds nothing.
     */
    private class LatLngFinder extends AsyncTask<String, Void, List<Double>> {

        private Double suggLatitude;
        private Double suggLongitude;

        public LatLngFinder(Double latitude, Double longitude) {
            this.suggLatitude = latitude;
            this.suggLongitude = longitude;
        }

        @Override
        protected List<Double> doInBackground(String... params) {
            String url;
            List<Double> tmp = null;

            // The URL is built by MobiTaxiUtil from the query and the activity's current
            // coordinates.
            url = MobiTaxiUtil.getGeocodeUrl(params[0], latitude, longitude);
            try {
                HttpConnection http = new HttpConnection();
                String data = http.readUrl(url);
                JSONObject jObjectFull = new JSONObject(data);
                JSONObject jObjectFullResponse = jObjectFull.getJSONObject("response");
                JSONObject jObjectGeoObjectCollection = jObjectFullResponse.getJSONObject("GeoObjectCollection");
                JSONArray jArray = jObjectGeoObjectCollection.getJSONArray("featureMember");
                if (jArray.length() > 0) {
                    JSONObject jMain = jArray.getJSONObject(0);
                    // "pos" holds longitude then latitude separated by a space, and the list
                    // stores them swapped; for example "10.5 20.25" becomes [20.25, 10.5].
                    String result = jMain.getJSONObject("GeoObject").getJSONObject("Point").getString("pos");
                    String[] ll = result.split(" ");
                    Double lon = Double.parseDouble(ll[0]);
                    Double lat = Double.parseDouble(ll[1]);

                    tmp = new ArrayList<Double>();
                    tmp.add(lat);
                    tmp.add(lon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(List<Double> result) {
            if (result != null) {
                latitude = result.get(0);
                longitude = result.get(1);
                // The animation fires camera changes, so once it settles the poller
                // reverse-geocodes the new center, which overwrites the field and selectedAddress.
                setUpMap(true);
            } else {
                latitude = suggLatitude;
                longitude = suggLongitude;
                setUpMap(true);
            }
        }
    }

    private class AddressOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Suggestion autocompleteSuggestion = (Suggestion) parent.getItemAtPosition(position);
            // Set before suggestionSelected fills the field, so the watcher does not turn
            // suggestions back on.
            addressFromList = true;
            suggestionSelected(autocompleteSuggestion);
        }
    }

    private class AddressTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // after == 0 means the edit only removes characters, for example clearing the field,
            // so the city prefix from an earlier suggestion no longer narrows queries.
            if (after == 0)
                prefix = "";
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit replaces the red error background that publishResults sets when nothing is
            // found.
            addressEditText.setBackground(getResources().getDrawable(R.drawable.single_line_bottom_green));
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The first text change after a programmatic fill consumes the flags and leaves
            // suggestions off.
            if (addressFromMap || addressFromList) {
                showSuggestions = false;
                addressFromMap = false;
                addressFromList = false;
            } else {
                if (addressProgressBar != null) {
                    // The spinner is shown only at 3 or more characters, matching the filter
                    // threshold; publishResults hides it.
                    if (addressEditText.getText() != null && addressEditText.getText().length() >= 3) {
                        addressProgressBar.setVisibility(View.VISIBLE);
                        addressDeleteImageView.setVisibility(View.GONE);
                    }
                }
                showSuggestions = true;
            }
        }
    }

    /**
     * The suggestion's description goes into both city and country and its name becomes
     * selectedAddress. With description "Springfield" and name "Oak St 1", prefix is "Springfield,
     * " and the forward query is "Springfield, Oak St 1".
     */
    private void suggestionSelected(Suggestion as) {
        String suggestionCity = as.getDescription();
        city = suggestionCity;
        country = suggestionCity;
        selectedAddress = as.getName();
        prefix = suggestionCity != null && !suggestionCity.equals("") ? (suggestionCity + ", ") : "";
        new LatLngFinder(Double.parseDouble(as.getLatitude()), Double.parseDouble(as.getLongitude())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , prefix + as.getName());
        // The field gets a trailing space that selectedAddress does not have.
        addressEditText.setText(as.getName() + " ");
        addressEditText.setSelection(addressEditText.getText().length());
        if (addressProgressBar != null) {
            addressProgressBar.setVisibility(View.GONE);
            if(addressEditText.getText().length() > 0)
                addressDeleteImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the dropdown rows; the filter replaces resultList on the UI thread and then notifies
     * the view.
     */
    private class AddressAutoCompleteAdapter extends BaseAdapter implements Filterable {
        private static final int MAX_RESULTS = 20;

        private Context mContext;
        public List<Suggestion> resultList = new ArrayList<Suggestion>();
        /**
         * Compared with MobiTaxiUtil.distance from the current coordinates; results at or beyond
         * it are dropped.
         */
        private double radius = 50000;

        public AddressAutoCompleteAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Suggestion getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.suggestion_item_layout, parent, false);
            }

            String description = getItem(position).getDescription();

            ((TextView) convertView.findViewById(R.id.suggestionItemTextView)).setText(
                    (description != null && !description.equals("") ? (description + ", ") : "")
                    + getItem(position).getName());
            ((TextView) convertView.findViewById(R.id.suggestionItemLatitudeHiddenTextView)).setText(getItem(position).getLatitude());
            ((TextView) convertView.findViewById(R.id.suggestionItemLongitudeHiddenTextView)).setText(getItem(position).getLongitude());
            return convertView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Runs on a background thread. When suggestions are off, or the constraint is
                    // null, it returns an empty FilterResults with count 0.
                    if (constraint != null && showSuggestions) {
                        List<Suggestion> auResults = new ArrayList<Suggestion>();
                        try {
                            HttpConnection http = new HttpConnection();
                            String tmp = http.readUrl(MobiTaxiUtil.getMapSuggestionsUrl(prefix + constraint.toString(), latitude, longitude));
                            // Keeps only the text between the first "(" and the last ")" and
                            // parses that as the JSON object.
                            tmp = tmp.substring(tmp.indexOf("(") + 1, tmp.lastIndexOf(")"));
                            JSONObject jObject = new JSONObject(tmp);
                            JSONArray jArray = (JSONArray) jObject.get("results");

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                double latitude = Double.parseDouble(jo.get("lat").toString());
                                double longitude = Double.parseDouble(jo.get("lon").toString());
                                // Measured from the activity's coordinates; the locals declared
                                // above shadow the outer field names.
                                double distance = MobiTaxiUtil.distance(AddressChooserActivity.this.latitude, AddressChooserActivity.this.longitude, latitude, longitude);
                                if (distance < radius) {
                                    Suggestion as = new Suggestion();
                                    as.setName(jo.get("name").toString());
                                    String desc = "";
                                    // desc is optional; a missing key leaves an empty description.
                                    try {
                                        desc = jo.get("desc").toString();
                                    } catch (JSONException e) {
                                    }
                                    as.setDescription(desc);
                                    as.setLatitude(jo.get("lat").toString());
                                    as.setLongitude(jo.get("lon").toString());

                                    auResults.add(as);
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }

                        // Assign the data to the FilterResults
                        filterResults.values = auResults;
                        filterResults.count = auResults.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and checks showSuggestions again, since a programmatic
                    // fill may have turned it off after the request started.
                    if (results != null && results.count > 0 && showSuggestions) {
                        // A single match is taken as if tapped. suggestionSelected's setText lets
                        // the watcher turn suggestions on again, so they are switched off right
                        // after, and the list is emptied.
                        if (results.count == 1) {
                            Suggestion as = ((List<Suggestion>) results.values).get(0);
                            suggestionSelected(as);
                            hideKeyboard();
                            showSuggestions = false;
                            resultList = new ArrayList<>();
                        } else {
                            resultList = (List<Suggestion>) results.values;
                        }
                        notifyDataSetChanged();
                    } else {
                        // With no usable results the dropdown is invalidated and shows nothing.
                        notifyDataSetInvalidated();
                    }
                    // isShown is true only when the watcher showed the spinner for this query.
                    if (addressProgressBar != null && addressProgressBar.isShown()) {
                        addressProgressBar.setVisibility(View.GONE);
                        if(addressEditText.getText().length() > 0)
                            addressDeleteImageView.setVisibility(View.VISIBLE);
                        // An empty result for 3 or more characters shows a toast and a red
                        // background, which the next edit replaces.
                        if ((results == null || results.count == 0)
                                && addressEditText.getText().length() >= 3) {
                            Toast.makeText(AddressChooserActivity.this, getString(R.string.address_not_defined), Toast.LENGTH_LONG).show();
                            addressEditText.setBackgroundColor(getResources().getColor(R.color.red));
                        }
                    }
                }
            };
            return filter;
        }

    }

    private class AddressLoaderListener implements GoogleMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng point) {
            hideKeyboard();

            latitude = point.latitude;
            longitude = point.longitude;
            setUpMap(true);
            addressFromMap = true;

            addMarker(point.latitude, point.longitude);

            new AddressLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, point.latitude, point.longitude);
        }
    }
}
