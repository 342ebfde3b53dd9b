/*
 * Lists the drivers' bids on one taxi order and lets the passenger accept one. The order id and
 * the bids, as a serialized string, arrive in the launching intent, and the bids are converted to
 * a list that BidListAdapter reads directly. For each row the adapter fetches the driver's profile
 * and taxi stations in the background and fills the row's views when they answer. Accepting a bid
 * after confirmation loads the order, copies the bid's price and driver into it, marks it in work
 * and saves it.
 */
package com.parse.mobitaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.mobitaxi.api.FindMTCallback;
import com.parse.mobitaxi.api.SaveMTCallback;
import com.parse.mobitaxi.entity.MobiTaxiObject;
import com.parse.mobitaxi.entity.OrderBid;
import com.parse.mobitaxi.entity.TaxiOrder;
import com.parse.mobitaxi.entity.TaxiStation;
import com.parse.mobitaxi.entity.UserProfile;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;

public class OrderBidsActivity extends AppCompatActivity {
    private Integer orderId;
    private ListView bidsListView;
    private BidListAdapter listAdapter;
    private List<OrderBid> bidList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_bids);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // -1 is used when the intent carries no orderId extra.
        orderId = getIntent().getIntExtra("orderId", -1);
        // The bidList extra is a serialized array that MobiTaxiUtil.stringToArray converts into
        // the list the adapter shows.
        bidList = MobiTaxiUtil.stringToArray(getIntent().getStringExtra("bidList"), OrderBid[].class);

        bidsListView = (ListView) findViewById(R.id.bidsListView);
        listAdapter = new BidListAdapter(getApplicationContext(), bidList);
        bidsListView.setAdapter(listAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Keeps its data in the activity's bidList field rather than in ArrayAdapter's own storage, so
     * getCount and getView are both overridden to read that list.
     */
    class BidListAdapter extends ArrayAdapter<OrderBid> {
        private Context context;

        public BidListAdapter(Context context, List<OrderBid> newList) {
            // No list is passed to the superclass, so ArrayAdapter's internal list stays empty and
            // only the overrides below decide the rows.
            super(context, R.layout.order_bid_layout);
            this.context = context;
            // Replaces the activity field with the given list. In onCreate this is the same list
            // already stored there.
            bidList = newList;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused, so every call inflates a fresh row and the background
            // callbacks below write into the row they were started for.
            View rowView = inflater.inflate(R.layout.order_bid_layout, parent, false);
            final TextView driverIdTextView = (TextView) rowView.findViewById(R.id.driverIdTextView);
            final TextView driverCarYearTextView = (TextView) rowView.findViewById(R.id.driverCarYearTextView);
            final RatingBar driverRatingBar = (RatingBar) rowView.findViewById(R.id.driverRatingBar);
            TextView bidPriceTextView = (TextView) rowView.findViewById(R.id.bidPriceTextView);
            ImageView acceptButton = (ImageView) rowView.findViewById(R.id.acceptButton);
            final ImageView taxiStationImageView = (ImageView) rowView.findViewById(R.id.taxiStationImageView);
            final TextView taxiStationNameTextView = (TextView) rowView.findViewById(R.id.taxiStationNameTextView);
            final OrderBid bid = bidList.get(position);


            // The profile lookup is keyed by the bid's user id. Its callback fills the car and
            // rating views when it completes, which may be after the row is already on screen.
            UserProfile.findByUserIdInBackground(bid.getUserId(), new FindMTCallback<UserProfile>() {
                @Override
                public void done(String result, Exception e) {
                    if (e == null){
                        List<UserProfile> profileList = MobiTaxiUtil.stringToArray(result, UserProfile[].class);
                        if (profileList != null && profileList.size() > 0){
                            UserProfile profile = profileList.get(0);
                            driverIdTextView.setText(profile.getCarModel() + " " + profile.getCarBrand());
                            driverCarYearTextView.setText(profile.getCarYear());
                            // The rating is turned into a float through its string form. For
                            // example, a rating of 4.5 becomes "4.5" and then 4.5f.
                            driverRatingBar.setRating(Float.parseFloat(String.valueOf(profile.getRating())));
                        } else {
                            // When no profile is found, or when the lookup fails below, the row
                            // falls back to the raw user id and a zero rating.
                            driverIdTextView.setText(String.valueOf(bid.getUserId()));
                            driverRatingBar.setRating(0F);
                        }
                    } else {
                        driverIdTextView.setText(String.valueOf(bid.getUserId()));
                        driverRatingBar.setRating(0F);
                    }
                }
            });

            TaxiStation.getTaxiStationDetails(bid.getUserId(), new FindMTCallback() {
                @Override
                public void done(String result, Exception e) {
                    if (e == null){
                        List<TaxiStation> tsList = MobiTaxiUtil.stringToArray(result, TaxiStation[].class);
                        // The station icon and names are shown only when at least one station
                        // comes back. Otherwise those views keep the visibility the layout gives
                        // them.
                        if (tsList != null && tsList.size() > 0){
                            taxiStationImageView.setVisibility(View.VISIBLE);
                            StringBuilder s = new StringBuilder();
                            String comma = "";
                            // Joins the station names with a comma prefix before every name but
                            // the first. For example, stations A and B give "A, B".
                            for (TaxiStation ts: tsList){
                                s.append(comma);
                                s.append(ts.getName());
                                comma = ", ";
                            }
                            taxiStationNameTextView.setText(s.toString());
                            taxiStationNameTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // The bid price is shown as sent, followed by the tenge_in_short string resource.
            bidPriceTextView.setText(bid.getPrice() + getString(R.string.tenge_in_short));

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderBidsActivity.this);
                    // setCancelable(false) means the dialog can be closed only through its yes or
                    // no buttons.
                    builder.setMessage(getString(R.string.accept_drivers_offer))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Reloads the order by its id in string form (42 becomes "42")
                                    // and updates only the first order returned. If the lookup
                                    // fails or returns nothing, nothing is saved and no toast
                                    // appears.
                                    TaxiOrder.findByIdInBackground(String.valueOf(orderId), new FindMTCallback<TaxiOrder>() {
                                        @Override
                                        public void done(String order, Exception e3) {
                                            if (e3 == null){
                                                List<TaxiOrder> orders = MobiTaxiUtil.stringToArray(order, TaxiOrder[].class);
                                                if (orders != null && orders.size() > 0){
                                                    TaxiOrder toUpdate = orders.get(0);
                                                    // Accepting copies the bid's price and driver into
                                                    // the order, sets the status to ORDER_IN_WORK and
                                                    // sets points to 1 before saving.
                                                    toUpdate.setPrice(bid.getPrice());
                                                    toUpdate.setPerformerId(bid.getUserId());
                                                    toUpdate.setStatus("ORDER_IN_WORK");
                                                    toUpdate.setPoints(1);
                                                    SaveMTCallback callback = new SaveMTCallback() {
                                                        @Override
                                                        public void done(MobiTaxiObject object, Exception e) {
                                                            if (e == null) {
                                                                Toast.makeText(OrderBidsActivity.this, getString(R.string.order_accepted), Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(OrderBidsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    };
                                                    toUpdate.saveInBackground(callback);
                                                }
                                            }
                                        }
                                    });
                                    // This runs right after the order lookup starts, so the
                                    // activity closes before the save finishes. The toast comes
                                    // later from the save callback: accepted, or the save's error.
                                    finish();
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            return rowView;
        }

        @Override
        public int getCount() {
            // The row count comes from bidList, not from ArrayAdapter's storage, so bidList must
            // be set before the list view asks for rows.
            return bidList.size();
        }

        public void updateOrderList(){
            // Only tells the list view to redraw from bidList. It does not change the data.
            notifyDataSetChanged();
        }
    }
}
