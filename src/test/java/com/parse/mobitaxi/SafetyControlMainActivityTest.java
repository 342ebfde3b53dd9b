/*
 * Opens the passenger home screen, finds the safety entry in the side drawer by its title, and
 * checks that it starts the safety hub. The hub then shows the help text held in an app setting,
 * and each of its three tiles starts its own screen.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.mobitaxi.entity.AppSettings;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class SafetyControlMainActivityTest extends AppTestCase {

    @Test
    public void theDrawerOpensTheHubWhichShowsItsHelpAndOpensItsThreeScreens() throws Exception {
        // The help setting is made for this test and deleted in finally, so it does not outlive a
        // failing run.
        AppSettings help = appSettingForTest("SAFETY_MAIN_HELP_EN", "Choose guards who follow your trips");
        try {
            TaxiOrderActivity2 main = startPassengerHome(newUserId());
            ListView drawer = (ListView) main.findViewById(R.id.drawerListView);
            int safety = 0;
            // The entry is found by its title rather than a fixed index, so the test does not
            // depend on where it sits in the drawer.
            while (!((Information) drawer.getAdapter().getItem(safety)).title.equals(main.getString(R.string.drawer_safety))) {
                safety++;
            }
            drawer.performItemClick(drawer.getAdapter().getView(safety, null, drawer), safety, safety);
            Intent hubIntent = nextStarted(main);
            assertEquals(SafetyControlMainActivity.class.getName(), hubIntent.getComponent().getClassName());

            final SafetyControlMainActivity hub = start(hubIntent, SafetyControlMainActivity.class);
            final TextView helpText = (TextView) hub.findViewById(R.id.helpTextView);
            waitFor("the help text", new Callable<Boolean>() {
                public Boolean call() {
                    return helpText.getVisibility() == View.VISIBLE;
                }
            });
            assertEquals("Choose guards who follow your trips", helpText.getText().toString());
            // The two arrays run in step: tile i must start screens[i].
            int[] tiles = {R.id.safetySettingsImageView, R.id.safetyControlledUsersImageView, R.id.safetyControlledOrdersImageView};
            Class[] screens = {SafetySettingsActivity.class, ControlledUsersActivity.class, SafetyControlActivity.class};
            for (int i = 0; i < tiles.length; i++) {
                hub.findViewById(tiles[i]).performClick();
                assertEquals(screens[i].getName(), nextStarted(hub).getComponent().getClassName());
            }
        } finally {
            help.delete();
        }
    }
}
