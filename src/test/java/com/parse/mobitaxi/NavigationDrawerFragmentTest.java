/*
 * Taps every entry of the passenger home screen's drawer in turn and checks that each tap starts
 * an activity the package manager can resolve. The short class names of the started intents are
 * collected in tap order and compared with one fixed list, so adding, removing or reordering a
 * drawer entry must change that list too.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class NavigationDrawerFragmentTest extends AppTestCase {

    @Test
    public void theHomeScreensDrawerOpensEachScreenItLists() {
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        ListView menu = (ListView) home.findViewById(R.id.drawerListView);
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            Intent intent = nextStarted(home);
            assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
            opened.add(intent.getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".SettingsActivity", ".PassengerOrdersActivity", ".SafetyControlMainActivity",
                ".MessageActivity", ".OfferActivity", ".InvitedUsersActivity", ".ModeSelectActivity"), opened);
    }
}
