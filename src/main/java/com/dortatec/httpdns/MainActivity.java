/*
 * Registers the four Capacitor plugins and then starts the bridge. It then installs the
 * error-handling client, the UnifiedWebState script interface and the download handler on the
 * bridge's WebView.
 */
package com.dortatec.httpdns;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(HttpDnsPlugin.class);
        registerPlugin(LoginCredentialsPlugin.class);
        registerPlugin(NativeFileSavePlugin.class);
        registerPlugin(CallKeepAwakePlugin.class);
        // Plugins are registered before super.onCreate, because that call builds the bridge that
        // later reads them.
        super.onCreate(savedInstanceState);

        WebView webView = bridge.getWebView();
        bridge.setWebViewClient(new ErrorHandlingWebViewClient(bridge));
        webView.addJavascriptInterface(new UnifiedWebStateBridge(this, webView), "UnifiedWebState");
        WebViewDownloadHandler.install(webView);
    }
}
