/*
 * Wraps a request's params for the token endpoint. The JSON text is encoded as UTF-8,
 * Base64-encoded without line breaks, and stored as the single field "data". For example, {"a":1}
 * becomes {"data":"eyJhIjoxfQ=="}.
 */
package cc.selvozo.linkaccount.util;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class PayloadEncoder {

    /** The params of a token request as the server takes them: their JSON in Base64, under "data". */
    public static JSONObject encode(JSONObject params) {
        byte[] json = params.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(Collections.singletonMap("data", Base64.encodeToString(json, Base64.NO_WRAP)));
    }
}
