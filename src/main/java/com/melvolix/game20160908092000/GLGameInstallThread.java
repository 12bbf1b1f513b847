package com.melvolix.game20160908092000;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance drives one game's install; its fields carry the loaded game info, file sizes,
 * per-stage progress and notification state from one task to the next, so later tasks reuse what
 * earlier tasks stored.
 */
public class GLGameInstallThread extends Thread
{
    /**
     * Values of Message.what on _taskHandler: SetTask carries a kTask value in arg1 and SetState
     * carries a kState value in arg1; the handler in run() dispatches on them.
     */
    protected final static int kTaskHandlerWhat_SetTask = 0;
    protected final static int kTaskHandlerWhat_SetState = 1;

    /**
     * Static, so every instance shares it; didBeginInstallOperate sets it when run() starts and
     * didEndInstallOperate subtracts it to get the install duration.
     */
    static long kInstallBeginTickCount = 0; //安装开始的时间，单位毫秒，从1970.1.1以来.统计使用

    /**
     * Created in run() on this thread's Looper; until then it is null, and setCurrentTask and
     * stopTask send nothing.
     */
    protected Handler _taskHandler = null;
    /**
     * Leaves _installService and _eventHandler null, while the broadcast, notification and asset
     * code all call into _installService.
     */
    protected GLGameInstallThread() {}
    /**
     * The service is the Context for assets, strings, broadcasts and notifications; eventHandler,
     * if not null, is told once the task handler is ready.
     */
    public GLGameInstallThread(GLGameInstallService gameInstallService, GLHandler eventHandler)
    {
        _installService = gameInstallService;
        _eventHandler = eventHandler;
    }

    protected GLGameInstallService _installService = null;



    /**
     * Run state polled by the copy loops and by the download and uncompress callbacks: running
     * lets them go on, pausing makes them sleep, and any other value makes them stop with a
     * failure.
     */
    public enum kState//状态
    {
        idle(0), running(1), pausing(2), stop(3);//闲置，运行，暂停，停止

        private int _value = 0;
        private kState(int value) {_value = value;}
        public int value() {return _value;}

        /**
         * Maps an int taken from Message.arg1 back to a state; any number outside 0 to 3 falls
         * back to idle.
         */
        public static kState valueOf(int type)
        {
            switch (type)
            {
                case 0: return kState.idle;
                case 1: return kState.running;
                case 2: return kState.pausing;
                case 3: return kState.stop;
            }
            return kState.idle;
        }
    }

    /**
     * Volatile because pauseTask, resumeTask and stopTask write it from the caller's thread while
     * long loops on other threads keep re-reading it.
     */
    protected volatile kState _state = kState.idle;
    protected long _pausingBeginTickCount = 0;//暂停开始的时间，单位毫秒，从1970.1.1以来.统计使用
    /**
     * Summed over every pause of the install and subtracted from the elapsed time in
     * didEndInstallOperate.
     */
    protected long _pausingTickCount = 0;//累计暂停时长，单位毫秒.统计使用

    /**
     * Does nothing when the state is unchanged, so a repeated pause neither restarts the pause
     * clock nor broadcasts again. Entering pausing stamps the start time and reports the last step
     * as pausing; leaving pausing for any state adds the pause length to _pausingTickCount.
     * Example: paused at 10,000 ms and resumed at 14,500 ms adds 4,500 ms.
     */
    protected void setState(kState state)
    {
        if (state != _state)
        {
            kState lastState = _state;
            _state = state;

            if (_state == kState.pausing)
            {
                _pausingBeginTickCount = (new Date()).getTime();
                // Sent with the last total progress while the caller still holds the lock of
                // pauseTask; as a non-processing state it is never dropped by the 300 ms throttle.
                broadcastForUpdateInstallProgressInfo(_lastInstallStep, GLGameInstallService.kInstallStepState.pausing, _lastTotalInstallProgress);//暂停的时候，通知界面
            }
            else if (lastState == kState.pausing)
                _pausingTickCount += ((new Date()).getTime()  - _pausingBeginTickCount);
        }
    }

    /**
     * Work items posted through setCurrentTask; the int value travels in Message.arg1.
     */
    public enum kTask//任务
    {
        unknown(0), getGameInfo(1), checkInstallEnvironment(2), installGame(3), reinstallGameAPK(4);//未知类型，获取游戏信息，检测安装环境，安装游戏，重新安装游戏APK

        private int _value = 0;
        private kTask(int value) {_value = value;}
        public int value() {return _value;}

        /**
         * Numbers outside 0 to 4 map to unknown, for which the task handler's switch has no case,
         * so such a message runs nothing.
         */
        public static kTask valueOf(int type)
        {
            switch (type)
            {
                case 0: return kTask.unknown;
                case 1: return kTask.getGameInfo;
                case 2: return kTask.checkInstallEnvironment;
                case 3: return kTask.installGame;
                case 4: return kTask.reinstallGameAPK;
            }
            return kTask.unknown;
        }
    }

    protected kTask _currentTask = kTask.unknown;

    /**
     * Synchronized only for callers; the field itself is volatile and written without the lock
     * elsewhere.
     */
    public synchronized kState state()
    {
        return _state;
    }

    /**
     * Only changes the state; loops and callbacks notice it at their next check, so a chunk
     * already being read or written finishes before the work stops.
     */
    public synchronized void pauseTask()
    {
        setState(kState.pausing);
    }

    /**
     * Sets running directly; a thread sleeping in a pause loop sees it within about 100 ms and
     * continues or restarts its stage.
     */
    public synchronized void resumeTask()
    {
        setState(kState.running);
    }

    /**
     * The state is set here directly, not only through the message, because a task busy in a copy
     * or pause loop blocks this thread's Looper; those loops read _state and stop on their own.
     * The queued SetState message then quits the Looper once the handler is free again.
     */
    public synchronized void stopTask()
    {
        setState(kState.stop);
        if (_taskHandler != null)
        {
            //通知线程的消息循环退出
            Message msg = new Message();
            msg.what = kTaskHandlerWhat_SetState;
            msg.arg1 = kState.stop.value();
            _taskHandler.sendMessage(msg);
        }
    }

    /**
     * Only queues the task; tasks run later on this thread in arrival order, and nothing is queued
     * while run() has not yet created _taskHandler.
     */
    public synchronized void setCurrentTask(kTask task)
    {
        if (_taskHandler != null)
        {
            Message msg = new Message();
            msg.what = kTaskHandlerWhat_SetTask;
            msg.arg1 = task.value();
            _taskHandler.sendMessage(msg);
        }
    }

    /**
     * Reports unknown again as soon as the task method returns, even when that task left downloads
     * or lookups running in the background.
     */
    public synchronized kTask currentTask()
    {
        return _currentTask;
    }



    /**
     * Null info sends nothing. The broadcast carries the info as JSON under the gameInfo key and
     * is skipped when toJSON returns null or an empty string.
     */
    public void broadcastForUpdateGameInfo(GLGameInfo gameInfo)
    {
        if (gameInfo != null)
        {
            // The flag is set before the event is sent, so at most one download-started event is
            // logged per instance, and only once a non-empty name is known.
            if (!_hadStatistics_xiaZai_youXi && gameInfo.name != null && gameInfo.name.length() > 0)
            {
                _hadStatistics_xiaZai_youXi = true;
                MobclickAgent.onEvent(_installService, "xiaZai_youXi", gameInfo.name);
            }

            String gameInfo_JSON = gameInfo.toJSON();
            if (gameInfo_JSON != null && gameInfo_JSON.length() > 0)
            {
                //发送广播，更新游戏信息
                String action = _installService.getString(R.string.gameInstallServiceAction_updateGameInfo);
                Intent intent = new Intent(action);
                intent.putExtra("gameInfo", gameInfo_JSON);
                LocalBroadcastManager.getInstance(_installService).sendBroadcast(intent);
            }
        }
    }

    protected boolean _hadStatistics_xiaZai_youXi = false;//是否已经统计了下载游戏


    /**
     * Filled by getGameInfo; the environment check and the install stages dereference it, so they
     * need that task to have run first.
     */
    protected GLGameInfo _gameInfo = null;//游戏信息
    /**
     * Holds a relative path only after gameIcon.png was copied out of the assets; null otherwise,
     * which keeps the icon URL that came with the game info.
     */
    protected String _gameIconRelativePath = null;//游戏图标路径
    protected GLGameConfig _gameConfig = null;//游戏配置信息

    /**
     * Mutates the given object and returns the same object. A copied icon replaces iconURL, and a
     * non-empty data package URL from the config replaces dataPackageURL; otherwise the loaded
     * values stay.
     */
    protected GLGameInfo didRewriteGameInfo(GLGameInfo gameInfo)
    {
        if (_gameIconRelativePath != null)
            gameInfo.iconURL = _gameIconRelativePath;//使用游戏包内资源图标

        if (_gameConfig != null && _gameConfig.gameDataPackageURL != null && _gameConfig.gameDataPackageURL.length() > 0)
            gameInfo.dataPackageURL = _gameConfig.gameDataPackageURL;//使用游戏配置信息中指定的游戏数据包下载地址

        return gameInfo;
    }

    /**
     * Copies the bundled icon into the cache, then prefers game info bundled in the assets; only
     * when that is missing or invalid does it ask a new GLGameInfo built from the config's game id
     * for its data. On success both paths go on to related content and file sizes, which end by
     * broadcasting the info.
     */
    protected void didGetGameInfo()
    {
        GLGameInfoFromAssets gameInfo = null;
        AssetManager assetManager = _installService.getAssets();
        if (assetManager != null)
        {
            try
            {
                // A missing asset makes open throw; the catch below turns that into a null icon
                // path, and the config and info loading after the try still run.
                InputStream gameIconReadStream = assetManager.open("gameIcon.png");
                if (gameIconReadStream != null)
                {
                    //将游戏图标写入到缓存文件中
                    String gameIconObjectFilePath = GLCache.kCacheFilePath_MainActivityTemplate_GameIcon;
                    File objectGameIconFile = new File(gameIconObjectFilePath);
                    // The File object is never null here; the check only creates missing parent
                    // directories before the first write.
                    if (objectGameIconFile == null || objectGameIconFile.exists() == false)
                        objectGameIconFile.getParentFile().mkdirs();
                    FileOutputStream gameIconWriteStream = new FileOutputStream(objectGameIconFile);
                    if (gameIconWriteStream != null)
                    {
                        // Copies in 1 MB chunks until read returns -1 or 0, overwriting any
                        // earlier copy at the same path.
                        byte[] bytesBuffer = new byte[1024 * 1024];
                        long bytesCountReaded = gameIconReadStream.read(bytesBuffer);
                        while (bytesCountReaded > 0)
                        {
                            gameIconWriteStream.write(bytesBuffer, 0, (int)bytesCountReaded);
                            bytesCountReaded = gameIconReadStream.read(bytesBuffer);
                        }
                        gameIconWriteStream.close();
                    }
                    gameIconReadStream.close();

                    // Relative path that didRewriteGameInfo stores as iconURL.
                    _gameIconRelativePath = "image/gameIcon.png";
                }
            }
            catch (Exception ex)
            {
                _gameIconRelativePath = null;
            }
            // The config is read even when the icon copy failed; its gameId and gameDataPackageURL
            // are used below.
            _gameConfig = new GLGameConfig(assetManager);
            gameInfo = new GLGameInfoFromAssets(assetManager);
            // A valid bundled info is used directly, so the chain goes on here without waiting for
            // any lookup.
            if (gameInfo != null && gameInfo.isValid())
            {
                _gameInfo = didRewriteGameInfo(gameInfo);
                // Creates the ongoing notification as soon as the game name is known.
                initialInstallStateNotificationBuilder();

                //关联内容
                didGetGameInfo_RelatedContent();
            }
            else
            {
                //后台获取游戏基本信息
                _gameInfo = new GLGameInfo(_gameConfig.gameId);
                _gameInfo.getDataWithHandler(
                        new GLHandler(false)
                        {
                            public void didHandleDirectMessage(Message msg)
                            {
                                super.didHandleDirectMessage(msg);

                                GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);
                                // Only the completed state continues the chain; any other state
                                // broadcasts the info as it stands, and getGameInfo ends there
                                // without related content or file sizes.
                                if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                                {
                                    if (_gameConfig != null && _gameConfig.gameDataPackageURL != null && _gameConfig.gameDataPackageURL.length() > 0)
                                        _gameInfo = didRewriteGameInfo(_gameInfo);
                                    initialInstallStateNotificationBuilder();

                                    //关联内容
                                    didGetGameInfo_RelatedContent();
                                }
                                else
                                {
                                    broadcastForUpdateGameInfo(_gameInfo);
                                }
                            }
                        }
                        ,false
                );
            }
        }
    }

    //关联内容
    protected GLRelatedContent _relatedNews = null;
    /**
     * Once created, each related-content field stays set, so later calls never start that lookup
     * again, even after a failed one.
     */
    protected GLRelatedContent _relatedGames = null;

    /**
     * Sends the news as JSON under the relatedNews key; null content or empty JSON sends nothing.
     */
    public void broadcastForUpdateGameRelatedNews(GLRelatedContent gameRelatedNews)
    {
        if (gameRelatedNews != null)
        {
            String news_JSON = gameRelatedNews.toJSON();
            if (news_JSON != null && news_JSON.length() > 0)
            {
                //发送广播，更新相关新闻
                String action = _installService.getString(R.string.gameInstallServiceAction_updateGameRelatedNews);
                Intent intent = new Intent(action);
                intent.putExtra("relatedNews", news_JSON);
                LocalBroadcastManager.getInstance(_installService).sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends the related games as JSON under the relatedGames key; null content or empty JSON sends
     * nothing.
     */
    public void broadcastForUpdateGameRelatedGames(GLRelatedContent gameRelatedGames)
    {
        if (gameRelatedGames != null)
        {
            String games_JSON = gameRelatedGames.toJSON();
            if (games_JSON != null && games_JSON.length() > 0)
            {
                //发送广播，更新相关游戏
                String action = _installService.getString(R.string.gameInstallServiceAction_updateGameRelatedGames);
                Intent intent = new Intent(action);
                intent.putExtra("relatedGames", games_JSON);
                LocalBroadcastManager.getInstance(_installService).sendBroadcast(intent);
            }
        }
    }

    /**
     * Starts the news and related-game lookups without waiting for them; each broadcasts only when
     * its lookup completes. File-size discovery always follows, even when _gameInfo is null.
     */
    protected void didGetGameInfo_RelatedContent()//关联内容
    {
        if (_gameInfo != null)
        {
            if (_relatedNews == null)
            {
                //新闻
                _relatedNews = new GLRelatedContent(_gameInfo.id, GLRelatedContent.kGLRelatedContentType.news);
                _relatedNews.getDataWithHandler(new GLHandler(true)
                {
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

                        GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);
                        if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                        {
                            // Broadcasts the field itself, the object whose data the lookup has
                            // just filled.
                            broadcastForUpdateGameRelatedNews(_relatedNews);
                        }
                    }
                }, true);
            }

            if (_relatedGames == null)
            {
                //游戏
                _relatedGames = new GLRelatedContent(_gameInfo.id, GLRelatedContent.kGLRelatedContentType.game);
                _relatedGames.getDataWithHandler(new GLHandler(true)
                {
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);

                        GSBaseData.kOperateDataState lastGetDataState = GSBaseData.kOperateDataState.valueOf(msg.what);
                        if (lastGetDataState == GSBaseData.kOperateDataState.completed)
                        {
                            broadcastForUpdateGameRelatedGames(_relatedGames);
                        }
                    }
                }, true);
            }
        }

        didGetGameInfo_APKFileSize();
    }


    /**
     * Bytes of the APK from the asset stream or an HTTP size lookup; 0 when neither gives a size,
     * and getCurrentTotalInstallProgress weights by it.
     */
    protected long _gameFileSize_APK = 0;//文件大小，单位字节
    protected String _gameFileCachePath_APK = null;//缓存路径
    protected GSBaseHTTPDownloader _gameDownloader_APK = null;//下载器
    /**
     * Opened once from the assets and kept open until didDownloadGameAPK copies it; whether it is
     * set decides between copying and downloading the APK.
     */
    protected InputStream _gameFileReadStream_APK = null;//文件阅读流
    protected float _lastGameDownloadProgress_APK = 0;//最后游戏安装包下载进度，取值0~1

    /**
     * Zeroes both sizes, then sizes the APK from the assets or, failing that, from an HTTP size
     * lookup of fileURL; every branch hands on to didGetGameInfo_DataFileSize.
     */
    protected void didGetGameInfo_APKFileSize()
    {
        // Because updateGameInfoFileSize stores both arguments, this also clears
        // _gameFileSize_Data whenever _gameInfo is set.
        updateGameInfoFileSize(0, 0);

        //尝试从Assets中获取文件流
        try
        {
            if (_gameFileReadStream_APK == null)
                _gameFileReadStream_APK = _installService.getAssets().open("game.apk");

            if (_gameFileReadStream_APK != null)
            {
                // available() is taken as the full APK length; the same stream is read from the
                // start later by the copy.
                _gameFileSize_APK = _gameFileReadStream_APK.available();
                updateGameInfoFileSize(_gameFileSize_APK, _gameFileSize_Data);
                didGetGameInfo_DataFileSize();
                return;
            }
        }
        catch (Exception ex)
        {
            _gameFileReadStream_APK = null;
        }

        String apkFileURL = null;
        if (_gameInfo != null)
            apkFileURL = _gameInfo.fileURL;

        if (apkFileURL != null && apkFileURL.length() >= 1)
        {
            GSBaseHTTPFileSizeGetter apkFileSizeGetter = new GSBaseHTTPFileSizeGetter();
            apkFileSizeGetter.getFileSizeFromURLWithHandler(apkFileURL, new GLHandler(false)
            {
                public void didHandleDirectMessage(Message msg)
                {
                    super.didHandleDirectMessage(msg);

                    _gameFileSize_APK = 0;
                    // A result that is not a Long leaves the size at 0, and the chain still
                    // continues.
                    if (msg.obj != null && (msg.obj instanceof Long))
                        _gameFileSize_APK = (Long) msg.obj;

                    updateGameInfoFileSize(_gameFileSize_APK, _gameFileSize_Data);
                    didGetGameInfo_DataFileSize();
                }
            }
            , false);
        }
        else
        {
            didGetGameInfo_DataFileSize();
        }
    }

    protected long _gameFileSize_Data = 0;//游戏数据包文件大小，单位字节
    protected String _gameFileCachePath_Data = null;//缓存路径
    protected GSBaseHTTPDownloader _gameDownloader_Data = null;//下载器
    /**
     * One stream per bundled part, in part order; didDownloadGameDataPackage concatenates them.
     */
    protected ArrayList<InputStream> _gameFileReadStreams_Data = null;//文件阅读流
    protected float _lastGameDownloadProgress_Data = 0;//最后游戏数据包下载进度，取值0~1

    /**
     * Looks for the data package split into numbered asset parts and sums their sizes; if no part
     * exists it asks for the HTTP size of dataPackageURL instead. Every branch ends by
     * broadcasting the game info, which by then carries the combined size caption.
     */
    protected void didGetGameInfo_DataFileSize()
    {
        //尝试从Assets中获取文件流
        try
        {
            if (_gameFileReadStreams_Data == null || _gameFileReadStreams_Data.size() < 1)
            {
                _gameFileReadStreams_Data = new ArrayList<InputStream>();

                _gameFileSize_Data = 0;
                long filePartIndex = 0;
                while (filePartIndex >= 0)
                {
                    try
                    {
                        // Part names start at 1: index 0 opens gameDataPackage_1.filePart, index 1
                        // opens the _2 part, and so on. The scan ends at the first name that
                        // cannot be opened, so a gap stops it. Example: parts 1 to 3 of 40 MB, 40
                        // MB and 10 MB give three streams and a size of 90 MB.
                        String filePartFileName = "gameDataPackage_" + String.valueOf(filePartIndex+1) + ".filePart";
                        InputStream gameFileReadStream_Data = _installService.getAssets().open(filePartFileName);
                        if (gameFileReadStream_Data != null)
                        {
                            _gameFileReadStreams_Data.add(gameFileReadStream_Data);

                            _gameFileSize_Data += gameFileReadStream_Data.available();
                            filePartIndex++;
                        }
                        else
                            break;
                    }
                    catch (Exception e2)
                    {
                        break;
                    }
                }

                // With no part found, the empty list is replaced by null so that the later stages
                // treat the data package as not bundled.
                if (_gameFileReadStreams_Data.size() >= 1)
                {
                    updateGameInfoFileSize(_gameFileSize_APK, _gameFileSize_Data);
                    broadcastForUpdateGameInfo(_gameInfo);
                    return;
                }
                else
                {
                    _gameFileReadStreams_Data = null;
                    _gameFileSize_Data = 0;
                }
            }
        }
        catch (Exception ex)
        {
            _gameFileReadStreams_Data = null;
        }

        String dataFileURL = null;
        if (_gameInfo != null)
            dataFileURL = _gameInfo.dataPackageURL;

        if (dataFileURL != null && dataFileURL.length() >= 1)
        {
            GSBaseHTTPFileSizeGetter dataFileSizeGetter = new GSBaseHTTPFileSizeGetter();
            dataFileSizeGetter.getFileSizeFromURLWithHandler(dataFileURL, new GLHandler(false)
            {
                public void didHandleDirectMessage(Message msg)
                {
                    super.didHandleDirectMessage(msg);

                    _gameFileSize_Data = 0;
                    if (msg.obj != null && (msg.obj instanceof Long))
                        _gameFileSize_Data = (Long) msg.obj;

                    updateGameInfoFileSize(_gameFileSize_APK, _gameFileSize_Data);
                    broadcastForUpdateGameInfo(_gameInfo);
                }
            }
            ,false);
        }
        else
        {
            broadcastForUpdateGameInfo(_gameInfo);
        }
    }

    /**
     * Without game info nothing is stored, not even the fields. Otherwise the sum is formatted
     * with one decimal. Example: a 20 MB APK plus 80 MB of data is 104,857,600 bytes, shown as
     * 100.0MB.
     */
    public void updateGameInfoFileSize(long gameFileSize_APK, long gameFileSize_Data)
    {
        if (_gameInfo != null)
        {
            _gameFileSize_APK = gameFileSize_APK;
            _gameFileSize_Data = gameFileSize_Data;
            _gameInfo.fileSize = createBytesCountCaptionWithBytesCount(_gameFileSize_APK + _gameFileSize_Data, 1);
        }
    }

    /**
     * Disk-space verdict; its int value is what the environment broadcast carries.
     */
    public enum kCheckResult
    {
        fail(0), complete(1), warning(2);//失败，成功，警告

        private int _value = 0;
        private kCheckResult(int value) {_value = value;}
        public int value() {return _value;}

        /**
         * Numbers outside 0 to 2 fall back to fail.
         */
        public static kCheckResult valueOf(int type)
        {
            switch (type)
            {
                case 0: return kCheckResult.fail;
                case 1: return complete;
                case 2: return warning;
            }
            return kCheckResult.fail;
        }
    }

    /**
     * Uses _gameInfo and the data size found by getGameInfo. It compares the device OS version
     * with the version text after the word android in systemRequired, grades free external storage
     * as complete, warning or fail, and broadcasts both results with formatted sizes.
     */
    protected void didCheckInstallEnvironment()
    {
        boolean isSystemVersionValid = false;
        String systemVersionRequired = _gameInfo.systemRequired;
        if (systemVersionRequired != null && systemVersionRequired.length() >= 1)
        {
            String systemNameRequired = "android";
            // The search ignores case; a requirement that never mentions android keeps
            // isSystemVersionValid false, while a null or empty requirement counts as valid.
            int systemNameBeginCharIndex = systemVersionRequired.toLowerCase().indexOf(systemNameRequired);
            if (systemNameBeginCharIndex > -1)
            {
                // Keeps what follows the word. Example: Android 4.0.3 becomes 4.0.3 after the
                // substring and trim.
                systemVersionRequired = systemVersionRequired.substring(systemNameRequired.length() + systemNameBeginCharIndex);
                systemVersionRequired = systemVersionRequired.trim();

                GLDevice device = new GLDevice();
                String systemVersion = device.systemVersion;

                String[] systemVersionSectionsRequired = systemVersionRequired.split("\\.");
                String[] systemVersionSections = systemVersion.split("\\.");
                if (systemVersionSectionsRequired != null && systemVersionSections != null)
                {
                    int systemVersionSectionsCount = systemVersionSections.length;
                    // Compares as many sections as the longer version has, reading missing
                    // sections as 0.
                    if (systemVersionSectionsCount < systemVersionSectionsRequired.length)
                        systemVersionSectionsCount = systemVersionSectionsRequired.length;

                    isSystemVersionValid = true;
                    for (int systemVersionSectionIndex = 0; systemVersionSectionIndex < systemVersionSectionsCount; systemVersionSectionIndex++)
                    {
                        String systemVersionSection = null;
                        if (systemVersionSectionIndex < systemVersionSections.length)
                            systemVersionSection = systemVersionSections[systemVersionSectionIndex];
                        if (systemVersionSection == null || systemVersionSection.length() < 1)
                            systemVersionSection = "0";

                        String systemVersionSectionRequired = null;
                        if (systemVersionSectionIndex < systemVersionSectionsRequired.length)
                            systemVersionSectionRequired = systemVersionSectionsRequired[systemVersionSectionIndex];
                        if (systemVersionSectionRequired == null || systemVersionSectionRequired.length() < 1)
                            systemVersionSectionRequired = "0";

                        // The first differing section decides: a greater required section means
                        // the device is too old, a greater device section means valid at once.
                        // Example: device 4.4 against 4.0.3 stops at the second section as valid;
                        // device 4.0 against 4.0.3 reaches 3 against 0 and is invalid. A section
                        // that is not a plain integer makes Integer.valueOf throw out of this
                        // method, and nothing is broadcast.
                        int systemVersionSectionCompared = Integer.valueOf(systemVersionSectionRequired).compareTo(Integer.valueOf(systemVersionSection));
                        if (systemVersionSectionCompared > 0)
                        {
                            isSystemVersionValid = false;
                            break;
                        }
                        else if (systemVersionSectionCompared < 0)
                            break;
                    }
                }
            }
        }
        else
            isSystemVersionValid = true;

        kCheckResult diskSpaceCheckResult = kCheckResult.fail;
        String freeSpaceSizeNeededCaption = null;
        String freeSpaceSizeExistedCaption = null;
        GLDevice device = new GLDevice();
        long externalStorageFreeBytesCount = device.externalStorageFreeBytesCount;

        // Captions here keep no decimals and truncate: 1.9 GB free shows as 1GB.
        freeSpaceSizeExistedCaption = createBytesCountCaptionWithBytesCount(externalStorageFreeBytesCount, 0);
        if (_gameInfo.freeBytesCountNeeded > 0)
        {
            // Needed space is the data package size plus the game's stated need, and complete also
            // demands 100 MB of headroom. Example: 500 MB of data and a 200 MB need make 700 MB;
            // 850 MB free is complete, 750 MB is warning and 650 MB is fail.
            long totalFreeSpaceSizeNeeded = _gameFileSize_Data + _gameInfo.freeBytesCountNeeded;

            freeSpaceSizeNeededCaption = createBytesCountCaptionWithBytesCount(totalFreeSpaceSizeNeeded, 0);

            if (externalStorageFreeBytesCount >=  (100*1024*1024 + totalFreeSpaceSizeNeeded))
                diskSpaceCheckResult = kCheckResult.complete;
            else if (externalStorageFreeBytesCount < totalFreeSpaceSizeNeeded)
                diskSpaceCheckResult = kCheckResult.fail;
            else
                diskSpaceCheckResult = kCheckResult.warning;
        }
        else
        {
            //未指定所需空间时，按数据包大小的3倍估算
            long totalFreeSpaceSizeNeeded = _gameFileSize_Data * 3;

            freeSpaceSizeNeededCaption = createBytesCountCaptionWithBytesCount(totalFreeSpaceSizeNeeded, 0);

            // Example: a 1 GB data package needs 3 GB; 3 GB free is complete, 2 GB is warning, and
            // 1 GB or less is fail. With a data size of 0 the need is 0 and any free space is
            // complete.
            if (externalStorageFreeBytesCount >= totalFreeSpaceSizeNeeded)
                diskSpaceCheckResult = kCheckResult.complete;
            else if (externalStorageFreeBytesCount <= _gameFileSize_Data)
                diskSpaceCheckResult = kCheckResult.fail;
            else
                diskSpaceCheckResult = kCheckResult.warning;

        }

        broadcastForUpdateInstallEnvironmentCheckedResult(isSystemVersionValid, diskSpaceCheckResult, freeSpaceSizeNeededCaption, freeSpaceSizeExistedCaption);
        return;
    }

    /**
     * The disk result goes out as its int value (0 fail, 1 complete, 2 warning) under the
     * isDiskSpaceEnough key, not as a boolean.
     */
    public void broadcastForUpdateInstallEnvironmentCheckedResult
    (
            boolean isSystemVersionValid,//系统版本是否有效
            kCheckResult diskSpaceCheckResult,//磁盘空间检测情况
            String freeSpaceSizeNeeded,//需要的空闲空间大小，格式化后，例如：1.2GB
            String freeSpaceSizeExisted//现在的空闲空间大小，格式化后，例如：1.2GB
    )
    {
        String action = _installService.getString(R.string.gameInstallServiceAction_updateInstallEnvironmentCheckedResult);
        Intent intent = new Intent(action);
        intent.putExtra("installEnvironmentCheckedResult_isSystemVersionValid", isSystemVersionValid);
        intent.putExtra("installEnvironmentCheckedResult_isDiskSpaceEnough", diskSpaceCheckResult.value());
        intent.putExtra("installEnvironmentCheckedResult_freeSpaceSizeNeeded", freeSpaceSizeNeeded);
        intent.putExtra("installEnvironmentCheckedResult_freeSpaceSizeExisted", freeSpaceSizeExisted);
        LocalBroadcastManager.getInstance(_installService).sendBroadcast(intent);
    }

    /**
     * setState reports this step when a pause begins; each stage sets it on entry.
     */
    protected GLGameInstallService.kInstallStep _lastInstallStep = GLGameInstallService.kInstallStep.unknown;//最后安装步骤
    protected GLGameInstallService.kInstallStepOperate _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.normal;//最后安装步骤操作

    /**
     * First install stage, entered again on resume after a paused download. A bundled APK stream
     * is copied to the cache path on the calling thread, with progress and the result sent through
     * _gameFileDownloadHandler_APK; otherwise a download of fileURL starts, or, with no URL or a
     * downloader already present, the APK step is reported complete and the data stage starts at
     * once.
     */
    protected void didDownloadGameAPK()
    {
        _lastInstallStep = GLGameInstallService.kInstallStep.downloading_APK;
        _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.normal;
        initialInstallStateNotificationBuilder();//开始安装，创建安装状态通知
        _gameFileCachePath_APK = GLCache.getGameAPKCacheFilePathWithGameInfo(_gameInfo);
        // Built once and reused, also when the stage restarts after a pause.
        if (_gameFileDownloadHandler_APK == null)
        {
            _gameFileDownloadHandler_APK = new GLHandler(false)
            {
                public void didHandleDirectMessage(Message msg)
                {
                    super.handleMessage(msg);

                    didDownloadGameAPKHandleMessage(msg);
                }
            };
        }

        boolean isValidLocalGameAPKExisted = false;
        if (_gameFileReadStream_APK != null)
        {
            //将从Assets获取到文件流写入到指定路径，如果文件存在，则覆盖
            _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.moveFile;
            isValidLocalGameAPKExisted = true;
            try
            {
                File objectAPKFile = new File(_gameFileCachePath_APK);
                if (objectAPKFile == null || objectAPKFile.exists() == false)
                    objectAPKFile.getParentFile().mkdirs();
                FileOutputStream gameAPKWriteStream = new FileOutputStream(objectAPKFile);
                if (gameAPKWriteStream != null)
                {
                    // Progress is measured against the bytes available when the copy starts.
                    // Example: a 30 MB APK in 1 MB chunks reports about 0.033 after the first
                    // chunk.
                    long totalBytesCount = _gameFileReadStream_APK.available();
                    long bytesCountWritten = 0;

                    boolean copyFileCompleted = true;
                    byte[] bytesBuffer = new byte[1024 * 1024];
                    long bytesCountReaded = _gameFileReadStream_APK.read(bytesBuffer);
                    while (bytesCountReaded > 0)
                    {
                        gameAPKWriteStream.write(bytesBuffer, 0, (int)bytesCountReaded);
                        bytesCountWritten += bytesCountReaded;

                        // A total of zero skips progress messages and so avoids dividing by zero.
                        if (totalBytesCount != 0 && _gameFileDownloadHandler_APK != null)
                        {
                            float copyProgress = 1.0f * ((float)bytesCountWritten/(float)totalBytesCount);
                            Message msg = new Message();
                            msg.what = GSBaseHTTPConnector.kConnectionState.progress.value();
                            msg.obj = new GSBaseHTTPResponse(null, copyProgress, null);
                            _gameFileDownloadHandler_APK.sendMessageInAnyMode(msg);
                        }

                        // A pause holds the copy between chunks, polling every 100 ms; when this
                        // runs inside the task handler the Looper handles no other message
                        // meanwhile.
                        while (_state == kState.pausing)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception ex)
                            {
                                GSBaseLog.log("暂停复制游戏APK出错:\r\n:", ex.toString());
                            }
                        }

                        // Stop or idle ends the copy and reports failed instead of completed; the
                        // partly written file is closed and left in place.
                        if (_state != kState.running)
                        {
                            copyFileCompleted = false;
                            break;
                        }

                        bytesCountReaded = _gameFileReadStream_APK.read(bytesBuffer);
                    }

                    gameAPKWriteStream.close();

                    if (_gameFileDownloadHandler_APK != null)
                    {
                        Message msg = new Message();
                        // The result goes through the same handler as download events, so one
                        // piece of event code handles both a copy and a download.
                        if (copyFileCompleted)
                            msg.what = GSBaseHTTPConnector.kConnectionState.completed.value();
                        else
                            msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                        _gameFileDownloadHandler_APK.sendMessageInAnyMode(msg);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception while copying is reported as failed through the same handler.
                if (_gameFileDownloadHandler_APK != null)
                {
                    Message msg = new Message();
                    msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                    _gameFileDownloadHandler_APK.sendMessageInAnyMode(msg);
                }
            }
        }

        // Downloads only when nothing was copied, no downloader exists and fileURL is set. A
        // paused download sets _gameDownloader_APK to null first, which is what lets this branch
        // start it again on resume.
        if (isValidLocalGameAPKExisted == false && _gameDownloader_APK == null && _gameInfo != null && _gameInfo.fileURL != null && _gameInfo.fileURL.length() > 0)
        {
            //下载游戏APK
            _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.downloadFile;
            _gameDownloader_APK = new GSBaseHTTPDownloader();

            // Logs the network type once per download start: Wi-Fi, or the mobile-network label
            // for any other connection type; with no active network nothing is logged.
            ConnectivityManager connectMgr = (ConnectivityManager)_installService.getSystemService(_installService.CONNECTIVITY_SERVICE);
            if (connectMgr != null)
            {
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if (info != null)
                {
                    String networkType = "WIFI";
                    if (info.getType() != ConnectivityManager.TYPE_WIFI)
                    {
                        //非WIFI的连接都按移动网络统计
                        networkType = "移动网络";
                    }
                    MobclickAgent.onEvent(_installService, "xiaZai_wangLuo", networkType);
                }
            }

            // The known APK size and the cache path are handed to the downloader along with the
            // event handler.
            _gameDownloader_APK.downloadFromURLWithHandler(_gameInfo.fileURL, _gameFileCachePath_APK, _gameFileSize_APK, _gameFileDownloadHandler_APK, false);
        }
        else if (isValidLocalGameAPKExisted == false)
        {
            _lastGameDownloadProgress_APK = 1;
            _lastGameDownloadProgress_Data = 0;
            _lastTotalInstallProgress = getCurrentTotalInstallProgress();
            broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_APK, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
            didDownloadGameDataPackage();
        }
    }

    /**
     * Decodes what into a connection state and obj into a response, which stays null when obj is
     * absent or of another type.
     */
    protected void didDownloadGameAPKHandleMessage(Message msg)
    {
        if (msg == null)
            return;

        GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
        GSBaseHTTPResponse response = null;
        if (msg.obj != null && (msg.obj instanceof GSBaseHTTPResponse))
            response = (GSBaseHTTPResponse)msg.obj;

        didDownloadGameAPKEvent(connectionState, response);
    }

    /**
     * Progress updates pass through the throttled broadcast. A pause during an unfinished download
     * drops the connection and the downloader and waits; resume restarts the stage through
     * didDownloadGameAPK, and any other state becomes a failed event.
     */
    protected void didDownloadGameAPKEvent(GSBaseHTTPConnector.kConnectionState connectionState, GSBaseHTTPResponse response)
    {
        switch (connectionState)
        {
            case progress:
            {
                if (response != null)
                {
                    _lastGameDownloadProgress_APK = response.downloadProgress;
                    _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                    broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_APK, GLGameInstallService.kInstallStepState.processing, _lastTotalInstallProgress);

                    // All four conditions must hold, so a download already at progress 1 or with
                    // no downloader left is not interrupted.
                    if (_state == kState.pausing && response.httpURLConnection != null && _gameDownloader_APK != null && response.downloadProgress < 1)
                    {
                        //暂停下载APK时，直接将下载器清除，恢复后重新开始下载
                        _gameDownloader_APK.disconnect();
                        _gameDownloader_APK = null;

                        // This wait blocks whichever thread delivered the progress message until
                        // the state changes.
                        while (_state == kState.pausing)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception ex)
                            {
                                GSBaseLog.log("暂停下载游戏APK出错:\r\n:", ex.toString());
                            }
                        }

                        if (_state == kState.running)
                            didDownloadGameAPK();
                        else
                        {
                            // With the state no longer pausing, this recursive call takes the
                            // failed branch and reports the failure.
                            didDownloadGameAPKEvent(GSBaseHTTPConnector.kConnectionState.failed, null);
                        }
                    }
                }
            }
            break;
            case completed:
            {
                // Data progress goes back to 0 because its stage starts next.
                _lastGameDownloadProgress_APK = 1;
                _lastGameDownloadProgress_Data = 0;
                _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_APK, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
                didDownloadGameDataPackage();
            }
            break;
            case failed:
            {
                // Failures that arrive while paused are ignored and do not end the install.
                // Otherwise every stage progress is set to 1, so with known sizes the final total
                // is 0.8 + 0.2 = 1.0, and the failed broadcast ends the install.
                if (_state != kState.pausing)
                {
                    _lastGameDownloadProgress_APK = 1;
                    _lastGameDownloadProgress_Data = 1;
                    _lastGameDataUncompressProgress = 1;
                    _lastGameAPKInstallProgress = 1;
                    _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                    broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_APK, GLGameInstallService.kInstallStepState.failed, _lastTotalInstallProgress);
                }
            }
            break;
        }
    }

    /**
     * Receives didAlreadyRunning once run() has built the task handler; nothing else is sent to
     * it.
     */
    protected GLHandler _eventHandler = null;
    protected GLHandler _gameFileDownloadHandler_APK = null;
    /**
     * Created once in didDownloadGameDataPackage; it overrides both handleMessage and
     * didHandleDirectMessage and routes either to didDownloadGameDataPackageHandleMessage.
     */
    protected GLHandler _gameFileDownloadHandler_Data = null;
    /**
     * Second stage. Bundled parts are concatenated in order into one cache file, with progress
     * against the summed part size; otherwise the package is downloaded from dataPackageURL. With
     * neither parts nor a URL, uncompressing is skipped and the APK install starts directly.
     */
    protected void didDownloadGameDataPackage()
    {
        _lastInstallStep = GLGameInstallService.kInstallStep.downloading_GameData;
        _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.normal;
        _gameFileCachePath_Data = GLCache.getGameDataCacheFilePathWithGameInfo(_gameInfo);
        if (_gameFileDownloadHandler_Data == null)
        {
            _gameFileDownloadHandler_Data = new GLHandler(false)
            {
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    didDownloadGameDataPackageHandleMessage(msg);
                }

                public void didHandleDirectMessage(Message msg)
                {
                    super.didHandleDirectMessage(msg);

                    didDownloadGameDataPackageHandleMessage(msg);
                }
            };
        }

        boolean isValidLocalGameDataPackageExisted = false;
        if (_gameFileReadStreams_Data != null && _gameFileReadStreams_Data.size() > 0)
        {
            //将从Assets获取到文件流写入到指定路径，如果文件存在，则覆盖
            _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.moveFile;
            isValidLocalGameDataPackageExisted = true;
            try
            {
                File objectDataPackageFile = new File(_gameFileCachePath_Data);
                if (objectDataPackageFile == null || objectDataPackageFile.exists() == false)
                    objectDataPackageFile.getParentFile().mkdirs();
                FileOutputStream gameDataPackageWriteStream = new FileOutputStream(objectDataPackageFile);
                if (gameDataPackageWriteStream != null)
                {
                    // The total comes from didGetGameInfo_DataFileSize. Example: parts of 40, 40
                    // and 10 MB give 90 MB, and after 41 MB written the progress is about 0.456.
                    long totalBytesCount = _gameFileSize_Data;
                    long bytesCountWrited = 0;

                    boolean copyFileCompleted = true;
                    byte[] bytesBuffer = new byte[1024 * 1024];

                    final int gameFileReadStreamsCount = _gameFileReadStreams_Data.size();
                    for (int gameFileReadStreamIndex=0; gameFileReadStreamIndex<gameFileReadStreamsCount; gameFileReadStreamIndex++)
                    {
                        InputStream gameFileReadStream_Data = _gameFileReadStreams_Data.get(gameFileReadStreamIndex);

                        long bytesCountReaded = gameFileReadStream_Data.read(bytesBuffer);
                        while (bytesCountReaded > 0)
                        {
                            gameDataPackageWriteStream.write(bytesBuffer, 0, (int)bytesCountReaded);
                            bytesCountWrited += bytesCountReaded;

                            if (totalBytesCount != 0 && _gameFileDownloadHandler_Data != null)
                            {
                                float copyProgress = 1.0f * ((float)bytesCountWrited/(float)totalBytesCount);
                                Message msg = new Message();
                                msg.what = GSBaseHTTPConnector.kConnectionState.progress.value();
                                msg.obj = new GSBaseHTTPResponse(null, copyProgress, null);
                                _gameFileDownloadHandler_Data.sendMessageInAnyMode(msg);
                            }

                            while (_state == kState.pausing)
                            {
                                try
                                {
                                    Thread.sleep(100);
                                }
                                catch (Exception ex)
                                {
                                    GSBaseLog.log("暂停复制游戏数据包出错:\r\n:", ex.toString());
                                }
                            }

                            // Stop or idle leaves the current part's read loop and the result is
                            // reported as failed.
                            if (_state != kState.running)
                            {
                                copyFileCompleted = false;
                                break;
                            }

                            bytesCountReaded = gameFileReadStream_Data.read(bytesBuffer);
                        }
                    }

                    gameDataPackageWriteStream.close();

                    if (_gameFileDownloadHandler_Data != null)
                    {
                        Message msg = new Message();
                        if (copyFileCompleted)
                            msg.what = GSBaseHTTPConnector.kConnectionState.completed.value();
                        else
                            msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                        _gameFileDownloadHandler_Data.sendMessageInAnyMode(msg);
                    }
                }
            }
            catch (Exception ex)
            {
                if (_gameFileDownloadHandler_Data != null)
                {
                    Message msg = new Message();
                    msg.what = GSBaseHTTPConnector.kConnectionState.failed.value();
                    _gameFileDownloadHandler_Data.sendMessageInAnyMode(msg);
                }
            }
        }

        if (isValidLocalGameDataPackageExisted == false && _gameDownloader_Data == null && _gameInfo != null && _gameInfo.dataPackageURL != null && _gameInfo.dataPackageURL.length() > 0)
        {
            //下载游戏数据包
            _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.downloadFile;
            _gameDownloader_Data = new GSBaseHTTPDownloader();
            _gameDownloader_Data.downloadFromURLWithHandler(_gameInfo.dataPackageURL, _gameFileCachePath_Data, _gameFileSize_Data, _gameFileDownloadHandler_Data, false);
        }
        else if (isValidLocalGameDataPackageExisted == false)
        {
            _lastGameDownloadProgress_APK = 1;
            _lastGameDownloadProgress_Data = 1;
            _lastTotalInstallProgress = getCurrentTotalInstallProgress();
            broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_GameData, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
            didInstallAPK();
        }
    }

    /**
     * Decodes the message the same way as didDownloadGameAPKHandleMessage.
     */
    protected void didDownloadGameDataPackageHandleMessage(Message msg)
    {
        if (msg == null)
            return;

        GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
        GSBaseHTTPResponse response = null;
        if (msg.obj != null && (msg.obj instanceof GSBaseHTTPResponse))
            response = (GSBaseHTTPResponse)msg.obj;

        didDownloadGameDataPackageEvent(connectionState, response);
    }

    /**
     * Mirrors didDownloadGameAPKEvent for the data package; completion moves on to uncompressing
     * instead of to the data stage.
     */
    protected void didDownloadGameDataPackageEvent(GSBaseHTTPConnector.kConnectionState connectionState, GSBaseHTTPResponse response)
    {
        switch (connectionState)
        {
            case progress:
            {
                if (response != null)
                {
                    _lastGameDownloadProgress_Data = response.downloadProgress;
                    _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                    broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_GameData, GLGameInstallService.kInstallStepState.processing, _lastTotalInstallProgress);

                    // A pause mid-download drops the downloader so that
                    // didDownloadGameDataPackage, called again on resume, starts a new download.
                    if (_state == kState.pausing && response.httpURLConnection != null && _gameDownloader_Data != null && response.downloadProgress < 1)
                    {
                        //暂停下载游戏数据包时，直接将下载器清除，恢复后重新开始下载
                        _gameDownloader_Data.disconnect();
                        _gameDownloader_Data = null;

                        while (_state == kState.pausing)
                        {
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (Exception ex)
                            {
                                GSBaseLog.log("暂停下载游戏APK出错:\r\n:", ex.toString());
                            }
                        }

                        if (_state == kState.running)
                            didDownloadGameDataPackage();
                        else
                        {
                            didDownloadGameDataPackageEvent(GSBaseHTTPConnector.kConnectionState.failed, null);
                        }
                    }
                }
            }
            break;
            case completed:
            {
                _lastGameDownloadProgress_APK = 1;
                _lastGameDownloadProgress_Data = 1;
                _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_GameData, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
                didUncompressGameData();
            }
            break;
            case failed:
            {
                if (_state != kState.pausing)
                {
                    _lastGameDownloadProgress_APK = 1;
                    _lastGameDownloadProgress_Data = 1;
                    _lastGameDataUncompressProgress = 1;
                    _lastGameAPKInstallProgress = 1;
                    _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                    broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.downloading_GameData, GLGameInstallService.kInstallStepState.failed, _lastTotalInstallProgress);
                }
            }
            break;
        }
    }

    /**
     * Created once per install; while it exists, didUncompressGameData resumes it instead of
     * starting over.
     */
    protected GLGameDataPackage _gameData = null;//游戏数据（数据包管理器）
    protected float _lastGameDataUncompressProgress = 0;//最后游戏数据包解压缩进度，取值0~1

    /**
     * Third stage, working on the file at _gameFileCachePath_Data that the copy or the download
     * produced.
     */
    protected void didUncompressGameData()
    {
        _lastInstallStep = GLGameInstallService.kInstallStep.uncompressing_GameData;
        _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.uncompress;
        // No bundled parts and no downloader means no data package was obtained, so the stage is
        // reported complete and installation starts.
        if (_gameFileReadStreams_Data == null && _gameDownloader_Data == null)
        {
            _lastGameDownloadProgress_APK = 1;
            _lastGameDownloadProgress_Data = 1;
            _lastTotalInstallProgress = getCurrentTotalInstallProgress();
            broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.uncompressing_GameData, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
            didInstallAPK();
        }
        else if (_gameData != null)
        {
            // Entering again with an existing package only resumes it, and only while running.
            if (_state == kState.running)
                _gameData.resumeUncompress();//继续解压缩
        }
        else
        {
            _gameData = new GLGameDataPackage(_gameFileCachePath_Data);
            _gameData.uncompressWithContext(_installService, new GLHandler(false){

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    didUncompressGameDataHandleMessage(msg);
                }

                @Override
                public void didHandleDirectMessage(Message msg) {
                    super.didHandleDirectMessage(msg);
                    didUncompressGameDataHandleMessage(msg);
                }
            }, false);
        }
    }

    /**
     * Progress arrives in obj as any Number; any other object leaves it 0.
     */
    protected void didUncompressGameDataHandleMessage(Message msg)
    {
        GLGameDataPackage.kUncompressState uncompressState = GLGameDataPackage.kUncompressState.valueOf(msg.what);
        float uncompressProgress = 0;
        if (msg.obj != null && (msg.obj instanceof Number))
            uncompressProgress = ((Number) msg.obj).floatValue();

        didUncompressGameDataEvent(uncompressState, uncompressProgress);
    }

    /**
     * Each progress message pauses the package if a pause is pending, waits in 100 ms steps, and
     * then resumes it while running, so resumeUncompress is called after every progress message
     * that finds the state running. Stop or idle becomes a failed event.
     */
    protected void didUncompressGameDataEvent(GLGameDataPackage.kUncompressState uncompressState, float uncompressProgress)
    {
        switch (uncompressState)
        {
            case progress://进度
            {
                _lastGameDataUncompressProgress = uncompressProgress;
                _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.uncompressing_GameData, GLGameInstallService.kInstallStepState.processing, _lastTotalInstallProgress);

                if (_state == kState.pausing)
                    _gameData.pauseUncompress();

                while (_state == kState.pausing)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception ex)
                    {
                        GSBaseLog.log("暂停解压缩游戏数据包出错:\r\n:", ex.toString());
                    }
                }

                if (_state == kState.running)
                    _gameData.resumeUncompress();
                else
                {
                    didUncompressGameDataEvent(GLGameDataPackage.kUncompressState.failed, 0);
                }
            }
            break;
            // Completion starts didInstallAPK, the last stage.
            case completed:
            {
                _lastGameDownloadProgress_APK = 1;
                _lastGameDownloadProgress_Data = 1;
                _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.uncompressing_GameData, GLGameInstallService.kInstallStepState.completed, _lastTotalInstallProgress);
                didInstallAPK();
            }
            break;
            case failed:
            {
                // Unless paused, sets every progress to 1 and reports the uncompress step failed,
                // which ends the install as failed.
                if (_state != kState.pausing)
                {
                    _lastGameDownloadProgress_APK = 1;
                    _lastGameDownloadProgress_Data = 1;
                    _lastGameDataUncompressProgress = 1;
                    _lastGameAPKInstallProgress = 1;
                    _lastTotalInstallProgress = getCurrentTotalInstallProgress();
                    broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.uncompressing_GameData, GLGameInstallService.kInstallStepState.failed, _lastTotalInstallProgress);
                }
            }
            break;
        }
    }

    /**
     * Registered once per instance; its callback only sets the APK install progress to 1.
     */
    protected GLAppInstallEventBroadcastListener _apkInstallEventListener = null;//APK安装事件的广播监听器
    protected float _lastGameAPKInstallProgress = 0;//最后游戏APK安装进度，取值0~1

    /**
     * Last stage, also run alone by the reinstallGameAPK task. It listens for package-added and
     * package-replaced broadcasts, then opens the system installer for the cached APK and reports
     * completion as soon as that screen is launched, not when the package is actually installed.
     */
    protected void didInstallAPK()
    {
        _lastInstallStep = GLGameInstallService.kInstallStep.installing_APK;
        _lastInstallStepOperate = GLGameInstallService.kInstallStepOperate.install;
        if (_apkInstallEventListener == null)
        {
            //添加广播接收器
            _apkInstallEventListener = new GLAppInstallEventBroadcastListener();
            // new Handler() binds to the Looper of the thread making this first call, so the
            // callback runs there.
            _apkInstallEventListener.registerWithContext(_installService, new Handler(){

                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);

                    // Other message objects and other actions are ignored.
                    if (msg != null && msg.obj != null && (msg.obj instanceof Intent))
                    {
                        Intent intent = (Intent)msg.obj;
                        //intent.getDataString()的格式为 package:包名

                        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
                        {
                            String intentData = intent.getDataString();
                            if (intentData != null)
                            {
                                // Strips the scheme and its colon from the data string. Example:
                                // package:com.example.game has the 7-character scheme package, so
                                // the substring starts at 8 and gives com.example.game, compared
                                // with bundleId ignoring case.
                                String appPackageJustAdded = intentData;
                                String intentScheme = intent.getScheme();
                                if (intentScheme != null && intentScheme.length() > 0)
                                    appPackageJustAdded = intentData.substring(intentScheme.length() + 1);
                                if (appPackageJustAdded.equalsIgnoreCase(_gameInfo.bundleId))
                                {
                                    // Only the field changes; nothing is broadcast from here.
                                    _lastGameAPKInstallProgress = 1;
                                }
                            }
                        }
                    }
                }
            });
        }

        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the cached file by file URI with the APK MIME type so that the package
            // installer handles it.
            intent.setDataAndType(Uri.fromFile(new File(_gameFileCachePath_APK)), "application/vnd.android.package-archive");
            // Required when starting an activity from a Service context rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _installService.startActivity(intent);

            _lastGameAPKInstallProgress = 1;
            // The progress argument here is the install progress of 1, not the weighted total;
            // this completed broadcast ends the install as successful.
            broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.installing_APK, GLGameInstallService.kInstallStepState.completed, _lastGameAPKInstallProgress);
        }
        catch (Exception ex)
        {
            // A failed launch reports progress 0 and ends the install as failed.
            _lastGameAPKInstallProgress = 0;
            broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep.installing_APK, GLGameInstallService.kInstallStepState.failed, _lastGameAPKInstallProgress);
            GSBaseLog.error("GLGameInstallThread 安装游戏APK出错:\n" + ex.toString());
        }
    }

    /**
     * Central reporting point for every stage: it throttles, measures speed, broadcasts, refreshes
     * the notification, logs failure analytics, and ends the install on any failure or on
     * installer completion.
     */
    public void broadcastForUpdateInstallProgressInfo(GLGameInstallService.kInstallStep installStep, GLGameInstallService.kInstallStepState installStepState, float installProgress)
    {
        long nowTickCount = (new Date()).getTime();
        //进行中状态的广播需间隔一定时间，其他状态立即广播
        if (installStepState == GLGameInstallService.kInstallStepState.processing && (nowTickCount - _lastBroadcastForUpdateInstallProgressInfoTickCount < _broadcastForUpdateInstallProgressInfoSpliterMinTickCount))
            return;

        // Only processing updates are throttled. Example: after a broadcast at 1,000 ms, a
        // processing update at 1,200 ms is dropped and one at 1,300 ms is sent; a completed or
        // failed update at 1,200 ms is always sent and restarts the 300 ms window.
        _lastBroadcastForUpdateInstallProgressInfoTickCount = nowTickCount;

        // The tracked state starts as failed, so the first processing update always resets the
        // speed baseline.
        if (installStepState != _lastProgressVelometerInstallStepState)//状态发生变化
        {
            _lastProgressVelometerInstallStepState = installStepState;
            if (_lastProgressVelometerInstallStepState == GLGameInstallService.kInstallStepState.processing)
            {
                //重置测速器数据（表示测速开始）
                _lastProgressVelometerTickCount = nowTickCount;
                _lastProgressVelometerInstallProgress = installProgress;
            }
        }
        if (installStepState == GLGameInstallService.kInstallStepState.processing && (nowTickCount - _lastProgressVelometerTickCount >= 1000))//经过了1秒钟
        {
            // Bytes per second are the total file size times the progress gained, over the elapsed
            // time. Example: 104,857,600 bytes going from 0.10 to 0.12 in 2,000 ms gives 1,048,576
            // B/s, which is 1024 KB/s and so is shown as 1.0 with the MB/s unit. The progress used
            // is the weighted total, not the raw download fraction.
            _lastProgressVelometerInstallSpeed = (_gameFileSize_APK + _gameFileSize_Data) * (installProgress - _lastProgressVelometerInstallProgress) * 1000 / (nowTickCount - _lastProgressVelometerTickCount);
            _lastProgressVelometerTickCount = nowTickCount;
            _lastProgressVelometerInstallProgress = installProgress;

            //格式化速度，单位KB/S 或 MB/S
            if (_lastProgressVelometerInstallSpeed/1024.0f < 1000)
                _lastProgressVelometerInstallSpeedCaption = String.format("%1$.1f%2$s", (_lastProgressVelometerInstallSpeed/1024.0f), _installService.getString(R.string.KBPerS));
            else
                _lastProgressVelometerInstallSpeedCaption = String.format("%1$.1f%2$s", (_lastProgressVelometerInstallSpeed/1024.0f/1024.0f), _installService.getString(R.string.MBPerS));
        }

        //发送广播，更新游戏安装情况
        String action = _installService.getString(R.string.gameInstallServiceAction_updateInstallProgressInfo);
        Intent intent = new Intent(action);
        intent.putExtra("installStep", installStep.value());
        intent.putExtra("installStepState", installStepState.value());
        intent.putExtra("installProgress", installProgress);
        // The last speed caption is kept and sent again with later updates until a new measurement
        // replaces it.
        if (_lastProgressVelometerInstallSpeedCaption != null && _lastProgressVelometerInstallSpeedCaption.length() > 0)
            intent.putExtra("installInstallSpeed", _lastProgressVelometerInstallSpeedCaption);
        LocalBroadcastManager.getInstance(_installService).sendBroadcast(intent);

        //更新安装状态通知
        updateInstallStateNotification(installStep, installStepState, installProgress, _lastProgressVelometerInstallSpeed, _lastProgressVelometerInstallSpeedCaption);

        //安装信息统计
        if (installStepState == GLGameInstallService.kInstallStepState.failed)
        {
            //失败，分析出错位置
            String causeOfFailed = "其他问题";//安装失败原因
            // Download and uncompress failures log their own detail events; installing_APK only
            // sets the cause, and any other step keeps the default cause.
            switch (installStep)
            {
                case downloading_GameData:
                case downloading_APK:
                {
                    causeOfFailed = "下载失败";
                    // The detail is the game name plus the size caption set by
                    // updateGameInfoFileSize.
                    String failedDetail = String.format("%s,%s.", _gameInfo.name, _gameInfo.fileSize);
                    MobclickAgent.onEvent(_installService, "anZhuangShiBai_xiaZaiShibai", failedDetail);
                }
                break;
                case uncompressing_GameData:
                {
                    causeOfFailed = "解压失败";
                    GLDevice device = new GLDevice();
                    // Free space is logged in MB with two decimals.
                    String failedDetail = String.format("%s,空闲空间 %.2fMB.", _gameInfo.name, device.externalStorageFreeBytesCount/1024.0f/1024.0f);
                    MobclickAgent.onEvent(_installService, "anZhuangShiBai_jieYaShibai", failedDetail);
                }
                break;
                case installing_APK:
                {
                    causeOfFailed = "安装失败";
                }
                break;
            }

            if (_gameInfo != null && _gameInfo.name != null && _gameInfo.name.length() > 0)
                MobclickAgent.onEvent(_installService, "anZhuangShiBai_youXi", _gameInfo.name);

            // causeOfFailed always holds one of the fixed labels here, so the cause and detail
            // events are sent for every failure.
            if (causeOfFailed != null && causeOfFailed.length() > 0)
            {
                MobclickAgent.onEvent(_installService, "anZhuangShiBai_yuanYin", causeOfFailed);
                GLDevice device = new GLDevice();
                String failedDetail = String.format("%s,%s,%s,%s.", _gameInfo.name, device.deviceModel, device.systemFullVersion, causeOfFailed);
                MobclickAgent.onEvent(_installService, "anZhuangShiBai_xiangQing", failedDetail);
            }

            // The notification was just updated with the failed text, and didEndInstallOperate now
            // cancels it.
            didEndInstallOperate(false);
        }
        else if (installStep == GLGameInstallService.kInstallStep.installing_APK && installStepState == GLGameInstallService.kInstallStepState.completed)
        {
            // Completion ends the install only for installing_APK; completed earlier steps just
            // lead to the next stage.
            didEndInstallOperate(true);
        }
    }

    protected float _lastTotalInstallProgress = 0;//最后总安装进度，取值0~1
    /**
     * Computes the total as if the APK download were finished, then puts back the stored APK
     * progress; nothing is broadcast.
     */
    public float getTotalInstallProgressWithAPKDownloaded()
    {
        float lastLastGameDownloadProgress_APK = _lastGameDownloadProgress_APK;
        _lastGameDownloadProgress_APK = 1;
        float totalInstallProgress = getCurrentTotalInstallProgress();
        _lastGameDownloadProgress_APK = lastLastGameDownloadProgress_APK;
        return totalInstallProgress;
    }
    /**
     * Same as above for the data package: the data progress is set to 1 for the computation and
     * then restored.
     */
    public float getTotalInstallProgressWithDataPackageDownloaded()
    {
        float lastLastGameDownloadProgress_Data = _lastGameDownloadProgress_Data;
        _lastGameDownloadProgress_Data = 1;
        float totalInstallProgress = getCurrentTotalInstallProgress();
        _lastGameDownloadProgress_Data = lastLastGameDownloadProgress_Data;
        return totalInstallProgress;
    }
    /**
     * Downloading counts for 80% split by each file's share of the bytes, uncompressing for 20%
     * and APK installing for 0%. Example: APK 20 MB and data 80 MB, APK done and data half
     * downloaded: 0.8 x (0.2 + 0.4) = 0.48; with data done and uncompressing half done: 0.8 + 0.1
     * = 0.9.
     */
    public float getCurrentTotalInstallProgress()
    {
        //计算进度（下载APK，解压缩Data，安装游戏，3个阶段，各占一定的权重）
        float totalInstallProgress = 0;

        long totalFileSize = (_gameFileSize_APK + _gameFileSize_Data);
        // With both sizes 0 the result is the plain average of the two download fractions and
        // ignores uncompressing; example: APK 1 and data 0 gives 0.5.
        if (totalFileSize <= 0)
            totalInstallProgress = (_lastGameDownloadProgress_APK + _lastGameDownloadProgress_Data) / 2.0f;//文件大小无效的时候，不进行加权计算
        else
        {
            float scaleFrom_APKFileSize_To_TotalFileSize = ((float)_gameFileSize_APK / totalFileSize);
            float totalDownloadProgress_APKPart = _lastGameDownloadProgress_APK * scaleFrom_APKFileSize_To_TotalFileSize;
            float scaleFrom_DataFileSize_To_TotalFileSize = ((float)_gameFileSize_Data / totalFileSize);
            float totalDownloadProgress_DataPart = _lastGameDownloadProgress_Data * scaleFrom_DataFileSize_To_TotalFileSize;

            final float totalDownloadProgress_weight = 0.8f;//下载进度的权重
            totalInstallProgress = totalDownloadProgress_weight * (totalDownloadProgress_APKPart + totalDownloadProgress_DataPart);//下载APK和下载Data两部分的进度
            final float uncompressProgress_DataPart_weight = 0.2f;//解压缩进度的权重
            totalInstallProgress += (uncompressProgress_DataPart_weight * _lastGameDataUncompressProgress);//Data解压缩部分的进度
            final float installProgress_APKPart_weight = 0f;//安装进度部分的权重，不计入
            totalInstallProgress += (installProgress_APKPart_weight * _lastGameAPKInstallProgress);//APK安装部分的进度
        }

        return totalInstallProgress;
    }

    protected NotificationCompat.Builder _installStateNotificationBuilder = null;
    /**
     * Builds the ongoing notification once, and only when game info exists; it starts as an
     * indeterminate bar at 0 and opens MainActivity when tapped. Later updates reuse this builder.
     */
    public void initialInstallStateNotificationBuilder()
    {
        if (_installStateNotificationBuilder == null && _gameInfo != null)
        {
            _installStateNotificationBuilder = new NotificationCompat.Builder(_installService);

            _installStateNotificationBuilder.setOngoing(true);//ongoing意味着永久显示
            _installStateNotificationBuilder.setAutoCancel(true);//点击后删除通知栏中的消息

            _installStateNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);// 设置状态栏中的小图片
            _installStateNotificationBuilder.setProgress(100, 0, true);//设置下载进度 max,总进度，progress,当前进度 indeterminate,是否为不确定进度
            final String notificationTicker_InInstalling_Formatter = _installService.getString(R.string.notificationTickerFormatter_InInstalling);
            CharSequence notificationTicker = String.format(notificationTicker_InInstalling_Formatter, _gameInfo.name);
            _installStateNotificationBuilder.setTicker(notificationTicker);// 设置显示在状态栏的标题
            final String notificationTitle_InInstalling_Formatter = _installService.getString(R.string.notificationTitleFormatter_InInstalling);
            String notificationTitle = String.format(notificationTitle_InInstalling_Formatter, _gameInfo.name);
            _installStateNotificationBuilder.setContentTitle(notificationTitle);
            final String notificationText_InInstalling_Formatter = _installService.getString(R.string.notificationTextFormatter_InInstalling);
            String notificationText = String.format(notificationText_InInstalling_Formatter, 0.0f);
            _installStateNotificationBuilder.setContentText(notificationText);// 设置通知内容
            long notificationTime = System.currentTimeMillis();
            _installStateNotificationBuilder.setWhen(notificationTime); //设置通知时间

            Intent notificationIntent = new Intent(_installService, MainActivity.class);
            // Request code 0 and flags 0; the intent only opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(_installService, 0, notificationIntent, 0);
            _installStateNotificationBuilder.setContentIntent(contentIntent);

            _installStateNotificationBuilder.setAutoCancel(true);//点击后删除通知栏中的消息

            NotificationManager notificationManager = (NotificationManager)_installService.getSystemService(_installService.NOTIFICATION_SERVICE);
            // The resource id R.integer.gameInstallServiceNotificationId_installState is itself
            // the notification id, used the same way by update and cancel, so all of them address
            // one notification.
            notificationManager.notify(R.integer.gameInstallServiceNotificationId_installState, _installStateNotificationBuilder.build());
        }
    }

    protected float _lastInstallProgressInInstallStateNotification = 0;//最后安装进度，取值0~1

    /**
     * Calls initialInstallStateNotificationBuilder first, so the first update can create the
     * notification. Texts are chosen by state and step; a combination with no branch leaves the
     * ticker null and the notification unchanged.
     */
    public void updateInstallStateNotification(GLGameInstallService.kInstallStep installStep, GLGameInstallService.kInstallStepState installStepState, float installProgress, float installSpeed, String installSpeedCaption)
    {
        initialInstallStateNotificationBuilder();
        _lastInstallProgressInInstallStateNotification = installProgress;

        if (_installStateNotificationBuilder != null && _gameInfo != null)
        {
            if (installSpeedCaption == null)
                installSpeedCaption = "0.0" + _installService.getString(R.string.KBPerS);
            String notificationTicker = null;
            String notificationTitle = null;
            String notificationSubtitle = null;
            int notificationIconId = android.R.drawable.stat_sys_download;
            switch (installStepState)
            {
                case processing:
                {
                    switch (installStep)
                    {
                        case downloading_GameData:
                        case downloading_APK:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download;
                            final String notificationTicker_InDownloading_Formatter = _installService.getString(R.string.notificationTickerFormatter_InDownloading);
                            notificationTicker = String.format(notificationTicker_InDownloading_Formatter, _gameInfo.name);
                            final String notificationTitle_InDownloading_Formatter = _installService.getString(R.string.notificationTitleFormatter_InDownloading);
                            notificationTitle = String.format(notificationTitle_InDownloading_Formatter, _gameInfo.name);
                            final String notificationText_InDownloading_Formatter = _installService.getString(R.string.notificationTextFormatter_InDownloading);
                            notificationSubtitle = String.format(notificationText_InDownloading_Formatter, installProgress * 100, installSpeedCaption);
                            // The average moves halfway toward each new sample rather than being a
                            // true mean. Example: an average of 100 KB/s and a 200 KB/s sample
                            // give 150 KB/s. A zero average takes the sample directly.
                            if (_averageDownloadSpeed == 0)
                                _averageDownloadSpeed = installSpeed;//首次直接使用当前速度
                            else
                                _averageDownloadSpeed = (_averageDownloadSpeed + installSpeed) / 2;
                        }
                        break;
                        case uncompressing_GameData:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download;
                            final String notificationTicker_InUncompressing_Formatter = _installService.getString(R.string.notificationTickerFormatter_InUncompressing);
                            notificationTicker = String.format(notificationTicker_InUncompressing_Formatter, _gameInfo.name);
                            final String notificationTitle_InUncompressing_Formatter = _installService.getString(R.string.notificationTitleFormatter_InUncompressing);
                            notificationTitle = String.format(notificationTitle_InUncompressing_Formatter, _gameInfo.name);
                            final String notificationText_InUncompressing_Formatter = _installService.getString(R.string.notificationTextFormatter_InUncompressing);
                            notificationSubtitle = String.format(notificationText_InUncompressing_Formatter, installProgress * 100);
                        }
                        break;
                        case installing_APK:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download_done;
                            final String notificationTicker_InInstalling_Formatter = _installService.getString(R.string.notificationTickerFormatter_InInstalling);
                            notificationTicker = String.format(notificationTicker_InInstalling_Formatter, _gameInfo.name);
                            final String notificationTitle_InInstalling_Formatter = _installService.getString(R.string.notificationTitleFormatter_InInstalling);
                            notificationTitle = String.format(notificationTitle_InInstalling_Formatter, _gameInfo.name);
                            final String notificationText_InInstalling_Formatter = _installService.getString(R.string.notificationTextFormatter_InInstalling);
                            notificationSubtitle = String.format(notificationText_InInstalling_Formatter, installProgress * 100);
                        }
                        break;
                    }
                }
                break;
                case pausing:
                {
                    switch (installStep)
                    {
                        case downloading_GameData:
                        case downloading_APK:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download;
                            final String notificationTicker_InPausing_Formatter = _installService.getString(R.string.notificationTickerFormatter_InPausing);
                            notificationTicker = String.format(notificationTicker_InPausing_Formatter, _gameInfo.name);
                            final String notificationTitle_InPausing_Formatter = _installService.getString(R.string.notificationTitleFormatter_InPausing);
                            notificationTitle = String.format(notificationTitle_InPausing_Formatter, _gameInfo.name);
                            final String notificationText_InPausing_Formatter = _installService.getString(R.string.notificationTextFormatter_InPausing);
                            notificationSubtitle = String.format(notificationText_InPausing_Formatter, _lastInstallProgressInInstallStateNotification * 100);
                        }
                        break;
                        case uncompressing_GameData:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download;
                            final String notificationTicker_InUncompressing_Formatter = _installService.getString(R.string.notificationTickerFormatter_InUncompressing);
                            notificationTicker = String.format(notificationTicker_InUncompressing_Formatter, _gameInfo.name);
                            final String notificationTitle_InUncompressing_Formatter = _installService.getString(R.string.notificationTitleFormatter_InUncompressing);
                            notificationTitle = String.format(notificationTitle_InUncompressing_Formatter, _gameInfo.name);
                            final String notificationText_InUncompressing_Formatter = _installService.getString(R.string.notificationTextFormatter_InUncompressing);
                            notificationSubtitle = String.format(notificationText_InUncompressing_Formatter, installProgress * 100);
                        }
                        break;
                        case installing_APK:
                        {
                            notificationIconId = android.R.drawable.stat_sys_download_done;
                            final String notificationTicker_InInstalling_Formatter = _installService.getString(R.string.notificationTickerFormatter_InInstalling);
                            notificationTicker = String.format(notificationTicker_InInstalling_Formatter, _gameInfo.name);
                            final String notificationTitle_InInstalling_Formatter = _installService.getString(R.string.notificationTitleFormatter_InInstalling);
                            notificationTitle = String.format(notificationTitle_InInstalling_Formatter, _gameInfo.name);
                            final String notificationText_InInstalling_Formatter = _installService.getString(R.string.notificationTextFormatter_InInstalling);
                            notificationSubtitle = String.format(notificationText_InInstalling_Formatter, installProgress * 100);
                        }
                        break;
                    }
                }
                break;
                case completed:
                {
                    switch (installStep)
                    {
                        case downloading_GameData:
                        case downloading_APK:
                        case uncompressing_GameData:
                        {
                            //中间步骤完成时，仍按进行中显示
                            updateInstallStateNotification(installStep, GLGameInstallService.kInstallStepState.processing,  installProgress,  _lastProgressVelometerInstallSpeed,  _lastProgressVelometerInstallSpeedCaption);
                            return;
                        }
                        case installing_APK:
                        {
                            notificationIconId = android.R.drawable.stat_sys_upload_done;
                            final String notificationTicker_InstallCompleted_Formatter = _installService.getString(R.string.notificationTickerFormatter_InstallCompleted);
                            notificationTicker = String.format(notificationTicker_InstallCompleted_Formatter, _gameInfo.name);
                            final String notificationTitle_InstallCompleted_Formatter = _installService.getString(R.string.notificationTitleFormatter_InstallCompleted);
                            notificationTitle = String.format(notificationTitle_InstallCompleted_Formatter, _gameInfo.name);
                            final String notificationText_InstallCompleted_Formatter = _installService.getString(R.string.notificationTextFormatter_InstallCompleted);
                            // The completed text is used as is, without formatting.
                            notificationSubtitle = notificationText_InstallCompleted_Formatter;
                        }
                        break;
                    }
                }
                break;
                case failed:
                {
                    // Every step shares the same failed texts.
                    notificationIconId = android.R.drawable.stat_sys_upload_done;
                    final String notificationTicker_InstallFailed_Formatter = _installService.getString(R.string.notificationTickerFormatter_InstallFailed);
                    notificationTicker = String.format(notificationTicker_InstallFailed_Formatter, _gameInfo.name);
                    final String notificationTitle_InstallFailed_Formatter = _installService.getString(R.string.notificationTitleFormatter_InstallFailed);
                    notificationTitle = String.format(notificationTitle_InstallFailed_Formatter, _gameInfo.name);
                    final String notificationText_InstallFailed_Formatter = _installService.getString(R.string.notificationTextFormatter_InstallFailed);
                    notificationSubtitle = notificationText_InstallFailed_Formatter;
                }
                break;
            }

            if (notificationTicker != null)
            {
                _installStateNotificationBuilder.setSmallIcon(notificationIconId);// 设置状态栏中的小图片
                // The bar is indeterminate only while pausing.
                _installStateNotificationBuilder.setProgress(100, (int)(installProgress * 100), (installStepState == GLGameInstallService.kInstallStepState.pausing));//设置下载进度 max,总进度，progress,当前进度 indeterminate,是否为不确定进度
                _installStateNotificationBuilder.setTicker(notificationTicker);// 设置显示在状态栏的标题
                _installStateNotificationBuilder.setContentTitle(notificationTitle);
                _installStateNotificationBuilder.setContentText(notificationSubtitle);// 设置通知内容

                NotificationManager notificationManager = (NotificationManager) _installService.getSystemService(_installService.NOTIFICATION_SERVICE);
                notificationManager.notify(R.integer.gameInstallServiceNotificationId_installState, _installStateNotificationBuilder.build());
            }
        }
    }

    /**
     * Cancels and forgets the builder, so a later update would build a new notification.
     */
    public void removeInstallStateNotification()
    {
        if (_installStateNotificationBuilder != null)
        {
            NotificationManager notificationManager = (NotificationManager)_installService.getSystemService(_installService.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.integer.gameInstallServiceNotificationId_installState);
            _installStateNotificationBuilder = null;
        }
    }

    /**
     * Minimum gap in milliseconds that applies to processing broadcasts only.
     */
    protected final long _broadcastForUpdateInstallProgressInfoSpliterMinTickCount = 300;//两个广播的最小间隔
    protected long _lastBroadcastForUpdateInstallProgressInfoTickCount = 0;//最后广播进度变更信息的时间，单位毫秒，从1970.1.1以来
    protected GLGameInstallService.kInstallStepState _lastProgressVelometerInstallStepState = GLGameInstallService.kInstallStepState.failed;//最后测速时的安装步骤状态
    /**
     * Reset on entering processing and after each speed measurement.
     */
    protected long _lastProgressVelometerTickCount = 0;//最后游戏安装进度测速器时间（测速间隔不得少于1秒），单位毫秒，从1970.1.1以来
    protected float _lastProgressVelometerInstallProgress = 0;//最后游戏安装进度测速器安装进度，取值0~1
    protected float _lastProgressVelometerInstallSpeed = 0;//最后游戏安装进度测速器安装速度，单位B/S
    protected String _lastProgressVelometerInstallSpeedCaption = null;//最后游戏安装进度测速器安装速度说明，单位为KB/s或MB/s

    /**
     * Updated only by download-step processing updates of the notification; read by
     * didEndInstallOperate for the speed event.
     */
    protected float _averageDownloadSpeed = 0;//平均下载速度

    //创建字节数说明，单位KB、MB或GB
    protected String createBytesCountCaptionWithBytesCount(long bytesCount, int decimalReservedCount)
    {
        // Picks KB, MB or GB at thresholds of 1 MiB and 1 GiB, formats with %f (six decimals),
        // then cuts without rounding to decimalReservedCount decimals; 0 drops the decimals.
        // Example: 1,572,864 bytes gives 1.500000, cut to 1.5MB with one decimal or 1MB with none;
        // 3,000 bytes gives 2.929688 and 2.9KB.
        String bytesCountCaption_Number = null;
        String bytesCountCaption_Unit = null;
        // Everything below 1 MiB, including 0, is shown in KB.
        if (bytesCount < 1024*1024)//KB
        {
            bytesCountCaption_Number = String.format("%f", ((float)bytesCount/1024));
            bytesCountCaption_Unit = "KB";
        }
        else if (bytesCount < 1024*1024*1024)//MB
        {
            bytesCountCaption_Number = String.format("%f", ((float)bytesCount/(1024*1024)));
            bytesCountCaption_Unit = "MB";
        }
        else
        {
            bytesCountCaption_Number = String.format("%f", ((float)bytesCount/(1024*1024*1024)));
            bytesCountCaption_Unit = "GB";
        }

        //获取小数点位置
        int indexOfDot = bytesCountCaption_Number.indexOf(".");
        if (decimalReservedCount > 0)
        {
            int decimalCount = bytesCountCaption_Number.length() - 1 - indexOfDot;
            if (decimalCount > decimalReservedCount)
            {
                bytesCountCaption_Number = bytesCountCaption_Number.substring(0, indexOfDot+decimalReservedCount+1);
            }
            else
            {
                // Pads with zeros when %f produced fewer decimals than requested, which with six
                // decimals only happens for a request above six.
                int bytesCountCaption_NumberObjectLength = bytesCountCaption_Number.length() + decimalReservedCount - decimalCount;
                while (bytesCountCaption_Number.length() < bytesCountCaption_NumberObjectLength)
                    bytesCountCaption_Number += "0";//补齐小数点位数
            }
        }
        else if (indexOfDot > 0)
            bytesCountCaption_Number = bytesCountCaption_Number.substring(0, indexOfDot);

        String bytesCountCaption = bytesCountCaption_Number + bytesCountCaption_Unit;
        return bytesCountCaption;
    }

    /**
     * Stores the start in the static field, so a newly started install thread overwrites the start
     * time of any earlier one.
     */
    protected void didBeginInstallOperate()
    {
        kInstallBeginTickCount = (new Date()).getTime();
    }

    /**
     * Removes the notification, then logs the duration, the average speed and, on success, the
     * success events.
     */
    protected void didEndInstallOperate(boolean installCompleted)
    {
        removeInstallStateNotification();

        //统计安装时长（去除暂停时间），单位分钟，不足1分钟按1分钟计
        long installEndTickCount = (new Date()).getTime();
        // Pause time is subtracted; the rest becomes minutes with a floor of 1, cast down to an
        // int. Example: 150,000 ms elapsed with 30,000 ms paused gives 2 minutes; 40 seconds gives
        // 1.
        long installDurationTickCount = installEndTickCount - kInstallBeginTickCount - _pausingTickCount;
        if (installDurationTickCount > 0)
        {
            float installMinutes = installDurationTickCount / 1000.0f / 60.0f;
            if (installMinutes < 1)
                installMinutes = 1;
            MobclickAgent.onEventValue(_installService, "xiaZai_shiChang", null, (int)installMinutes);
        }

        //统计平均下载速度，单位KB/S
        int averageDownloadSpeedKBPerS = (int)(_averageDownloadSpeed / 1024.0f);
        // Speeds under 1 KB/s, including no download at all, are not logged.
        if (averageDownloadSpeedKBPerS > 0)
            MobclickAgent.onEventValue(_installService, "xiaZai_suDu", null, averageDownloadSpeedKBPerS);

        if (installCompleted)
        {
            MobclickAgent.onEvent(_installService, "anZhuangChengGong_YouXi", _gameInfo.name);
            GLDevice device = new GLDevice();
            String successDetail = String.format("%s,%s,%s.", _gameInfo.name, device.deviceModel, device.systemFullVersion);
            MobclickAgent.onEvent(_installService, "anZhuangChengGong_xiangQing", successDetail);
        }
    }

    /**
     * Sets running without setState, records the start time, builds the task handler on this
     * thread's new Looper and tells _eventHandler it is ready, then blocks in Looper.loop until a
     * stop message quits it.
     */
    @Override
    public void run()
    {
        // Has no effect, since this thread is created without a Runnable.
        super.run();

        _state = kState.running;
        didBeginInstallOperate();//安装游戏开始
        Looper.prepare();
        _taskHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                if (msg == null)
                    return;

                if (msg.what == kTaskHandlerWhat_SetTask)
                {
                    // Each task runs to the end of its method on this thread before the next
                    // message is handled; asynchronous work it started keeps going after
                    // _currentTask returns to unknown.
                    _currentTask = kTask.valueOf(msg.arg1);
                    try
                    {
                        switch (_currentTask)
                        {
                            case getGameInfo://获取游戏信息
                            {
                                Calendar now = Calendar.getInstance();
                                if (now != null)
                                {
                                    long beginHour = now.get(Calendar.HOUR_OF_DAY);
                                    String downloadTimePoint;
                                    // Logs the half hour in which the game info is requested.
                                    // Example: 14:45 gives 14:30-15:00, exactly 14:30 gives
                                    // 14:00-14:30, and 23:45 gives 23:30-24:00.
                                    if (now.get(Calendar.MINUTE) > 30)
                                        downloadTimePoint = String.format("%02d:30-%02d:00", beginHour, 1+beginHour);
                                    else
                                        downloadTimePoint = String.format("%02d:00-%02d:30", beginHour, beginHour);
                                    if (downloadTimePoint != null)
                                        MobclickAgent.onEvent(_installService, "xiaZai_shiJianDian", downloadTimePoint);
                                }
                                didGetGameInfo();
                            }
                            break;
                            case checkInstallEnvironment://检测安装环境
                            {
                                didCheckInstallEnvironment();
                            }
                            break;
                            case installGame://安装游戏
                            {
                                didDownloadGameAPK();
                            }
                            break;
                            case reinstallGameAPK://重新安装Game APK
                            {
                                didInstallAPK();
                            }
                            break;
                        }

                        // Skipped when the task throws, so currentTask keeps reporting that task;
                        // the exception is only logged.
                        _currentTask = kTask.unknown;
                        // Short pause before the next queued message is handled.
                        Thread.sleep(100);
                    }
                    catch (Exception ex)
                    {
                        GSBaseLog.log("GLGameInstallThread运行出错:\n" + ex.toString());
                    }
                }
                else if (msg.what == kTaskHandlerWhat_SetState)
                {
                    // stopTask has normally set the state already, so setState does nothing here;
                    // quitting the Looper ends run() and drops messages still queued.
                    setState(kState.valueOf(msg.arg1));

                    if (_state == kState.stop)
                        getLooper().quit();
                }
            }
        };

        // Sent only after _taskHandler exists, so tasks posted after this event are queued rather
        // than dropped.
        if (_eventHandler != null)
            _eventHandler.sendEmptyMessage(kEvent.didAlreadyRunning.value());

        // Handles task and state messages here until the Looper quits.
        Looper.loop();
    }

    /**
     * Events sent to _eventHandler as Message.what; only didAlreadyRunning is sent, once per run.
     */
    public enum kEvent
    {
        unknown(0), didAlreadyRunning(1);

        private int _value = 0;
        private kEvent(int value) {_value = value;}
        public int value() {return _value;}

        /**
         * Numbers other than 0 and 1 map to unknown.
         */
        public static kEvent valueOf(int type)
        {
            switch (type)
            {
                case 0: return kEvent.unknown;
                case 1: return didAlreadyRunning;
            }
            return kEvent.unknown;
        }
    }
}
