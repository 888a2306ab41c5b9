/*
 * Starts MainActivity under Robolectric and drives it the way a page would. Plugin calls go in
 * through Capacitor's "androidBridge" interface, and their answers are found among the scripts
 * that the Scripts shadow records. The static callbackId and Scripts.evaluated are shared by every
 * test in the JVM. Because of that, start() clears the recorded scripts and each call gets a fresh
 * id. Small loopback HTTP server helpers let tests answer the app's native requests.
 */
package com.dortatec.httpdns;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins as a page does, through Capacitor's "androidBridge". */
final class AppHost {
    /**
     * Counts up for the whole JVM, so ids never repeat across tests or activities; the first call
     * uses "1".
     */
    private static int callbackId;

    /** Keeps every script that a WebView evaluates (robolectric.properties names it). */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Static, so it holds scripts from every WebView; reads and writes lock the list itself so
         * call() can scan it while scripts are added.
         */
        static final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (evaluated) {
                evaluated.add(script);
            }
            // Keeps the default shadow behaviour, so getLastEvaluatedJavascript on the shadow
            // still reports this script.
            super.evaluateJavascript(script, callback);
        }
    }

    private AppHost() {}

    static MainActivity start() {
        return start(null);
    }

    /** Starts MainActivity with the given intent (null: the launcher's). */
    static MainActivity start(Intent intent) {
        // Gives the shadow a current WebView package before the activity is built, since onCreate
        // creates the WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Drops scripts left by an earlier test so their fromNative answers cannot match a new id.
        Scripts.evaluated.clear();
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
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
        // Waits up to 1000 rounds of looper idle plus a 10 ms sleep, about ten seconds, before
        // failing.
        for (int i = 0; i < 1000; i++) {
            // Runs main-looper work such as runOnUiThread blocks, which is where some plugins
            // resolve.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (Scripts.evaluated) {
                for (String js : Scripts.evaluated) {
                    if (!js.startsWith(prefix)) continue;
                    // Takes the text between the prefix and the closing parenthesis;
                    // "window.Capacitor.fromNative({...})" yields "{...}".
                    JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                    if (id.equals(answer.optString("callbackId"))) return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    /** Starts an HTTP server on the given loopback address and a free port. */
    static HttpServer serve(String address, HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(address, 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Answers a test server's request with the status, the Content-Type (none when null) and the body. */
    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        // The exact byte count becomes Content-Length; an empty body passes 0, which HttpServer
        // treats as a chunked body of unknown length that close() ends.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The message of a rejected call. */
    static String rejection(JSONObject answer) throws Exception {
        // A resolved answer fails the test instead of returning a message.
        if (answer.getBoolean("success")) throw new AssertionError("resolved: " + answer);
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Takes the options as JSON text; Android's org.json accepts the unquoted keys and
     * single-quoted strings the tests write.
     */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return call(activity, plugin, method, new JSONObject(options));
    }
}
