/*
 * WebViewClient subclass that adds nothing; every callback keeps its default.
 */
package com.melvolix.game20160908092000;

import android.webkit.WebViewClient;

public class GSUIWebViewClient extends WebViewClient {
}
