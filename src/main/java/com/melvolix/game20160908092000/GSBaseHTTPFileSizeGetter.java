/*
 * Gets the size of a remote file with a HEAD request and reports it to the caller's handler as a
 * Long in message.obj. An internal handler receives the connector's state messages on both the
 * queued and the direct delivery path and passes each one to didConnectionHandleMessage. That
 * method turns each end state into a size message. A size of 0 stands for an empty URL, a busy or
 * failed connection, an unknown state, or a completed response with no length.
 */
package com.melvolix.game20160908092000;

import android.os.Message;

/*
用于获取远程文件的文件大小
*/
public class GSBaseHTTPFileSizeGetter extends GSBaseHTTPConnector {
    protected GLHandler _fileSizeHandler = null;
    protected GLHandler _connectionHandler = null;

    /**
     * @注释 以HEAD请求获取文件大小，结果以Long放入message.obj回调
     */
    public void getFileSizeFromURLWithHandler(String fileURL, GLHandler callBackHandler, boolean isNotifyAsynchronousToHandler) {
        // A null or empty URL is answered with 0 at once, and no connection is made.
        if (fileURL == null || fileURL.length() < 1) {
            if (callBackHandler != null) {
                Message message = new Message();
                message.obj = new Long(0);
                callBackHandler.sendMessageInAnyMode(message);
            }
            return;
        }
        _fileSizeHandler = callBackHandler;
        // A new relay handler is made on each call, and each of its overrides forwards to
        // didConnectionHandleMessage.
        _connectionHandler = new GLHandler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                didConnectionHandleMessage(msg);
            }

            @Override
            public void didHandleDirectMessage(Message msg) {
                super.didHandleDirectMessage(msg);
                didConnectionHandleMessage(msg);
            }
        };
        super.connect(fileURL, kRequestMethod.head, null, _connectionHandler, isNotifyAsynchronousToHandler);
    }

    protected void didConnectionHandleMessage(Message message) {
        kConnectionState connectionState = kConnectionState.valueOf(message.what);
        GSBaseHTTPResponse response = null;
        if (message.obj != null && message.obj instanceof GSBaseHTTPResponse) {
            response = (GSBaseHTTPResponse) message.obj;
        }
        // States not listed here, such as progress, produce no message for the caller.
        switch (connectionState) {
            case connectorIsBusying:
            case completed:
            case failed:
            case unknown: {
                long fileSize = 0;
                // Only a completed state with a response gives a real size. Every other listed
                // state reports 0.
                if (connectionState == kConnectionState.completed && response != null) {
                    fileSize = response.getContentLength();
                }
                if (_fileSizeHandler != null) {
                    Message tmpMessage = new Message();
                    tmpMessage.obj = new Long(fileSize);
                    _fileSizeHandler.sendMessageInAnyMode(tmpMessage);
                }
                break;
            }

        }
    }

}
