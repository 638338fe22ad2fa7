/*
 * Static helpers used across the app: trimming under several names, timestamps, the persistent
 * device id, Jsoup page fetching, ZXing decoding of camera frames, zip extraction and conversion
 * of org.json trees into plain maps and lists. None keep state of their own. getDeviceId alone
 * reads and writes the shared preference store through BlockUtils, and it needs the init provider
 * to have supplied the application context first.
 */
package app;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.dms.internal.SdkInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import app.scanlog.BlockUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers: text, dates, files, JSON, the store page, barcodes and the device id.
 */
public class AppUtils {

    /**
     * @return the trimmed text, or "" for null
     */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * cleanText, safeString and nullToEmpty all delegate to normalize, so changing normalize
     * changes every caller of the three.
     */
    public static String cleanText(String text) {
        return normalize(text);
    }

    public static String safeString(String text) {
        return normalize(text);
    }

    public static String nullToEmpty(String text) {
        return normalize(text);
    }

    /**
     * Local rows are looked up with the id as the scan gives it; case is ignored by the query.
     */
    public static String convertDotId(String dotId) {
        return normalize(dotId);
    }

    public static String currentDate() {
        // Locale.US keeps the digits ASCII under any device language; the time is read in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The device's scan id, made once and kept as "DeviceUniqueId"; the scan log's thread and the
     * screens ask for it alike.
     */
    public static synchronized String getDeviceId() {
        // Synchronized, so two first callers cannot each see the empty default and store different
        // ids; SdkInitProvider must already exist or getAppContext fails.
        String deviceId = BlockUtils.getString(SdkInitProvider.getAppContext(), "DeviceUniqueId", "");
        if (deviceId.equals("")) {
            // apply() updates the in-memory store at once, so the next call returns this same id.
            deviceId = UUID.randomUUID().toString();
            BlockUtils.putString(SdkInitProvider.getAppContext(), "DeviceUniqueId", deviceId);
        }
        return deviceId;
    }

    /**
     * Loads and parses a web page.
     */
    public static Object fetchDocument(String url) throws IOException {
        // Issues a GET and returns the parsed Jsoup Document typed as Object, so callers must
        // cast; network failures and error statuses arrive as IOException.
        return Jsoup.connect(url).get();
    }

    /**
     * Reads a 1D or 2D barcode from the luminance plane of an NV21 frame.
     * @return the result, or null when the frame holds none
     */
    public static Result decodeBarcode(byte[] frame, int width, int height) {
        try {
            // The source reads only the first width * height bytes, the Y plane, over the full
            // frame and unmirrored; a frame too short for that fails inside the try.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts every entry of a zip file into a folder.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against destDir as given, and an existing file of the
                // same name is overwritten.
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, which ends this copy before
                    // getNextEntry moves on.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    /**
     * Turns a JSON object into maps and lists; whole numbers that fit become Integers.
     */
    public static HashMap<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    /**
     * Recursive: objects become HashMaps, arrays ArrayLists, JSONObject.NULL becomes null, and
     * other values pass through except the Long case below.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        // 42L becomes Integer 42, while 3000000000L differs from its int cast and stays a Long;
        // doubles are untouched.
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }
}
