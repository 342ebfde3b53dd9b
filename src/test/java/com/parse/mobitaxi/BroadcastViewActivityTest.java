/*
 * Checks that WelcomeActivity, started with a true "broadcast" flag and a "message" extra,
 * finishes itself and passes the message on to the next screen, which shows the same text.
 */
package com.parse.mobitaxi;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A broadcast launch of WelcomeActivity shows its message in BroadcastViewActivity. */
public class BroadcastViewActivityTest extends AppTestCase {

    @Test
    public void aBroadcastStartShowsTheMessage() {
        Intent broadcast = new Intent(app, WelcomeActivity.class).putExtra("broadcast", true)
                .putExtra("message", "The airport road is closed today");
        WelcomeActivity welcome = start(broadcast, WelcomeActivity.class);
        // The intent WelcomeActivity started is replayed into BroadcastViewActivity by hand,
        // because Robolectric only records a started activity and does not launch it.
        Intent next = nextStarted(welcome);
        assertTrue(welcome.isFinishing());
        BroadcastViewActivity screen = start(next, BroadcastViewActivity.class);
        assertEquals("The airport road is closed today",
                ((TextView) screen.findViewById(R.id.broadcastMessageTextView)).getText().toString());
    }
}
