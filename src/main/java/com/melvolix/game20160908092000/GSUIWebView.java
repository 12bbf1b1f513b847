/*
 * WebView with JavaScript enabled at construction; loadLocalFile passes its argument straight to
 * loadUrl, so any URL scheme works.
 */
package com.melvolix.game20160908092000;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// 显示GL模板的WebView，APP通过javascript:地址调用模板中的函数
public class GSUIWebView extends WebView {
    public boolean canGoToBack;

    public GSUIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void loadLocalFile(String url) {
        loadUrl(url);
    }
}
