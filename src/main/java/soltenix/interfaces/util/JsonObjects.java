package soltenix.interfaces.util;

import org.json.JSONObject;

/**
 * Helpers for org.json objects.
 */
public final class JsonObjects {

    private JsonObjects() {
    }

    /**
     * @param object a JSON object
     * @return the object's keys
     */
    public static Iterable<String> keys(JSONObject object) {
        return object.keySet();
    }
}
