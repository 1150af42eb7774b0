package com.torlenex.upwords;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Google Play in-app review. Every player may be prompted periodically once they have used the
 * app for {@link #DAYS_SINCE_INSTALL_MIN} days and logged {@link #EVENTS_TOTAL_MIN} significant
 * events, at most once per {@link #COOLDOWN_DAYS} days.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_FIRST_LAUNCH_MS = "date_firstlaunch";
    private static final String KEY_LAST_PROMPT_MS = "lastReviewPromptDate";
    private static final String KEY_EVENTS_TOTAL = "reviewEventsTotal";

    /** Minimum number of significant events before a prompt. */
    private static final int EVENTS_TOTAL_MIN = 100;
    /** Minimum days of app usage before first / subsequent prompt (since first launch stamp). */
    private static final int DAYS_SINCE_INSTALL_MIN = 15;
    /** Minimum days between in-app review flow attempts. */
    private static final int COOLDOWN_DAYS = 120;
    private static final long ONE_DAY_MS = 86_400_000L;

    /** Records the first launch timestamp if not yet set. */
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        // A stored 0 means no launch was ever stamped, so only the first call records a time and
        // later launches never move it.
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH_MS, 0);
        if (firstLaunch == 0) {
            prefs.edit().putLong(KEY_FIRST_LAUNCH_MS, System.currentTimeMillis()).apply();
        }
    }

    /** Count qualifying events toward review eligibility. */
    public static void addSignificantEvent(final Context mContext) {
        if (mContext == null) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        long n = prefs.getLong(KEY_EVENTS_TOTAL, 0L);
        prefs.edit().putLong(KEY_EVENTS_TOTAL, n + 1L).apply();
    }

    /**
     * Shows the Play in-app review UI when eligibility is met; see class doc for criteria.
     */
    public static void showRateDialog(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Preferences and the review manager are built from the application context; the activity
        // itself is used only to launch the flow.
        final Context appContext = activity.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
        long now = System.currentTimeMillis();
        long lastPrompt = prefs.getLong(KEY_LAST_PROMPT_MS, 0L);
        // A lastPrompt of 0 means never prompted. The product is a long: 120 * 86,400,000 =
        // 10,368,000,000 ms. If the clock moved back, the difference is negative and still counts
        // as within the cooldown.
        if (lastPrompt > 0L && (now - lastPrompt) < COOLDOWN_DAYS * ONE_DAY_MS) {
            return;
        }

        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH_MS, 0);
        if (firstLaunch == 0) {
            return;
        }
        // Integer division floors, so 14.9 days counts as 14 and is not yet eligible.
        int daysInstalled = (int) ((now - firstLaunch) / ONE_DAY_MS);
        if (daysInstalled < DAYS_SINCE_INSTALL_MIN) {
            return;
        }

        long eventsTotal = prefs.getLong(KEY_EVENTS_TOTAL, 0L);
        if (eventsTotal < EVENTS_TOTAL_MIN) {
            return;
        }

        // The time is stamped before the flow is requested, so the cooldown starts even if the
        // request fails or no review UI appears.
        prefs.edit().putLong(KEY_LAST_PROMPT_MS, now).apply();

        final ReviewManager manager = ReviewManagerFactory.create(appContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // This runs later, and the activity may have finished by then; the flow is
                // launched only against a live activity.
                if (task.isSuccessful() && !activity.isFinishing() && !activity.isDestroyed()) {
                    manager.launchReviewFlow(activity, task.getResult());
                }
            }
        });
    }
}
