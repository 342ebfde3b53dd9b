/*
 * Starts the welcome screen with no stored state and checks that the second child of its content
 * view is a progress bar. It also checks that the screen then launches
 * ParseStarterProjectActivity.
 */
package com.parse.mobitaxi;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WelcomeActivityTest extends AppTestCase {

    @Test
    public void showsItsProgressScreenAndRoutesANewUserToSignUp() {
        WelcomeActivity activity = start(WelcomeActivity.class);
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(screen.getChildAt(1) instanceof ProgressBar);
        assertEquals(ParseStarterProjectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
