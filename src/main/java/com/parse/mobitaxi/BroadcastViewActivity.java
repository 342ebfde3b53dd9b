/*
 * Sets up a screen with a Toolbar and an Up button, then puts the intent's text into one view.
 * onCreate fetches the shared analytics tracker that onResume later reports this screen to.
 * Pressing Up finishes the activity.
 */
package com.parse.mobitaxi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.util.MobiTaxiUtil;

/**
 * Shows a broadcast message sent to all users, handed over in the extra "message".
 */
public class BroadcastViewActivity extends AppCompatActivity {
    private Tracker mTracker;
    private TextView broadcastMessageTextView;

    @Override
    protected void onResume() {
        super.onResume();
        // mTracker is assigned in onCreate, which the lifecycle always runs before onResume.
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        broadcastMessageTextView = (TextView) findViewById(R.id.broadcastMessageTextView);
        // With no "message" extra, getStringExtra gives null and the TextView shows empty text.
        broadcastMessageTextView.setText(getIntent().getStringExtra("message"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no item, home or not, falls through to the default menu
        // handling.
        return true;
    }
}
