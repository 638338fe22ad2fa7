/*
 * Keeps two entries per event, the last day counted and a running count, in a private store
 * reached through a lazily made singleton.
 */
package app.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Usage events of the reader SDK, kept on the device: each kind of event is counted at most once a
 * day, with the day it was last counted.
 */
public class AppMetrics {
    public static AppMetrics instance;
    public final SharedPreferences store;

    public AppMetrics(Context context) {
        this.store = context.getSharedPreferences("app_metrics", Context.MODE_PRIVATE);
    }

    /**
     * Null while there is no context yet.
     */
    public static synchronized AppMetrics getInstance(Context context) {
        // The first non-null context creates the instance; later contexts are ignored.
        if (instance == null && context != null)
            instance = new AppMetrics(context);
        return instance;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public boolean shouldReport(String event) {
        // True unless day_<event> already holds today's yyyy-MM-dd string.
        return !today().equals(store.getString("day_" + event, null));
    }

    public void queueEvent(String event) {
        // No check of shouldReport here, so the once-a-day count holds only when callers ask
        // shouldReport first; count_scan 3 becomes 4.
        store.edit().putString("day_" + event, today()).putInt("count_" + event, store.getInt("count_" + event, 0) + 1).apply();
    }
}
