/*
 * Each load call reads the rules JSON, sets the default preview size and the area comparator, and
 * picks the profile whose models list contains Build.MODEL. Success publishes the result to rules,
 * device and RuleRegistry.current, while any failure is only logged.
 */
package sdk.camera.rules;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import app.core.rules.RuleRegistry;
import app.rules.RuleEntry;
import app.rules.RuleSet;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device rules, read from a JSON file in the app's assets: the default preview size, the order
 * in which preview sizes are tried (by area, "descending" or "ascending"), and camera profiles for
 * handset models. A model without a profile gets the "default" rule.
 */
public class CameraRules {
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
     */
    public static Collection<String> knownIppValues = Arrays.asList("off", "ldc", "nsf", "ldc-nsf");
    public RuleSet rules;
    public RuleEntry device = new RuleEntry();
    public Point defaultSize = new Point();
    /**
     * Descending by area until a load says otherwise.
     */
    public Comparator<Point> sizeComparator = byArea(-1);

    public static Comparator<Point> byArea(final int sign) {
        // With sign -1, larger areas come first: 1920x1080 (2073600) against 1280x720 (921600)
        // compares as 1, flipped to -1.
        return (a, b) -> sign * Integer.compare(a.x * a.y, b.x * b.y);
    }

    public Point getDefaultSize() {
        // A copy, so callers cannot change the stored default.
        return new Point(defaultSize);
    }

    public void load(String path) {
        try (InputStream in = SdkInitProvider.getAppContext().getAssets().open(path)) {
            // The \A delimiter makes the whole stream one token; an empty file throws
            // NoSuchElementException, which the catch logs.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray size = json.getJSONArray("defaultPreviewSize");
            defaultSize = new Point(size.getInt(0), size.getInt(1));
            // Any sizeOrder other than "ascending" gives descending; defaultSize and
            // sizeComparator stay changed even if a later step throws.
            sizeComparator = byArea(json.getString("sizeOrder").equals("ascending") ? 1 : -1);
            RuleEntry entry = new RuleEntry();
            entry.ruleName = "default";
            JSONArray profiles = json.getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.getJSONObject(i);
                JSONArray models = p.getJSONArray("models");
                for (int m = 0; m < models.length(); m++) {
                    // There is no break, so when several profiles list the model the last one
                    // wins; missing booleans read as false.
                    if (models.getString(m).equals(Build.MODEL)) {
                        entry.ruleName = p.getString("ruleName");
                        entry.profile = new DeviceProfile();
                        entry.profile.limitedAf = p.optBoolean("limitedAf");
                        entry.profile.supportsIpp = p.optBoolean("supportsIpp");
                        JSONArray extra = p.optJSONArray("extraParams");
                        if (extra != null) {
                            entry.profile.extraParams = new String[extra.length()];
                            for (int e = 0; e < extra.length(); e++)
                                entry.profile.extraParams[e] = extra.getString(e);
                        }
                    }
                }
            }
            RuleSet set = new RuleSet();
            set.version = json.getString("version");
            set.entry = entry;
            // Assigned only after version is read, so a failed load leaves device, rules and
            // RuleRegistry.current as they were.
            device = entry;
            rules = set;
            RuleRegistry.current = set;
        } catch (Exception e) {
            Log.e("CameraRules", "Device rules not loaded from " + path, e);
        }
    }
}
