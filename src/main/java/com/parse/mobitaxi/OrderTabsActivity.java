/*
 * Base screen for the order lists. Subclasses supply the fragment for a tab and the title ids, and
 * onCreate wires a ViewPager to them. Its adapter builds each tab on demand and puts
 * TYPES[position] into that tab's arguments. TYPES and the array from tabTitles are indexed by the
 * same position, so the subclass's array needs at least as many ids as TYPES has entries. Up
 * finishes the screen, and onResume reports it to analytics.
 */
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
 * A list of orders in two tabs under a Toolbar with Up: the first tab's fragment gets the "type"
 * argument ORDER_ACTIVE, the second ORDER_DONE.
 */
public abstract class OrderTabsActivity extends AppCompatActivity {
    /**
     * The index in this array is the tab position, and its length sets the tab count, so a new
     * entry adds a tab and needs a matching title id.
     */
    private static final String[] TYPES = {"ORDER_ACTIVE", "ORDER_DONE"};

    private Toolbar toolbar;
    private ViewPager viewPager;
    private Tracker mTracker;

    /** A new fragment for one tab; its "type" argument is set here. */
    protected abstract Fragment newTab();

    /** The string ids of the two tab titles. */
    protected abstract int[] tabTitles();

    @Override
    protected void onResume() {
        super.onResume();
        MobiTaxiUtil.sendActivityToGA(mTracker, getLocalClassName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_tabs);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTracker = ((ParseApplication) getApplication()).getDefaultTracker();

        // Read once and captured by the adapter, so tabTitles runs a single time per onCreate.
        final int[] titles = tabTitles();

        viewPager = (ViewPager) findViewById(R.id.orderTabsViewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("type", TYPES[position]);
                // newTab must return a fresh fragment each time, since its arguments are set right
                // after and each tab keeps its own instance.
                Fragment fragment = newTab();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return TYPES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // For example, with titles {R.string.tab_active, R.string.tab_history}, position 1
                // shows the history title. An array shorter than TYPES throws
                // ArrayIndexOutOfBoundsException here.
                return getString(titles[position]);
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
        // Every item is reported as handled, so nothing falls through to the default handling.
        return true;
    }
}
