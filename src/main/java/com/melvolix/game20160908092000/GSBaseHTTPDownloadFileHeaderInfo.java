/*
 * Describes one region of a download file: a 32-byte header of four longs followed by the data
 * bytes. It converts between the download's own byte offsets and positions in the file. The header
 * is read from, or written at, the RandomAccessFile's current pointer. The index helpers work from
 * headerBeginByteIndex and the stored counts.
 */
package com.melvolix.game20160908092000;

import java.io.RandomAccessFile;

public class GSBaseHTTPDownloadFileHeaderInfo
{

    /**
     * Both factors are compile-time constants, so declaring them below this line still gives 4 * 8
     * = 32 rather than 0.
     */
    public static final long kBytesCount = GSBaseHTTPDownloadFileHeaderInfo.kCountOfLongInDownloadHeader * GSBaseHTTPDownloadFileHeaderInfo.kSizeOfLong;

    protected static final long kCountOfLongInDownloadHeader = 4;
    protected static final long kSizeOfLong = 8;

    public long headerBeginByteIndex = 0;
    public long downloadBeginByteIndex = 0;
    public long downloadBytesCountTotal = 0;

    /**
     * 表明的是下载了多少数据字节(注：是起始点下载了一些数据，而不是某一区域共下载了多少数据)
     */
    public long downloadBytesCountDownloaded = 0;

    public GSBaseHTTPDownloadFileHeaderInfo()
    {
    }

    public GSBaseHTTPDownloadFileHeaderInfo(long headerBeginByteIndex, long downloadBeginByteIndex, long downloadBytesCountTotal, long downloadBytesCountDownloaded)
    {
        this.headerBeginByteIndex = headerBeginByteIndex;
        this.downloadBeginByteIndex = downloadBeginByteIndex;
        this.downloadBytesCountTotal = downloadBytesCountTotal;
        this.downloadBytesCountDownloaded = downloadBytesCountDownloaded;
    }

    /**
     * Records the current pointer as headerBeginByteIndex, reads four longs and leaves the pointer
     * 32 bytes further on; a short file or read error gives null.
     */
    public static GSBaseHTTPDownloadFileHeaderInfo headInfoFromFileWithFileOperator(RandomAccessFile fileOperator)
    {
        GSBaseHTTPDownloadFileHeaderInfo headInfo = null;

        if (fileOperator != null)
        {
            try
            {
                headInfo = new GSBaseHTTPDownloadFileHeaderInfo();

                headInfo.headerBeginByteIndex = fileOperator.getFilePointer();

                fileOperator.readLong();  //这个堆栈内记录存储长度字节本身，永远是等于BytesCount的
                headInfo.downloadBeginByteIndex = fileOperator.readLong();
                headInfo.downloadBytesCountTotal = fileOperator.readLong();
                headInfo.downloadBytesCountDownloaded = fileOperator.readLong();
            }
            catch (Exception e)
            {
                GSBaseLog.error("GSBaseHTTPDownloadFileHeaderInfo从文件中读取出错:\n" + e.toString());

                headInfo = null;
            }
        }

        return headInfo;
    }

    /**
     * Writes at the current pointer, not at headerBeginByteIndex, and does not store that index,
     * so callers seek first to update a header in place.
     */
    public void headInfoToFileWithFileOperator(RandomAccessFile fileOperator)
    {
        if (fileOperator != null)
        {
            try
            {
                fileOperator.writeLong(GSBaseHTTPDownloadFileHeaderInfo.kBytesCount);
                fileOperator.writeLong(this.downloadBeginByteIndex);
                fileOperator.writeLong(this.downloadBytesCountTotal);
                fileOperator.writeLong(this.downloadBytesCountDownloaded);
            }
            catch (Exception e)
            {
                GSBaseLog.error("GSBaseHTTPDownloadFileHeaderInfo 写入文件时出错:\n" + e.toString());
            }
        }
    }

    /**
     * 从头至尾存储的字节数值是以0作为文件指针位置的起始点，这个函数返回的是一个绝对byte索引值，不考虑存储区域在文件中的起始位置
     */
    public long getDownloadEndByteIndex()
    {
        // Inclusive last index: with downloadBeginByteIndex 1000 and a total of 500 this is 1499,
        // and with 200 downloaded getDownloadNextByteIndex gives 1200.
        return this.downloadBeginByteIndex + this.downloadBytesCountTotal - 1;
    }

    public long getDownloadNextByteIndex()
    {
        return this.downloadBeginByteIndex + this.downloadBytesCountDownloaded;
    }

    /**
     * With the header at 0, data starts at file offset 32; for a total of 500 with 200 downloaded,
     * the end and next-part index are both 532 and the next byte to fill is 232.
     */
    public long getFileBeginByteIndexForDownload()
    {
        return this.headerBeginByteIndex + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount;
    }

    public long getFileEndByteIndexForDownload()
    {
        return this.headerBeginByteIndex + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount + this.downloadBytesCountTotal;
    }

    public long getFileNextPartBeginByteIndex()
    {
        return this.headerBeginByteIndex + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount + this.downloadBytesCountTotal;
    }

    public long getFileNextByteIndexNeedDownloaded()
    {
        return this.headerBeginByteIndex + GSBaseHTTPDownloadFileHeaderInfo.kBytesCount + this.downloadBytesCountDownloaded;
    }

    public long getBytesCountNeedDownloaded()
    {
        return this.downloadBytesCountTotal - this.downloadBytesCountDownloaded;
    }

    public boolean isNeedDownloaded()
    {
        // A total of 0 counts as still needing download, while getDownloadProgress reports 0 for
        // it.
        return this.downloadBytesCountTotal == 0 || this.getBytesCountNeedDownloaded() > 0;
    }

    public float getDownloadProgress()
    {
        float progress = 0.0f;

        if (this.downloadBytesCountTotal > 0 && this.downloadBytesCountDownloaded > 0)
        {
            // For 200 of 500 this is 0.4.
            progress = ((float)this.downloadBytesCountDownloaded / (float)this.downloadBytesCountTotal);
        }

        return progress;
    }

    /**
     * 无线程安全机制，调用者需保证增加数值与更新文件中头信息不被中断
     *
     * @param bytesCountDownloaded 当前下载的字节数量
     */
    public void addBytesCountDownloaded(long bytesCountDownloaded)
    {
        this.downloadBytesCountDownloaded += bytesCountDownloaded;
    }

}
