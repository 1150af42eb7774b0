/*
 * Tests AppRater's state in the "apprater" preferences: the first-launch time is stored once, the
 * rating prompt waits for 100 significant events, and a recent prompt is not repeated. A plain
 * Activity is enough as the host for these calls, and each step reads the preferences directly
 * after calling AppRater.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void firstLaunchIsStampedOnceAndThePromptWaitsForDaysAndEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);

        AppRater.app_launched(activity);
        long first = prefs.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        // Setting the first launch to 1 places it far in the past, which meets the days rule. The
        // next call must keep that value and not stamp a new one.
        prefs.edit().putLong("date_firstlaunch", 1L).apply();
        AppRater.app_launched(activity);
        assertEquals(1L, prefs.getLong("date_firstlaunch", 0));

        // installed long ago, but only 99 events: no prompt
        for (int i = 0; i < 99; i++) {
            AppRater.addSignificantEvent(activity);
        }
        AppRater.showRateDialog(activity);
        assertEquals(0L, prefs.getLong("lastReviewPromptDate", 0));

        // the 100th event makes it eligible: the prompt is stamped (Play's review flow then fails here)
        AppRater.addSignificantEvent(activity);
        AppRater.showRateDialog(activity);
        long prompted = prefs.getLong("lastReviewPromptDate", 0);
        assertTrue(prompted > 0);

        // within the cooldown nothing changes
        prefs.edit().putLong("lastReviewPromptDate", prompted - 1000).apply();
        AppRater.showRateDialog(activity);
        assertEquals(prompted - 1000, prefs.getLong("lastReviewPromptDate", 0));
    }
}
