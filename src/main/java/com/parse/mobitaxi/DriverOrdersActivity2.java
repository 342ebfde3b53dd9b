package com.parse.mobitaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.Tracker;
import com.parse.mobitaxi.util.MobiTaxiUtil;

/**
 * The driver's orders in two tabs: those in work (in work, driver arrived) and the done ones.
 * Each tab is a DriverOrdersFragment given its "type" argument.
 */
public class DriverOrdersActivity2 extends AppCompatActivity {
    private static final String[] TYPES = {"ORDER_ACTIVE", "ORDER_DONE"};

    private Toolbar toolbar;
    private ViewPager viewPager;
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_orders2);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        final String[] titles = {getString(R.string.tab_in_work), getString(R.string.tab_done)};

        viewPager = (ViewPager) findViewById(R.id.driverOrdersViewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("type", TYPES[position]);
                Fragment fragment = new DriverOrdersFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TYPES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
