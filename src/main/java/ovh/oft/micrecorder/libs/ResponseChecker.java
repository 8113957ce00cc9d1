package ovh.oft.micrecorder.libs;

import org.json.JSONObject;

/**
 * Reads the server's JSON replies: {"status": "ok", "answer": "..."}.
 */
public class ResponseChecker {

    /**
     * The reply's status, "ok" on success; "nok" when the reply is not a JSON object with one.
     */
    public String getStatus(String reply) {
        try {
            // Any failure counts as "nok", including a null reply, a non-object reply or a missing
            // key.
            return new JSONObject(reply).getString("status");
        } catch (Exception e) {
            return "nok";
        }
    }

    /**
     * The reply's answer, or null when the reply holds none.
     */
    public String parseResponse(String reply) {
        try {
            // Any failure gives null, including a null reply, a non-object reply or a missing key.
            return new JSONObject(reply).getString("answer");
        } catch (Exception e) {
            return null;
        }
    }
}
