/*
 * Collects one scan's context and, in the background step, sends a scan log when location
 * permission is granted and the activity is valid. That step sets deviceId, builds the base
 * parameter map and posts a ScanLogSender with it to the main looper. The sender then calls the
 * static helpers here. saveCaptureImage turns the frame into a square JPEG of at most 1024 pixels
 * a side in the cache directory. writeFormField and writeFilePart write multipart parts to the
 * static requestStream, and readResponse parses a JSON reply into an ApiResponse. The multipart
 * fields hold the delimiters that the header and every part share.
 */
package app.scanlog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.reader.Frame;
import app.AppUtils;
import app.response.ApiResponse;
import app.sensor.DeviceOrientation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class ScanLogWriter extends AsyncTask<Void, String, Void>
{
    public Activity activity = null;
    public Context context = null;
    /**
     * Used as the cache file name (<dotId>.jpg) and as the entry added to the persisted block set.
     */
    public String dotId = "";
    public String authenticated = "N";
    public Frame frame = null;
    public int rotation = 0;
    /**
     * Empty until doInBackground sets it, which happens before the sender is posted.
     */
    public String deviceId = "";
    /**
     * May be null; the sender then reports standYN as "N".
     */
    public DeviceOrientation scanType;

    // Multipart variables
    public String lineBreak = "\r\n";
    /**
     * Used both in the Content-Type header and in each part delimiter, so the two always agree.
     */
    public String boundary = "*****b*o*u*n*d*a*r*y*****";
    public String hyphens = "--";
    /**
     * Static, so it is shared by every writer instance; the sender assigns it before the part
     * helpers run and nulls it afterwards.
     */
    public static DataOutputStream requestStream;

    public ScanLogWriter(Activity activity, Context context, String dotId, String authenticated, Frame frame, int rotation, DeviceOrientation scanType) {
        this.activity = activity;
        this.context = context;
        this.dotId = dotId;
        this.authenticated = authenticated;
        this.frame = frame;
        this.rotation = rotation;
        this.scanType = scanType;
    }

    @Override
    public Void doInBackground(Void... params)
    {
        try {
            // Either fine or coarse location permission is enough; without both, nothing is built
            // or sent and the task just returns null.
            if(ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(ScanLogUtils.isActivityValid(this.activity)) {
                    // Set unique device ID, the one the opened page gets too
                    this.deviceId = AppUtils.getDeviceId();
                    // API Parameters
                    HashMap apiParams = new HashMap();
                    apiParams.put("deviceTy", "Android");
                    apiParams.put("authncYN", this.authenticated);
                    apiParams.put("dotId", dotId);
                    apiParams.put("dotTy", "IMAGE");
                    apiParams.put("companyNm", "EXAMPLECO");

                    // Stored values fall back to "" for gender and "0" for age.
                    apiParams.put("gender", ScanLogUtils.getString(context, "userGender", ""));
                    apiParams.put("age", ScanLogUtils.getString(context, "userAge", "0"));
                    apiParams.put("appVersion", ScanLogUtils.getAppVersion(context));

                    // Run API on the main looper
                    new Handler(Looper.getMainLooper()).postDelayed(
                        new ScanLogSender(this, apiParams),
                        0
                    );
                }
            }
        } catch(Exception e) {
            // Any failure here is only logged; the task still completes with null.
            Log.e("ScanLogWrite", e.toString());
        }
        return null;
    }

    public static String saveCaptureImage(ScanLogWriter writer)
    {
        String returnPath = null;
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            YuvBitmapConverter converter = new YuvBitmapConverter(writer.context);
            // The frame bytes are read as NV21 at width x height, and the converter applies the
            // rotation in degrees.
            bitmap = converter.convertYuvToBitmap(writer.frame.pixels, new Point(writer.frame.width, writer.frame.height), ImageFormat.NV21, writer.rotation);
            // The converter is made for this one picture: its RenderScript context goes with it.
            converter.renderScript.destroy();
            if(bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // The side of the square is the shorter edge. Half of the leftover length is cut
                // from each end of the longer axis (the bitmap is already rotated).
                int size = Math.min(w, h);
                int x = (w - size) / 2;
                int y = (h - size) / 2;
                // For example, a 1920x1080 bitmap gives size 1080, x 420 and y 0, keeping the
                // centre 1080x1080.
                bitmap = Bitmap.createBitmap(bitmap, x, y, size, size);

                final File fileCacheItem = new File(writer.context.getCacheDir().getAbsolutePath() + "/" + writer.dotId + ".jpg");
                // After the square crop, width equals height, so the else branch is the one taken:
                // the width becomes 1024 and the height is scaled by the same rate, to 1024 too.
                if(bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                    int targetWidth  = 1024;
                    int targetHeight = 1024;
                    int percent = 100;
                    if(bitmap.getWidth() < bitmap.getHeight()) {
                        float rate = targetWidth*percent / (float) bitmap.getHeight();
                        targetWidth  = Math.round(bitmap.getWidth() * rate / 100);
                    } else {
                        // With a 2000x2000 crop, rate is 1024*100/2000 = 51.2 and targetHeight is
                        // round(2000*51.2/100) = 1024; a crop of 1024 or less is written unscaled.
                        float rate = targetHeight*percent / (float) bitmap.getWidth();
                        targetHeight = Math.round(bitmap.getHeight() * rate / 100);
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                }
                out = new FileOutputStream(fileCacheItem);
                // JPEG at quality 100, written straight into the cache file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // Set whenever no exception is thrown before this line; an exception leaves the null
            // set above.
            returnPath = writer.context.getCacheDir() + "/" + writer.dotId + ".jpg";
        } catch (Exception e) {
            Log.e("ScanLogWrite", e.toString());
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("ScanLogWrite", e.toString());
                }
            }
        }
        return returnPath;
    }

    public static ApiResponse readResponse(ScanLogWriter writer, HttpURLConnection conn)
    {
        ApiResponse response = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            StringBuffer returnBody = new StringBuffer();
            while ((line = in.readLine()) != null) {
                returnBody.append(line);
            }
            in.close();

            JSONObject jObject = new JSONObject(returnBody.toString());
            HashMap hashMap = new HashMap<String, Object>();
            // AppUtils.toMap turns the JSON object into the map that ApiResponse is built from.
            hashMap = (jObject != JSONObject.NULL)?AppUtils.toMap(jObject):hashMap;
            response = new ApiResponse(hashMap);
        } catch(Exception e) {
            // A read or parse failure prints the trace and returns null.
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ScanLogWrite", e.toString());
                }
            }
        }
        return response;
    }

    // write form data
    public static void writeFormField(ScanLogWriter writer, String fieldName, String fieldValue) {
        try {
            // Each field part is "--<boundary>", a Content-Disposition line, a blank line, the
            // value and a line break, each line ending in CRLF.
            requestStream.writeBytes(writer.hyphens + writer.boundary + writer.lineBreak);
            requestStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + writer.lineBreak);
            requestStream.writeBytes(writer.lineBreak);
            requestStream.writeBytes(fieldValue);
            requestStream.writeBytes(writer.lineBreak);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // write file
    public static void writeFilePart(ScanLogWriter writer, String fieldName, String fileName, String fileMime, FileInputStream fileSrc) {
        try {
            requestStream.writeBytes(writer.hyphens + writer.boundary + writer.lineBreak);
            requestStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fileName + "\"" + writer.lineBreak);
            requestStream.writeBytes("Content-Type: " + fileMime + writer.lineBreak);
            requestStream.writeBytes(writer.lineBreak);

            // Copies in chunks of at most 1024 bytes, sized by available(); a 2500-byte file is
            // sent as 1024, 1024 and 452, then available() is 0, read returns 0 and the loop ends.
            int bufferSize = Math.min(fileSrc.available(), 1024);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileSrc.read(buffer, 0, bufferSize);
            while(bytesRead > 0) {
                requestStream.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileSrc.available(), 1024);
                bytesRead = fileSrc.read(buffer, 0, bufferSize);
            }
            // The CRLF ending the file data comes before the next delimiter.
            requestStream.writeBytes(writer.lineBreak);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
