/*
 * Performs one HTTP request through HttpURLConnection and hands the whole body to a GLHandler as a
 * Message. Its what is a kConnectionState value, and its obj is a GSBaseHTTPResponse on success.
 * The public get and post methods funnel into synchronized connect, which stores the request in
 * fields and runs connectCore on a new thread or on the caller's thread. connectCore sends any
 * POST body, reads the response in chunks into a growing array, and settles on completed, finished
 * or failed. _connectionThread doubles as the busy marker, and disconnect only raises a volatile
 * flag that the read loop checks between chunks.
 */
package com.melvolix.game20160908092000;

import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class GSBaseHTTPConnector
{
    /**
     * Codes sent in Message.what; valueOf maps any int other than 0 to 4 to failed.
     */
    public enum kConnectionState
    {
        unknown(0),
        connectorIsBusying(1),
        progress(2),
        finished(3),
        completed(4),
        failed(5);

        private int _value = 0;

        kConnectionState(int value)
        {
            this._value = value;
        }

        public static kConnectionState valueOf(int value)
        {
            kConnectionState state;

            switch (value)
            {
                case 0:
                    state = unknown;
                    break;
                case 1:
                    state = connectorIsBusying;
                    break;
                case 2:
                    state = progress;
                    break;
                case 3:
                    state = finished;
                    break;
                case 4:
                    state = completed;
                    break;
                default:
                    state = failed;
                    break;
            }

            return state;
        }

        public int value()
        {
            return this._value;
        }
    }

    public enum kRequestMethod
    {
        get,
        post,
        head
    }

    /**
     * 1 MiB: the size of each read and the slack added whenever the accumulated body array grows.
     */
    protected int _responseBytesBufferDefaultSize = 1024 * 1024;

    /**
     * Set to progress when connectCore starts and left as completed, finished or failed when it
     * ends.
     */
    public kConnectionState connectionState = kConnectionState.unknown;

    protected String                    _requestURL = null;
    protected kRequestMethod            _requestMethod = kRequestMethod.get;
    protected byte[]                    _postParamBytes = null;
    protected HttpURLConnection         _httpURLConnection = null;

    protected GLHandler _connectionCallBackHandler = null;
    protected boolean _useAsyncMode = false;
    /**
     * Set by disconnect and cleared by the next connect; volatile so that the transfer thread sees
     * the change between reads.
     */
    protected volatile boolean _needBreakFromConnection = false;

    /**
     * Non-null only while an async transfer runs, and connect treats that as busy; in sync mode it
     * stays null.
     */
    protected volatile Thread _connectionThread = null;

    /**
     * Runs on the worker thread in async mode. It holds no lock for the transfer, so disconnect()
     * and a second connect() answer while it runs.
     */
    protected void connectCore()
    {
        this.connectionState = kConnectionState.progress;

        GSBaseHTTPResponse response = null;

        try
        {
            if (this._requestURL != null && this._requestURL.length() > 0)
            {
                // As with a null or empty URL, a connection that is not an HttpURLConnection skips
                // the transfer and ends failed, or finished if disconnect was called.
                URLConnection connection = new URL(this._requestURL).openConnection();

                if (connection != null && connection instanceof HttpURLConnection)
                {
                    this._httpURLConnection = (HttpURLConnection)connection;

                    switch (this._requestMethod)
                    {
                        case get:

                            this._httpURLConnection.setRequestMethod("GET");

                            break;



                        case post:

                            this._httpURLConnection.setRequestMethod("POST");
                            this._httpURLConnection.setDoOutput(true);

                            break;



                        case head:

                            this._httpURLConnection.setRequestMethod("HEAD");

                            break;

                        default:
                            break;
                    }

                    // The hook runs after the method is set and before any body is written, so
                    // subclasses can still configure the request there.
                    this.didHTTPURLConnectionWillConnect(this._httpURLConnection);

                    // No body is written when the bytes are null or empty, even for POST.
                    if (this._postParamBytes != null && this._postParamBytes.length > 0)
                    {
                        OutputStream requestParamWriteStream = null;

                        try
                        {
                            requestParamWriteStream = this._httpURLConnection.getOutputStream();

                            if (requestParamWriteStream != null)
                            {
                                requestParamWriteStream.write(this._postParamBytes);

                                requestParamWriteStream.flush();
                            }
                        }
                        catch (Exception e)
                        {
                            GSBaseLog.error("GSBaseHTTPConnector Post错误:\n" + e.toString());
                            // 请求参数没有发送成功，本次请求失败
                            throw e;
                        }
                        finally
                        {
                            if (requestParamWriteStream != null)
                            {
                                requestParamWriteStream.close();
                            }
                        }
                    }

                    InputStream responseStream = null;

                    try
                    {
                        byte[] totalResponseBytes = null;
                        int totalResponseBytesCount = 0;

                        responseStream = this._httpURLConnection.getInputStream();

                        if (responseStream != null)
                        {
                            responseStream.available();

                            // This buffer is reused by every read, so each accepted chunk is
                            // copied out before the next read.
                            byte[] responseBuffer = new byte[this._responseBytesBufferDefaultSize];
                            GSBaseValidBytes validResponseBytes;

                            // Stops at end of stream or once the disconnect flag is seen; a chunk
                            // read after the flag is raised is dropped.
                            for (int size = responseStream.read(responseBuffer) ; size > 0 && !this._needBreakFromConnection; size = responseStream.read(responseBuffer))
                            {
                                validResponseBytes = new GSBaseValidBytes(responseBuffer, size);

                                // The hook may replace or filter the chunk; a null result or a
                                // zero count skips it.
                                validResponseBytes = this.didProcessBytesRecivedFromServer(this._httpURLConnection, validResponseBytes);

                                if (validResponseBytes != null && validResponseBytes.bytes != null && validResponseBytes.validBytesCount > 0)
                                {
                                    byte[] bytes = validResponseBytes.bytes;
                                    int bytesCount = validResponseBytes.validBytesCount;

                                    if (totalResponseBytes == null)
                                    {
                                        // For a first chunk of 1000 bytes the array gets 1048576 +
                                        // 1000 slots, leaving room for later chunks without
                                        // copying.
                                        totalResponseBytes = new byte[this._responseBytesBufferDefaultSize + bytesCount];

                                        System.arraycopy(bytes, 0, totalResponseBytes, 0, bytesCount);
                                    }
                                    else
                                    {
                                        // A following 2000-byte chunk fits in the free slots and
                                        // is copied in place; the array grows by the chunk plus
                                        // another 1 MiB only when free space is not larger than
                                        // the chunk.
                                        if (totalResponseBytes.length - totalResponseBytesCount > bytesCount)
                                        {
                                            //如果已经分配的空间比需要放置新的bytes还大，则不需要重新分配
                                        }
                                        else
                                        {
                                            byte[] newTotalResponseBytes = new byte[totalResponseBytes.length + bytesCount + this._responseBytesBufferDefaultSize];

                                            System.arraycopy(totalResponseBytes, 0, newTotalResponseBytes, 0, totalResponseBytesCount);

                                            totalResponseBytes = newTotalResponseBytes;
                                        }

                                        System.arraycopy(bytes, 0, totalResponseBytes, totalResponseBytesCount, bytesCount);
                                    }

                                    totalResponseBytesCount += bytesCount;
                                }
                            }

                            // Trimmed to the exact count so the response carries no slack; if no
                            // chunk was accepted, the array stays null.
                            if (totalResponseBytes != null && totalResponseBytes.length > totalResponseBytesCount)
                            {
                                byte[] newTotalResponseBytes = new byte[totalResponseBytesCount];

                                System.arraycopy(totalResponseBytes, 0, newTotalResponseBytes, 0, totalResponseBytesCount);

                                totalResponseBytes = newTotalResponseBytes;
                            }

                            // A transfer stopped by disconnect ends finished and returns no
                            // response, even if some bytes were read.
                            if (this._needBreakFromConnection)
                            {
                                this.connectionState = kConnectionState.finished;
                            }
                            else
                            {
                                this.connectionState = kConnectionState.completed;

                                response = new GSBaseHTTPResponse(this._httpURLConnection, 1.0f, totalResponseBytes);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A read error leaves the state at progress, which the check after the
                        // outer try turns into failed or finished.
                        GSBaseLog.error("GSBaseHTTPConnector读取Response错误:\n" + e.toString());
                    }
                    finally
                    {
                        if (responseStream != null)
                        {
                            responseStream.close();
                        }

                        if (this._httpURLConnection != null)
                        {
                            this._httpURLConnection = null;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Earlier failures land here with no response, including a POST write error rethrown
            // above.
            response = null;

            GSBaseLog.error("GSBaseHTTPConnector获取数据失败:\nURL:" + this._requestURL + "\n" + e.toString());
        }

        // For example, a read error after disconnect maps to finished, and one without it maps to
        // failed.
        if (this.connectionState != kConnectionState.completed)
        {
            this.connectionState = this.didGetFinalConnectionStateFromLastConnectionState(this.connectionState);
        }

        // The handler is told before _connectionThread is cleared, so a connect that reaches the
        // busy check before the next line is still answered connectorIsBusying.
        this.didRecieveResponseFinishedWithConnectionState(this.connectionState, response, true);

        this._connectionThread = null;
    }

    /**
     * Synchronized, so the busy check and the storing of request fields happen together. In sync
     * mode the whole transfer, including the handler message, runs inside this call under this
     * object's lock.
     */
    protected synchronized void connect(final String requestURL, final kRequestMethod requestMethod, final byte[] postParamBytes, final GLHandler handler, final boolean useAsyncMode)
    {
        if (this._connectionThread != null)
        {
            if (handler != null)
            {
                Message msg = new Message();

                msg.what = kConnectionState.connectorIsBusying.value();

                handler.sendMessageInAnyMode(msg);
            }
        }
        else
        {
            this._requestURL = requestURL;
            this._requestMethod = requestMethod;
            this._postParamBytes = postParamBytes;
            this._connectionCallBackHandler = handler;
            this._useAsyncMode = useAsyncMode;

            // Cleared here so that a disconnect aimed at an earlier request does not cancel this
            // one.
            this._needBreakFromConnection = false;

            if (this._useAsyncMode)
            {
                this._connectionThread = new Thread() {
                    @Override
                    public void run()
                    {
                        connectCore();
                    }
                };

                // The thread is already recorded, so connect calls made from here on see the
                // connector as busy.
                this.didInitialConnectionThreadProperties(this._connectionThread);

                this._connectionThread.start();
            }
            else
            {
                this._connectionThread = null;

                this.connectCore();
            }
        }
    }

    /**
     * Only raises the flag; the transfer stops once its current read returns. In sync mode this
     * call waits for the lock, which connect holds until the transfer ends.
     */
    public synchronized void disconnect()
    {
        this._needBreakFromConnection = true;
    }

    public void getToURLWithHandler(final String requestURL, final GLHandler handler, final boolean useAsyncMode)
    {
        this.connect(requestURL, kRequestMethod.get, null, handler, useAsyncMode);
    }

    public void postToURLWithHandler(final String requestURL, final byte[] postParamBytes, final GLHandler handler, final boolean useAsyncMode)
    {
        this.connect(requestURL, kRequestMethod.post, postParamBytes, handler, useAsyncMode);
    }

    /**
     * A null or empty string, or an encoding error, sends the POST with no body.
     */
    public void postToURLWithHandler(final String requestURL, final String postParamString, final GLHandler handler, final boolean useAsyncMode)
    {
        byte[] postParamBytes = null;

        if (postParamString != null && postParamString.length() > 0)
        {
            try
            {
                postParamBytes = postParamString.getBytes("UTF-8");
            }
            catch (Exception e)
            {
                postParamBytes = null;

                GSBaseLog.error("GSBaseHTTPConnector转换Post参数时发生错误:\n" + e.toString());
            }
        }

        this.connect(requestURL, kRequestMethod.post, postParamBytes, handler, useAsyncMode);
    }

    protected synchronized void didInitialConnectionThreadProperties(Thread connectionThread)
    {

    }

    protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection)
    {

    }

    /**
     * Called once per chunk on the transfer thread; by default the chunk passes through unchanged.
     */
    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection httpURLConnection, GSBaseValidBytes validResponseBytes)
    {
        return validResponseBytes;
    }

    /**
     * connectCore passes true; obj is null unless the state is completed.
     */
    protected synchronized void didRecieveResponseFinishedWithConnectionState(kConnectionState connectionState, GSBaseHTTPResponse response, boolean needMessageToHandler)
    {
        if (needMessageToHandler && this._connectionCallBackHandler != null)
        {
            Message msg = new Message();

            msg.what = connectionState.value();

            msg.obj = response;

            this._connectionCallBackHandler.sendMessageInAnyMode(msg);
        }
    }

    /**
     * completed stays completed; otherwise a raised disconnect flag gives finished, and anything
     * else gives failed.
     */
    protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState lastConnectionState)
    {
        kConnectionState finalConnectionState = kConnectionState.failed;

        if (lastConnectionState == kConnectionState.completed)
        {
            finalConnectionState = kConnectionState.completed;
        }
        else
        {
            if (this._needBreakFromConnection)
            {
                finalConnectionState = kConnectionState.finished;
            }
        }

        return finalConnectionState;
    }

}
