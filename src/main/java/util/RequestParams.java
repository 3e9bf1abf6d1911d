package util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The parameters of a request to the store's servers: the given ones plus the device's own, as JSON text. */
public class RequestParams {
    private static final RequestParams instance = new RequestParams();

    public static RequestParams getInstance() {
        return instance;
    }

    public String build(Map<String, String> params) {
        JSONObject json = new JSONObject(params);
        try {
            json.put("pkg", AppConfig.getStorePkgName());
            json.put("mac", AppConfig.getMacAddress().replaceAll(":", ""));
            json.put("versioncode", AppConfig.getVersionCode());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
