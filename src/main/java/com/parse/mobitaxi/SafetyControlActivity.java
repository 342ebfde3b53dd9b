package com.parse.mobitaxi;

import android.support.v4.app.Fragment;

/**
 * The orders of the users this user guards, in two tabs: active ones and done ones.
 * Each tab is a SafetyControlFragment given its "type" argument.
 */
public class SafetyControlActivity extends OrderTabsActivity {

    @Override
    protected Fragment newTab() {
        return new SafetyControlFragment();
    }

    @Override
    protected int[] tabTitles() {
        return new int[]{R.string.tab_active, R.string.tab_done};
    }
}
