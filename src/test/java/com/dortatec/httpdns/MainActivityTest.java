package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity once and checks the wiring: the error-handling client, the UnifiedWebState
 * interface, a download listener, the initial local URL, and that each of the three plugins
 * answers through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithClientInterfaceDownloadsAndPlugins() throws Exception {
        MainActivity activity = AppHost.start();
        assertNotNull(activity.getBridge());
        WebView webView = AppHost.webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ErrorHandlingWebViewClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("UnifiedWebState") instanceof UnifiedWebStateBridge);
        assertNotNull(shadowOf(webView).getDownloadListener());
        // The first load is the local origin without a trailing slash.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        JSONObject cleared = AppHost.call(activity, "HttpDns", "clearCache", "{}");
        assertTrue(cleared.getJSONObject("data").getBoolean("success"));
        assertEquals("uri is required", AppHost.rejection(AppHost.call(activity, "NativeFileSave", "openUri", "{}")));
        // With no domains configured, even the local page may not read credentials.
        assertEquals("当前页面不能访问登录凭据", AppHost.rejection(AppHost.call(activity, "LoginCredentials", "load", "{}")));
    }
}
