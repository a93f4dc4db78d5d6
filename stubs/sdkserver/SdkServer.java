// Stand-in for the LinkAccount SDK's server, which can't be had here: a small HTTP server on
// 127.0.0.1 serving one app key. It answers the config request for that key with the app's config
// and refuses other keys; it answers the accurate-id request with an id computed from the number
// and OAID sent; it decodes the params of the access-token request; it acknowledges every other
// request. Each request is printed and kept as "status path body".
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer implements HttpHandler {
    /** The app's config; its flags may be changed while the server runs. */
    public final JSONObject config = new JSONObject();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String appKey;
    private final HttpServer server;

    public SdkServer(String appKey) throws IOException, JSONException {
        this.appKey = appKey;
        config.put("app_key", appKey).put("app_secret", UUID.randomUUID().toString()).put("token", UUID.randomUUID().toString())
                .put("sign", UUID.randomUUID().toString()).put("cm_disabled", false).put("cu_disabled", false)
                .put("ct_disabled", false).put("auth_enabled", true);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address to give the SDK as linkaccount.host. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static String accurateId(String mobile, String oaid) {
        return UUID.nameUUIDFromBytes((mobile + ":" + oaid).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "{}";
        try {
            JSONObject params = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (path.contains("access_token")) {
                body = new String(Base64.getDecoder().decode(params.getString("data")), StandardCharsets.UTF_8)
                        + " network_type=" + params.opt("network_type");
            } else if (path.contains("config_info")) {
                if (appKey.equals(params.optString("app_key"))) {
                    answer = config.toString();
                } else {
                    status = 403;
                }
            } else if (path.contains("accurate_id")) {
                String id = accurateId(params.getString("insensitive_number"), params.optString("oaid"));
                answer = new JSONObject().put("id", id).put("msg", "success").toString();
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
        }
        String request = status + " " + path + " " + body;
        System.out.println("[sdk-server] " + request);
        requests.add(request);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
