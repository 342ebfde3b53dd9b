/*
 * Saves an APP_VERSION_CODE setting of 10 on the Parse back end and starts WelcomeActivity. The
 * test then checks that the welcome screen hands off to AppUpdateActivity and finishes. Next it
 * taps the update button and expects a market view intent for the app's package.
 */
package com.parse.mobitaxi;

import android.content.Intent;

import com.parse.mobitaxi.entity.AppSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A version code divisible by 10 above the app's forces the update screen, which opens the store. */
public class AppUpdateActivityTest extends AppTestCase {

    @Test
    public void aForcedUpdateStopsTheStartAndOpensTheStorePage() throws Exception {
        AppSettings version = new AppSettings();
        version.setName("APP_VERSION_CODE");
        version.setValue("10");
        version.save();
        WelcomeActivity welcome;
        Intent next;
        // The setting must exist until WelcomeActivity has started its next screen, which
        // nextStarted waits for. It is deleted in the finally so that later tests never meet a
        // forced update, even when the start throws.
        try {
            welcome = start(WelcomeActivity.class);
            next = nextStarted(welcome);
        } finally {
            version.delete();
        }
        assertEquals(AppUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        AppUpdateActivity screen = start(next, AppUpdateActivity.class);
        screen.findViewById(R.id.updateButton).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.parse.mobitaxi", store.getDataString());
    }
}
