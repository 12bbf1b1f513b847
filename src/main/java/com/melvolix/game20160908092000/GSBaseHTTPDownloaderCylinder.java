/*
 * Saves an HTTP download into a local file and records its progress in a header record written
 * into that same file, so an interrupted download can resume with a Range request.
 * downloadFromURLWithHandler does one of three things: it reports busy, it finishes at once when
 * nothing is left to fetch, or it starts a GET through the parent connector. Before the connection
 * opens, didHTTPURLConnectionWillConnect notes the start time and starting byte count and sets the
 * range. Each chunk then goes through didProcessBytesRecivedFromServer, which opens the file on
 * first use, writes the chunk, updates the header and posts progress. The file handle is closed by
 * disconnect or when the final state is handled.
 */
package com.melvolix.game20160908092000;

import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Date;

/*
提供HTTP下载文件功能，提供文件断点续传功能，可通过过程监听及最终结果。
*/
public class GSBaseHTTPDownloaderCylinder extends GSBaseHTTPConnector {
    protected String _objectFilePath = null;
    protected GSBaseHTTPDownloadFileHeaderInfo _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
    /**
     * Start time in milliseconds and bytes already downloaded when the connection is about to
     * open; both are set in didHTTPURLConnectionWillConnect.
     */
    protected long _downloadBeginTicket = 0;
    protected long _downloadBeginBytesDownloaded = 0;
    protected File _objectFile = null;
    /**
     * Opened lazily on the first chunk and set back to null whenever it is closed, so null means
     * no file is open.
     */
    protected RandomAccessFile _objectFileOperator = null;

    /**
     * 通过HTTP协议下载文件
     *
     * @param fileURL                       文件地址
     * @param filePath                      存入文件路径
     * @param fileDownloadFileHeaderInfo    原下载文件包含的头文件信息（可为null）
     * @param callBackHandler               回调handler
     * @param isNotifyAsynchronousToHandler 是否异步
     */
    public synchronized void downloadFromURLWithHandler(String fileURL, String filePath, GSBaseHTTPDownloadFileHeaderInfo fileDownloadFileHeaderInfo, GLHandler callBackHandler, boolean isNotifyAsynchronousToHandler) {
        // While a connection thread exists, nothing from this request is stored, so the running
        // download keeps its path and header record.
        if (_connectionThread != null) {//连接线程运行中，通知忙碌
            //通知回调
            if (callBackHandler != null) {
                Message message = new Message();
                message.what = kConnectionState.connectorIsBusying.value();
                callBackHandler.sendMessageInAnyMode(message);
            }
        } else {
            _objectFilePath = filePath;
            // Keeps the caller's object itself, so the byte counts it holds are updated in place
            // as chunks are written.
            _downloadFileHeaderInfo = fileDownloadFileHeaderInfo;
            if (_downloadFileHeaderInfo == null) {
                _downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo();
            }
            if (_downloadFileHeaderInfo.isNeedDownloaded()) {
                super.getToURLWithHandler(fileURL, callBackHandler, isNotifyAsynchronousToHandler);
            } else {
                // Nothing left to fetch: finish as completed right away with no connection and no
                // response, with a message to the handler.
                connectionState = kConnectionState.completed;
                didRecieveResponseFinishedWithConnectionState(kConnectionState.completed, null, true);
            }
        }
    }

    /**
     * Saves the current position, writes the header at headerBeginByteIndex, then seeks back so
     * the next content write continues where it stopped. Errors are only logged, so a failed
     * header write does not stop the download.
     */
    public void didWriteObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile fileOperator) {
        if (fileOperator != null) {
            try {
                long curPointer = fileOperator.getFilePointer();
                fileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
                _downloadFileHeaderInfo.headInfoToFileWithFileOperator(fileOperator);
                fileOperator.seek(curPointer);
            } catch (Exception ex) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 标记文件下载信息失败:\n" + ex.toString());
            }
        }
    }

    /**
     * Replaces the whole header record with one read from the file. The seek uses
     * headerBeginByteIndex from the record being replaced.
     */
    public void didReadObjectFileDownloadInfoHeaderWithFileOperator(RandomAccessFile fileOperator) {
        if (fileOperator != null) {
            try {
                long curPointer = fileOperator.getFilePointer();
                fileOperator.seek(_downloadFileHeaderInfo.headerBeginByteIndex);
                _downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(fileOperator);
                fileOperator.seek(curPointer);
            } catch (Exception ex) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 获取文件下载信息失败:\n" + ex.toString());
            }
        }
    }

    /**
     * Only a progress value is sent here, with no content bytes, and nothing is sent when no
     * callback handler is set.
     */
    public synchronized void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo) {
        if (downloadFileHeaderInfo != null) {
            if (_connectionCallBackHandler != null) {
                Message message = new Message();
                GSBaseHTTPResponse obj = new GSBaseHTTPResponse(_httpURLConnection, downloadFileHeaderInfo.getDownloadProgress(), null);
                message.what = kConnectionState.progress.value();
                message.obj = obj;
                _connectionCallBackHandler.sendMessageInAnyMode(message);
            }
        }
    }

    @Override
    protected synchronized void didInitialConnectionThreadProperties(Thread connectionThread) {
        super.didInitialConnectionThreadProperties(connectionThread);
        if (connectionThread != null) {
            // Lowers only the download thread's priority, after the parent has set its own
            // properties.
            connectionThread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    /**
     * @注释 当请求连接前触发此方法
     */
    @Override
    protected synchronized void didHTTPURLConnectionWillConnect(HttpURLConnection httpURLConnection) {
        if (httpURLConnection != null) {
            _downloadBeginTicket = new Date().getTime();
            _downloadBeginBytesDownloaded = _downloadFileHeaderInfo.downloadBytesCountDownloaded;
            // When no bytes are counted as needed, no Range header is sent and the server returns
            // the whole body.
            if (_downloadFileHeaderInfo.getBytesCountNeedDownloaded() > 0) {
                String rangesStr = null;
                long fromBytes = _downloadFileHeaderInfo.getDownloadNextByteIndex();
                long endBytes = _downloadFileHeaderInfo.getDownloadEndByteIndex();
                // When the next index has passed the end index, "bytes=-0" is sent instead of an
                // inverted range such as "bytes=100-50". One byte left gives "bytes=4095-4095".
                if (fromBytes > endBytes) {
                    rangesStr = "bytes=-0";
                } else {
                    rangesStr = "bytes=" + String.valueOf(fromBytes) + "-" + String.valueOf(endBytes);
                }
                // HTTP header names are case-insensitive, so the lower-case name is accepted.
                httpURLConnection.setRequestProperty("range", rangesStr);
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            // The parent disconnects first and the file is closed afterwards. An exception from
            // either step is logged, not thrown.
            super.disconnect();
            if (_objectFileOperator != null) {
                _objectFileOperator.close();
                _objectFileOperator = null;
            }
        } catch (Exception e) {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 断开连接时发生错误:\n" + e.toString());
        }
    }

    /**
     * @param httpURLConnection  当前连接
     * @param fileBytesCanDealed 文件数据源
     * @return null
     * @注释 处理数据丢过来的字节
     */
    @Override
    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection httpURLConnection, GSBaseValidBytes fileBytesCanDealed) {
        try {
            if (_objectFileOperator == null) {
                _objectFile = new File(_objectFilePath);
                if (!_objectFile.exists()) {
                    // The parent folder is the part of the path before the last separator. It is
                    // created with all missing ancestors before the empty file is made.
                    String superFolderPath = _objectFilePath.substring(0, _objectFilePath.lastIndexOf(File.separator));
                    File superFolder = new File(superFolderPath);
                    if (superFolder != null) {
                        if (!superFolder.exists()) {
                            superFolder.mkdirs();
                        }
                    }
                    _objectFile.createNewFile();
                }
                // A total of zero is treated as unknown, so it is filled once from the first
                // response's length.
                if (_downloadFileHeaderInfo.downloadBytesCountTotal == 0) {
                    long tmpTotalBytes = httpURLConnection.getContentLength();
                    if (tmpTotalBytes == -1) {
                        String tmpContentLength = httpURLConnection.getHeaderField("Content-Length");
                        tmpTotalBytes = Long.parseLong(tmpContentLength);
                    }
                    _downloadFileHeaderInfo.downloadBytesCountTotal = tmpTotalBytes;
                }
                // In "rwd" mode, every change to the file content is written synchronously to
                // storage.
                _objectFileOperator = new RandomAccessFile(_objectFile, "rwd");
                // 文件尚未包含下载内容时先写入头信息
                if (_objectFile.length() <= GSBaseHTTPDownloadFileHeaderInfo.kBytesCount) {
                    didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
                }
                // Moves to the next content position given by the header record, so a resumed
                // download writes after the bytes already on disk.
                _objectFileOperator.seek(_downloadFileHeaderInfo.getFileNextByteIndexNeedDownloaded());
            }
            int dataLen = fileBytesCanDealed.validBytesCount;
            // Trims the chunk so the count never passes the total. For example, with a total of
            // 1000, 900 downloaded and a 4096-byte chunk, only 100 bytes are written.
            if ((_downloadFileHeaderInfo.downloadBytesCountDownloaded + dataLen) > _downloadFileHeaderInfo.downloadBytesCountTotal) {
                dataLen = (int) (_downloadFileHeaderInfo.downloadBytesCountTotal - _downloadFileHeaderInfo.downloadBytesCountDownloaded);
            }
            byte[] writedBytes = new byte[dataLen];
            System.arraycopy(fileBytesCanDealed.bytes, 0, writedBytes, 0, dataLen);
            _objectFileOperator.write(writedBytes);
            _downloadFileHeaderInfo.addBytesCountDownloaded(dataLen);
            // On reaching the total, disconnect closes the file without rewriting the header.
            // Otherwise the header is rewritten after every chunk, so an interruption leaves the
            // latest count on disk.
            if (_downloadFileHeaderInfo.downloadBytesCountDownloaded >= _downloadFileHeaderInfo.downloadBytesCountTotal) {
                disconnect();
            } else {
                didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);
            }
            didUpdateDownloadProgress(_downloadFileHeaderInfo);
        } catch (Exception ex) {
            GSBaseLog.error("GSBaseHTTPDownloaderCylinder 写入文件失败:\n" + ex.toString());
            // 数据没有写入文件，本次下载失败，不能丢掉这段数据继续下载
            throw new RuntimeException(ex);
        }
        return null;
    }

    @Override
    protected synchronized kConnectionState didGetFinalConnectionStateFromLastConnectionState(kConnectionState connectionState) {
        // A finished connection becomes completed only when the header record says nothing is left
        // to fetch. A connection that ends at 900 of 1000 bytes stays finished.
        return super.didGetFinalConnectionStateFromLastConnectionState((connectionState == kConnectionState.finished && _downloadFileHeaderInfo.isNeedDownloaded() == false ? kConnectionState.completed : connectionState));
    }

    @Override
    protected synchronized void didRecieveResponseFinishedWithConnectionState(kConnectionState connectionState, GSBaseHTTPResponse response, boolean needMessageToHandler) {
        // The file is closed before the parent handles the final state. This holds even for the
        // immediate completion, where the handle is already null.
        if (_objectFileOperator != null) {
            try {
                _objectFileOperator.close();
                _objectFileOperator = null;
            } catch (Exception e) {
                GSBaseLog.error("GSBaseHTTPDownloaderCylinder 关闭文件失败:\n" + e.toString());
            }
        }
        super.didRecieveResponseFinishedWithConnectionState(connectionState, response, needMessageToHandler);
    }

}
