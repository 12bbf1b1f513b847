/*
 * Gathers device facts into static fields: OS version, device id, model, total RAM, internal and
 * external storage sizes, a rounded capacity caption, and a chosen "extSdCard" mount. Each new
 * instance copies that snapshot into its own fields. initializeWithApplication fills each static
 * only while it still holds its default (null or 0), so a repeat call keeps the first values and
 * refills only what is still missing. An instance built before that call holds nulls and zeros.
 * getRAMFreeBytesCount is the one live query and does not use the snapshot.
 */
package com.melvolix.game20160908092000;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GLDevice {
    // 系统版本信息，可在后续被更改
    public static String kSystemVersion = null;
    public String systemVersion;
    // 系统版本信息，可在后续被更改
    public static int kSystemSDKVersion = 0;
    public int systemSDKVersion;
    // 系统版本信息，可在后续被更改
    public static String kSystemFullVersion = null;
    public String systemFullVersion;
    // 设备ID
    public static String kDeviceId = null;
    public String deviceId;
    // 设备型号
    public static String kDeviceModel = null;
    public String deviceModel;
    // 系统RAM的总容量
    public static long kRAMTotalBytesCount = 0;
    public long ramTotalBytesCount;
    // 内部存储的信息
    // 内部存储的路径
    public static String kInternalStoragePath = null;
    public String internalStoragePath;
    // 内部存储总容量
    public static long kInternalStorageTotalBytesCount = 0;
    public long internalStorageTotalBytesCount;
    // 内部存储可用容量
    public static long kInternalStorageFreeBytesCount = 0;
    public long internalStorageFreeBytesCount;
    // 外部存储的信息
    // 外部存储的路径
    public static String kExternalStoragePath = null;
    public String externalStoragePath;
    // 外部存储总容量
    public static long kExternalStorageTotalBytesCount = 0;
    public long externalStorageTotalBytesCount;
    // 外部存储可用容量
    public static long kExternalStorageFreeBytesCount = 0;
    public long externalStorageFreeBytesCount;
    // 总的存储信息
    // 总容量
    public static long kRoomTotalBytesCount = 0;
    public long roomTotalBytesCount;
    // 可用容量
    public static long kRoomFreeBytesCount = 0;
    public long roomFreeBytesCount;
    // Room大小标签
    public static String kRoomSizeCaption;
    public String roomSizeCaption;
    // 外置SD卡信息
    public static String kExternalSDCardPath = null;
    public String externalSDCardPath;
    // 外置SD卡总容量
    public static long kExternalSDCardTotalBytesCount = 0;
    public long externalSDCardTotalBytesCount;
    // 外置SD卡可用容量
    public static long kExternalSDCardFreeBytesCount = 0;
    public long externalSDCardFreeBytesCount;

    /**
     * Values are copied at construction, so later changes to the statics don't reach instances
     * that already exist.
     */
    public GLDevice() {
        this.systemVersion = kSystemVersion;
        this.systemSDKVersion = kSystemSDKVersion;
        this.systemFullVersion = kSystemFullVersion;
        this.deviceId = kDeviceId;
        this.deviceModel = kDeviceModel;
        this.ramTotalBytesCount = kRAMTotalBytesCount;
        this.internalStoragePath = kInternalStoragePath;
        this.internalStorageTotalBytesCount = kInternalStorageTotalBytesCount;
        this.internalStorageFreeBytesCount = kInternalStorageFreeBytesCount;
        this.externalStoragePath = kExternalStoragePath;
        this.externalStorageTotalBytesCount = kExternalStorageTotalBytesCount;
        this.externalStorageFreeBytesCount = kExternalStorageFreeBytesCount;
        this.roomTotalBytesCount = kRoomTotalBytesCount;
        this.roomFreeBytesCount = kRoomFreeBytesCount;
        this.roomSizeCaption = kRoomSizeCaption;
        this.externalSDCardPath = kExternalSDCardPath;
        this.externalSDCardTotalBytesCount = kExternalSDCardTotalBytesCount;
        this.externalSDCardFreeBytesCount = kExternalSDCardFreeBytesCount;
    }

    public long getRAMFreeBytesCount(Context context){
        // Returns availMem in bytes as read at call time, or 0 when the context is null or the
        // activity service is missing.
        if(context!= null){
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(am != null){
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                return mi.availMem;
            }
        }
        return 0l;
    }

    // 从app中取得设备的信息，可以使用本类后续生成的静态对象获取设备相关数据
    public static boolean initializeWithApplication(GameLauncher app) {
        // Stays false only for a null app. Any non-null app returns true even when some values
        // could not be read.
        boolean result = false;
        if (app != null) {
            // 第一次调用需求生成静态对象，其后直接返回静态对象的结果
            TelephonyManager telephonyManager = (TelephonyManager) app.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // 系统版本信息，可在后续被更改
            if (kSystemVersion == null) {
                kSystemVersion = android.os.Build.VERSION.RELEASE;
            }
            if (kSystemSDKVersion == 0) {
                kSystemSDKVersion = Build.VERSION.SDK_INT;
            }
            if (kSystemFullVersion == null) {
                // Built from the two values above, so it must come after them. For example,
                // release "6.0.1" and SDK 23 give "os:6.0.1, sdk:23.".
                kSystemFullVersion ="os:" + kSystemVersion + ", sdk:" + kSystemSDKVersion + ".";
            }
            // 设备ID
            if (kDeviceId == null && telephonyManager != null) {
                // Left null when the telephony service is unavailable, so a later call tries
                // again.
                kDeviceId = telephonyManager.getDeviceId();
            }
            // 设备型号
            if (kDeviceModel == null) {
                kDeviceModel = android.os.Build.MODEL;
            }
            // 系统RAM的总容量
            if (kRAMTotalBytesCount == 0) {
                // Only the first line of /proc/meminfo is read, which on Linux is the MemTotal
                // entry in kB.
                String path = "/proc/meminfo";
                String firstLine = null;
                BufferedReader localBufferedReader = null;
                try {
                    localBufferedReader = new BufferedReader(
                            new FileReader(path), 8);
                    firstLine = localBufferedReader.readLine();
                } catch (FileNotFoundException e) {
                    // 抛出了异常，这个提取写在最后操作，应该就是释放相关的对象
                    if (localBufferedReader != null) {
                        try {
                            localBufferedReader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    if (localBufferedReader != null) {
                        try {
                            localBufferedReader.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    if (localBufferedReader != null) {
                        try {
                            localBufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The number lies between the colon and the first 'k'. For example, "MemTotal:
                // 2048000 kB" yields 2048000.
                int colonIndex = firstLine.indexOf(':');
                int unitIndex = firstLine.indexOf('k');
                kRAMTotalBytesCount = Integer.parseInt(firstLine.substring(colonIndex + 1, unitIndex).trim());
                // kRAMTotalBytesCount is a long, so this multiplication is done in long. 2048000
                // becomes 2097152000 bytes.
                kRAMTotalBytesCount = kRAMTotalBytesCount * 1024;
            }
            // 内部存储的信息
            String sdcardState = Environment.getExternalStorageState();
            StatFs stat;
            long blockSize;
            long blockCount;
            long availableBlockSize;
            // The "internal" figures measure Environment.getRootDirectory(), the system partition.
            // They are taken only while both figures are still 0 and the external storage state is
            // non-null.
            if (kInternalStorageTotalBytesCount == 0 && kInternalStorageFreeBytesCount == 0 && sdcardState != null) {
                // 内部存储的路径
                kInternalStoragePath = Environment.getRootDirectory().getPath();
                // 利用路径生成相应
                stat = new StatFs(kInternalStoragePath);
                if (stat != null) {
                    // The long getters exist from API 18 (JELLY_BEAN_MR2). Older devices use the
                    // int getters, whose results widen to long before any multiplication. Total is
                    // block size times block count, and free is block size times available blocks;
                    // for example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000
                    // bytes.
                    if (kSystemSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        blockSize = stat.getBlockSizeLong();
                        blockCount = stat.getBlockCountLong();
                        availableBlockSize = stat.getAvailableBlocksLong();
                    } else {
                        blockSize = stat.getBlockSize();
                        blockCount = stat.getBlockCount();
                        availableBlockSize = stat.getAvailableBlocks();
                    }
                    // 内部存储总容量
                    kInternalStorageTotalBytesCount = blockSize * blockCount;
                    // 可用容量
                    kInternalStorageFreeBytesCount = blockSize * availableBlockSize;
                }
            }

            // 外部存储的信息
            if (kExternalStorageTotalBytesCount == 0 && kExternalStorageFreeBytesCount == 0 && sdcardState != null) {
                // 外部存储的路径
                if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                    // Measured only when the state is MEDIA_MOUNTED. Otherwise both figures stay 0
                    // and a later call tries again.
                    kExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
                    // 利用路径生成相应
                    stat = new StatFs(kExternalStoragePath);
                    if (stat != null) {

                        // The same API-level split and block arithmetic as for internal storage.
                        if (kSystemSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            blockSize = stat.getBlockSizeLong();
                            blockCount = stat.getBlockCountLong();
                            availableBlockSize = stat.getAvailableBlocksLong();
                        } else {
                            blockSize = stat.getBlockSize();
                            blockCount = stat.getBlockCount();
                            availableBlockSize = stat.getAvailableBlocks();
                        }
                        // 总容量
                        kExternalStorageTotalBytesCount = blockSize * blockCount;
                        // 可用容量
                        kExternalStorageFreeBytesCount = blockSize * availableBlockSize;
                    }
                }
            }
            // 总的存储信息
            if (kRoomTotalBytesCount == 0 && kRoomFreeBytesCount == 0) {
                // 总容量
                kRoomTotalBytesCount = kInternalStorageTotalBytesCount + kExternalStorageTotalBytesCount;
                // 可用容量
                kRoomFreeBytesCount = kInternalStorageFreeBytesCount + kExternalStorageFreeBytesCount;
                // 将容量匹配到最接近的常见容量值
                double totalSize = kRoomTotalBytesCount;
                // 换算为整数GB
                totalSize = (long) totalSize / 1024 / 1024 / 1024;
                // totalSize is first cut to whole GB by long division. Targets are tested in
                // order, each within 5 GB: 3–13 become 8, 14–21 become 16, 27–37 become 32, and
                // 59–69 become 64. Because 8 is tested first, 11 becomes 8 even though it is also
                // within 5 of 16.
                if (Math.abs(totalSize - 8) <= 5) {
                    totalSize = 8;
                } else if (Math.abs(totalSize - 16) <= 5) {
                    totalSize = 16;
                } else if (Math.abs(totalSize - 32) <= 5) {
                    totalSize = 32;
                } else if (Math.abs(totalSize - 64) <= 5) {
                    totalSize = 64;
                } else {
                    // Values outside every band keep their whole-GB count, so 22, 40 and 128 stay
                    // as they are. The caption then reads like "40.0GB", with the decimal mark
                    // taken from the default locale.
                    totalSize = kRoomTotalBytesCount / 1024 / 1024 / 1024;
                }
                // 构造roomSize大小标签
                kRoomSizeCaption = String.format("%.1fGB", totalSize);
            }
            // 外置的SD卡的信息
            if (kExternalSDCardTotalBytesCount == 0 && kExternalSDCardFreeBytesCount == 0) {
                // 外置的SD卡的路径集合
                List<String> extSdCardPathes = new ArrayList<String>();
                String str_line;
                // 运行mount命令，获取命令的输出，得到系统中挂载的所有目录
                try {
                    // Runs the mount command and keeps the second space-separated field of each
                    // output line that contains "extSdCard", but only if that path is an existing
                    // directory. Any exception in this block, from the command or from StatFs,
                    // ends the scan silently and keeps whatever card was already recorded.
                    java.lang.Process proc = Runtime.getRuntime().exec("mount");
                    InputStream inputstream = proc.getInputStream();
                    InputStreamReader inputreader = new InputStreamReader(inputstream);
                    BufferedReader bufferedreader = new BufferedReader(inputreader);
                    while ((str_line = bufferedreader.readLine()) != null) {
                        if (str_line.contains("extSdCard")) {
                            String pathString = str_line.split(" ")[1];
                            // 添加到数组时首先确保，驱动器需要是可用的
                            File tempFile = new File(pathString);
                            if (tempFile.isDirectory()) {
                                extSdCardPathes.add(pathString);
                            }
                        }
                    }
                    // The reader is closed and the mount process ended.
                    inputreader.close();
                    // The reader is closed and the process destroyed only after all its output has
                    // been read.
                    proc.destroy();
                    // 通过提取带有extSdCard字段的mount行来确定所有的外置SD卡盘符（有可能是多个）
                    // 逐个查找外接卡的信息
                    if (extSdCardPathes != null && extSdCardPathes.size() > 0) {
                        for (String tempPath : extSdCardPathes) {
                            // 取得指定的外接卡，并试图查找该卡的容量信息
                            stat = new StatFs(tempPath);
                            if (stat != null) {
                                if (kSystemSDKVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    blockSize = stat.getBlockSizeLong();
                                    blockCount = stat.getBlockCountLong();
                                    availableBlockSize = stat.getAvailableBlocksLong();
                                } else {
                                    blockSize = stat.getBlockSize();
                                    blockCount = stat.getBlockCount();
                                    availableBlockSize = stat.getAvailableBlocks();
                                }
                                // 总容量
                                long tempTotalBytesCount = blockSize * blockCount;
                                // 可用容量
                                long tempFreeBytesCount = blockSize * availableBlockSize;
                                // 外接卡可用容量大于外部存储可用容量时，记录该卡
                                if (kExternalStorageFreeBytesCount < tempFreeBytesCount) {
                                    // 外置SD卡的路径
                                    kExternalSDCardPath = tempPath;
                                    // 外置SD卡总容量
                                    kExternalSDCardTotalBytesCount = tempTotalBytesCount;
                                    // 外置SD卡可用容量
                                    kExternalSDCardFreeBytesCount = tempFreeBytesCount;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
            // 将生成的参数，返回
            result = true;
        }
        // The static fields hold the gathered values; the boolean reports only whether an app was
        // given.
        return result;
    }


}
