/*
 * Exposes the shared store to page scripts through a JavaScript interface, taking each call to
 * UnifiedWebState only when the URL the page passes in is allowed and has the same scheme, host
 * and port as the URL the WebView actually shows. Denied calls return empty results, such as null,
 * 0, "" or "[]", or do nothing. Reads and writes of the auth session key are logged by action
 * only, never with their value. The constructor runs UnifiedWebState.init, so creating the bridge
 * also readies the store.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.FutureTask;

/**
 * JavaScriptInterface 桥——把持久存储的方法暴露给 WebView 内的 JS。
 */
public class UnifiedWebStateBridge {
  private static final String TAG = "UnifiedWebStateBridge";
  /**
   * Only this key is logged by logAuthAccess; other keys are used without logging.
   */
  private static final String AUTH_STORAGE_KEY = "vvs-im:web-auth";

  private final WebView webView;

  public UnifiedWebStateBridge(Context context, WebView webView) {
    this.webView = webView;
    UnifiedWebState.init(context);
  }

  /**
   * Checks the domain list only, without the page-origin test used by the storage and cookie
   * methods.
   */
  @JavascriptInterface
  public boolean isAllowedUrl(String currentUrl) {
    return UnifiedWebState.isAllowedUrl(currentUrl);
  }

  @JavascriptInterface
  public String getItem(String currentUrl, String key) {
    if (!isAllowedPageUrl(currentUrl)) {
      logAuthAccess("get denied", currentUrl, key);
      return null;
    }
    String value = UnifiedWebState.getItem(key);
    logAuthAccess(value == null ? "get miss" : "get hit", currentUrl, key);
    return value;
  }

  @JavascriptInterface
  public void setItem(String currentUrl, String key, String value) {
    if (!isAllowedPageUrl(currentUrl)) {
      logAuthAccess("set denied", currentUrl, key);
      return;
    }
    UnifiedWebState.setItem(key, value);
    logAuthAccess("set", currentUrl, key);
  }

  @JavascriptInterface
  public void removeItem(String currentUrl, String key) {
    if (!isAllowedPageUrl(currentUrl)) {
      logAuthAccess("remove denied", currentUrl, key);
      return;
    }
    UnifiedWebState.removeItem(key);
    logAuthAccess("remove", currentUrl, key);
  }

  @JavascriptInterface
  public void clear(String currentUrl) {
    if (!isAllowedPageUrl(currentUrl)) return;
    UnifiedWebState.clearStorage();
  }

  @JavascriptInterface
  public String key(String currentUrl, int index) {
    if (!isAllowedPageUrl(currentUrl)) return null;
    return UnifiedWebState.key(index);
  }

  @JavascriptInterface
  public int length(String currentUrl) {
    if (!isAllowedPageUrl(currentUrl)) return 0;
    return UnifiedWebState.length();
  }

  @JavascriptInterface
  public String getAllKeys(String currentUrl) {
    if (!isAllowedPageUrl(currentUrl)) return "[]";
    return UnifiedWebState.getAllKeys();
  }

  @JavascriptInterface
  public String getCookies(String currentUrl) {
    if (!isAllowedPageUrl(currentUrl)) return "";
    // Passes false so HttpOnly cookies are never returned to page scripts.
    return UnifiedWebState.getCookieHeader(currentUrl, false);
  }

  @JavascriptInterface
  public void setCookie(String currentUrl, String setCookieHeader) {
    if (!isAllowedPageUrl(currentUrl)) return;
    UnifiedWebState.setCookie(currentUrl, setCookieHeader);
  }

  @JavascriptInterface
  public void recordRoute(String currentUrl) {
    if (!isAllowedPageUrl(currentUrl)) return;
    UnifiedWebState.recordRoute(currentUrl);
  }

  /**
   * Needs no URL and applies no check; the last route is returned to any page that calls it.
   */
  @JavascriptInterface
  public String getLastRoute() {
    return UnifiedWebState.getLastRoute();
  }

  /** An allowed URL counts only on the origin of the page that the WebView shows, not of one the caller names. */
  private boolean isAllowedPageUrl(String currentUrl) {
    return UnifiedWebState.isAllowedUrl(currentUrl) && origin(currentUrl).equals(origin(pageUrl()));
  }

  private static String origin(String url) {
    Uri uri = Uri.parse(url == null ? "" : url);
    return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
  }

  /** The WebView's URL, read on the UI thread as WebView asks; pages call this interface on another thread. */
  private String pageUrl() {
    if (Looper.myLooper() == Looper.getMainLooper()) return webView.getUrl();
    // Blocks the calling interface thread until the main thread has run getUrl; a failure or
    // interruption yields null, which then fails the origin test.
    FutureTask<String> task = new FutureTask<>(webView::getUrl);
    new Handler(Looper.getMainLooper()).post(task);
    try {
      return task.get();
    } catch (Exception e) {
      return null;
    }
  }

  private void logAuthAccess(String action, String currentUrl, String key) {
    if (AUTH_STORAGE_KEY.equals(key)) {
      Log.d(TAG, action + " auth session");
    }
  }
}
