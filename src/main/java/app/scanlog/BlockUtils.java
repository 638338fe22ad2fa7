/*
 * Static wrappers over the default SharedPreferences, the current locale, package info,
 * connectivity and AlertDialogs. Every preference method goes through getPrefs, so each alias
 * reads and writes the same store, and writes use apply(), which updates memory at once and disk
 * later. The dialog helpers build and show immediately, so they need an activity context and the
 * UI thread.
 */
package app.scanlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.frame.task.TaskCallback;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * App helpers: the app's one preference store (the default SharedPreferences, shared with
 * ScanLogUtils and the settings screen), language, version, network and dialogs.
 * Several names of a method are the same method under the names its callers use.
 */
public class BlockUtils {

    public static SharedPreferences getPrefs(Context context) {
        // Going through the application context gives every caller the same default store
        // whichever Context it passes.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key, String defValue) {
        // defValue is returned only when the key is absent; a key stored with another type throws
        // ClassCastException.
        return getPrefs(context).getString(key, defValue);
    }

    /**
     * getPref, setString, saveString and the like add no behaviour, so changing a base method
     * changes all its aliases.
     */
    public static String getPref(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() writes asynchronously and reports no failure, but reads right after still see
        // the value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void saveString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static boolean loadBoolean(Context context, String key, boolean defValue) {
        return getBoolean(context, key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    /**
     * @return a copy that the caller may change, or null when the key is absent
     */
    public static Set<String> getSet(Context context, String key) {
        // Android forbids changing the returned set, so a copy is handed out; null, not an empty
        // set, marks an absent key.
        Set<String> set = getPrefs(context).getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }

    public static void putSet(Context context, String key, Set<String> values) {
        // Stores a copy so later changes to values do not alter what is saved; values must not be
        // null.
        getPrefs(context).edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    /**
     * @return the language as the screens compare it: "en", "ko", ..., and for Chinese the
     * language with its country, e.g. "zh-CN"
     */
    public static String getLanguage(Context context) {
        // Uses the primary locale: en_US gives "en", zh_TW gives "zh-TW", and zh with no country
        // gives "zh-".
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale.getLanguage().equals("zh")) {
            return locale.getLanguage() + "-" + locale.getCountry();
        }
        return locale.getLanguage();
    }

    public static String getCurrentLanguage(Context context) {
        return getLanguage(context);
    }

    public static String getLanguageCode(Context context) {
        return getLanguage(context);
    }

    public static String getAppVersion(Context context) {
        try {
            // A failed lookup, such as NameNotFoundException, returns an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * A request may be made for an activity while the device has a network.
     */
    public static boolean canRequest(Activity activity) {
        // A null activity is refused before any system service is asked.
        return activity != null && isNetworkConnected(activity);
    }

    public static void showMessage(Context context, String title, String message) {
        // OK has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlert(Context context, String title, String message) {
        showMessage(context, title, message);
    }

    public static void showDialog(Context context, String title, String message) {
        showMessage(context, title, message);
    }

    /**
     * OK calls the callback's onStart, Cancel its onFinish.
     */
    public static void showConfirmDialog(Context context, String title, String message, final TaskCallback callback) {
        // Not cancelable, so back or an outside tap cannot close it without running a callback;
        // callback must not be null or the click throws.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onStart();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFinish();
                    }
                }).show();
    }

    public static void showDownloadDialog(Context context, String title, String message, TaskCallback callback) {
        showConfirmDialog(context, title, message, callback);
    }
}
