/*
 * Base class for JSON requests to one fixed server, overriding the inherited request hooks. Every
 * request is sent as POST. Non-empty parameters are wrapped in an envelope that adds device and
 * app fields. Each reply is unpacked from an errorCode/result envelope and then handed to
 * didReciveJSONObjectFromServer, which subclasses override to read either a single object or an
 * array.
 */
package com.melvolix.game20160908092000;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GLData extends GSBaseData {
    protected final String kServerURL = "https://api.launcher.example/v2/";

    public String id = null;

    public GLData(String aId) {
        this.id = aId;
    }

    @Override
    protected String didGetServerURL() {
        return kServerURL;
    }

    @Override
    protected GSBaseHTTPConnector.kRequestMethod didGetConnectionHTTPMethod(){
        return GSBaseHTTPConnector.kRequestMethod.post;
    }

    @Override
    protected byte[] didConvertRequestParamsFromStringToBytesForPOST(String params) {
        String newParams = params;
        // Null or empty params pass through unwrapped. Otherwise a fresh GLDevice copies the
        // static device snapshot, so GLDevice.initializeWithApplication must run first or the
        // device fields print as "null". For example, {"a":1} becomes
        // {"deviceType":...,"request":{"a":1}}.
        if (params != null && params.length() > 0) {
            GLDevice device = new GLDevice();
            newParams = "{\"deviceType\":\"" + device.deviceModel + "\", \"deviceId\":\"" + device.deviceId + "\",\"os\":\"Android\",\"osVersion\":\"" + device.systemFullVersion + "\",\"app\":\"GameLauncher\",\"appVersion\":\"" + GameLauncher.app.version + "\",\"request\":" + params + "}";
        }
        return super.didConvertRequestParamsFromStringToBytesForPOST(newParams);
    }

    @Override
    protected void didReciveResponseStringFromServer(String responseString) {
        // The base handling runs first, and the check below then reads lastGetState as it stands
        // after that handling.
        super.didReciveResponseStringFromServer(responseString);
        if (lastGetState == kOperateDataState.completed && responseString != null && responseString.length() >= 1) {
            try {
                JSONTokener jsonParser = new JSONTokener(responseString);
                JSONObject json = (JSONObject) jsonParser.nextValue();
                if (json != null) {
                    // Both lookups throw JSONException when their key is missing, which marks the
                    // request failed in the catch below. The errorMessage value is discarded, so
                    // that call only requires the key to exist.
                    int errorCode = json.getInt("errorCode");
                    json.getString("errorMessage");
                    JSONObject jsonItem = null;
                    JSONArray jsonItems = null;
                    // Only errorCode 0 reads result, and a result that is neither an object nor an
                    // array leaves both arguments null. A nonzero code marks failure, but the hook
                    // below still runs with both arguments null.
                    if (errorCode == 0) {
                        Object result = json.get("result");
                        if (result instanceof JSONObject) {
                            jsonItem = (JSONObject) result;
                        } else if (result instanceof JSONArray) {
                            jsonItems = (JSONArray) result;
                        }
                    } else {
                        lastGetState = kOperateDataState.failed;
                    }
                    didReciveJSONObjectFromServer(jsonItem, jsonItems);
                }
            } catch (JSONException e) {
                GSBaseLog.log("GLData从JSON中建立出错:\n" + e.toString());
                lastGetState = kOperateDataState.failed;
            }
        }
    }

    /**
     * The default does nothing, and at most one of the two arguments is non-null.
     */
    protected void didReciveJSONObjectFromServer(JSONObject jsonItem, JSONArray jsonItems) {
    }
}
