/*
 * Hosts the launcher page in a web view and bridges it to the install service in both directions.
 * The page asks for native work by navigating to custom app URLs. didOpenURLInWebView catches
 * these and forwards each one as an action string through startService. The service replies with
 * local broadcasts, which the receiver built in onCreate dispatches to the didUpdate methods;
 * these call JavaScript functions in the page through javascript: URLs. The last install-progress
 * update is cached so that onResume can draw it again. onCreate also sends device memory and
 * storage figures to the analytics library.
 */
package com.melvolix.game20160908092000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

/**
 * Everything is wired up in onCreate, and the update methods only draw correctly once that has
 * loaded the template and set _mainWebView.
 */
public class MainActivity extends AppCompatActivity {
    // GL模板文件（template，这里是一个网页）通过打开一个自定义的URL（action tag + action名称）来
    // 表明自己想要调用何种APP接口，APP根据action的不同而执行不同的操作，并通过JavaScript返回数据给GL模板
    public final String kAppURLActionStartTag = "app://gamerLauncher.melvolix.com?";
    // 获取游戏信息的action
    public final String kAppURLAction_GetGameInfo = "getGameInfo:";
    // 检测安装环境的action
    public final String kAppURLAction_CheckInstallEnvironment = "checkInstallEnvironment:";
    // 下载游戏文件的action
    public final String kAppURLAction_DownloadGameFiles = "downloadGameFiles:";
    // 暂停安装的action
    public final String kAppURLAction_PauseInstall = "pauseInstall:";
    // 安装游戏的action
    public final String kAppURLAction_InstallGame = "installGame:";
    // 分享的action
    public final String kAppURLAction_Share = "share:";

    // 接收GLGameInstallService发出的广播，用来更新界面
    protected BroadcastReceiver _gameDownloadServiceBroadcastReceiver = null;

    /**
     * Null until onCreate finds the view. Most update methods skip their work while it is null.
     */
    protected GSUIWebView _mainWebView = null;
    // 缓存最后一次更新UI时请求更新UI的参数（didUpdateUIForInstallStep）
    protected GLGameInstallService.kInstallStep _lastInstallStepForUpdateUI = GLGameInstallService.kInstallStep.unknown;
    /**
     * With these defaults, the first onResume replays unknown with processing, which falls into
     * the default case of the processing switch, so no script runs.
     */
    protected GLGameInstallService.kInstallStepState _lastInstallStepStateForUpdateUI = GLGameInstallService.kInstallStepState.processing;
    protected float _lastInstallProgress = 0.0f;
    protected String _lastInstallSpeedForUpdateUI = null;

    /**
     * Intentionally empty: the Activity has no usable context or resources yet, so all setup waits
     * for onCreate.
     */
    public MainActivity() {

    }

    /**
     * 判断指定的URL是否由APP自己处理：外链用浏览器打开，自定义的action则通过startService转发给GLGameInstallService
     * @return 是否由APP自己处理
     */
    protected boolean didOpenURLInWebView(WebView view, String url) {
        boolean isDealByAppNative = false;

        if (view == _mainWebView && url != null && url.length() >= 1) {
            if (url.toLowerCase().startsWith("http://")) {
                // 处理外链，用默认浏览器打开
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                _mainWebView.getContext().startActivity(intent);

                // Returning true stops the web view from also navigating to the page itself.
                isDealByAppNative = true;
            } else if (url.startsWith(kAppURLActionStartTag)) {
                // 如果地址URL是APP定义的action，则判断出请求的是哪个action，然后将这个请求转发到GLGameInstallService中去
                String actionName = url.substring(kAppURLActionStartTag.length());
                if (actionName.startsWith(kAppURLAction_GetGameInfo)) {
                    sendActionToGameInstallServiceWithActionId(R.string.gameInstallServiceAction_getGameInfo);
                } else if (actionName.startsWith(kAppURLAction_CheckInstallEnvironment)) {
                    sendActionToGameInstallServiceWithActionId(R.string.gameInstallServiceAction_checkInstallEnvironment);
                } else if (actionName.startsWith(kAppURLAction_DownloadGameFiles)) {
                    // The page's download action starts the whole install flow in the service, not
                    // only a download.
                    sendActionToGameInstallServiceWithActionId(R.string.gameInstallServiceAction_startInstallGame);
                } else if (actionName.startsWith(kAppURLAction_PauseInstall)) {
                    sendActionToGameInstallServiceWithActionId(R.string.gameInstallServiceAction_pauseInstallGame);
                } else if (actionName.startsWith(kAppURLAction_InstallGame)) {
                    // The page's install action maps to the service's reinstall-APK action.
                    sendActionToGameInstallServiceWithActionId(R.string.gameInstallServiceAction_reinstallGameAPK);
                } else if (actionName.startsWith(kAppURLAction_Share)) {
                    // 分享暂未处理
                }

                // Set for every app URL, including share and unknown actions, so the web view
                // never tries to load an app URL.
                isDealByAppNative = true;
            }
        }

        return isDealByAppNative;
    }

    /**
     * 更新游戏信息，更新UI
     */
    public void didUpdateUIWithGameInfoJSON(String gameInfoJSON) {
        // Null or empty JSON, or no web view yet, means nothing is sent to the page.
        if (gameInfoJSON != null && gameInfoJSON.length() >= 1 && _mainWebView != null) {
            // 通过WebView执行JavaScript脚本glUpdateGameInfo()函数来显示最新的游戏信息
            String jsToUpdateGameInfo = "glUpdateGameInfo(" + gameInfoJSON + ");";
            // The JSON is pasted in unquoted as the function's argument, so it must be a valid
            // JavaScript literal such as an object, or the script fails inside the page.
            _mainWebView.loadUrl("javascript:" + jsToUpdateGameInfo);
        }
    }

    /**
     * 更新相关新闻
     */
    public void didUpdateUIWithGameRelatedNewsJSON(String gameRelatedNewsJSON) {
        if (gameRelatedNewsJSON != null && gameRelatedNewsJSON.length() >= 1 && _mainWebView != null) {
            // 通过WebView执行JavaScript脚本glUpdateRelatedNews()函数来显示最新的相关新闻
            String jsToUpdateRelatedNews = "glUpdateRelatedNews(" + gameRelatedNewsJSON + ")";
            // Same raw-argument rule as the game info update; the call runs as one expression in
            // the current page.
            _mainWebView.loadUrl("javascript:" + jsToUpdateRelatedNews);
        }
    }

    /**
     * 更新相关专区
     */
    public void didUpdateUIWithGameRelatedGamesJSON(String gameRelatedGamesJSON) {
        if (gameRelatedGamesJSON != null && gameRelatedGamesJSON.length() >= 1 && _mainWebView != null) {
            // 通过WebView执行JavaScript脚本glUpdateRelatedGames()函数来显示最新的相关游戏
            String jsToUpdateRelatedGames = "glUpdateRelatedGames(" + gameRelatedGamesJSON + ")";
            // Same pattern as the news update, for related games.
            _mainWebView.loadUrl("javascript:" + jsToUpdateRelatedGames);
        }
    }

    /**
     * 显示安装环境检测的结果
     */
    public void didUpdateUIWithInstallEnvironmentCheckedResult(boolean isSystemVersionValid
            , GLGameInstallThread.kCheckResult diskSpaceCheckResult
            , String freeSpaceSizeNeeded
            , String freeSpaceSizeExisted) {
        // Only the web view is required; null size strings become empty strings in the script
        // below.
        if (_mainWebView != null) {
            String isSystemVersionValidParam = isSystemVersionValid?"yes":"no";
            // Anything other than complete or warning, including fail or a null result, is
            // reported as "no".
            String isDiskSpaceEnoughParam = "no";
            if (diskSpaceCheckResult == GLGameInstallThread.kCheckResult.complete) {
                isDiskSpaceEnoughParam = "yes";
            } else if (diskSpaceCheckResult == GLGameInstallThread.kCheckResult.warning) {
                isDiskSpaceEnoughParam = "warning";
            }

            // With a valid system, a warning and a null needed size, this builds
            // glUpdateCheckInstallEnvironmentResult({isValidSystem:"yes",isDiskSpaceEnough:"warning",freeSpaceSizeNeeded:"",freeSpaceSizeExisted:"…"});
            // the size strings are placed inside double quotes without escaping.
            String jsToUpdateCheckInstallEnvironmentResult = "glUpdateCheckInstallEnvironmentResult({isValidSystem:\"" + isSystemVersionValidParam
                        + "\",isDiskSpaceEnough:\"" + isDiskSpaceEnoughParam
                        + "\",freeSpaceSizeNeeded:\"" + ((freeSpaceSizeNeeded == null)?"":freeSpaceSizeNeeded)
                        + "\",freeSpaceSizeExisted:\"" + ((freeSpaceSizeExisted == null)?"":freeSpaceSizeExisted)
                        + "\"});";
            _mainWebView.loadUrl("javascript:" + jsToUpdateCheckInstallEnvironmentResult);
        }
    }

    /**
     * 显示安装游戏的进度
     */
    public void didUpdateUIForInstallStep(GLGameInstallService.kInstallStep installStep, GLGameInstallService.kInstallStepState installStepState, float installProgress, String installSpeed) {
        // The cache is written before any branching. For a completed step, the recursive call
        // below overwrites it with the next step in processing, so reupdateUI replays the
        // translated state.
        _lastInstallStepForUpdateUI = installStep;
        _lastInstallStepStateForUpdateUI = installStepState;
        _lastInstallProgress = installProgress;
        _lastInstallSpeedForUpdateUI = installSpeed;

        // installProgress is a fraction: 0.425 logs "42.5%". The page receives the raw fraction
        // 0.425.
        GSBaseLog.debug(String.format("安装进度: %.1f%%", 100 * installProgress));

        // Stays null for combinations with no branch, such as an unknown step while processing,
        // and then no script runs.
        String jsToUpdateWebView = null;
        switch (installStepState) {
            case processing: {
                switch (installStep) {
                    case downloading_APK:
                        // 显示下载APK的进度，用glUpdateGameInstallState()这个JavaScript函数来更新进度
                    {
                        String stateTitle = getString(R.string.inDownloading);
                        String stateProgress = String.valueOf(installProgress);
                        String stateSpeed = "";
                        if (installSpeed != null && installSpeed.length() > 0) {
                            // The speed becomes an optional fourth argument, e.g.
                            // glUpdateGameInstallState("downloading", "<title>", 0.5, "1.2MB/s"),
                            // and is omitted when null or empty.
                            stateSpeed = ", \"" + installSpeed + "\"";
                        }
                        jsToUpdateWebView = "glUpdateGameInstallState(\"downloading\", \"" + stateTitle + "\", " + stateProgress + stateSpeed + ")";
                    }
                        break;
                    case downloading_GameData:
                        // 显示下载游戏数据包的进度
                    {
                        String stateTitle = getString(R.string.inDownloading);
                        String stateProgress = String.valueOf(installProgress);
                        // Same output as the APK download branch, with the optional speed built
                        // inline.
                        jsToUpdateWebView = "glUpdateGameInstallState(\"downloading\", \"" + stateTitle + "\", " + stateProgress + ((installSpeed!=null && installSpeed.length() > 0)?", \"" + installSpeed + "\"":"") + ")";
                    }
                        break;
                    case uncompressing_GameData:
                        // 显示解压游戏数据包的进度
                    {
                        String stateTitle = getString(R.string.inUncompressing);
                        String stateProgress = String.valueOf(installProgress);
                        // Uncompressing and installing send no speed argument.
                        jsToUpdateWebView = "glUpdateGameInstallState(\"uncompressing\", \"" + stateTitle + "\", " + stateProgress + ")";
                    }
                        break;
                    case installing_APK:
                        // 显示安装游戏的进度
                    {
                        String stateTitle = getString(R.string.inInstalling);
                        String stateProgress = String.valueOf(installProgress);
                        jsToUpdateWebView = "glUpdateGameInstallState(\"installing\", \"" + stateTitle + "\", " + stateProgress + ")";
                    }
                        break;
                    default:
                        break;
                }
            }
            break;
            case pausing:
                // 正在暂停安装过程
                jsToUpdateWebView = "glUpdateGameInstallState(\"pausing\", \"\", 0)";
                break;
            case completed:
                // 某一步骤完成后，转为显示下一步骤的处理中状态
                switch (installStep) {
                    case downloading_APK:
                        // A finished step is shown as the next step in processing, carrying the
                        // same progress and speed. For example, completed downloading_APK at 1.0
                        // draws "downloading" at 1.0. The return skips the final loadUrl because
                        // the recursive call has already run its script.
                        didUpdateUIForInstallStep(GLGameInstallService.kInstallStep.downloading_GameData, GLGameInstallService.kInstallStepState.processing, installProgress, installSpeed);
                        return;
                    case downloading_GameData:
                        didUpdateUIForInstallStep(GLGameInstallService.kInstallStep.uncompressing_GameData, GLGameInstallService.kInstallStepState.processing, installProgress, installSpeed);
                        return;
                    case uncompressing_GameData:
                        didUpdateUIForInstallStep(GLGameInstallService.kInstallStep.installing_APK, GLGameInstallService.kInstallStepState.processing, installProgress, installSpeed);
                        return;
                    // Only a completed APK install is reported to the page as installCompleted.
                    case installing_APK: {
                        // 通知WebView安装已完成
                        String stateTitle = getString(R.string.installCompleted);
                        String stateProgress = String.valueOf(installProgress);
                        jsToUpdateWebView = "glUpdateGameInstallState(\"installCompleted\", \"" + stateTitle + "\", " + stateProgress + ")";
                    }
                    break;
                    default:
                        break;
            }
                break;
            case failed:
                // 根据失败的步骤显示对应的错误文本
            {
                // Unknown or other steps keep this generic title.
                String stateTitle = getString(R.string.unknowError);
                switch (installStep) {
                    case downloading_APK:
                        stateTitle = getString(R.string.downloadingAPKFailed);
                        break;
                    case downloading_GameData:
                        stateTitle = getString(R.string.downloadingGameDataFailed);
                        break;
                    case uncompressing_GameData:
                        stateTitle = getString(R.string.uncompressingGameDataFailed);
                        break;
                    case installing_APK:
                        stateTitle = getString(R.string.installFailed);
                        break;
                    default:
                        break;
                }
                String downloadProgressParam = String.valueOf(installProgress);
                // The failure state keeps the progress reached, so the page can show where it
                // stopped.
                jsToUpdateWebView = "glUpdateGameInstallState(\"installFailed\", \"" + stateTitle + "\", " + downloadProgressParam + ")";
            }
            break;
            default:
                break;
        }

        if (jsToUpdateWebView != null) {
            // Unlike the other update methods, this one does not check _mainWebView for null, so
            // it relies on onCreate having set it.
            _mainWebView.loadUrl("javascript:" + jsToUpdateWebView);
        }
    }

    /**
     * 各类控件的初始化，界面上游戏信息的UI初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById call below, or the web view cannot be found.
        setContentView(R.layout.activity_main);

        // Any exception is logged and skips the rest of the block. A failure in the device figures
        // therefore leaves the receiver unregistered and _mainWebView null.
        try {
            GLDevice device = new GLDevice();

            // 记录手机设备的硬件配置：运行内存
            String ramTotalBytesCountCaption = String.format("%.1fMB", device.ramTotalBytesCount / 1024.0f / 1024.0f);
            // Total RAM is sent as MB text with one decimal: 2147483648 bytes gives "2048.0MB".
            MobclickAgent.onEvent(this, "shouJi_yunXingNeiCun_zong", ramTotalBytesCountCaption);
            // Free RAM is sent as whole MB, truncated: 1610612736 bytes gives 1536.
            int ramFreeBytesCount = (int)(device.getRAMFreeBytesCount(this) / 1024 / 1024);
            // Numeric events carry no attribute map, only the value.
            MobclickAgent.onEventValue(this, "shouJi_yunXingNeiCun_kongXian", null, ramFreeBytesCount);

            // 记录手机设备的硬件配置：设备内存
            MobclickAgent.onEvent(this, "shouJi_neiCun_zong", device.roomSizeCaption);
            // Free internal storage is truncated to whole MB in the same way as free RAM.
            int roomFreeBytesCount = (int)(device.roomFreeBytesCount / 1024 / 1024);
            MobclickAgent.onEventValue(this, "shouJi_neiCun_kongXian", null, roomFreeBytesCount);

            // 记录手机设备的硬件配置：外存
            String externalStorageTotalSizeCaption = String.format("%.1fGB", device.externalStorageTotalBytesCount / 1024.0 / 1024.0 / 1024.0);
            // External storage total is text in GB with one decimal: 34359738368 bytes gives
            // "32.0GB".
            MobclickAgent.onEvent(this, "shouJi_waiCun_zong", externalStorageTotalSizeCaption);
            int externalStorageFreeBytesCount = (int)(device.externalStorageFreeBytesCount / 1024 / 1024);
            // Free external storage is sent as whole MB, not GB.
            MobclickAgent.onEventValue(this, "shouJi_waiCun_kongXian", null, externalStorageFreeBytesCount);

            // 接收游戏安装业务类的消息，更新用户界面
            _gameDownloadServiceBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String intentAction = intent.getAction();
                        if (intentAction != null && intentAction.length() >= 1) {
                            // Actions are compared against the same string resources added to the
                            // filter below, so both lists must change together.
                            if (intentAction.equals(getString(R.string.gameInstallServiceAction_updateGameInfo))) {
                                String gameInfoJSON = intent.getStringExtra("gameInfo");
                                didUpdateUIWithGameInfoJSON(gameInfoJSON);
                            } else if (intentAction.equals(getString(R.string.gameInstallServiceAction_updateGameRelatedNews))) {
                                String gameRelatedNewsJSON = intent.getStringExtra("relatedNews");
                                didUpdateUIWithGameRelatedNewsJSON(gameRelatedNewsJSON);
                            } else if (intentAction.equals(getString(R.string.gameInstallServiceAction_updateGameRelatedGames))) {
                                String gameRelatedGamesJSON = intent.getStringExtra("relatedGames");
                                didUpdateUIWithGameRelatedGamesJSON(gameRelatedGamesJSON);
                            } else if (intentAction.equals(getString(R.string.gameInstallServiceAction_updateInstallEnvironmentCheckedResult))) {
                                // 安装环境检测完成的通知
                                boolean isSystemVersionValid = intent.getBooleanExtra("installEnvironmentCheckedResult_isSystemVersionValid", false);
                                // 磁盘空间检测结果，检测结果是一个枚举
                                GLGameInstallThread.kCheckResult diskSpaceCheckResult = GLGameInstallThread.kCheckResult.valueOf(intent.getIntExtra("installEnvironmentCheckedResult_isDiskSpaceEnough", GLGameInstallThread.kCheckResult.fail.value()));
                                String freeSpaceSizeNeeded = intent.getStringExtra("installEnvironmentCheckedResult_freeSpaceSizeNeeded");
                                String freeSpaceSizeExisted = intent.getStringExtra("installEnvironmentCheckedResult_freeSpaceSizeExisted");

                                // If the disk-space extra is missing, the lookup falls back to
                                // fail, which is shown as "no".
                                didUpdateUIWithInstallEnvironmentCheckedResult(isSystemVersionValid, diskSpaceCheckResult, freeSpaceSizeNeeded, freeSpaceSizeExisted);
                            } else if (intentAction.equals(getString(R.string.gameInstallServiceAction_updateInstallProgressInfo))) {
                                // 安装游戏过程中进度变化的通知
                                GLGameInstallService.kInstallStep installStep = GLGameInstallService.kInstallStep.valueOf(intent.getIntExtra("installStep", GLGameInstallService.kInstallStep.unknown.value()));
                                GLGameInstallService.kInstallStepState installStepState = GLGameInstallService.kInstallStepState.valueOf(intent.getIntExtra("installStepState", GLGameInstallService.kInstallStepState.failed.value()));
                                float installProgress = intent.getFloatExtra("installProgress", 0.0f);
                                String installSpeed = intent.getStringExtra("installInstallSpeed");

                                // Missing extras default to an unknown step and a failed state,
                                // which shows the unknownError title with the given progress.
                                didUpdateUIForInstallStep(installStep, installStepState, installProgress, installSpeed);
                            }
                        }
                    }
                }
            };
            // Lists exactly the five actions handled in onReceive; an action left out here is
            // never delivered.
            IntentFilter gameDownloadServiceBroadcastReceiverIntentFilter = new IntentFilter();
            gameDownloadServiceBroadcastReceiverIntentFilter.addAction(getString(R.string.gameInstallServiceAction_updateGameInfo));
            gameDownloadServiceBroadcastReceiverIntentFilter.addAction(getString(R.string.gameInstallServiceAction_updateGameRelatedNews));
            gameDownloadServiceBroadcastReceiverIntentFilter.addAction(getString(R.string.gameInstallServiceAction_updateGameRelatedGames));
            gameDownloadServiceBroadcastReceiverIntentFilter.addAction(getString(R.string.gameInstallServiceAction_updateInstallEnvironmentCheckedResult));
            gameDownloadServiceBroadcastReceiverIntentFilter.addAction(getString(R.string.gameInstallServiceAction_updateInstallProgressInfo));
            // 只接收本应用内的广播，其他应用发来的同名广播不会到达
            LocalBroadcastManager.getInstance(this).registerReceiver(_gameDownloadServiceBroadcastReceiver, gameDownloadServiceBroadcastReceiverIntentFilter);

            // 加载模板（HTML片段）
            _mainWebView = (GSUIWebView)findViewById(R.id.mainWebView);
            _mainWebView.canGoToBack = false;
            _mainWebView.setHorizontalScrollBarEnabled(false);
            _mainWebView.setVerticalScrollBarEnabled(false);
            // 设置WebView的Client对象，当GL模板中打开一个URL地址的时候，WebView会触发这个Client对象的shouldOverrideUrlLoading方法
            _mainWebView.setWebViewClient(new GSUIWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true tells the web view that the app handled the URL and it must
                    // not load it.
                    boolean isDealByAppNative = didOpenURLInWebView(view, url);
                    if (!isDealByAppNative) {
                        // URLs the app does not claim fall back to the base client's behaviour.
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        return isDealByAppNative;
                    }
                }
            });

            GLCache cache = GameLauncher.cache;
            // The template is loaded only when the cache and a non-empty path exist; otherwise
            // nothing is loaded, and the later update scripts have no page functions to call.
            if (cache != null && cache.kCacheFilePath_MainActivityTemplate != null && (cache.kCacheFilePath_MainActivityTemplate).length() > 0) {
                String cacheFilePath_MainTemplate = cache.kCacheFilePath_MainActivityTemplate;
                // 从本地缓存文件中读取模板文件
                _mainWebView.loadLocalFile("file://" + cacheFilePath_MainTemplate);
            }
        } catch (Exception ex) {
            // The error is only logged; the activity stays open in whatever state it reached.
            GSBaseLog.error("加载模板文件出错:\n" + ex.toString());
        }
    }

    protected void sendActionToGameInstallServiceWithActionId(@StringRes int actionId) {
        String action = getString(actionId);
        Intent startServiceIntent = new Intent(action);
        // Setting the package keeps the intent inside this app; Android rejects implicit service
        // intents from API 21 on.
        startServiceIntent.setPackage(getPackageName());
        startService(startServiceIntent);
    }

    /**
     * Redraws from the cached arguments. Because the completed-step translation is stored in the
     * cache, the redraw shows the same state the page last got.
     */
    public void reupdateUI() {
        // 用最后一次缓存的参数重新显示安装进度
        didUpdateUIForInstallStep(_lastInstallStepForUpdateUI
                , _lastInstallStepStateForUpdateUI
                , _lastInstallProgress
                , _lastInstallSpeedForUpdateUI);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 友盟统计
        MobclickAgent.onResume(this);

        // The page is redrawn after each return to the foreground. Because the receiver stays
        // registered until onDestroy, broadcasts sent while paused also update the cache.
        reupdateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 友盟统计
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        // No extra work at stop; the receiver stays registered.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is null when onCreate threw before creating it, so there is nothing to
        // unregister.
        if (_gameDownloadServiceBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_gameDownloadServiceBroadcastReceiver);
        }
    }
}
