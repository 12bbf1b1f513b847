/*
 * Holds the result of one HTTP exchange: the connection, a progress value and the body bytes. Its
 * getters read header values from the connection and return null or 0 when there is no connection.
 */
package com.melvolix.game20160908092000;

import java.net.HttpURLConnection;

//HTTP数据收集对象
public class GSBaseHTTPResponse {
    public HttpURLConnection httpURLConnection = null;
    public float downloadProgress = 0f;
    public byte[] contentBytes = null;

    public GSBaseHTTPResponse(HttpURLConnection httpURLConnection, float downloadProgress, byte[] contentBytes) {
        this.httpURLConnection = httpURLConnection;
        this.downloadProgress = downloadProgress;
        this.contentBytes = contentBytes;
    }

    /**
     * Returns null when there is no connection; otherwise it returns whatever the connection
     * reports.
     */
    public String getContentType() {
        String toReturnStr = null;
        if (httpURLConnection != null) {
            toReturnStr = httpURLConnection.getContentType();
        }
        return toReturnStr;
    }

    /**
     * Returns 0 without a connection. A -1 from getContentLength falls back to the raw header, and
     * 0 when that is missing too, e.g. for a chunked answer.
     */
    public long getContentLength() {
        long toReturnLong = 0;
        if (httpURLConnection != null) {
            toReturnLong = httpURLConnection.getContentLength();
            if (toReturnLong == -1) {
                String contentLengthStr = httpURLConnection.getHeaderField("Content-Length");
                // For example, a header of "2048" gives 2048. A missing header gives 0.
                toReturnLong = (contentLengthStr != null) ? Long.parseLong(contentLengthStr) : 0;
            }

        }
        return toReturnLong;
    }
}
