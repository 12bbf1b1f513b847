package com.melvolix.game20160908092000;

import java.net.HttpURLConnection;

//HTTP数据收集对象
public class GSBaseHTTPResponse {
    public HttpURLConnection httpURLConnection = null;
    public float downloadProgress = 0f;
    public byte[] contentBytes = null;

    /**
     * Holds the connection, a progress fraction and optional body bytes for a callback.
     */
    public GSBaseHTTPResponse(HttpURLConnection httpURLConnection, float downloadProgress, byte[] contentBytes) {
        this.httpURLConnection = httpURLConnection;
        this.downloadProgress = downloadProgress;
        this.contentBytes = contentBytes;
    }

    public String getContentType() {
        String toReturnStr = null;
        if (httpURLConnection != null) {
            toReturnStr = httpURLConnection.getContentType();
        }
        return toReturnStr;
    }

    /**
     * Returns 0 without a connection. A -1 from getContentLength falls back to the raw header;
     * parseLong throws if it is missing.
     */
    public long getContentLength() {
        long toReturnLong = 0;
        if (httpURLConnection != null) {
            toReturnLong = httpURLConnection.getContentLength();
            if (toReturnLong == -1) {
                String contentLengthStr = httpURLConnection.getHeaderField("Content-Length");
                toReturnLong = Long.parseLong(contentLengthStr);
            }

        }
        return toReturnLong;
    }
}
