/*
 * Builds the parameter map for one scan log, sends it to the log-create endpoint and acts on the
 * first row of the reply. It adds location fields (empty strings when GPS is off or no fix is
 * returned), device and OS fields, and a standYN flag to the map it was given. After a successful
 * reply, a BLOCK type adds the writer's dotId to a persisted string set. A WARN type saves a
 * cropped capture of the writer's frame and uploads it as multipart form data on a separate
 * thread. That upload uses ScanLogWriter's static helpers and its shared static request stream.
 */
package app.scanlog;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import app.AppUtils;
import app.response.ApiResponse;
import app.scanner.ScannerApiBO;
import app.frame.task.LocationService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ScanLogSender implements Runnable
{
    public final ScanLogWriter writer;
    /**
     * Filled in place by run(); keys already put by the caller (device type, dotId, user fields)
     * are sent together with the ones added here.
     */
    public final HashMap params;

    public ScanLogSender(ScanLogWriter writer, HashMap params)
    {
        this.writer = writer;
        this.params = params;
    }

    @Override
    public void run()
    {
        // Location Informations
        LocationService location = new LocationService(this.writer.context);
        // All six location keys are always set, with an empty string standing in on both failure
        // paths, so the request carries the same key set either way.
        if(location.gpsEnabled) {
            Location currentLocation = location.fetchLocation();
            if(currentLocation != null) {
                this.params.put("la", currentLocation.getLatitude());
                this.params.put("lo", currentLocation.getLongitude());
                this.params.put("prvdr", currentLocation.getProvider());
                this.params.put("accrcy", currentLocation.getAccuracy());
                this.params.put("al", currentLocation.getAltitude());
                this.params.put("spd", currentLocation.getSpeed());
            } else {
                this.params.put("la", "");
                this.params.put("lo", "");
                this.params.put("prvdr", "");
                this.params.put("accrcy", "");
                this.params.put("al", "");
                this.params.put("spd", "");
            }
        } else {
            this.params.put("la", "");
            this.params.put("lo", "");
            this.params.put("prvdr", "");
            this.params.put("accrcy", "");
            this.params.put("al", "");
            this.params.put("spd", "");
        }

        // 단말 정보
        this.params.put("deviceId", this.writer.deviceId);
        // Gives e.g. "Android 7.0(NOUGAT), API 24": the release string, then the name of each
        // VERSION_CODES field whose value equals SDK_INT, then the API number.
        StringBuffer versionApiSb = new StringBuffer();
        versionApiSb.append("Android ");
        versionApiSb.append(Build.VERSION.RELEASE);
        Field[] sdkVersions = Build.VERSION_CODES.class.getFields();
        for(Field field : sdkVersions) {
            String fieldName = field.getName();
            // Single-letter field names L, M and N are replaced with the longer names written
            // below before they are appended.
            if(fieldName.toUpperCase().equals("L")) {
                fieldName = "LOLLIPOP";
            } else if(fieldName.toUpperCase().equals("M")) {
                fieldName = "MARSHMALLOW";
            } else if(fieldName.toUpperCase().equals("N")) {
                fieldName = "NOUGAT";
            }
            int fieldValue = -1;
            try
            {
                // VERSION_CODES fields are static, so the object argument is ignored; a field that
                // can't be read as an int keeps -1, which matches no SDK_INT and is skipped.
                fieldValue = field.getInt(new Object());
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            // Each matching field appends its own "(NAME), API n" pair, so the text depends on how
            // many fields share the current SDK value.
            if(fieldValue == Build.VERSION.SDK_INT) {
                versionApiSb.append("(").append(fieldName).append("), ");
                versionApiSb.append("API ").append(fieldValue);
            }
        }
        this.params.put("os", versionApiSb.toString());
        this.params.put("brand", Build.BRAND);
        this.params.put("model", Build.MODEL);

        // Stays "N" when scanType is null or not one of the four cases below; TOP, BOTTOM, RIGHT
        // and LEFT all give "Y".
        String standYN = "N";
        if(this.writer.scanType != null) {
            switch(this.writer.scanType) {
                case TOP:
                case BOTTOM:
                    standYN = "Y";
                    break;
                case RIGHT:
                case LEFT:
                    standYN = "Y";
                    break;
            }
        }
        this.params.put("standYN", standYN);

        // API 전송
        final ScannerApiBO apiBO = new ScannerApiBO(this.writer.activity, this.writer.context);
        // fetchApi may return null, which the check below treats like a failed call.
        final ApiResponse response = apiBO.fetchApi("https://www.scanlog.example/scanlogmanager/api/log/scan/create", this.params);
        // Only a status of "S" with a positive count is acted on, and only row 0 of the dataset is
        // read.
        if(response != null && response.info.status.equals("S") && response.info.count > 0) {
            if(response.dataset.rows != null) {
                String blockTy = (String) response.dataset.rows.get(0).get("blockTy");
                // A null or empty blockTy ends the handling here: nothing is blocked or uploaded.
                if(!AppUtils.nullToEmpty(blockTy).equals("")) {
                    // The row values are cast to int and turned into strings here so the upload
                    // thread can capture them as effectively final locals.
                    String logId = Integer.toString((int)response.dataset.rows.get(0).get("logId"));
                    String blockSeq = Integer.toString((int)response.dataset.rows.get(0).get("blockSeq"));
                    AppUtils.nullToEmpty((String) response.dataset.rows.get(0).get("photoPath"));
                    // API 응답에서 차단이면 차단 목록에 추가
                    if(blockTy.equalsIgnoreCase("BLOCK")) {
                        // Read-modify-write of the persisted set: a missing set starts empty, and
                        // adding a dotId that is already present leaves it unchanged.
                        Set<String> blockDotList = ScanLogUtils.getStringSet(this.writer.context, "blockDotList");
                        if(blockDotList == null) {
                            blockDotList = new HashSet<String>();
                        }
                        blockDotList.add(this.writer.dotId);
                        ScanLogUtils.putStringSet(this.writer.context, "blockDotList", blockDotList);
                    } else if(blockTy.equalsIgnoreCase("WARN")) {
                        // API 응답에서 경고면 사진 전송
                        if(this.writer.frame != null) {
                            // Stays "" if saveCaptureImage throws, which skips the upload below.
                            String imagePath = "";
                            try {
                                // Writes <cacheDir>/<dotId>.jpg and returns that path; the thread
                                // below rebuilds the same path from the same two parts.
                                imagePath = ScanLogWriter.saveCaptureImage(this.writer);
                            } catch (Exception e) {
                                Log.e("ScanLogWrite", "createCaptureImage ERROR: " + e.toString());
                            }
                            if(!AppUtils.nullToEmpty(imagePath).equals("")) {
                                new Thread() {
                                    public void run() {
                                        // Both the file path and the multipart filename derive
                                        // from dotId, e.g. dotId "A1" gives "A1.jpg".
                                        String imageFilePath = writer.context.getCacheDir() + "/" + writer.dotId + ".jpg";
                                        String imageFileName = writer.dotId + ".jpg";
                                        File file = null;
                                        FileInputStream inputStream = null;
                                        HttpURLConnection conn = null;

                                        try {
                                            file = new File(imageFilePath);
                                            inputStream = new FileInputStream(file);

                                            URL connectUrl = new URL("https://www.scanlog.example/scanlogmanager/api/pattern/screen/upload");
                                            conn = (HttpURLConnection)connectUrl.openConnection();

                                            //POST 방식으로 데이터 전달시에는 setDoOutput을 true로
                                            conn.setDoInput(true);
                                            conn.setDoOutput(true);
                                            conn.setUseCaches(false);
                                            conn.setRequestMethod("POST");
                                            conn.setRequestProperty("Connection", "Keep-Alive");
                                            // The boundary declared here must be the same string
                                            // the helpers write between parts, so both come from
                                            // the writer.
                                            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + writer.boundary);

                                            conn.connect();
                                            // The part helpers write to this static stream, so it
                                            // must be assigned before any writeFormField or
                                            // writeFilePart call.
                                            writer.requestStream = new DataOutputStream(conn.getOutputStream());

                                            // Parts are sent in this order: logId, blockSeq,
                                            // deviceId, then the JPEG under the field name
                                            // "photo".
                                            ScanLogWriter.writeFormField(writer, "logId", logId);
                                            ScanLogWriter.writeFormField(writer, "blockSeq", blockSeq);
                                            ScanLogWriter.writeFormField(writer, "deviceId", writer.deviceId);
                                            ScanLogWriter.writeFilePart(writer, "photo", imageFileName, "image/jpg", inputStream);

                                            // The closing delimiter is the boundary with "--" on
                                            // both sides, ending the multipart body.
                                            writer.requestStream.writeBytes(writer.hyphens + writer.boundary + writer.hyphens + writer.lineBreak);
                                            inputStream.close();
                                            writer.requestStream.flush();
                                            writer.requestStream.close();
                                            // Cleared after closing so the shared static field no
                                            // longer points at a closed stream.
                                            writer.requestStream = null;
                                            // Reading the reply body makes the request complete;
                                            // the parsed result is not used here.
                                            ScanLogWriter.readResponse(writer, conn);
                                        } catch(Exception e) {
                                            Log.e("ScanLogWrite", e.toString());
                                        } finally {
                                            try {
                                                if(inputStream != null) inputStream.close();
                                            } catch(IOException e) {
                                                Log.e("ScanLogWrite", e.toString());
                                            }
                                            if(conn != null) conn.disconnect();
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                }
            }
        }
    }
}
