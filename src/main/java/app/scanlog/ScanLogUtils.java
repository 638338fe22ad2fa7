/*
 * Forwards to BlockUtils, so values written here and there share one store and one copy rule for
 * sets.
 */
package app.scanlog;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

/**
 * The scan log's names for the BlockUtils helpers: the same preference store.
 */
public class ScanLogUtils {

    public static boolean isActivityValid(Activity activity) {
        // isDestroyed needs API 17; an activity that is finishing but not yet destroyed still
        // counts as valid.
        return activity != null && !activity.isDestroyed();
    }

    public static String getString(Context context, String key, String defValue) {
        return BlockUtils.getString(context, key, defValue);
    }

    public static String getAppVersion(Context context) {
        return BlockUtils.getAppVersion(context);
    }

    public static Set<String> getStringSet(Context context, String key) {
        // A modifiable copy, or null for an absent key.
        return BlockUtils.getSet(context, key);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        BlockUtils.putSet(context, key, values);
    }
}
