/*
 * Sends a report string by HTTP POST as a JSON body with a single "log" key and reports whether
 * the server answered 200.
 */
package cyou.joiplay.knine;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LogUploader {

    /**
     * Reports are posted to this endpoint unless the system property knine.endpoint names another.
     */
    private static String endpoint = "https://upload.example/knine.php";

    static boolean upload(String log) {
        // The full report is also written to the system log under the tag Data before sending.
        Log.d("Data", log);

        try {
            JSONObject payload = new JSONObject();
            payload.put("log", log);

            // The system property is read on each call, so it can change at runtime; a malformed
            // value lands in the catch and yields false.
            URL url = new URL(System.getProperty("knine.endpoint", endpoint));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");


            try (OutputStream wr = conn.getOutputStream()) {
                wr.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                wr.flush();

                int statusCode = conn.getResponseCode();

                // Only 200 counts; any other status, including other 2xx codes, gives false, and
                // the response body is never read.
                return statusCode == HttpURLConnection.HTTP_OK;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
