package com.dortatec.httpdns;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JavaScriptInterface 桥——把持久存储的方法暴露给 WebView 内的 JS。
 */
public class UnifiedWebStateBridge {
  private static final String TAG = "UnifiedWebStateBridge";
  private static final String AUTH_STORAGE_KEY = "vvs-im:web-auth";

  public UnifiedWebStateBridge(Context context) {
    UnifiedWebState.init(context);
  }

  @JavascriptInterface
  public boolean isAllowedUrl(String currentUrl) {
    return UnifiedWebState.isAllowedUrl(currentUrl);
  }

  @JavascriptInterface
  public String getItem(String currentUrl, String key) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) {
      logAuthAccess("get denied", currentUrl, key);
      return null;
    }
    String value = UnifiedWebState.getItem(key);
    logAuthAccess(value == null ? "get miss" : "get hit", currentUrl, key);
    return value;
  }

  @JavascriptInterface
  public void setItem(String currentUrl, String key, String value) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) {
      logAuthAccess("set denied", currentUrl, key);
      return;
    }
    UnifiedWebState.setItem(key, value);
    logAuthAccess("set", currentUrl, key);
  }

  @JavascriptInterface
  public void removeItem(String currentUrl, String key) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) {
      logAuthAccess("remove denied", currentUrl, key);
      return;
    }
    UnifiedWebState.removeItem(key);
    logAuthAccess("remove", currentUrl, key);
  }

  @JavascriptInterface
  public void clear(String currentUrl) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) return;
    UnifiedWebState.clearStorage();
  }

  @JavascriptInterface
  public String key(String currentUrl, int index) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) return null;
    return UnifiedWebState.key(index);
  }

  @JavascriptInterface
  public int length(String currentUrl) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) return 0;
    return UnifiedWebState.length();
  }

  @JavascriptInterface
  public String getAllKeys(String currentUrl) {
    if (!UnifiedWebState.isAllowedUrl(currentUrl)) return "[]";
    return UnifiedWebState.getAllKeys();
  }

  @JavascriptInterface
  public String getCookies(String currentUrl) {
    return UnifiedWebState.getCookieHeader(currentUrl, false);
  }

  @JavascriptInterface
  public void setCookie(String currentUrl, String setCookieHeader) {
    UnifiedWebState.setCookie(currentUrl, setCookieHeader);
  }

  @JavascriptInterface
  public void recordRoute(String currentUrl) {
    UnifiedWebState.recordRoute(currentUrl);
  }

  @JavascriptInterface
  public String getLastRoute() {
    return UnifiedWebState.getLastRoute();
  }

  private void logAuthAccess(String action, String currentUrl, String key) {
    if (AUTH_STORAGE_KEY.equals(key)) {
      Log.d(TAG, action + " auth session");
    }
  }
}
