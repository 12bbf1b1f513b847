/*
 * Application entry point that, when the process starts, builds the shared app and cache objects
 * and initializes the device helper. It then copies the main template from assets to the cache
 * path where the activity reads it. The static fields are set in onCreate, so they are null before
 * it runs.
 */
package com.melvolix.game20160908092000;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GameLauncher extends Application {
    public static GSBaseApp app = null;
    public static GLCache cache = null;

    @Override
    public void onCreate() {
        super.onCreate();

        app = new GSBaseApp();
        app.initialWithPack(getPackageManager(), getPackageName());

        cache = new GLCache();
        GLCache.initialWithRootCacheDirectoryPath(getCacheDir().getPath());

        GLDevice.initializeWithApplication(this);

        // 将模板文件从Assets复制到缓存目录，MainActivity从缓存目录中读取模板
        try {
            InputStream templateReadStream = getAssets().open(GLCache.kCacheFileName_MainActivityTemplate);
            File templateFile = new File(GLCache.kCacheFilePath_MainActivityTemplate);
            // The cache subfolder may not exist on first launch, so it is created before the
            // output stream opens.
            templateFile.getParentFile().mkdirs();
            FileOutputStream templateWriteStream = new FileOutputStream(templateFile);
            byte[] bytesBuffer = new byte[64 * 1024];
            int bytesCountReaded = templateReadStream.read(bytesBuffer);
            while (bytesCountReaded > 0) {
                templateWriteStream.write(bytesBuffer, 0, bytesCountReaded);
                bytesCountReaded = templateReadStream.read(bytesBuffer);
            }
            templateWriteStream.close();
            templateReadStream.close();
        } catch (Exception e) {
            GSBaseLog.error("复制模板文件出错:\n" + e.toString());
        }
    }
}
