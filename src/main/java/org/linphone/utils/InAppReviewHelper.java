package org.linphone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Triggers Google Play In-App Review after a successful top-up.
 *
 * Usage:
 * - Call InAppReviewHelper.onTopUpSuccess(activity) after every successful top-up.
 * - A review prompt is shown only if the user has done 3+ top-ups
 *   AND it has been at least 30 days since the last prompt.
 *
 * If the review flow cannot be requested or launched, the Play Store listing is opened instead.
 */
public final class InAppReviewHelper {

    private static final int TOPUP_THRESHOLD = 3;
    /**
     * 30 days = 2,592,000,000 ms. This exceeds int range, so the 30L keeps the product in long
     * arithmetic.
     */
    private static final long COOLDOWN_MS = 30L * 24 * 60 * 60 * 1000;
    private static final String PREF_FILE = "linphone_pref";
    private static final String PREF_TOPUP_COUNT = "review_topup_count";
    private static final String PREF_LAST_PROMPT = "review_last_prompt_ms";

    private InAppReviewHelper() {
    }

    /**
     * Call this after every successful top-up. Internally tracks the count
     * and triggers the in-app review flow when the conditions are met.
     */
    public static void onTopUpSuccess(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Context context = activity.getApplicationContext();
        // The counter grows on every call and is never reset. From the third top-up on, only the
        // cooldown decides.
        int topUpCount = incrementTopUpCount(context);
        if (topUpCount < TOPUP_THRESHOLD) {
            return;
        }

        // A default of 0 makes the first eligible top-up pass the cooldown. If the clock is moved
        // back, the difference goes negative and no prompt is shown.
        long lastPrompt = prefs(context).getLong(PREF_LAST_PROMPT, 0L);
        long now = System.currentTimeMillis();
        if (now - lastPrompt < COOLDOWN_MS) {
            return;
        }

        launchReviewFlow(activity);
    }

    /**
     * Public entry point with no count or cooldown check. It only requires a live activity.
     */
    public static void launchReviewFlow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        reviewManager.requestReviewFlow().addOnCompleteListener(requestTask -> {
            // Both callbacks run later, after the activity may have been closed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (!requestTask.isSuccessful()) {
                Log.w("InAppReview", "requestReviewFlow failed — opening Play Store");
                // Records the attempt so the Play Store fallback is not repeated on every top-up
                // within the cooldown.
                markPrompted(activity.getApplicationContext());
                openPlayStoreListing(activity);
                return;
            }
            ReviewInfo reviewInfo = requestTask.getResult();
            // The complete listener also fires on failure, so a failed launch both records the
            // prompt and opens the store.
            reviewManager.launchReviewFlow(activity, reviewInfo)
                    .addOnCompleteListener(launchTask ->
                        // Only confirms the flow finished, not which rating the user gave
                        markPrompted(activity.getApplicationContext()))
                    .addOnFailureListener(e -> {
                        Log.w("InAppReview", "launchReviewFlow failed", e);
                        openPlayStoreListing(activity);
                    });
        });
    }

    /** Opens the Play Store listing as a last-resort fallback. */
    private static void openPlayStoreListing(Activity activity) {
        // The market: scheme needs a store app to handle it. If starting it throws, the https
        // listing is tried instead.
        try {
            String packageName = activity.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                String packageName = activity.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ex) {
                Log.w("InAppReview", "Cannot open Play Store listing");
            }
        }
    }

    private static int incrementTopUpCount(Context context) {
        SharedPreferences prefs = prefs(context);
        int count = prefs.getInt(PREF_TOPUP_COUNT, 0) + 1;
        // apply() writes asynchronously. The returned count is the value the caller uses right
        // away.
        prefs.edit().putInt(PREF_TOPUP_COUNT, count).apply();
        return count;
    }

    private static void markPrompted(Context context) {
        prefs(context).edit()
                .putLong(PREF_LAST_PROMPT, System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Count and last-prompt time live in the shared "linphone_pref" file.
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
