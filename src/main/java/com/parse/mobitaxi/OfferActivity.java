/*
 * Shows the special offers that are active right now as plain text in one TextView. onCreate sets
 * up the toolbar with an up button, fetches the analytics tracker and starts SpecialOfferLoader.
 * The loader queries Parse off the main thread and appends each offer in onPostExecute, while
 * onResume reports the screen to analytics.
 */
package com.parse.mobitaxi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.entity.SpecialOffer;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.Date;
import java.util.List;

public class OfferActivity extends AppCompatActivity {
    private Tracker mTracker;
    private TextView offerTextView;

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate always runs before onResume, so mTracker has already been assigned from
        // ParseApplication by this point.
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        offerTextView = (TextView) findViewById(R.id.offerTextView);
        // THREAD_POOL_EXECUTOR lets this load run in parallel instead of waiting in the default
        // serial AsyncTask queue.
        new SpecialOfferLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private class SpecialOfferLoader extends AsyncTask<Void, Void, List<SpecialOffer>> {

        @Override
        protected List<SpecialOffer> doInBackground(Void... params) {
            List<SpecialOffer> specialOffers = null;
            ParseQuery<SpecialOffer> query = SpecialOffer.getQuery();
            Date date = new Date();

            // Keeps only offers whose window contains the current moment: startDate at or before
            // now and endDate at or after it.
            query.whereGreaterThanOrEqualTo("endDate", date);
            query.whereLessThanOrEqualTo("startDate", date);

            query.orderByAscending("order");
            try {
                // find() blocks, which is why it runs in doInBackground. On a ParseException the
                // list stays null.
                specialOffers = query.find();
            } catch (ParseException e) {

            }
            return specialOffers;
        }

        @Override
        protected void onPostExecute(List<SpecialOffer> specialOffers) {
            // Runs on the UI thread, and a null result leaves the text view unchanged. Each offer,
            // in ascending order value, adds its title, its text and a blank separator line.
            if (specialOffers != null){
                for (SpecialOffer offer: specialOffers){
                    offerTextView.append(offer.getTitle() + "\n");
                    offerTextView.append(offer.getText() + "\n");
                    offerTextView.append("\n");
                }
            }
        }
    }
}
