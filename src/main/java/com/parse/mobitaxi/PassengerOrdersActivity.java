package com.parse.mobitaxi;

import android.support.v4.app.Fragment;

/**
 * The passenger's orders in two tabs: active ones (active, in work, driver arrived) and the
 * history.
 * Each tab is a PassengerOrdersFragment given its "type" argument.
 */
public class PassengerOrdersActivity extends OrderTabsActivity {

    @Override
    protected Fragment newTab() {
        return new PassengerOrdersFragment();
    }

    @Override
    protected int[] tabTitles() {
        return new int[]{R.string.tab_active, R.string.tab_history};
    }
}
