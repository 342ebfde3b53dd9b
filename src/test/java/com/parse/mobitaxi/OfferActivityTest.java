/*
 * Checks that the offers screen shows only special offers whose start and end dates enclose now,
 * ordered by their order field. Five offers are saved through Parse: three current ones with
 * orders 1 to 3 saved out of sequence, one that ended yesterday and one that starts tomorrow. All
 * of them are deleted in the finally block.
 */
package com.parse.mobitaxi;

import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.mobitaxi.entity.SpecialOffer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfferActivityTest extends AppTestCase {

    @Test
    public void showsTheCurrentOffersInTheirOrderAndNoOthers() throws ParseException {
        signedIn(newUserId(), "+77010000031", "PASSENGER_MODE");
        // A fresh user id serves as a suffix, so the titles of this run cannot match offers left
        // by other runs.
        String tag = " " + newUserId();
        long now = System.currentTimeMillis(), day = 86400000L;
        List<SpecialOffer> offers = new ArrayList<SpecialOffer>();
        try {
            offers.add(offer("Second" + tag, "Airport -10%", 2, now - day, now + day));
            offers.add(offer("First" + tag, "Free child seat", 1, now - day, now + day));
            offers.add(offer("Third" + tag, "Night ride", 3, now - day, now + day));
            offers.add(offer("Ended" + tag, "Old", 0, now - 2 * day, now - day));
            offers.add(offer("Coming" + tag, "New", 0, now + day, now + 2 * day));

            OfferActivity activity = start(OfferActivity.class);
            final TextView text = (TextView) activity.findViewById(R.id.offerTextView);
            waitFor("the offers", new Callable<Boolean>() {
                public Boolean call() {
                    return text.getText().length() > 0;
                }
            });
            String shown = text.getText().toString();
            // Each current offer must appear as its title, its text and a blank line, and the
            // positions must rise from order 1 to 3 whatever the save order was.
            int first = shown.indexOf("First" + tag + "\nFree child seat\n\n");
            int second = shown.indexOf("Second" + tag + "\nAirport -10%\n\n");
            int third = shown.indexOf("Third" + tag + "\nNight ride\n\n");
            assertTrue(shown, first >= 0 && first < second && second < third);
            assertFalse(shown.contains("Ended" + tag));
            assertFalse(shown.contains("Coming" + tag));
        } finally {
            ParseObject.deleteAll(offers);
        }
    }

    /**
     * Saves the offer through Parse before returning it, so the screen can find it when it loads.
     */
    private static SpecialOffer offer(String title, String text, int order, long start, long end) throws ParseException {
        SpecialOffer offer = new SpecialOffer();
        offer.setTitle(title);
        offer.setText(text);
        offer.setOrder(order);
        offer.setStartDate(new Date(start));
        offer.setEndDate(new Date(end));
        offer.save();
        return offer;
    }
}
