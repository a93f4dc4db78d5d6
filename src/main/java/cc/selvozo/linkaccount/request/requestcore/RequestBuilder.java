/*
 * Performs the blocking HTTP exchange for every request. Both buildRequest overloads funnel into
 * send; they differ only in whether a JSON body is posted and where the X-Request-Id comes from.
 * send binds the given network to the whole process for the length of one call and unbinds it
 * afterwards. It is synchronized on the builder, so calls through one instance never overlap.
 * Every outcome, including an I/O failure, comes back as a ResponseData, so callers never see an
 * exception.
 */
package cc.selvozo.linkaccount.request.requestcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cc.selvozo.linkaccount.util.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends requests and waits for their answers. */
public class RequestBuilder {
    private final ConnectivityManager connectivityManager;

    public RequestBuilder(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Posts the params as JSON, bound to the network when there is one. */
    public ResponseData buildRequest(Network network, String url, JSONObject params, String name, int timeout) {
        return send(network, url, params.toString(), name, timeout, Logger.getRequestId());
    }

    /** Sends a request whose params are in its url. */
    public ResponseData buildRequest(Network network, String url, String name, int timeout, String requestId) {
        return send(network, url, null, name, timeout, requestId);
    }

    /**
     * Holding the lock across bind, exchange and unbind keeps another call on this builder from
     * running its finally block and undoing the binding mid-request.
     */
    private synchronized ResponseData send(Network network, String url, String body, String name, int timeout, String requestId) {
        HttpURLConnection conn = null;
        try {
            if (network != null) {
                // This binds every socket in the process, not just this connection, so the network
                // chosen for a mobile request carries this exchange.
                connectivityManager.bindProcessToNetwork(network);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout in milliseconds caps connecting and each single read separately, so
            // a slow answer can take longer than the timeout in total.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestProperty("X-Request-Id", requestId);
            // A null body means a GET with the params already in the url. Only a body switches the
            // call to a POST with a JSON content type.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above, the answer is read from the error stream so that the
            // server's error text is still returned.
            String answer = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            Logger.info(name + " → " + code + " " + answer);
            return new ResponseData(code, conn.getResponseMessage(), answer);
        } catch (IOException e) {
            Logger.printThrowable(e);
            // A code of -1 marks that no HTTP answer came. The exception text becomes the message,
            // and the body is empty rather than null.
            return new ResponseData(-1, e.toString(), "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Unbinding with null restores the default network for the whole process, on failure
            // as well as on success.
            if (network != null) {
                connectivityManager.bindProcessToNetwork(null);
            }
        }
    }

    /**
     * Copies the stream in 4 KB chunks and decodes the result as UTF-8. A null stream, such as a
     * missing error body, yields an empty string.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
