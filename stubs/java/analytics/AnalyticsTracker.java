/*
 * Stand-in for the app's analytics / first-run tips tracker (analytics.AnalyticsTracker and
 * tutorial.AnalyticsTracker in the first commit), whose library is not in the sources and not served
 * by any registry. Written from the app's calls: it sends nothing anywhere; it keeps, per screen key,
 * how often the screen was opened and whether its tips were shown, in the app's SharedPreferences.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts screen openings and remembers which screens' tips have been shown. */
public final class AnalyticsTracker {
    private static final String PREFS = "analytics_tracker";
    private static final String COUNT = "count_";
    private static final String SHOWN = "shown_";

    private AnalyticsTracker() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records one opening of the screen. */
    public static void trackScreen(Context context, String screen) {
        SharedPreferences p = prefs(context);
        p.edit().putInt(COUNT + screen, p.getInt(COUNT + screen, 0) + 1).apply();
    }

    /** Registers the screen whose tips may be shown: counts as one opening. */
    public static void register(Context context, String screen) {
        trackScreen(context, screen);
    }

    /** True once the screen's tips have been shown. */
    public static boolean wasShown(Context context, String screen) {
        return prefs(context).getBoolean(SHOWN + screen, false);
    }

    /**
     * True when the screen was opened (registered or tracked) and its tips were not shown yet. A
     * true answer records the tips as shown, so they come once only.
     */
    public static boolean shouldShow(Context context, String screen) {
        SharedPreferences p = prefs(context);
        if (p.getInt(COUNT + screen, 0) < 1 || p.getBoolean(SHOWN + screen, false)) {
            return false;
        }
        p.edit().putBoolean(SHOWN + screen, true).apply();
        return true;
    }
}
