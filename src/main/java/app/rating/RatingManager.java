/*
 * Keeps rating state in the private "rating" preferences file: an isRated flag and a firstRun
 * timestamp.
 */
package app.rating;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class RatingManager {
    public static final RatingManager INSTANCE = new RatingManager();

    private RatingManager() {
    }

    public final SharedPreferences getRatePrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$ratePrefs");
        SharedPreferences sharedPreferences = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(\"ra…g\", Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public final boolean canProposeRating(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$canProposeRating");
        // Rating can be proposed exactly when it is not marked done; no other condition is
        // checked.
        return !isRatingDone(context);
    }

    public final boolean isRatingDone(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$ratingDone");
        return getRatePrefs(context).getBoolean("isRated", false);
    }

    public final void markFirstUse(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$setFirstUse");
        // Writes only when the stored value is 0, the default for an absent key, so the first
        // call's time is kept and later calls change nothing.
        if (getRatePrefs(context).getLong("firstRun", 0L) == 0) {
            getRatePrefs(context).edit().putLong("firstRun", System.currentTimeMillis()).apply();
        }
    }

    public final void setRated(Context context, boolean rated) {
        Intrinsics.checkNotNullParameter(context, "$this$ratingDone");
        // Passing false clears the done flag, which makes canProposeRating true again.
        getRatePrefs(context).edit().putBoolean("isRated", rated).apply();
    }
}
