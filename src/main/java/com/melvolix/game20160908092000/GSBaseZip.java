/*
 * Unpacks a zip archive, taken from a file or from any input stream, entry by entry into a target
 * folder, with progress and a cooperative pause. uncompressZipFile opens the file and passes its
 * length as the total to uncompressZipFileStream. That method wraps the stream so every read adds
 * to _bytesCountReaded, then hands each entry to the overridable output method.
 * pauseUncompressZipFile and resumeUncompressZipFile flip _isPausing under this object's monitor.
 * The unpacking thread checks the flag only before each entry, so a pause takes effect between
 * entries.
 */
package com.melvolix.game20160908092000;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压缩zip文件（或zip文件流）到指定的文件夹，可暂停、继续。
 * 子类可重载didOutputZipEntryFromEntryReadStreamToObjectFolderPath来决定每个条目的输出位置。
 */
public class GSBaseZip {
    /**
     * Written by pause and resume and read in waitWhilePausing, all synchronized on this object.
     */
    protected boolean _isPausing = false;
    /**
     * Counts compressed bytes read from the underlying stream; it is reset at the start of each
     * stream uncompress call.
     */
    protected long _bytesCountReaded = 0;

    public boolean uncompressZipFile(File zipFile, String objectFolderPath) {
        try {
            return uncompressZipFileStream(new FileInputStream(zipFile), zipFile.length(), objectFolderPath);
        } catch (IOException e) {
            GSBaseLog.error("GSBaseZip打开zip文件出错:\n" + e.toString());
            return false;
        }
    }

    /**
     * 逐个条目解压，进度为已读取的字节数与totalBytesCount之比；一个条目也读不出的流视为失败
     */
    public boolean uncompressZipFileStream(InputStream zipFileReadStream, long totalBytesCount, String objectFolderPath) {
        boolean result = false;
        _bytesCountReaded = 0;
        // The filter counts bytes as ZipInputStream pulls them, so progress follows compressed
        // bytes consumed, not bytes written out.
        ZipInputStream zipReadStream = new ZipInputStream(new FilterInputStream(zipFileReadStream) {
            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                int bytesCountReaded = super.read(bytes, offset, length);
                if (bytesCountReaded > 0) {
                    _bytesCountReaded += bytesCountReaded;
                }
                return bytesCountReaded;
            }
        });
        try {
            byte[] bytesBuffer = new byte[64 * 1024];
            ZipEntry zipEntry = zipReadStream.getNextEntry();
            while (zipEntry != null) {
                waitWhilePausing();
                // Example: 3000 of 12000 bytes read gives 0.25. The min caps any overshoot at 1,
                // and a total of zero or less gives 0.
                float uncompressProgress = (totalBytesCount > 0) ? Math.min(1.0f, (float) _bytesCountReaded / totalBytesCount) : 0;
                String objectFilePath = new File(objectFolderPath, zipEntry.getName()).getPath();
                didOutputZipEntryFromEntryReadStreamToObjectFolderPath(zipEntry, zipReadStream, bytesBuffer, objectFolderPath, objectFilePath, uncompressProgress);
                // Set only once an entry has been handled, so an archive with no entries returns
                // false; an exception on any later entry overrides it with false.
                result = true;
                zipEntry = zipReadStream.getNextEntry();
            }
        } catch (Exception e) {
            GSBaseLog.error("GSBaseZip解压缩出错:\n" + e.toString());
            result = false;
        } finally {
            try {
                zipReadStream.close();
            } catch (IOException e) {
                GSBaseLog.error("GSBaseZip关闭zip文件出错:\n" + e.toString());
            }
        }
        return result;
    }

    public synchronized void pauseUncompressZipFile() {
        _isPausing = true;
    }

    public synchronized void resumeUncompressZipFile() {
        _isPausing = false;
        notifyAll();
    }

    protected synchronized void waitWhilePausing() throws InterruptedException {
        while (_isPausing) {
            // The loop guards against spurious wakeups; notifyAll in resume releases the wait.
            wait();
        }
    }

    /**
     * 将一个条目（文件或文件夹）写到objectFilePath，返回false表示跳过该条目
     */
    protected boolean didOutputZipEntryFromEntryReadStreamToObjectFolderPath(ZipEntry zipEntry, InputStream zipEntryReadStream, byte[] byteBufferReaded, String objectFolderPath, String objectFilePath, float uncompressProgress) throws IOException {
        File objectFile = new File(objectFilePath);
        if (zipEntry.isDirectory()) {
            return objectFile.mkdirs() || objectFile.isDirectory();
        }
        // Creates missing parent folders for entries that have no directory entry of their own.
        objectFile.getParentFile().mkdirs();
        FileOutputStream objectFileWriteStream = new FileOutputStream(objectFile);
        try {
            int bytesCountReaded = zipEntryReadStream.read(byteBufferReaded);
            while (bytesCountReaded > 0) {
                objectFileWriteStream.write(byteBufferReaded, 0, bytesCountReaded);
                bytesCountReaded = zipEntryReadStream.read(byteBufferReaded);
            }
        } finally {
            objectFileWriteStream.close();
        }
        return true;
    }
}
