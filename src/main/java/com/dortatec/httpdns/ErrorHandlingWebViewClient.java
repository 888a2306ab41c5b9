/*
 * Extends the Capacitor bridge's WebView client with four jobs: pushing safe-area and keyboard
 * insets into the page as CSS variables, fetching remote `/assets/` scripts and stylesheets past
 * any cache, sending failed main-frame loads to a local error page, and handing non-web URL
 * schemes to other apps. The constructor installs document-start scripts and a window-insets
 * listener, which stores pixel values in fields. `injectSafeAreaCss` later converts those fields
 * to CSS pixels and evaluates a script in the page. `onPageStarted` and `onPageFinished` resync
 * cookies, record the route and re-inject the state script. `onPageFinished` also re-injects the
 * insets so each newly loaded document gets the variables.
 */
package com.dortatec.httpdns;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 错误处理WebView客户端
 * 继承BridgeWebViewClient并添加网络错误处理
 */
public class ErrorHandlingWebViewClient extends BridgeWebViewClient {
    private static final String TAG = "ErrorWebViewClient";

    /**
     * Used for both the connect timeout and the per-read timeout, so a stalled asset fetch gives
     * up and falls back to the bridge's normal handling.
     */
    private static final int ASSET_FETCH_TIMEOUT_MS = 10000;

    private final Bridge bridge;
    /**
     * Set only by `loadUnifiedStateScript`; stays null when the bridge had no WebView at
     * construction time.
     */
    private String unifiedStateScript = null;
    /**
     * The last main-frame URL that was redirected to the error page. It stops repeated redirects
     * for the same failure and is cleared when a non-error page starts.
     */
    private String lastFailedUrl = null;

    // 安全区域信息
    private int safeAreaTop = 0;
    /**
     * Safe-area values are physical pixels. The insets listener writes them, and in adaptive mode
     * `injectSafeAreaCss` overwrites them again.
     */
    private int safeAreaBottom = 0;
    private int safeAreaLeft = 0;
    private int safeAreaRight = 0;
    // Keyboard / IME inset as overlap from the bottom edge, not raw IME height.
    private int keyboardInsetBottom = 0;
    /**
     * Stays false until the first insets dispatch; adaptive injection is skipped until then.
     */
    private boolean hasWindowInsets = false;
    /**
     * When true, the cutout is included and each inset is reduced by how far the WebView's content
     * already sits inside the window. The safe-area change event is also dispatched.
     */
    private final boolean adaptiveSafeArea;

    public ErrorHandlingWebViewClient(Bridge bridge) {
        // The single-argument form uses the non-adaptive behaviour.
        this(bridge, false);
    }

    public ErrorHandlingWebViewClient(Bridge bridge, boolean adaptiveSafeArea) {
        super(bridge);
        this.bridge = bridge;
        this.adaptiveSafeArea = adaptiveSafeArea;

        // 初始化统一的状态管理器并加载注入脚本
        UnifiedWebState.init(bridge.getContext());

        // Without a WebView, no scripts or listeners are installed; error handling and URL
        // interception still apply.
        WebView webView = bridge.getWebView();
        if (webView != null) {
            RemoteCapacitorBridge.installDocumentStartScript(bridge);
            loadUnifiedStateScript(webView);

            // Runs on every insets dispatch, such as rotation or the keyboard showing or hiding,
            // and refreshes all stored insets.
            ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
                int systemBarsMask = WindowInsetsCompat.Type.systemBars();
                if (adaptiveSafeArea) {
                    systemBarsMask |= WindowInsetsCompat.Type.displayCutout();
                }

                Insets systemBars = insets.getInsets(systemBarsMask);
                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());

                safeAreaTop = systemBars.top;
                safeAreaBottom = systemBars.bottom;
                safeAreaLeft = systemBars.left;
                safeAreaRight = systemBars.right;
                hasWindowInsets = true;

                // 键盘高度 = IME insets（使用 systemBars bottom 作为基线）
                int systemBarBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                // The keyboard baseline always uses system bars without the cutout. For example,
                // an IME bottom of 900 with a 130 px navigation bar, while visible, gives 770.
                keyboardInsetBottom = keyboardOverlapPixels(
                        imeInsets.bottom,
                        systemBarBottom,
                        insets.isVisible(WindowInsetsCompat.Type.ime())
                );

                Log.d(TAG, "Window insets updated: top=" + safeAreaTop + ", bottom=" + safeAreaBottom + ", keyboard=" + keyboardInsetBottom);

                // Non-adaptive mode injects right away from the fields just stored.
                if (adaptiveSafeArea) {
                    // Measure after layout so the insets follow the WebView's on-screen frame.
                    OneShotPreDrawListener.add(webView, () -> injectSafeAreaCss(webView));
                } else {
                    injectSafeAreaCss(webView);
                }
                // The insets are only read here and are returned unchanged.
                return insets;
            });

            // Each layout change re-runs the adaptive calculation, since moving or resizing the
            // WebView changes how much inset remains uncovered.
            if (adaptiveSafeArea) {
                // Recompute the remaining inset whenever the WebView geometry changes.
                webView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        injectSafeAreaCss(webView)
                );
            }

            // Asks for an insets dispatch so the fields fill without waiting for a system change.
            webView.requestApplyInsets();
        }
    }

    /**
     * Registers the script at document start, after the remote bridge script has been registered
     * in the constructor.
     */
    private void loadUnifiedStateScript(WebView webView) {
        unifiedStateScript = UnifiedWebStateScriptInstaller.loadScript(bridge);
        UnifiedWebStateScriptInstaller.installDocumentStart(webView, unifiedStateScript);
    }

    /**
     * 补注入统一 URL 状态脚本。
     */
    private void injectUnifiedWebState(WebView webView) {
        // Called on both page start and page finish, to cover pages where the document-start
        // registration did not run.
        UnifiedWebStateScriptInstaller.injectFallback(webView, unifiedStateScript);
    }

    /**
     * 注入安全区域 CSS 变量到 WebView
     */
    private void injectSafeAreaCss(WebView webView) {
        // Non-adaptive mode sends the stored listener values unchanged.
        if (!adaptiveSafeArea) {
            injectSafeAreaValues(webView, safeAreaTop, safeAreaRight, safeAreaBottom, safeAreaLeft);
            return;
        }

        View rootView = bridge.getActivity().getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
        // Bails out until the listener has run and both views are laid out with positive size. A
        // later layout change or page finish retries.
        if (insets == null || !hasWindowInsets || !ViewCompat.isLaidOut(webView)
                || webView.getWidth() <= 0 || webView.getHeight() <= 0
                || rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
            return;
        }

        // Re-reads the insets from the root, replacing the listener's values, so adaptive mode
        // always works from current root insets.
        Insets adaptiveInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        safeAreaTop = adaptiveInsets.top;
        safeAreaBottom = adaptiveInsets.bottom;
        safeAreaLeft = adaptiveInsets.left;
        safeAreaRight = adaptiveInsets.right;

        int[] webViewLocation = new int[2];
        int[] rootLocation = new int[2];
        webView.getLocationInWindow(webViewLocation);
        rootView.getLocationInWindow(rootLocation);

        // The content rectangle, excluding padding, is expressed in decor-view coordinates so it
        // can be compared with the window insets.
        int contentLeft = webViewLocation[0] - rootLocation[0] + webView.getPaddingLeft();
        int contentTop = webViewLocation[1] - rootLocation[1] + webView.getPaddingTop();
        int contentRight = webViewLocation[0] - rootLocation[0] + webView.getWidth() - webView.getPaddingRight();
        int contentBottom = webViewLocation[1] - rootLocation[1] + webView.getHeight() - webView.getPaddingBottom();

        // The right and bottom gaps are the root size minus the content edge. A status bar of 96
        // with content starting at 40 leaves 56 at the top.
        injectSafeAreaValues(
                webView,
                remainingInsetPixels(safeAreaTop, contentTop),
                remainingInsetPixels(safeAreaRight, rootView.getWidth() - contentRight),
                remainingInsetPixels(safeAreaBottom, rootView.getHeight() - contentBottom),
                remainingInsetPixels(safeAreaLeft, contentLeft)
        );
    }

    private void injectSafeAreaValues(WebView webView, int top, int right, int bottom, int left) {
        // Density converts device pixels to CSS pixels; at density 3, 96 px becomes 32.
        float density = webView.getResources().getDisplayMetrics().density;
        String js = buildSafeAreaScript(
                adaptiveSafeArea,
                physicalPixelsToCssPixels(top, density),
                physicalPixelsToCssPixels(right, density),
                physicalPixelsToCssPixels(bottom, density),
                physicalPixelsToCssPixels(left, density),
                physicalPixelsToCssPixels(keyboardInsetBottom, density)
        );
        // The script result is ignored.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Builds the script that writes the safe-area and keyboard CSS variables into a shared
     * style element and dispatches the matching change events.
     */
    static String buildSafeAreaScript(boolean dispatchEvent, int top, int right, int bottom, int left, int keyboardBottom) {
        // Only adaptive mode publishes the measured insets on a window global and fires
        // `bss:safe-area-change`. The `createEvent` branch covers engines without the
        // `CustomEvent` constructor.
        String event = dispatchEvent
                ? String.format(Locale.US,
                "var insets={version:1,measured:true,top:%d,right:%d,bottom:%d,left:%d};"
                + "window.__BSS_SAFE_AREA_INSETS__=insets;"
                + "var safeEvent;"
                + "try{safeEvent=new CustomEvent('bss:safe-area-change',{detail:insets});}"
                + "catch(error){safeEvent=document.createEvent('CustomEvent');"
                + "safeEvent.initCustomEvent('bss:safe-area-change',false,false,insets);}"
                + "window.dispatchEvent(safeEvent);",
                top, right, bottom, left)
                : "";

        // The style element is found by id and reused, so repeated calls replace the variables
        // instead of piling up styles. Arguments follow the CSS order top, bottom, left, right,
        // not the parameter order. The keyboard event is always fired.
        return String.format(Locale.US,
                "javascript:(function(){" +
                        "var style = document.getElementById('capacitor-safe-area-style');" +
                        "if(!style){style=document.createElement('style');style.id='capacitor-safe-area-style';document.head.appendChild(style);}" +
                        "style.textContent=':root{--safe-area-inset-top:%dpx;--safe-area-inset-bottom:%dpx;--safe-area-inset-left:%dpx;--safe-area-inset-right:%dpx;--bss-keyboard-inset-bottom:%dpx;}';" +
                        "%s" +
                        "window.__BSS_KEYBOARD_INSET_BOTTOM__=%d;" +
                        "var event;" +
                        "try{event=new CustomEvent('bss:keyboard-inset-change',{detail:{bottom:%d}});}" +
                        "catch(error){event=document.createEvent('CustomEvent');" +
                        "event.initCustomEvent('bss:keyboard-inset-change',false,false,{bottom:%d});}" +
                        "window.dispatchEvent(event);" +
                        "})()",
                top, bottom, left, right, keyboardBottom, event, keyboardBottom, keyboardBottom, keyboardBottom
        );
    }

    /**
     * Removes the portion of an inset that the current WebView frame no longer needs to cover.
     */
    static int remainingInsetPixels(int systemInset, int occupiedInset) {
        // Negative occupied space counts as zero. For example, (96, 40) gives 56, (96, −5) gives
        // 96, and (96, 120) gives 0.
        return Math.max(0, systemInset - Math.max(0, occupiedInset));
    }

    /**
     * Returns the part of the visible IME inset that extends beyond the bottom system bar inset.
     */
    static int keyboardOverlapPixels(int imeBottom, int systemBarsBottom, boolean imeVisible) {
        // A hidden IME yields 0 even if a stale bottom value is still reported.
        if (!imeVisible || imeBottom <= 0) {
            return 0;
        }

        // A negative system-bar bottom counts as zero, so the whole IME inset is used.
        return Math.max(0, imeBottom - Math.max(0, systemBarsBottom));
    }

    /**
     * Converts an inset measured in physical pixels to the CSS pixel units used by the WebView.
     */
    static int physicalPixelsToCssPixels(int physicalPixels, float density) {
        // Zero or negative insets map to 0.
        if (physicalPixels <= 0) {
            return 0;
        }
        // An unusable density returns the pixels unchanged instead of dividing by zero or NaN.
        if (density <= 0 || Float.isNaN(density) || Float.isInfinite(density)) {
            return physicalPixels;
        }
        // Rounds to the nearest integer: 100 px at density 3 gives 33, and 50 at 2.625 gives 19.
        return Math.round(physicalPixels / density);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null result, from a non-2xx status or any exception, falls through so the bridge loads
        // the asset as usual.
        if (shouldBypassRemoteAssetCache(request)) {
            WebResourceResponse response = fetchRemoteAssetWithoutCache(request.getUrl());
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Only subresource GETs over http or https to a non-local host qualify. The path must start
     * with `/assets/` (case-sensitive) and end in `.js` or `.css` (case-insensitive). So
     * `/assets/app.JS` qualifies, but `/Assets/app.js` does not.
     */
    private boolean shouldBypassRemoteAssetCache(WebResourceRequest request) {
        if (request == null || request.isForMainFrame()) {
            return false;
        }

        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return false;
        }

        Uri uri = request.getUrl();
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }

        String host = uri.getHost();
        // The local hosts are left to the bridge, which serves the bundled app from them.
        if (host == null || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
            return false;
        }

        String path = uri.getPath();
        if (path == null || !path.startsWith("/assets/")) {
            return false;
        }

        String lowerPath = path.toLowerCase(Locale.ROOT);
        return lowerPath.endsWith(".js") || lowerPath.endsWith(".css");
    }

    private WebResourceResponse fetchRemoteAssetWithoutCache(Uri uri) {
        HttpURLConnection connection = null;
        try {
            // A fresh timestamp parameter makes every request URL unique, so intermediate caches
            // cannot answer it.
            URL url = new URL(withCacheBust(uri));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(ASSET_FETCH_TIMEOUT_MS);
            connection.setReadTimeout(ASSET_FETCH_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "*/*");
            // Asking for an uncompressed body lets the bytes be passed to the WebView with no
            // decoding here.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.connect();

            int statusCode = connection.getResponseCode();
            // Any status outside 200–299 returns null and leaves the request to the bridge.
            if (statusCode < 200 || statusCode >= 300) {
                Log.w(TAG, "Bypass asset cache got HTTP " + statusCode + ": " + uri);
                return null;
            }

            byte[] body;
            try (InputStream inputStream = connection.getInputStream()) {
                // The whole body is buffered in memory before the response is built.
                body = readAll(inputStream);
            }

            String contentType = connection.getContentType();
            String mimeType = mimeTypeFor(uri, contentType);
            String encoding = encodingFor(contentType);
            // This constructor gives the WebView a 200 response; the server's headers are not
            // carried over.
            return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(body));
        } catch (Exception e) {
            Log.w(TAG, "Bypass asset cache failed: " + uri, e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including early returns and exceptions.
                connection.disconnect();
            }
        }
    }

    private String withCacheBust(Uri uri) {
        // Chooses `?` when there is no query and `&` otherwise. For example, `app.js?v=2` becomes
        // `app.js?v=2&__bss_cache_bust=<millis>`.
        String separator = uri.getQuery() == null ? "?" : "&";
        return uri.toString() + separator + "__bss_cache_bust=" + System.currentTimeMillis();
    }

    private byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Copies 8 KiB at a time until the stream reports end of input.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private String mimeTypeFor(Uri uri, String contentType) {
        if (contentType != null && !contentType.trim().isEmpty()) {
            // Drops parameters; for example, `text/css; charset=utf-8` gives `text/css`.
            return contentType.split(";", 2)[0].trim();
        }

        String path = uri.getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".css")) {
            return "text/css";
        }

        // Paths that do not end in `.css` are treated as scripts, which is sound only because the
        // bypass check admits `.js` and `.css` alone.
        return "application/javascript";
    }

    private String encodingFor(String contentType) {
        if (contentType == null) {
            return "UTF-8";
        }

        // Finds the first `charset=` token case-insensitively. For example, `text/javascript;
        // charset=ISO-8859-1` gives `ISO-8859-1`; a content type without one falls back to UTF-8.
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                return trimmed.substring("charset=".length()).trim();
            }
        }

        return "UTF-8";
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The superclass sees every error; only main-frame failures are redirected below.
        super.onReceivedError(view, request, error);

        // 只处理主框架错误
        if (!request.isForMainFrame()) {
            return;
        }

        String failedUrl = request.getUrl().toString();
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();

        Log.e(TAG, "Page load error: " + failedUrl + ", code: " + errorCode + ", desc: " + description);

        // 避免重复处理同一个失败URL
        if (failedUrl.equals(lastFailedUrl)) {
            return;
        }
        lastFailedUrl = failedUrl;

        // The failed URL and description are percent-encoded. For example, code −2 with
        // `net::ERR_NAME_NOT_RESOLVED` gives
        // `webviewCode=-2&webviewDesc=net%3A%3AERR_NAME_NOT_RESOLVED`.
        final String errorPageUrl = "https://localhost/index.html?error=W001"
                + "&url=" + Uri.encode(failedUrl)
                + "&webviewCode=" + errorCode
                + "&webviewDesc=" + Uri.encode(description);

        // Posting defers the new load until after this callback has returned.
        view.post(() -> {
            Log.d(TAG, "Redirecting to local error page: " + errorPageUrl);
            view.loadUrl(errorPageUrl);
        });
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // 非错误页面开始时重置 lastFailedUrl
        if (!url.contains("error=W001")) {
            lastFailedUrl = null;
        }

        // 页面开始加载时同步 cookies 并记录路由（统一逻辑）
        UnifiedWebState.syncCookiesToCookieManager(url);
        // Route recording runs at both start and finish, so both the requested URL and the final
        // URL are seen.
        UnifiedWebState.recordRoute(url);
        // 补注入统一 URL 状态脚本
        injectUnifiedWebState(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(TAG, "Page finished, injecting safe area CSS: " + url);

        // The remote bridge script is injected on every finish, before cookies and insets are
        // handled.
        RemoteCapacitorBridge.injectNow(view, bridge);

        // 页面加载完成后同步 cookies 并记录路由（统一逻辑）
        UnifiedWebState.syncCookiesToCookieManager(url);
        UnifiedWebState.recordRoute(url);
        // 补注入统一 URL 状态脚本
        injectUnifiedWebState(view);
        // 注入安全区域 CSS
        injectSafeAreaCss(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();

        // 允许 http/https 继续由 WebView 处理
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // Web and `capacitor` schemes stay with the bridge; everything else is treated as an
            // external link.
            return super.shouldOverrideUrlLoading(view, request);
        }

        if ("capacitor".equalsIgnoreCase(scheme)) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        Log.d(TAG, "Handling custom URL scheme: " + uri);

        try {
            // `FLAG_ACTIVITY_NEW_TASK` launches the handling app as a separate task.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            bridge.getActivity().startActivity(intent);
            // Returning true stops the WebView from trying to load the non-web scheme itself.
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app found to handle URL scheme: " + scheme);

            // The name is used only in the log message.
            String appName = getAppNameForScheme(scheme);
            if (appName != null) {
                Log.w(TAG, "User may need to install: " + appName);
            }

            // True even without a handler, so the page stays where it is rather than showing a
            // load error.
            return true;
        }
    }

    /**
     * 根据 URL scheme 获取对应的 App 名称（用于日志提示）
     */
    private String getAppNameForScheme(String scheme) {
        // A null scheme returns null. The scheme is lowercased with the default locale, and
        // unknown schemes return null.
        if (scheme == null) return null;

        switch (scheme.toLowerCase()) {
            case "taobao":
                return "淘宝";
            case "alipay":
            case "alipays":
                return "支付宝";
            case "weixin":
            case "wechat":
                return "微信";
            case "sinaweibo":
                return "微博";
            case "mqq":
            case "tim":
                return "QQ";
            case "meituan":
                return "美团";
            case "eleme":
                return "饿了么";
            case "dianping":
                return "大众点评";
            case "jd":
                return "京东";
            default:
                return null;
        }
    }
}
