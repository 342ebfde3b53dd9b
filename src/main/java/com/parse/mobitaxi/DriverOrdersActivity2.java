package com.parse.mobitaxi;

import android.support.v4.app.Fragment;

/**
 * The driver's orders in two tabs: those in work (in work, driver arrived) and the done ones.
 * Each tab is a DriverOrdersFragment given its "type" argument.
 */
public class DriverOrdersActivity2 extends OrderTabsActivity {

    @Override
    protected Fragment newTab() {
        return new DriverOrdersFragment();
    }

    @Override
    protected int[] tabTitles() {
        return new int[]{R.string.tab_in_work, R.string.tab_done};
    }
}
