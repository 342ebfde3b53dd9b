/*
 * Hub screen for safety control: it sets up an app bar with an up button, wires three image tiles
 * to the safety settings, controlled users and controlled orders screens, and loads a help text in
 * the device language in the background. HelpTextLoader queries AppSettings for a record named
 * after the current language and makes the help view visible only when a value comes back. On each
 * resume the screen name is reported to the analytics tracker, which onCreate obtains from the
 * application.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.mobitaxi.entity.AppSettings;
import com.parse.mobitaxi.util.MobiTaxiUtil;

import java.util.List;
import java.util.Locale;

/**
 * Safety control center.
 */
public class SafetyControlMainActivity extends AppCompatActivity {

    /**
     * Each tile starts its screen on top of this one without finishing it, so Back returns here.
     */
    private ImageView safetySettingsImageView;
    private ImageView safetyControlledUsersImageView;
    private ImageView safetyControlledOrdersImageView;

    /**
     * Filled and made visible only by HelpTextLoader.onPostExecute, and only when a help value was
     * found.
     */
    private TextView helpTextView;

    /**
     * Assigned in onCreate, which runs before onResume, so it is set when the screen name is sent.
     */
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each return from a child screen, and reports the class
        // name relative to the package.
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_control_main);

        // The toolbar must be installed as the action bar before getSupportActionBar is called
        // below; otherwise that call returns null.
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        // Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ParseApplication application = (ParseApplication) getApplication();
        mTracker = application.getDefaultTracker();

        safetySettingsImageView = (ImageView) findViewById(R.id.safetySettingsImageView);
        safetyControlledUsersImageView = (ImageView) findViewById(R.id.safetyControlledUsersImageView);
        safetyControlledOrdersImageView = (ImageView) findViewById(R.id.safetyControlledOrdersImageView);

        helpTextView = (TextView) findViewById(R.id.helpTextView);

        safetySettingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SafetyControlMainActivity.this, SafetySettingsActivity.class);
                startActivity(intent);
            }
        });

        safetyControlledUsersImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SafetyControlMainActivity.this, ControlledUsersActivity.class);
                startActivity(intent);
            }
        });

        safetyControlledOrdersImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SafetyControlMainActivity.this, SafetyControlActivity.class);
                startActivity(intent);
            }
        });

        // The thread pool executor lets this query run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        new HelpTextLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }

    /**
     * The help text loader for top of the screen.
     */
    private class HelpTextLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // The setting name is built from the upper-cased language code. For example, language
            // "en" gives the name "SAFETY_MAIN_HELP_EN".
            Locale current = getResources().getConfiguration().locale;

            String lang = current.getLanguage();

            ParseQuery<AppSettings> query = AppSettings.getQuery();

            query.whereEqualTo("name", "SAFETY_MAIN_HELP_" + lang.toUpperCase());

            List<AppSettings> helpList = null;

            try {
                // find blocks until the server answers, which is why it runs in doInBackground.
                helpList = query.find();

                // If several records share the name, only the first in the result order is used.
                if (helpList != null && helpList.size() > 0) {
                    AppSettings helpText = helpList.get(0);
                    return helpText.getValue();
                }
            } catch (ParseException e) {
                // A failed query is treated like a missing record and leaves the help view
                // unchanged.
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String helpText) {

            // Runs on the main thread, so the view can be touched here. A null result leaves the
            // view as the layout defines it.
            if (helpText != null) {

                helpTextView.setText(helpText);
                helpTextView.setVisibility(View.VISIBLE);

            }
        }
    }

}
