/*
 * Runs one form-encoded POST on its own thread and stores the parsed JSON answer in response.
 * Callers start the thread, join it, then call getResponse; join makes the thread's write visible,
 * and null means some step failed.
 */
package app.scanlog;

import android.util.Log;

import app.AppUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form parameters to an API and keeps its JSON answer as maps.
 */
public class ApiRequestThread extends Thread {
    public final String url;
    public final HashMap<String, Object> params;
    public HashMap<String, Object> response = null;

    public ApiRequestThread(String url, HashMap<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            StringBuilder body = new StringBuilder();
            // Keys and values are UTF-8 URL-encoded and joined with &; null values are sent empty,
            // and HashMap fixes no order. Example: {a=1, b=x y} gives a=1&b=x+y in either order.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                Object value = param.getValue();
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read each give up after ten seconds, throwing into the catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws for statuses of 400 and above, so such an answer also leaves
            // response null.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            // Lines are joined without newlines, which the JSON parser tolerates.
            while ((line = in.readLine()) != null) {
                answer.append(line);
            }
            in.close();
            response = AppUtils.toMap(new JSONObject(answer.toString()));
        } catch (Exception e) {
            // Every failure, unparsable JSON included, is only logged, and response keeps its
            // null.
            Log.e("ApiRequestThread", e.toString());
        }
    }

    /**
     * @return the answer, or null when the request failed
     */
    public HashMap<String, Object> getResponse() {
        return response;
    }
}
