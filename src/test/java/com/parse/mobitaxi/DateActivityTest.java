package com.parse.mobitaxi;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.mobitaxi.wheel.WheelView;

import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DateActivityTest extends AppTestCase {

    @Test
    public void theChosenTimeShowsOnTheHomeScreen() {
        TaxiOrderActivity2 home = startPassengerHome(newUserId());
        chooseTime(home, 2, 9, 6);
        assertEquals(home.getString(R.string.for_tomorrow) + " " + home.getString(R.string.na) + " 09:30",
                ((TextView) home.findViewById(R.id.timeTextView)).getText().toString());
    }

    @Test
    public void aTimeLaterTodayReopenedComesBackAsTheWheelsShowIt() {
        TimeZone zone = TimeZone.getDefault();
        // the phone's clock at 00:20, as the user's was, so that later hours today are there to choose
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        TimeZone.setDefault(new SimpleTimeZone((20 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) * 60000, "phone"));
        try {
            TaxiOrderActivity2 home = startPassengerHome(newUserId());
            String today = home.getString(R.string.for_today) + " " + home.getString(R.string.na);
            chooseTime(home, 1, 3, 6);
            assertEquals(today + " 03:30", text(home.findViewById(R.id.timeTextView)));
            // reopened, only the minute moves
            chooseTime(home, -1, -1, 9);
            assertEquals(today + " 03:45", text(home.findViewById(R.id.timeTextView)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Opens the time screen from the home screen, moves the wheels given (-1 leaves one) and selects; the home screen gets the result. */
    private void chooseTime(TaxiOrderActivity2 home, int day, int hour, int minute) {
        home.findViewById(R.id.timeTextView).performClick();
        Intent started = nextStarted(home);
        DateActivity time = start(started, DateActivity.class);
        int[] ids = {R.id.date, R.id.hour, R.id.minute}, items = {day, hour, minute};
        for (int i = 0; i < 3; i++) {
            if (items[i] >= 0) {
                wheel(time, ids[i]).setCurrentItem(items[i]);
            }
        }
        Intent result = select(time);
        shadowOf(home).receiveResult(started, shadowOf(time).getResultCode(), result);
    }

    @Test
    public void theDayHourAndMinuteWheelsMakeTheResult() {
        // As soon as possible: now, with blank hour and minute wheels.
        DateActivity time = startNow();
        wheel(time, R.id.date).setCurrentItem(0);
        assertEquals(View.INVISIBLE, time.findViewById(R.id.twoDots).getVisibility());
        long now = System.currentTimeMillis();
        long chosen = select(time).getLongExtra("selectedDate", 0);
        assertTrue(Math.abs(chosen - now) < 5000);

        // Today: the hour wheel starts at the current hour; the minutes go in steps of five.
        time = startNow();
        wheel(time, R.id.hour).setCurrentItem(0);
        // the wheel may start at 55 already, which would fire no change
        wheel(time, R.id.minute).setCurrentItem(0);
        wheel(time, R.id.minute).setCurrentItem(11);
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.MINUTE, 55);
        assertSameMinute(expected, select(time));

        // The day after tomorrow: the hour as shown.
        time = startNow();
        wheel(time, R.id.date).setCurrentItem(3);
        wheel(time, R.id.hour).setCurrentItem(7);
        wheel(time, R.id.minute).setCurrentItem(1);
        expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        expected.set(Calendar.HOUR_OF_DAY, 7);
        expected.set(Calendar.MINUTE, 5);
        assertSameMinute(expected, select(time));
    }

    @Test
    public void tomorrowChosenOnTheLastDayOfAMonthOpensAsTomorrow() {
        // the phone's clock at 10:00 on the last day of a month, the one nearest to today
        Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wall.set(Calendar.DAY_OF_MONTH, wall.get(Calendar.DAY_OF_MONTH) < 15 ? 0 : wall.getActualMaximum(Calendar.DAY_OF_MONTH));
        wall.set(Calendar.HOUR_OF_DAY, 10);
        TimeZone zone = phoneClockAt(wall);
        try {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 9);
            tomorrow.set(Calendar.MINUTE, 30);
            DateActivity time = start(new Intent(app, DateActivity.class).putExtra("requestCode", 3)
                    .putExtra("orderDate", tomorrow.getTimeInMillis()), DateActivity.class);
            assertEquals(2, wheel(time, R.id.date).getCurrentItem());
            wheel(time, R.id.minute).setCurrentItem(9);
            tomorrow.set(Calendar.MINUTE, 45);
            assertSameMinute(tomorrow, select(time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void todayChosenAtFiftySevenPastTheHourStartsAtTheNextHour() {
        Calendar wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wall.set(Calendar.HOUR_OF_DAY, 10);
        wall.set(Calendar.MINUTE, 57);
        wall.set(Calendar.SECOND, 0);
        TimeZone zone = phoneClockAt(wall);
        try {
            // as the home screen hands over now, rounded up to 11:00
            Calendar eleven = Calendar.getInstance();
            eleven.set(Calendar.HOUR_OF_DAY, 11);
            eleven.set(Calendar.MINUTE, 0);
            DateActivity time = start(new Intent(app, DateActivity.class).putExtra("requestCode", 3)
                    .putExtra("orderDate", eleven.getTimeInMillis()), DateActivity.class);
            wheel(time, R.id.date).setCurrentItem(2);
            wheel(time, R.id.date).setCurrentItem(1);
            assertSameMinute(eleven, select(time));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Sets the phone's time zone so that its clock now reads the wall time given in UTC fields; answers the zone it had. */
    private static TimeZone phoneClockAt(Calendar wall) {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) (wall.getTimeInMillis() - System.currentTimeMillis()), "phone"));
        return zone;
    }

    /** As the home screen opens it before a time is chosen. */
    private DateActivity startNow() {
        Intent intent = new Intent(app, DateActivity.class).putExtra("requestCode", 3)
                .putExtra("orderDate", System.currentTimeMillis());
        return start(intent, DateActivity.class);
    }

    private static WheelView wheel(DateActivity time, int id) {
        return (WheelView) time.findViewById(id);
    }

    /** Taps the screen's select button; answers the result, whose code is the time request's. */
    private static Intent select(DateActivity time) {
        ViewGroup screen = (ViewGroup) ((ViewGroup) time.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(time.isFinishing());
        assertEquals(3, shadowOf(time).getResultCode());
        return shadowOf(time).getResultIntent();
    }

    private static void assertSameMinute(Calendar expected, Intent result) {
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(result.getLongExtra("selectedDate", 0));
        assertEquals(expected.get(Calendar.YEAR), chosen.get(Calendar.YEAR));
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), chosen.get(Calendar.MINUTE));
    }
}
