/*
 * Builds the absolute paths of the on-disk cache and holds them in shared static fields. The cache
 * has a main-activity folder with a template page and an icon, and a files folder that holds
 * per-game APK and data archives. initialWithRootCacheDirectoryPath should run before the two
 * getters, which read kCacheDirectoryPath_Files and add a file name formed from a game's id.
 * Without that call, the getters return paths under the relative folder "files/".
 */
package com.melvolix.game20160908092000;

import java.io.File;

public class GLCache {

    public static final String kCacheDirectoryName_MainActivity = "mainActivity";
    public static final String kCacheFileName_MainActivityTemplate = "main.html";
    public static final String kCacheDirectoryName_Files = "files";
    public static final String kCacheRelativeFilePath_MainActivityTemplate_GameIcon = "image/gameIcon.png";

    /**
     * "%1s" formats the id's string form with a minimum width of 1, so an id of 42 gives
     * "game[42].apk" and a null id gives "game[null].apk".
     */
    public static final String kCacheFileNameFormatter_Game_APK = "game[%1s].apk";
    public static final String kCacheFileNameFormatter_GameData_Data = "gameData[%1s].zip";

    /**
     * These paths are empty until initialWithRootCacheDirectoryPath runs with a non-empty root.
     * Before that, kCacheDirectoryPath_Files is the relative folder "files/".
     */
    public static String kCacheDirectoryPath_Root = "";
    public static String kCacheDirectoryPath_MainActivity = "";
    public static String kCacheFilePath_MainActivityTemplate = "";
    public static String kCacheFilePath_MainActivityTemplate_GameIcon = "";
    public static String kCacheDirectoryPath_Files = kCacheDirectoryName_Files + File.separator;

    // 以cacheRootDirectoryPath作为实际的缓存跟目录，请确保传入的cacheRootDirectoryPath参数有操作权限
    public static void initialWithRootCacheDirectoryPath(String cacheRootDirectoryPath) {
        // A null or empty root changes nothing, so whatever paths were set earlier stay in force.
        if (cacheRootDirectoryPath != null && cacheRootDirectoryPath.length() >= 1) {
            // 去除后面多余的/
            String pathSeparator = File.separator;
            int pathSepRange = pathSeparator.length();
            // Trailing separators are stripped one at a time, so "/data/cache//" becomes
            // "/data/cache" and the joins below never double the separator. A root of just "/" is
            // stripped to "", and the paths below then start at the filesystem root, such as
            // "/files/".
            while (cacheRootDirectoryPath.endsWith(File.separator)) {
                cacheRootDirectoryPath = cacheRootDirectoryPath.substring(0, cacheRootDirectoryPath.length() - pathSepRange);
            }
            kCacheDirectoryPath_Root = cacheRootDirectoryPath;

            // Example: the root "/data/cache" gives "/data/cache/mainActivity/", then
            // ".../main.html" and ".../image/gameIcon.png". The icon's relative part always uses
            // "/" whatever File.separator is.
            kCacheDirectoryPath_MainActivity = kCacheDirectoryPath_Root + pathSeparator + kCacheDirectoryName_MainActivity + pathSeparator;
            kCacheFilePath_MainActivityTemplate = kCacheDirectoryPath_MainActivity + kCacheFileName_MainActivityTemplate;
            kCacheFilePath_MainActivityTemplate_GameIcon = kCacheDirectoryPath_MainActivity + kCacheRelativeFilePath_MainActivityTemplate_GameIcon;

            // The path keeps a trailing separator so that both getters can append a file name
            // directly.
            kCacheDirectoryPath_Files = kCacheDirectoryPath_Root + pathSeparator + kCacheDirectoryName_Files + pathSeparator;
        }
    }

    // 以gameInfo的id生成apk缓存文件的路径，gameInfo为空时返回null
    public static String getGameAPKCacheFilePathWithGameInfo(GLGameInfo gameInfo) {
        String result = null;
        if (gameInfo != null) {
            // The result is relative or absolute depending on whether
            // initialWithRootCacheDirectoryPath has run with a non-empty root.
            String fileName = String.format(kCacheFileNameFormatter_Game_APK, gameInfo.id);
            result = kCacheDirectoryPath_Files + fileName;
        }
        return result;
    }

    // 以gameInfo的id生成data缓存文件的路径，gameInfo为空时返回null
    public static String getGameDataCacheFilePathWithGameInfo(GLGameInfo gameInfo) {
        String result = null;
        if (gameInfo != null) {
            // For example, id 7 after initialising with "/data/cache" gives
            // "/data/cache/files/gameData[7].zip".
            String fileName = String.format(kCacheFileNameFormatter_GameData_Data, gameInfo.id);
            result = kCacheDirectoryPath_Files + fileName;
        }
        return result;
    }
}
