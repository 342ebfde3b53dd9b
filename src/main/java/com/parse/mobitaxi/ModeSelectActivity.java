/*
 * Lets the user pick passenger or taxi mode and saves the choice as MODE in the kz.mobitaxi
 * preferences. It then opens the matching screen and finishes itself, so Back does not return
 * here.
 */
package com.parse.mobitaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ModeSelectActivity extends AppCompatActivity {
    Button passengerModeSelectButton;
    Button taxiModeSelectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_select);
        final SharedPreferences.Editor editor = getSharedPreferences("kz.mobitaxi", Context.MODE_PRIVATE).edit();

        passengerModeSelectButton = (Button) findViewById(R.id.passengerModeSelectButton);
        taxiModeSelectButton = (Button) findViewById(R.id.taxiModeSelectButton);

        passengerModeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("MODE", "PASSENGER_MODE");
                // commit writes synchronously, so MODE is stored before the next screen starts.
                editor.commit();
                startActivity(new Intent(ModeSelectActivity.this, TaxiOrderActivity2.class));
                finish();
            }
        });

        taxiModeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TAXI_MODE leads to NearbyOrdersActivity, and PASSENGER_MODE leads to
                // TaxiOrderActivity2.
                editor.putString("MODE", "TAXI_MODE");
                editor.commit();
                startActivity(new Intent(ModeSelectActivity.this, NearbyOrdersActivity.class));
                finish();
            }
        });
    }
}
