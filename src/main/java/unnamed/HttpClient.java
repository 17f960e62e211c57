/*
 * Sends one request over HttpURLConnection and returns a JSONObject with the integer status and
 * the response body read as UTF-8 text, capped at maxBytes. Headers come from the keys of a JSON
 * object, and a non-null body is written as UTF-8. The finally block disconnects the connection on
 * every path, including when an exception propagates to the caller.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/** A plain HttpURLConnection request that answers {status, body}. */
public final class HttpClient {

    public static JSONObject request(String method, String url, JSONObject headers, String body,
                                     int timeoutMs, int maxBytes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String k = it.next();
                    c.setRequestProperty(k, headers.optString(k));
                }
            }
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(Charsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream; when that stream is null,
            // the body comes back as an empty string.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    int n;
                    // The cap is checked before each write, and the write is cut to the room left,
                    // so out never passes maxBytes; with maxBytes 10 and an 8192-byte read, only
                    // 10 bytes are kept, and the next check ends the loop.
                    while ((n = is.read(buf)) > 0 && out.size() < maxBytes) {
                        out.write(buf, 0, Math.min(n, maxBytes - out.size()));
                    }
                }
            }
            return new JSONObject().put("status", status).put("body", out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /**
     * String.valueOf turns a null ctx into the message "null".
     */
    public static void logError(Object ctx, Throwable t) {
        Log.e("HttpClient", String.valueOf(ctx), t);
    }
}
