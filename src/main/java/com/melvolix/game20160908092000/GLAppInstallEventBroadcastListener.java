/*
 * Forwards package-added and package-replaced broadcasts to a Handler. registerWithContext builds
 * a receiver that wraps each incoming Intent in a Message from handler.obtainMessage and sends it.
 */
package com.melvolix.game20160908092000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

// 监听APK安装（添加、替换）的广播，将广播的Intent放在msg.obj中交给handler
public class GLAppInstallEventBroadcastListener {
    public void registerWithContext(Context context, final Handler handler) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = handler.obtainMessage();
                msg.obj = intent;
                handler.sendMessage(msg);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(receiver, intentFilter);
    }
}
