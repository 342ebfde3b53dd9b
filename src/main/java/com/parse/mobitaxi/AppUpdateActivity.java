package com.parse.mobitaxi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.util.MobiTaxiUtil;

/**
 * The forced update screen: this version may no longer be used. The button opens the app's
 * page in the store (the market app, else the Play web page), as the update dialog does. The
 * screen stays, so the app goes on only after an update.
 */
public class AppUpdateActivity extends AppCompatActivity {
    private Tracker mTracker;
    private Button updateButton;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        updateButton = (Button) findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
    }
}
