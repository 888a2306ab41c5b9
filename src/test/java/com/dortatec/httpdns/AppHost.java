package com.dortatec.httpdns;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity under Robolectric and calls its plugins as a page does, through Capacitor's "androidBridge". */
final class AppHost {
    private static int callbackId;

    private AppHost() {}

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Posts {pluginId, methodName, options} and waits for window.Capacitor.fromNative({...}) with its callbackId. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        WebView webView = webView(activity);
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String prefix = "window.Capacitor.fromNative(";
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(answer.optString("callbackId"))) return answer;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return call(activity, plugin, method, new JSONObject(options));
    }
}
