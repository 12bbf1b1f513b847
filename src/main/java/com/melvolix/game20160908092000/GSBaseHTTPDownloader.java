/*
 * Downloads one HTTP resource into a cache file that carries the ".gsdownload" suffix, optionally
 * splitting it into several parts that are fetched by extra downloader cylinders and each preceded
 * by a header inside that file. A download call first tries to resume: it reads the chain of part
 * headers from an existing cache file and restarts one child cylinder per extra header. On a fresh
 * async download, the first received chunk gives the content length, and from it the file is
 * pre-sized and the extra part cylinders are created. Child messages reach this object through a
 * shared handler, which merges progress and completion across all parts. When every part is
 * completed, the part data is packed to the front of the file, the headers are cut off and the
 * suffix is removed.
 */
package com.melvolix.game20160908092000;

import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * 下载HTTP数据并存到文件的类
 */
public class GSBaseHTTPDownloader extends GSBaseHTTPDownloaderCylinder {
    //=======================================定义常量=================================================
    public final String kCacheFileExName = ".gsdownload";//缓存文件名称扩展
    //=======================================定义变量=================================================
    protected boolean _isFirstProcessBytesRecivedFromServer = true;
    /**
     * Extra part cylinders, filled either while resuming from the cache file headers or on the
     * first received chunk; progress summing, stopping, the completion check and the packing order
     * all read this list.
     */
    protected ArrayList<GSBaseHTTPDownloaderCylinder> _otherDownloaderCylinders = null;//其它下载数据分区，不包含自己的下载，该功能只用于多线通知断点下载
    /**
     * Shared handler for every child cylinder; it forwards each message to
     * didOtherDownloaderCylindersHandleMessage and is recreated on each download call.
     */
    protected GLHandler _otherDownloaderCylindersHandler = null;//其它下载数据分区的回调消息
    /**
     * Upper bound for the split; the real count also depends on the content length compared with
     * the buffer size.
     */
    public int maxCylindersCount = 5;//最大下载线数

    //=======================================定义方法=================================================

    public GSBaseHTTPDownloader() {
        super();
        // 10 * 1024 * 1024 + 1 = 10,485,761 bytes; this value is both the per-part unit when
        // choosing how many parts to use and the size of the copy buffer used when packing the
        // finished file.
        _responseBytesBufferDefaultSize = 10 * 1024 * 1024 + 1;
    }

    /**
     * 下载文件
     *
     * @param urlString      url地址
     * @param saveToFilePath 存到文件路径
     */
    public synchronized void downloadFromURLWithHandler(String urlString, String saveToFilePath, long objectFileBytesCountNeedDownloaded, final GLHandler connectionCallBackHandler, boolean useAsyncMode) {
        //1、确保文件路径有效
        if (saveToFilePath == null || saveToFilePath.length() < 1) {
            // An empty or missing target path is reported as failed and nothing is downloaded.
            if (connectionCallBackHandler != null) {
                Message msg = new Message();
                msg.what = kConnectionState.failed.value();
                connectionCallBackHandler.sendMessageInAnyMode(msg);
            }
            return;
        }
        //2、确保路径文件是有效的
        File objectFile = new File(saveToFilePath);
        // If the final file already exists with exactly the expected length, completed is reported
        // without any network access; an expected count of 0 with an existing empty file also
        // counts as complete.
        if ((objectFile != null) && objectFile.exists() && objectFile.isFile() && (objectFile.length() == objectFileBytesCountNeedDownloaded)) {
            if (connectionCallBackHandler != null) {
                Message msg = new Message();
                msg.what = kConnectionState.completed.value();
                connectionCallBackHandler.sendMessageInAnyMode(msg);
            }
            return;
        }
        //3、确保下载组件有效-路径文件是可以连接的
        if (_connectionThread != null) {
            if (connectionCallBackHandler != null) {
                Message msg = new Message();
                msg.what = kConnectionState.connectorIsBusying.value();
                connectionCallBackHandler.sendMessageInAnyMode(msg);
            }
            return;
        }

        //4、必须先执行一条线程的下载
        _useAsyncMode = useAsyncMode;
        _otherDownloaderCylindersHandler = new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                super.didHandleDirectMessage(msg);
                didOtherDownloaderCylindersHandleMessage(msg);
            }
        };
        //应该判断文件是否存在来决定是否断点续传
        String objectFilePath = saveToFilePath;
        // A path that already ends with the suffix is used as the cache path unchanged.
        if (!objectFilePath.endsWith(kCacheFileExName)) {//不是以.gsdownload结尾文件，表示是新下载文件，应重能文件路径尾部加上缓存文件扩展名
            objectFilePath += kCacheFileExName;
        }
        GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo = null;
        File objectCacheFile = new File(objectFilePath);//实际存到文件缓存路径
        // Resuming is only attempted when the cache file exists and is not empty.
        if ((objectCacheFile != null) && objectCacheFile.exists() && (objectCacheFile.length() > 0)) {
            try {
                RandomAccessFile objectFileOperator = new RandomAccessFile(objectCacheFile, "rwd");//对象文件操作器
                if (objectFileOperator != null) {
                    // A fresh RandomAccessFile starts at offset 0, so this reads the first part's
                    // header.
                    downloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(objectFileOperator);
                    if (downloadFileHeaderInfo != null) {//启动下载宗线，为定下载数据以准备送额外的线程
                        ArrayList<GSBaseHTTPDownloadFileHeaderInfo> otherDownloadFileHeaderInfos = new ArrayList<GSBaseHTTPDownloadFileHeaderInfo>();
                        long fileBytesCount = objectFileOperator.length();
                        // The header walk only runs when this object's own _downloadFileHeaderInfo
                        // field is non-null at this point.
                        GSBaseHTTPDownloadFileHeaderInfo lastDownloadFileHeaderInfo = _downloadFileHeaderInfo;
                        long filePartBeginByteIndex = downloadFileHeaderInfo.getFileNextPartBeginByteIndex();
                        // Each header yields the file offset of the next part; the walk stops once
                        // that offset reaches the end of the file.
                        while ((lastDownloadFileHeaderInfo != null) && (filePartBeginByteIndex < fileBytesCount)) {
                            objectFileOperator.seek(filePartBeginByteIndex);
                            lastDownloadFileHeaderInfo = GSBaseHTTPDownloadFileHeaderInfo.headInfoFromFileWithFileOperator(objectFileOperator);//记住：执行完该句后文件指针已改变，已经驻留在该文件部分缓存区的实际数据开始字节索引处
                            // If any later header can't be read, all the extra parts are
                            // discarded, but the first header is still used, so only the first
                            // part resumes.
                            if (lastDownloadFileHeaderInfo == null) {//如果无法获取任何部分，那么整个文件也就不可用了
                                otherDownloadFileHeaderInfos.clear();
                                otherDownloadFileHeaderInfos = null;
                                break;
                            }
                            otherDownloadFileHeaderInfos.add(lastDownloadFileHeaderInfo);
                            filePartBeginByteIndex = lastDownloadFileHeaderInfo.getFileNextPartBeginByteIndex();
                        }
                        // The reader is closed before any part download is started on the same
                        // file.
                        objectFileOperator.close();
                        if (otherDownloadFileHeaderInfos != null && otherDownloadFileHeaderInfos.size() > 0) {//向其它线程分发任务
                            // In sync mode with extra parts present, the first header is dropped
                            // as well, so null is passed on instead of resume info.
                            if (!useAsyncMode) {//如果非异步下载模式，就不应该启动额外的线程
                                downloadFileHeaderInfo = null;
                            } else {
                                if (_otherDownloaderCylinders == null) {
                                    _otherDownloaderCylinders = new ArrayList<GSBaseHTTPDownloaderCylinder>();
                                }
                                for (GSBaseHTTPDownloadFileHeaderInfo otherDownloadFileHeaderInfo : otherDownloadFileHeaderInfos) {
                                    GSBaseHTTPDownloaderCylinder downloaderCylinder = new GSBaseHTTPDownloaderCylinder();
                                    _otherDownloaderCylinders.add(downloaderCylinder);
                                    // Each child gets the cache path, its own header and the
                                    // shared handler, and always runs with the async flag false.
                                    downloaderCylinder.downloadFromURLWithHandler(urlString, objectFilePath, otherDownloadFileHeaderInfo, _otherDownloaderCylindersHandler, false);//该个下载器与频繁回调进度相关，利用回调控制回传
                                }
                            }
                        }

                    }
                }
            } catch (Exception exception) {
                // Any I/O error while reading headers leaves the download without resume info.
                downloadFileHeaderInfo = null;
            }
        }
        // Hands the cache path and the first header (or null) to the superclass overload, which
        // performs this object's own part.
        downloadFromURLWithHandler(urlString, objectFilePath, downloadFileHeaderInfo, connectionCallBackHandler, _useAsyncMode);
    }

    public void stopDownload() {
        // Stops this object's own connection first, then each child cylinder in list order.
        disconnect();
        if (_otherDownloaderCylinders != null && _otherDownloaderCylinders.size() > 0) {
            for (GSBaseHTTPDownloaderCylinder otherDownloaderCylinder : _otherDownloaderCylinders) {
                otherDownloaderCylinder.disconnect();
            }
        }
    }

    /**
     * 其它普通数据下载
     */
    protected void didOtherDownloaderCylindersHandleMessage(Message msg) {
        if (msg != null) {
            // The response is only taken when msg.obj really is a GSBaseHTTPResponse; otherwise
            // null is passed on.
            kConnectionState msgState = kConnectionState.valueOf(msg.what);
            GSBaseHTTPResponse response = null;
            if ((msg.obj != null) && (msg.obj instanceof GSBaseHTTPResponse)) {
                response = (GSBaseHTTPResponse) msg.obj;
            }
            switch (msgState) {
                case progress:
                    // Passing null makes the progress be rebuilt from this object's header plus
                    // every child's header, not from the reporting child alone.
                    didUpdateDownloadProgress(null);//进度是送给自己处理的，因为自己含有所有的进度信息
                    break;
                case connectorIsBusying://连接器忙碌，不可用
                case completed:
                case failed:
                case unknown://未知状态
                    // A terminal child state only triggers a re-check here; the combined result is
                    // worked out from each cylinder's connectionState, not from msgState.
                    didRecieveResponseFinishedWithConnectionState(msgState, response, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 在读取一批二进制流之后，也许需要处理，子类可重载该方法对从服务器获取的二进制流进行后处理
     *
     * @param connection       连接对象句柄
     * @param responseBytesBuf 获取到的二进制缓存流
     * @return 作为返回值的二级制流
     */
    @Override
    protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection connection, GSBaseValidBytes responseBytesBuf) {
        // The superclass writes the chunk first; the split decision comes after it because only
        // now is the content length known from the connection.
        responseBytesBuf = super.didProcessBytesRecivedFromServer(connection, responseBytesBuf);//获取数据，并写到文件
        try {
            if (_isFirstProcessBytesRecivedFromServer) {
                _isFirstProcessBytesRecivedFromServer = false;
                // No split when children already exist (a resumed download) or when running in
                // sync mode.
                if ((_otherDownloaderCylinders == null) && _useAsyncMode) {//如果第一次不是用异步模式，那么就不应该分线程下载
                    long objectFileBytesCountNeedDownloaded = connection.getContentLength();//当前有效的文件大小
                    int cylindersCountNeeded = maxCylindersCount;//上限
                    // Example: a content length of 30,000,000 gives 5×10,485,761 > 30M, then 4 and
                    // 3 still exceed it, and 2×10,485,761 = 20,971,522 ≤ 30M, so 2 parts are used.
                    while ((cylindersCountNeeded >= 1) && (cylindersCountNeeded * _responseBytesBufferDefaultSize > objectFileBytesCountNeedDownloaded)) {//以阅读缓存直接为标准计算下载个数cylindersCountNeeded
                        cylindersCountNeeded--;
                    }
                    // A body smaller than one buffer, or a length of -1 when it is unknown, drives
                    // the count to 0; with assertions off the extra count becomes -1 and no split
                    // happens.
                    assert cylindersCountNeeded >= 1;

                    int cylindersCountOtherNeeded = cylindersCountNeeded - 1;//其它线程数
                    if ((cylindersCountOtherNeeded > 0) && (_objectFileOperator != null))//有其它分区需求，且当前具备分区条件-文件存在且已打开
                    {
                        assert cylindersCountNeeded > 1;
                        // Example: 30,000,001 / 2 gives 15,000,000 per part, and the one leftover
                        // byte is later assigned to the last part.
                        long defaultFilePartBytesCount = objectFileBytesCountNeedDownloaded / cylindersCountNeeded;//默认文件分割大小，不包含最后一个分区，北通常情况下，最后一个分区会比默认文件分区大一点点
                        {//创建一个足够容纳站位文件头的空间,在这里必须首先处理这个，不然别的回调线程可能会出现冲撞，这种方法虽然会调整文件大小，但是多扩张几次之后就正常了，毕竟会有文件指针移动，除非设置驱器的就空间，这就起不到文件缓存态作用
                            // The file must hold the whole body plus one header for each part, so
                            // every part's region exists before any child writes into it.
                            long cacheFileBytesCount = objectFileBytesCountNeedDownloaded + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount * cylindersCountNeeded;//每个分区的文件头占32字节
                            long lastFilePointer = _objectFileOperator.getFilePointer();//记住当前操作文件指针
                            _objectFileOperator.setLength(cacheFileBytesCount);
                            // Restoring the pointer lets the superclass keep writing this object's
                            // own data where it left off.
                            _objectFileOperator.seek(lastFilePointer);//还原当前数据操作的文件位置
                        }
                        //创建额外线程，用于修复处理
                        _downloadFileHeaderInfo.downloadBytesCountTotal = defaultFilePartBytesCount;
                        // The first part's header now records the reduced size, which later gives
                        // the offset of the next part's header when resuming.
                        didWriteObjectFileDownloadInfoHeaderWithFileOperator(_objectFileOperator);//文件头记下分割后的大小，续传时据此找到其它分区
                        if (_downloadFileHeaderInfo.downloadBytesCountDownloaded >= _downloadFileHeaderInfo.downloadBytesCountTotal) {//其实文件保安是存在和可读写的，应该不必做这个，如果出现对应的情况，发现了，应该是文件已经验证存在
                            // If the data already received covers the shrunken first part, this
                            // object's own connection ends here.
                            disconnect();//当前线程结束
                        }
                        GSBaseHTTPDownloadFileHeaderInfo otherCylinderDownloadFileHeaderInfo = _downloadFileHeaderInfo;
                        for (int otherCylinderIndex = 0; otherCylinderIndex < cylindersCountOtherNeeded; otherCylinderIndex++) {
                            // Each new header is chained from the previous one: its file position
                            // is the previous part's next-part offset and its download range
                            // starts one byte past the previous part's end.
                            otherCylinderDownloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo(otherCylinderDownloadFileHeaderInfo.getFileNextPartBeginByteIndex(), otherCylinderDownloadFileHeaderInfo.getDownloadEndByteIndex() + 1, defaultFilePartBytesCount, 0);
                            if (((otherCylinderIndex + 1) == cylindersCountOtherNeeded) || (otherCylinderDownloadFileHeaderInfo.getDownloadEndByteIndex() >= objectFileBytesCountNeedDownloaded)) {
                                // The last part, or any part reaching past the body, takes the
                                // rest of the body, so the remainder of the integer division is
                                // never lost.
                                otherCylinderDownloadFileHeaderInfo.downloadBytesCountTotal = objectFileBytesCountNeedDownloaded - otherCylinderDownloadFileHeaderInfo.downloadBeginByteIndex;//最后一个线程，记住当前操作的下载字节处引，加上要下载的字节数就是最后一个字节索引-数据总大小
                            }
                            GSBaseHTTPDownloaderCylinder downloaderCylinder = new GSBaseHTTPDownloaderCylinder();
                            if (_otherDownloaderCylinders == null)//必须在这里初始化 -确保这个是当前线程
                            {
                                _otherDownloaderCylinders = new ArrayList<GSBaseHTTPDownloaderCylinder>();
                            }
                            _otherDownloaderCylinders.add(downloaderCylinder);
                            // _requestURL and _objectFilePath are the values the superclass set
                            // for this object's own download, so the children write into the same
                            // cache file.
                            downloaderCylinder.downloadFromURLWithHandler(_requestURL, _objectFilePath, otherCylinderDownloadFileHeaderInfo, _otherDownloaderCylindersHandler, false);//该个下载器与频繁回调进度相关，利用回调控制回传

                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed split is only logged; the chunk is still returned so this object's own
            // download goes on.
            GSBaseLog.log("GSBaseHTTPDownloader根据下载文件大小创建基本下载信息失败:\n" + e.toString());
        }
        return responseBytesBuf;
    }

    /**
     * 回调下载进度。这个多线程模式下，这个会被多次调用，这样一来，就存在多了同时访问资源和数据更改的问题
     *
     * @param downloadFileHeaderInfo 下载信息，为空时使用自身的下载信息
     */
    @Override
    public synchronized void didUpdateDownloadProgress(GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo) {
        if (downloadFileHeaderInfo == null) {
            // A null argument means this object's own header is used as the starting point for the
            // sums.
            downloadFileHeaderInfo = _downloadFileHeaderInfo;
        }
        long downloadBytesCountTotal = downloadFileHeaderInfo.downloadBytesCountTotal;
        long downloadBytesCountDownloaded = downloadFileHeaderInfo.downloadBytesCountDownloaded;
        // Each extra cylinder adds the totals of its own header.
        if (_otherDownloaderCylinders != null && _otherDownloaderCylinders.size() > 0) {
            for (GSBaseHTTPDownloaderCylinder otherDownloaderCylinder : _otherDownloaderCylinders) {
                downloadBytesCountTotal += otherDownloaderCylinder._downloadFileHeaderInfo.downloadBytesCountTotal;
                downloadBytesCountDownloaded += otherDownloaderCylinder._downloadFileHeaderInfo.downloadBytesCountDownloaded;
            }
        }
        // Only the two counts matter in this synthetic header; for example, 5 MB of 15 MB here
        // plus 3 MB of 15 MB in a child is reported as 8 MB of 30 MB.
        GSBaseHTTPDownloadFileHeaderInfo downloadingFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo(0, 0, downloadBytesCountTotal, downloadBytesCountDownloaded);
        super.didUpdateDownloadProgress(downloadingFileHeaderInfo);

    }

    /**
     * 接收请求响应后，包含请求失败或成功，还包括中途取消的请求都会由这方法处理
     *
     * @param someOneConnectionState 下载结束状态
     * @param response               响应信息
     */
    @Override
    protected synchronized void didRecieveResponseFinishedWithConnectionState(kConnectionState someOneConnectionState, GSBaseHTTPResponse response, boolean messageToHandler) {
        // The state parameter is not used; this object's own connectionState decides the result.
        kConnectionState myConnectionState = connectionState;
        if ((myConnectionState == kConnectionState.finished) || (myConnectionState == kConnectionState.completed) || (myConnectionState == kConnectionState.failed)) {//当前自线程下载达到一定程度提供，不发出回调消息
            // The superclass is told not to message the handler, so the caller only ever hears the
            // combined state sent further below.
            super.didRecieveResponseFinishedWithConnectionState(myConnectionState, response, false);//这里不让下载完了，会擅自回传消息，自己线程的状态，要传给主线程去处理，因为可能存在另外的下载分区和本线程不处于同一状态，此时也不用应该马上回传结果
        }
        kConnectionState allCylinderConnectionState = myConnectionState;
        // The first child that is failed, or not yet completed, sets the combined state; for
        // example, own completed with a child still in progress yields that child's state, and
        // nothing is sent.
        if ((allCylinderConnectionState != kConnectionState.failed) && (_otherDownloaderCylinders != null) && (_otherDownloaderCylinders.size() > 0))
        {//当前下载未失败时，才去验证其他线程的状态
            for (GSBaseHTTPDownloaderCylinder downloaderCylinder : _otherDownloaderCylinders) {
                kConnectionState downloaderCylinderConnectionState = downloaderCylinder.connectionState;
                if (downloaderCylinderConnectionState == kConnectionState.failed)//只要有一个失败，整体就失败了
                {
                    allCylinderConnectionState = downloaderCylinderConnectionState;
                    break;
                } else if (downloaderCylinderConnectionState != kConnectionState.completed)//其它线程没有全部完成，整体就没有完成，，，
                {
                    allCylinderConnectionState = downloaderCylinderConnectionState;
                    break;
                }
            }
        }
        // Packing runs only when this object and every child are completed; an own state of
        // finished stays finished and skips packing.
        if (allCylinderConnectionState == kConnectionState.completed) {//仅当前线程完成了 -可以去除辅助文件信息
            //1、首先尝试去数据文件实体块信息到最前面
            //2、去掉文件额外信息
            try {
                File objectFile = new File(_objectFilePath);
                RandomAccessFile fileOperator = new RandomAccessFile(objectFile, "rwd");
                ArrayList<GSBaseHTTPDownloaderCylinder> downloaderCylinders = new ArrayList<GSBaseHTTPDownloaderCylinder>();
                // This part goes first and the children follow in creation order, which matches
                // their order in the file.
                downloaderCylinders.add(this);//cylinder线程优先处理，送靠前
                if (_otherDownloaderCylinders != null && _otherDownloaderCylinders.size() > 0) {
                    downloaderCylinders.addAll(_otherDownloaderCylinders);
                }
                if (downloaderCylinders != null && downloaderCylinders.size() > 0) {
                    //处理数据复制
                    byte[] bytesBuffer = new byte[_responseBytesBufferDefaultSize];
                    long currentObjectBeginByteIndex = 0;
                    for (GSBaseHTTPDownloaderCylinder downloaderCylinder : downloaderCylinders) {
                        GSBaseHTTPDownloadFileHeaderInfo downloadFileHeaderInfo = downloaderCylinder._downloadFileHeaderInfo;
                        if (downloadFileHeaderInfo != null) {
                            // Reading starts after the part's header, at its first data byte.
                            long currentSourceBeginByteIndex = downloadFileHeaderInfo.getFileBeginByteIndexForDownload();
                            fileOperator.seek(currentSourceBeginByteIndex);//从下载数据开始处读
                            long nextSourceBeginByteIndex = downloadFileHeaderInfo.getFileNextPartBeginByteIndex();
                            long bytesCountReaded = fileOperator.read(bytesBuffer);
                            while (bytesCountReaded > 0)//读复制数据
                            {
                                boolean isEndRead = false;
                                // Since headers are dropped, the write position stays at or before
                                // the read position, so each write only covers bytes already read
                                // into the buffer.
                                fileOperator.seek(currentObjectBeginByteIndex);//定位到要写入数据开始处
                                // A read that crosses into the next part is cut back; for example,
                                // at source 100 with 64 bytes read and the next part at 140, only
                                // 40 bytes are written and this part ends.
                                if ((currentSourceBeginByteIndex + bytesCountReaded) >= nextSourceBeginByteIndex) {
                                    bytesCountReaded = nextSourceBeginByteIndex - currentSourceBeginByteIndex;//这个读取量在缓存时已注意不会调整目的区域数据
                                    isEndRead = true;
                                }
                                if (bytesCountReaded > 0) {
                                    fileOperator.write(bytesBuffer, 0, (int) bytesCountReaded);
                                }
                                currentObjectBeginByteIndex += bytesCountReaded;
                                currentSourceBeginByteIndex += bytesCountReaded;
                                fileOperator.seek(currentSourceBeginByteIndex);
                                if (isEndRead) {
                                    break;
                                }
                                // A read returning -1 at the end of the file also ends this part's
                                // loop.
                                bytesCountReaded = fileOperator.read(bytesBuffer);
                            }
                        }
                    }
                    //去除无效的文件尾部
                    fileOperator.setLength(currentObjectBeginByteIndex);
                }

                fileOperator.close();
                String newFilePath = _objectFilePath;
                if (newFilePath.endsWith(kCacheFileExName)) {
                    // Removing the suffix gives the final target path, and the packed file is
                    // renamed to it.
                    newFilePath = newFilePath.substring(0, newFilePath.length() - kCacheFileExName.length());
                    File newFile = new File(newFilePath);
                    objectFile.renameTo(newFile);
                }
            } catch (Exception e) {
                // Any I/O error while packing turns the overall result into failed.
                allCylinderConnectionState = kConnectionState.failed;
                GSBaseLog.error("GSBaseHTTPDownloader移除下载信息失败:\n" + e.toString());
            }
        }
        // Only completed or failed is sent to the caller's handler; any other combined state stays
        // silent until a later call.
        if ((allCylinderConnectionState == kConnectionState.completed) || (allCylinderConnectionState == kConnectionState.failed))//只要有结果就送去通知
        {
            if ((_connectionCallBackHandler != null)) {
                Message msg = new Message();
                msg.what = allCylinderConnectionState.value();
                msg.obj = response;
                _connectionCallBackHandler.sendMessageInAnyMode(msg);
            }
        }
    }

}
