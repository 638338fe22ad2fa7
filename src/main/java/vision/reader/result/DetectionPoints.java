/*
 * Turns a JSON object's points array into android Point objects, keeping the array order. An empty
 * array gives an empty list, and a missing points, x or y key throws JSONException.
 */
package vision.reader.result;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the native barcode reader found a code: {"points": [{"x": .., "y": ..}, ...]}.
 */
public class DetectionPoints {
    public List<Point> points = new ArrayList<>();

    public static DetectionPoints fromJson(JSONObject json) throws JSONException {
        DetectionPoints location = new DetectionPoints();
        JSONArray points = json.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            location.points.add(new Point(p.getInt("x"), p.getInt("y")));
        }
        return location;
    }
}
