/*
 * Fetches one piece of server data over HTTP and reports the outcome to a caller's GLHandler.
 * getDataWithHandler builds the request URL and body from overridable did* hooks and hands them to
 * a GSBaseHTTPConnector that it creates once and keeps. The connector's messages come back through
 * didHandleMessageFromHTTPConnector. That method maps connection states onto lastGetState and lets
 * didReciveResponseFromServer decode the body for didReciveResponseStringFromServer. Only after
 * that does it post lastGetState and the response to the saved handler. getStringArrayInJSONObject
 * is a standalone helper for reading string arrays from parsed JSON.
 */
package com.melvolix.game20160908092000;

import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSBaseData {

    /**
     * Default base address returned by didGetServerURL; since the field is final, a subclass
     * points elsewhere by overriding that hook.
     */
    public final String kDefaultServerURL = "http://appapi.example/v2/";

    /**
     * Created by the first getDataWithHandler call and not cleared in this class; while it is set,
     * later calls are answered with ignored instead of starting a request.
     */
    protected GSBaseHTTPConnector _httpConnector;
    /**
     * Saved from the call that started the request; every connector result is forwarded to it with
     * a kOperateDataState value in what.
     */
    protected GLHandler _getDataCallBackHandler = null;

    protected String id = null;

    /**
     * Outcome of the latest request, copied into the what field of each callback message.
     */
    protected kOperateDataState lastGetState = kOperateDataState.unknown;

    public enum kOperateDataState
    {
        unknown(0),
        ignored(1),
        completed(2),
        failed(3);

        private int _value = 0;

        kOperateDataState(int value)
        {
            this._value = value;
        }

        /**
         * Reverse of value(): any int outside 0..2, including negatives, becomes failed.
         */
        public static kOperateDataState valueOf(int value)
        {
            kOperateDataState enumState;

            switch (value)
            {
                case 0:
                    enumState = unknown;
                    break;
                case 1:
                    enumState = ignored;
                    break;
                case 2:
                    enumState = completed;
                    break;
                default:
                    enumState = failed;
                    break;
            }

            return enumState;
        }

        public int value()
        {
            return this._value;
        }
    }

    public GSBaseData()
    {

    }

    /**
     * Keeps non-null entries, and empty ones only when is0lengthResultsValid is true: ["a", ""]
     * gives ["a"] with false and ["a", ""] with true. The result is null, not an empty list, when
     * an argument is null, the array is empty or every entry is skipped. A missing or non-array
     * key makes getJSONArray throw, which is logged and also yields null.
     */
    public static ArrayList<String> getStringArrayInJSONObject(JSONObject jsonObject, String key, boolean is0lengthResultsValid)
    {
        ArrayList<String> stringArray = null;

        if (jsonObject != null && key != null)
        {
            try
            {
                JSONArray jsonArray = jsonObject.getJSONArray(key);

                if (jsonArray != null && jsonArray.length() > 0)
                {
                    String string;

                    for (int i = 0, count = jsonArray.length() ; i < count ; i ++)
                    {
                        string = jsonArray.getString(i);

                        if (string != null && (string.length() > 0 || is0lengthResultsValid))
                        {
                            if (stringArray == null)
                            {
                                stringArray = new ArrayList<String>();
                            }

                            stringArray.add(string);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                GSBaseLog.error("GSBaseData从JSONObject中获取JSONArray出错:\n" + e.toString());
            }
        }

        return stringArray;
    }

    public synchronized void getDataWithHandler(final GLHandler handler, final boolean useAsyncMode)
    {
        Message getDataEventMsg = null;

        if (this._httpConnector == null)
        {
            // Created before the URL is checked, so even a call that fails on an empty URL makes
            // later calls report ignored.
            this._httpConnector = new GSBaseHTTPConnector();

            this._getDataCallBackHandler = handler;

            String requestURL = this.didGetServerURL();

            if (requestURL == null || requestURL.length() <= 0)
            {
                getDataEventMsg = new Message();

                getDataEventMsg.what = kOperateDataState.failed.value();
            }
            else
            {
                String serverDataPort = this.didGetServerDataPort();

                if (serverDataPort != null && serverDataPort.length() > 0)
                {
                    if (requestURL.charAt(requestURL.length() - 1) != '/')
                    {
                        requestURL += "/";
                    }

                    requestURL += serverDataPort;
                }

                String requestParamsURLForGET = this.didGetRequestParamsForGET();

                if (requestParamsURLForGET != null && requestParamsURLForGET.length() > 0)
                {
                    if (requestURL.charAt(requestURL.length() - 1) != '?')
                    {
                        requestURL += '?';
                    }

                    requestURL += requestParamsURLForGET;
                }

                GSBaseHTTPConnector.kRequestMethod httpMethod = this.didGetConnectionHTTPMethod();

                switch (httpMethod)
                {
                    case get:

                        // Both callbacks forward to didHandleMessageFromHTTPConnector, so the
                        // result is processed whichever of the two GLHandler invokes; the post
                        // branch uses the same wrapper.
                        this._httpConnector.getToURLWithHandler(requestURL, new GLHandler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);

                                GSBaseData.this.didHandleMessageFromHTTPConnector(msg);
                            }

                            @Override
                            public void didHandleDirectMessage(Message msg)
                            {
                                super.didHandleDirectMessage(msg);

                                GSBaseData.this.didHandleMessageFromHTTPConnector(msg);
                            }
                        }, useAsyncMode);
                        break;

                    case post:

                        // By default this is null, and the connector then writes no body.
                        byte[] postBytes = this.didGetRequestParamBytesForPOST();

                        this._httpConnector.postToURLWithHandler(requestURL, postBytes, new GLHandler()
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);

                                GSBaseData.this.didHandleMessageFromHTTPConnector(msg);
                            }

                            @Override
                            public void didHandleDirectMessage(Message msg)
                            {
                                super.didHandleDirectMessage(msg);

                                GSBaseData.this.didHandleMessageFromHTTPConnector(msg);
                            }
                        }, useAsyncMode);

                        break;
                }
            }
        }
        else
        {
            getDataEventMsg = new Message();

            getDataEventMsg.what = kOperateDataState.ignored.value();
        }

        // Only the early outcomes, failed for an empty URL or ignored, are sent from here; a
        // started request reports through didHandleMessageFromHTTPConnector.
        if (getDataEventMsg != null && handler != null)
        {
            handler.sendMessageInAnyMode(getDataEventMsg);
        }
    }

    public String toJSON()
    {
        return GSBase.convertObjectToJSON(this);
    }

    /**
     * Returning null or "" makes getDataWithHandler report failed without connecting.
     */
    protected String didGetServerURL()
    {
        return this.kDefaultServerURL;
    }

    protected String didGetServerDataPort()
    {
        return null;
    }

    protected GSBaseHTTPConnector.kRequestMethod didGetConnectionHTTPMethod()
    {
        return GSBaseHTTPConnector.kRequestMethod.post;
    }

    protected String didGetRequestParamsForGET()
    {
        return null;
    }

    /**
     * Subclasses can override the string step, the encoding step or this whole method to supply
     * raw bytes.
     */
    protected byte[] didGetRequestParamBytesForPOST()
    {
        String paramsString = this.didGetRequestParamsForPOST();

        byte[] paramBytes = this.didConvertRequestParamsFromStringToBytesForPOST(paramsString);

        return paramBytes;
    }

    protected String didGetRequestParamsForPOST()
    {
        return null;
    }

    /**
     * A null or empty string, or an encoding error, gives null, which connectCore treats as no
     * body to write.
     */
    protected byte[] didConvertRequestParamsFromStringToBytesForPOST(String paramString)
    {
        byte[] paramBytes = null;

        if (paramString != null && paramString.length() > 0)
        {
            try
            {
                paramBytes = paramString.getBytes("UTF-8");
            }
            catch (Exception e)
            {
                paramBytes = null;

                GSBaseLog.error("GSBaseData将Post参数由\"字符串\"转为\"字节数组\"时发生错误:\n" + e.toString());
            }
        }

        return paramBytes;
    }

    /**
     * connectorIsBusying becomes ignored, and failed or unknown become failed; any unrecognised
     * code reaches the failed case through valueOf. completed is settled by
     * didReciveResponseFromServer. Other states, such as finished, leave lastGetState as it was.
     * The callback message carries the response, which is non-null only for completed.
     */
    protected void didHandleMessageFromHTTPConnector(Message msg)
    {
        GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);

        GSBaseHTTPResponse response = null;

        switch (connectionState)
        {
            case connectorIsBusying:

                this.lastGetState = kOperateDataState.ignored;

                break;


            // didReciveResponseFromServer sets completed, or failed for a missing body or an error
            // answer, and that state is reported.
            case completed:

                // A completed message without a GSBaseHTTPResponse still goes on with null and is
                // recorded as failed.
                if (msg.obj != null && msg.obj instanceof GSBaseHTTPResponse)
                {
                    response = (GSBaseHTTPResponse)msg.obj;
                }

                // The string hook runs before the callback below, so parsed data is in place when
                // the caller is told.
                this.didReciveResponseFromServer(response);

                break;

            case failed:
            case unknown:

                this.lastGetState = kOperateDataState.failed;

                break;

            default:
                break;
        }

        // Skipped when no handler was given; lastGetState still holds the result.
        if (this._getDataCallBackHandler != null)
        {
            Message getDataEventMsg = new Message();

            getDataEventMsg.what = lastGetState.value();

            getDataEventMsg.obj = response;

            this._getDataCallBackHandler.sendMessageInAnyMode(getDataEventMsg);
        }
    }

    /**
     * The body is decoded only for JSON or HTML content types that name utf-8, gb2312 or gbk, or
     * for JSON that names no charset, which is UTF-8; any other type or charset gives a null string
     * to the hook.
     */
    protected void didReciveResponseFromServer(GSBaseHTTPResponse response)
    {
        String result = null;

        if (response == null || response.contentBytes == null)
        {
            this.lastGetState = kOperateDataState.failed;
        }
        else
        {
            // completed is set before decoding, so an unsupported type or charset, or a decoding
            // exception, still reports completed with a null string.
            this.lastGetState = kOperateDataState.completed;

            try
            {
                String type = response.getContentType();

                if (type != null)
                {
                    // Lowercased so that "text/html; charset=GBK" matches "gbk"; utf-8 is tested
                    // first and wins if a header names several charsets.
                    type = type.toLowerCase();

                    if (type.indexOf("application/json") >= 0 || type.indexOf("text/html") >= 0)
                    {
                        if (type.indexOf("utf-8") >= 0)
                        {
                            result = new String(response.contentBytes, "UTF-8");
                        }
                        else if (type.indexOf("gb2312") >= 0)
                        {
                            result = new String(response.contentBytes, "GB2312");
                        }
                        else if (type.indexOf("gbk") >= 0)
                        {
                            result = new String(response.contentBytes, "GBK");
                        }
                        else if (type.indexOf("application/json") >= 0 && type.indexOf("charset") < 0)
                        {
                            result = new String(response.contentBytes, "UTF-8");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                GSBaseLog.error("GSBaseData从response origin data中创建字符串时发生错误:\n" + e.toString());
            }
        }

        // Called on the failure path too, so overrides must accept null.
        this.didReciveResponseStringFromServer(result);
    }

    protected void didReciveResponseStringFromServer(String responseString)
    {

    }

}
