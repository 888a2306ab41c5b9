package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Exercises the ErrorHandlingWebViewClient that MainActivity installs, by calling its callbacks
 * directly. Main-frame load errors send the WebView to the local error page once per page start,
 * and non-local URLs leave the WebView. Remote /assets/ files are refetched with cache-busting,
 * window insets become CSS variables and events, and page starts inject the bridge and state
 * scripts. The xxhdpi qualifier gives a density of 3, which makes the pixel arithmetic below
 * exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class ErrorHandlingWebViewClientTest {
    private MainActivity activity;
    private WebView webView;
    private ErrorHandlingWebViewClient client;

    @Before
    public void start() {
        activity = AppHost.start();
        webView = AppHost.webView(activity);
        // Read back from the bridge, because that is where MainActivity installed it.
        client = (ErrorHandlingWebViewClient) activity.getBridge().getWebViewClient();
    }

    /**
     * Minimal request with no headers that is never a redirect; only the URL, method and frame
     * vary.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void failLoad(String url, boolean mainFrame) {
        client.onReceivedError(webView, request(url, "GET", mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Lets any load the client posts to the main looper run before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainFrameErrorsLoadTheLocalErrorPageOnce() {
        failLoad("https://app.example.com/home?a=1", true);
        // The error page gets code W001 plus the failed URL, webview code and description, each
        // URL-encoded; ":" "/" "?" "=" become %3A %2F %3F %3D.
        assertEquals("https://localhost/index.html?error=W001&url=https%3A%2F%2Fapp.example.com%2Fhome%3Fa%3D1"
            + "&webviewCode=-2&webviewDesc=net%3A%3AERR_NAME_NOT_RESOLVED", shadowOf(webView).getLastLoadedUrl());
        // Once on the local page, a second main-frame failure and a subframe failure both leave
        // the last URL unchanged.
        webView.loadUrl("https://localhost/");
        failLoad("https://app.example.com/home?a=1", true);
        failLoad("https://app.example.com/frame", false);
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());

        // A new page start re-arms the redirect, so the next main-frame failure loads the error
        // page again.
        client.onPageStarted(webView, "https://localhost/", null);
        failLoad("https://app.example.com/home?a=1", true);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost/index.html?error=W001"));
    }

    @Test
    public void customSchemesOpenOtherApps() {
        // An unknown scheme is handed to another app as ACTION_VIEW in a new task, and the WebView
        // does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/chat", "GET", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("weixin://dl/chat"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // localhost stays inside the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/chat", "GET", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Other https hosts are also taken out of the WebView, but the intent has no NEW_TASK
        // flag.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example.com/", "GET", true)));
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Makes startActivity throw when no app resolves the intent; the client still reports the
        // URL as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("noapp://x", "GET", true)));
    }

    @Test
    public void remoteAssetsAreFetchedPastTheCache() throws Exception {
        List<String> fetched = new ArrayList<>();
        // Records the query and the two cache headers of each request; paths with "missing" get
        // 404, ".js" gets a Content-Type with a charset, and others get none.
        com.sun.net.httpserver.HttpHandler handler = exchange -> {
            Headers headers = exchange.getRequestHeaders();
            String path = exchange.getRequestURI().getPath();
            fetched.add(exchange.getRequestURI().getQuery() + " " + headers.getFirst("Cache-Control") + " " + headers.getFirst("Pragma"));
            AppHost.respond(exchange, path.contains("missing") ? 404 : 200,
                path.endsWith(".js") ? "text/javascript; charset=ISO-8859-1" : null, "body");
        };
        HttpServer server = AppHost.serve("127.0.0.2", handler);
        HttpServer local = AppHost.serve("127.0.0.1", handler);
        String base = "http://127.0.0.2:" + server.getAddress().getPort();
        try {
            WebResourceResponse js = client.shouldInterceptRequest(webView, request(base + "/assets/app.js?v=1", "GET", false));
            // The Content-Type "text/javascript; charset=ISO-8859-1" is split into mime
            // "text/javascript" and encoding "ISO-8859-1".
            assertEquals("text/javascript", js.getMimeType());
            assertEquals("ISO-8859-1", js.getEncoding());
            try (InputStream in = js.getData()) {
                assertEquals("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(fetched.get(0), fetched.get(0).matches("v=1&__bss_cache_bust=\\d+ no-cache no-cache"));
            // Without a Content-Type, the mime comes from the extension regardless of case (".CSS"
            // gives text/css) and the encoding defaults to UTF-8.
            WebResourceResponse css = client.shouldInterceptRequest(webView, request(base + "/assets/app.CSS", "GET", false));
            assertEquals("text/css", css.getMimeType());
            assertEquals("UTF-8", css.getEncoding());
            assertTrue(fetched.get(1).startsWith("__bss_cache_bust="));

            // A 404 yields null so the WebView loads the URL itself, though the server was still
            // hit (three fetches).
            assertNull(client.shouldInterceptRequest(webView, request(base + "/assets/missing.js", "GET", false)));
            assertEquals(3, fetched.size());
            // POST, a main-frame request, a path outside /assets/ and the two local hosts are not
            // fetched, so the count stays 3.
            client.shouldInterceptRequest(webView, request(base + "/assets/app.js", "POST", false));
            client.shouldInterceptRequest(webView, request(base + "/assets/app.js", "GET", true));
            client.shouldInterceptRequest(webView, request(base + "/static/app.js", "GET", false));
            for (String host : new String[] {"localhost", "127.0.0.1"}) {
                client.shouldInterceptRequest(webView, request("http://" + host + ":" + local.getAddress().getPort() + "/assets/app.js", "GET", false));
            }
            assertEquals(3, fetched.size());
        } finally {
            local.stop(0);
            server.stop(0);
        }
    }

    /**
     * Status bar 96 px at the top, navigation bar 48 px at the bottom and IME 900 px at the
     * bottom; returns the last script the WebView evaluated.
     */
    private String dispatchInsets(View view, boolean imeVisible) {
        ViewCompat.dispatchApplyWindowInsets(view, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), imeVisible)
            .build());
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void insetsBecomeSafeAreaAndKeyboardCss() {
        String shown = dispatchInsets(webView, true);
        // At density 3: top 96/3 = 32, bottom 48/3 = 16, keyboard (900 - 48)/3 = 284.
        assertTrue(shown, shown.contains(":root{--safe-area-inset-top:32px;--safe-area-inset-bottom:16px;"
            + "--safe-area-inset-left:0px;--safe-area-inset-right:0px;--bss-keyboard-inset-bottom:284px;}"));
        assertTrue(shown.contains("new CustomEvent('bss:keyboard-inset-change',{detail:{bottom:284}})"));
        // With the IME hidden, the keyboard inset drops to 0 while the safe-area values remain.
        assertTrue(dispatchInsets(webView, false).contains("--bss-keyboard-inset-bottom:0px;"));

        // Insets sent to the decor view must add no padding, and no script may set the variable by
        // its quoted name.
        View decor = activity.getWindow().getDecorView();
        dispatchInsets(decor, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, decor.getPaddingTop() + decor.getPaddingBottom());
        for (String js : AppHost.Scripts.evaluated) assertFalse(js, js.contains("\"--safe-area-inset-top\""));
    }

    @Test
    public void insetRules() {
        // Inset minus what is already consumed: 96 - 40 = 56. Consuming more than the inset gives
        // 0, and a negative consumed value counts as 0.
        assertEquals(56, ErrorHandlingWebViewClient.remainingInsetPixels(96, 40));
        assertEquals(0, ErrorHandlingWebViewClient.remainingInsetPixels(96, 120));
        assertEquals(96, ErrorHandlingWebViewClient.remainingInsetPixels(96, -5));
        // A visible IME overlaps by its height minus the navigation bar, 900 - 48 = 852. A hidden
        // IME, or one shorter than the bar, overlaps 0.
        assertEquals(852, ErrorHandlingWebViewClient.keyboardOverlapPixels(900, 48, true));
        assertEquals(0, ErrorHandlingWebViewClient.keyboardOverlapPixels(900, 48, false));
        assertEquals(0, ErrorHandlingWebViewClient.keyboardOverlapPixels(30, 48, true));
        // 84 / 2.625 = 32. A NaN density leaves the value as is, and negatives clamp to 0.
        assertEquals(32, ErrorHandlingWebViewClient.physicalPixelsToCssPixels(84, 2.625f));
        assertEquals(84, ErrorHandlingWebViewClient.physicalPixelsToCssPixels(84, Float.NaN));
        assertEquals(0, ErrorHandlingWebViewClient.physicalPixelsToCssPixels(-3, 2f));
        // The arguments after the flag map to top, right, bottom and left; the fifth number is not
        // checked here.
        String adaptive = ErrorHandlingWebViewClient.buildSafeAreaScript(true, 1, 2, 3, 4, 5);
        assertTrue(adaptive.contains("--safe-area-inset-top:1px;--safe-area-inset-bottom:3px;--safe-area-inset-left:4px;--safe-area-inset-right:2px;"));
        assertTrue(adaptive.contains("{version:1,measured:true,top:1,right:2,bottom:3,left:4}"));
        assertTrue(adaptive.contains("new CustomEvent('bss:safe-area-change',{detail:insets})"));
        // Without the flag, no bss:safe-area-change event is dispatched.
        assertFalse(ErrorHandlingWebViewClient.buildSafeAreaScript(false, 1, 2, 3, 4, 5).contains("bss:safe-area-change"));
    }

    @Test
    public void pagesGetTheBridgeStubsAndStateScript() throws Exception {
        // Allows example.com first, so the m.example.com page below counts as allowed.
        AppHost.call(activity, "HttpDns", "configureUnifiedWebState", "{domains:['example.com']}");
        // Cleared so only scripts from this page start and finish are examined.
        AppHost.Scripts.evaluated.clear();
        client.onPageStarted(webView, "https://m.example.com/a?x=1", null);
        client.onPageFinished(webView, "https://m.example.com/a?x=1");
        List<String> scripts = new ArrayList<>(AppHost.Scripts.evaluated);
        String nativeBridge = asset("native-bridge.js").trim();
        // One script carries the whole native-bridge.js asset together with a
        // NativeFileSave.saveUrl stub.
        assertTrue(scripts.stream().anyMatch(s -> s.contains(nativeBridge) && s.contains("plugins.NativeFileSave.saveUrl")));
        String state = asset("unified-web-state.js").trim();
        assertTrue(state.contains("window.UnifiedWebState"));
        // The state script must be the first thing evaluated, exactly as the asset reads.
        assertEquals(state, scripts.get(0).trim());
        // The recorded route is the path plus the query of the finished page.
        assertEquals("/a?x=1", UnifiedWebState.getLastRoute());
    }

    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
