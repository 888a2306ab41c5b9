/*
 * Builds one JavaScript string and gets it into the WebView. The string sets up window.Capacitor,
 * appends Capacitor's native bridge code, then defines promise-returning stubs and plugin headers
 * for a fixed set of plugins. installDocumentStartScript registers the string to run at document
 * start for any origin when the WebView supports that. When support is missing or registration
 * throws, it instead evaluates the string once in the current page through injectNow. The string
 * is built on first use and cached in a static field, so later calls reuse it.
 */
package com.dortatec.httpdns;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.Collections;
import java.util.Set;

/**
 * Injects the Capacitor native bridge and the plugin stubs used by the remote
 * web client into every page loaded by the WebView.
 */
public final class RemoteCapacitorBridge {

    private static final String TAG = "RemoteCapBridge";
    /**
     * The single "*" rule lets the document-start script run on pages of any origin.
     */
    private static final Set<String> DOCUMENT_START_ORIGINS = Collections.singleton("*");
    /**
     * Null until the first getBridgeScript call; after that it holds the same built script for the
     * life of the process.
     */
    private static String bridgeScript = null;

    private RemoteCapacitorBridge() {
    }

    /**
     * Returns silently when there is no bridge or WebView. The fallback reaches only the page
     * loaded at that moment, so later pages need their own injectNow call.
     */
    public static void installDocumentStartScript(Bridge bridge) {
        if (bridge == null || bridge.getWebView() == null) return;

        WebView webView = bridge.getWebView();
        String script = getBridgeScript(bridge);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "Document-start script is not supported; using lifecycle fallback");
            injectNow(webView, bridge);
            return;
        }

        try {
            WebViewCompat.addDocumentStartJavaScript(webView, script, DOCUMENT_START_ORIGINS);
            Log.d(TAG, "Remote Capacitor bridge document-start script installed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install document-start bridge", e);
            injectNow(webView, bridge);
        }
    }

    /**
     * evaluateJavascript runs the script in whatever page is currently loaded and discards the
     * result.
     */
    public static void injectNow(WebView webView, Bridge bridge) {
        if (webView == null || bridge == null) return;
        webView.evaluateJavascript(getBridgeScript(bridge), null);
    }

    /**
     * The bridge argument is used only on the first call, to read the native bridge code; later
     * calls return the cache whatever bridge is passed. If that read throws, the error is logged
     * and the script is built and cached without the native code.
     */
    private static String getBridgeScript(Bridge bridge) {
        if (bridgeScript != null) return bridgeScript;

        StringBuilder script = new StringBuilder();
        // The || guards keep any values the page or an earlier injection already set.
        script.append("window.WEBVIEW_SERVER_URL=window.WEBVIEW_SERVER_URL||'';\n");
        script.append("window.Capacitor=window.Capacitor||{Plugins:{}};\n");
        try {
            script.append(JSExport.getBridgeJS(bridge.getContext()));
        } catch (Exception e) {
            Log.e(TAG, "Unable to read Capacitor native bridge", e);
        }
        script.append("\n");
        script.append("(function(w){\n");
        script.append("var cap=w.Capacitor=w.Capacitor||{};\n");
        script.append("var plugins=cap.Plugins=cap.Plugins||{};\n");
        script.append("plugins.App=plugins.App||{};\n");
        // Each stub forwards to cap.nativePromise with the plugin name, the method name and the
        // options, defaulting to an empty object.
        script.append("plugins.App.getLaunchUrl=function(options){return cap.nativePromise('App','getLaunchUrl',options||{});};\n");
        script.append("plugins.App.addListener=function(eventName,callback){return cap.addListener('App',eventName,callback);};\n");
        script.append("plugins.LocalNotifications=plugins.LocalNotifications||{};\n");
        script.append("plugins.LocalNotifications.checkPermissions=function(options){return cap.nativePromise('LocalNotifications','checkPermissions',options||{});};\n");
        script.append("plugins.LocalNotifications.requestPermissions=function(options){return cap.nativePromise('LocalNotifications','requestPermissions',options||{});};\n");
        script.append("plugins.LocalNotifications.schedule=function(options){return cap.nativePromise('LocalNotifications','schedule',options||{});};\n");
        script.append("plugins.Badge=plugins.Badge||{};\n");
        // Badge stubs are generated in a loop; this method list must stay in step with the Badge
        // header registered further down.
        for (String method : new String[] {
            "get", "set", "increase", "decrease", "clear",
            "isSupported", "checkPermissions", "requestPermissions"
        }) {
            script.append("plugins.Badge.").append(method)
                .append("=function(options){return cap.nativePromise('Badge','").append(method)
                .append("',options||{});};\n");
        }
        script.append("plugins.NativeFileSave=plugins.NativeFileSave||{};\n");
        script.append("plugins.NativeFileSave.saveUrl=function(options){return cap.nativePromise('NativeFileSave','saveUrl',options||{});};\n");
        script.append("plugins.NativeFileSave.saveBase64=function(options){return cap.nativePromise('NativeFileSave','saveBase64',options||{});};\n");
        script.append("plugins.NativeFileSave.openUri=function(options){return cap.nativePromise('NativeFileSave','openUri',options||{});};\n");
        script.append("plugins.LoginCredentials=plugins.LoginCredentials||{};\n");
        script.append("plugins.LoginCredentials.save=function(options){return cap.nativePromise('LoginCredentials','save',options||{});};\n");
        script.append("plugins.LoginCredentials.load=function(options){return cap.nativePromise('LoginCredentials','load',options||{});};\n");
        script.append("plugins.LoginCredentials.clear=function(options){return cap.nativePromise('LoginCredentials','clear',options||{});};\n");
        script.append("plugins.CallKeepAwake=plugins.CallKeepAwake||{};\n");
        script.append("plugins.CallKeepAwake.start=function(options){return cap.nativePromise('CallKeepAwake','start',options||{});};\n");
        script.append("plugins.CallKeepAwake.stop=function(options){return cap.nativePromise('CallKeepAwake','stop',options||{});};\n");
        script.append("plugins.Clipboard=plugins.Clipboard||{};\n");
        script.append("plugins.Clipboard.write=function(options){return cap.nativePromise('Clipboard','write',options||{});};\n");
        script.append("plugins.Clipboard.read=function(options){return cap.nativePromise('Clipboard','read',options||{});};\n");
        // upsert replaces a header with the same plugin name or appends a new one, so running the
        // script twice, e.g. at document start and again through injectNow, leaves no duplicate
        // entries.
        script.append("var headers=cap.PluginHeaders=cap.PluginHeaders||[];\n");
        script.append("var upsert=function(header){var i=headers.findIndex(function(item){return item.name===header.name;});if(i>=0){headers[i]=header;}else{headers.push(header);}};\n");
        script.append("upsert({name:'App',methods:[{name:'getLaunchUrl',rtype:'promise'},{name:'addListener',rtype:'promise'}]});\n");
        script.append("upsert({name:'LocalNotifications',methods:[{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'},{name:'schedule',rtype:'promise'}]});\n");
        script.append("upsert({name:'Badge',methods:[{name:'get',rtype:'promise'},{name:'set',rtype:'promise'},{name:'increase',rtype:'promise'},{name:'decrease',rtype:'promise'},{name:'clear',rtype:'promise'},{name:'isSupported',rtype:'promise'},{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'}]});\n");
        script.append("upsert({name:'NativeFileSave',methods:[{name:'saveUrl',rtype:'promise'},{name:'saveBase64',rtype:'promise'},{name:'openUri',rtype:'promise'}]});\n");
        script.append("upsert({name:'LoginCredentials',methods:[{name:'save',rtype:'promise'},{name:'load',rtype:'promise'},{name:'clear',rtype:'promise'}]});\n");
        script.append("upsert({name:'CallKeepAwake',methods:[{name:'start',rtype:'promise'},{name:'stop',rtype:'promise'}]});\n");
        script.append("upsert({name:'Clipboard',methods:[{name:'write',rtype:'promise'},{name:'read',rtype:'promise'}]});\n");
        script.append("})(window);\n");

        bridgeScript = script.toString();
        return bridgeScript;
    }
}
