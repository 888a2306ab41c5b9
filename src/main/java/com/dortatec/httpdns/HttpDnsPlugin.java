/*
 * Exposes HTTP DNS cache control, a background HTTP fetch and route helpers to the web layer as
 * Capacitor plugin methods. The cache methods check call arguments and delegate to the static
 * HttpDnsResolver, so every plugin instance shares one process-wide cache. injectCacheBatch first
 * merges its entries per hostname, then injects each host once. nativeFetch runs its request on a
 * cached thread pool and hands every outcome back through resolveOnMainThread. The two web-state
 * methods call UnifiedWebState.init with the context before making any other UnifiedWebState call.
 */
package com.dortatec.httpdns;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HttpDns 插件
 *
 * 提供 HTTPDNS 解析、缓存管理以及原生网络请求能力：
 * - nativeFetch: 在原生层发起 HTTP 请求
 * - injectCache: 注入单个 DNS 缓存
 * - injectCacheBatch: 批量注入 DNS 缓存并逐域合并多个 IPv4
 * - resolve: 解析单个域名
 * - clearCache: 清空缓存
 * - configureUnifiedWebState / getUrlWithLastRoute: 维护统一的 Web 状态
 */
@CapacitorPlugin(name = "HttpDns")
public class HttpDnsPlugin extends Plugin {

    private static final String TAG = "HttpDnsPlugin";
    /**
     * Value in milliseconds; it is also the nativeFetch default for timeoutMs, which is applied
     * separately to the connect phase and to the read phase.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Threads are created on demand and idle ones are reused, so concurrent nativeFetch calls
     * don't queue behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Settles the call on the UI thread when an activity is attached, and otherwise directly on
     * the calling worker thread; nativeFetch routes both its success and its failure objects
     * through here.
     */
    private void resolveOnMainThread(PluginCall call, JSObject data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(data));
        } else {
            call.resolve(data);
        }
    }

    /**
     * 在原生层执行 HTTP 请求
     * 
     * 直接使用 Java 网络栈发起请求。
     * 
     * @param call PluginCall
     *   - url: 请求的 URL
     *   - method: HTTP 方法（默认 GET）
     *   - timeoutMs: 超时时间（默认 10000ms）
     */
    @PluginMethod
    public void nativeFetch(PluginCall call) {
        String urlStr = call.getString("url");
        String method = call.getString("method", "GET");
        Integer timeoutMs = call.getInt("timeoutMs", CONNECT_TIMEOUT);

        // Only url is checked, since method and timeoutMs have defaults; rejection happens before
        // any work is handed to the pool.
        if (urlStr == null) {
            call.reject("url is required");
            return;
        }

        // Everything after validation runs on a pool thread, and the promise settles only through
        // resolveOnMainThread.
        executor.submit(() -> {
            try {
                Log.d(TAG, "nativeFetch request: [" + method + "]");
                
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                try {
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                    conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

                    conn.connect();

                    int statusCode = conn.getResponseCode();
                    Log.d(TAG, "nativeFetch response: " + statusCode);

                    // 根据状态码选择输入流 (成功触发 getInputStream，失败触发 getErrorStream)
                    InputStream inputStream = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
                    // Stays empty when no stream is available, for example when getErrorStream
                    // returns null for an error response without a body.
                    String body = "";
                    
                    if (inputStream != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] data = new byte[8192];
                        int nRead;
                        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, nRead);
                        }
                        // Decoded as UTF-8 whatever charset contentType declares.
                        body = buffer.toString("UTF-8");
                        inputStream.close();
                    }

                    String contentType = conn.getContentType();

                    // 组装返回结果
                    JSObject result = new JSObject();
                    // ok covers 200–399. For example, a 404 gives ok false, status 404 and the
                    // body read from the error stream.
                    result.put("ok", statusCode >= 200 && statusCode < 400);
                    result.put("status", statusCode);
                    result.put("contentType", contentType);
                    result.put("body", body);

                    resolveOnMainThread(call, result);

                } finally {
                    // finally 块确保无论是否抛异常都会断开连接
                    conn.disconnect();
                }

            } catch (Exception e) {
                // Failures resolve instead of rejecting, so the caller always receives an object
                // and must check ok; this object carries a fixed error text and no status.
                Log.e(TAG, "nativeFetch failed", e);
                // 捕获所有异常（含 Timeout, UnknownHost, ConnectException 等），返回统一格式错误
                JSObject errorResult = new JSObject();
                errorResult.put("ok", false);
                errorResult.put("error", "request failed");
                resolveOnMainThread(call, errorResult);
            }
        });
    }

    /**
     * 注入 DNS 缓存
     *
     * @param call PluginCall
     *   - hostname: 域名
     *   - ip: IP 地址
     *   - ttl: TTL (秒，可选，默认 300)
     */
    @PluginMethod
    public void injectCache(PluginCall call) {
        String hostname = call.getString("hostname");
        String ip = call.getString("ip");
        // ttl is not range-checked here; a non-positive value falls back to DEFAULT_TTL inside
        // injectCacheMulti.
        Integer ttl = call.getInt("ttl", HttpDnsResolver.DEFAULT_TTL);

        if (hostname == null || ip == null) {
            call.reject("hostname and ip are required");
            return;
        }

        // Replaces any existing entry for this hostname, which also resets its failure marks and
        // rotation.
        HttpDnsResolver.injectCache(hostname, ip, ttl);

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    /**
     * 批量注入 DNS 缓存
     *
     * @param call PluginCall
     *   - entries: 条目数组 [{hostname, ips?, ip?, ttl?}]
     */
    @PluginMethod
    public void injectCacheBatch(PluginCall call) {
        try {
            JSONArray entries = call.getArray("entries");

            if (entries == null) {
                call.reject("entries array is required");
                return;
            }

            // hostIps gathers every IP given for a hostname across all entries, and hostTtls keeps
            // the largest ttl seen for that hostname.
            Map<String, List<String>> hostIps = new HashMap<>();
            Map<String, Integer> hostTtls = new HashMap<>();

            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // optString yields an empty string when hostname is absent, so such entries are
                // skipped by the check below.
                String hostname = entry.optString("hostname");
                int ttl = entry.optInt("ttl", HttpDnsResolver.DEFAULT_TTL);

                if (hostname == null || hostname.isEmpty()) {
                    continue;
                }

                // The list is created before any IP is checked, so a hostname with no usable IP
                // still gets one; it is dropped at injection time and not counted.
                List<String> ips = hostIps.computeIfAbsent(hostname, key -> new ArrayList<>());

                JSONArray ipList = entry.optJSONArray("ips");
                if (ipList != null) {
                    for (int j = 0; j < ipList.length(); j++) {
                        String ip = ipList.optString(j);
                        if (ip != null && !ip.isEmpty()) {
                            ips.add(ip);
                        }
                    }
                }

                // An entry may carry both ips and ip, and both are appended.
                String singleIp = entry.optString("ip");
                if (singleIp != null && !singleIp.isEmpty()) {
                    ips.add(singleIp);
                }

                Integer currentTtl = hostTtls.get(hostname);
                if (currentTtl == null || ttl > currentTtl) {
                    hostTtls.put(hostname, ttl);
                }
            }

            int injectedCount = 0;
            for (Map.Entry<String, List<String>> entry : hostIps.entrySet()) {
                String hostname = entry.getKey();
                List<String> ips = entry.getValue();
                int ttl = hostTtls.getOrDefault(hostname, HttpDnsResolver.DEFAULT_TTL);

                if (!ips.isEmpty()) {
                    HttpDnsResolver.injectCacheMulti(hostname, ips, ttl);
                    // count is the number of hostnames injected, not the number of IPs.
                    injectedCount++;
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("count", injectedCount);
            call.resolve(result);
        } catch (Exception e) {
            // Reached, for example, when an array element is not a JSON object. Hosts are injected
            // only after the whole array has been read, so a bad element means nothing is
            // injected.
            call.reject("Failed to inject cache: " + e.getMessage());
        }
    }

    /**
     * 清空缓存
     */
    @PluginMethod
    public void clearCache(PluginCall call) {
        HttpDnsResolver.clearCache();
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    @PluginMethod
    public void configureUnifiedWebState(PluginCall call) {
        try {
            JSArray domains = call.getArray("domains");
            JSArray relatedDomains = call.getArray("relatedDomains");
            String subdomain = call.getString("subdomain", "");
            // init with the context runs before configure on every call.
            UnifiedWebState.init(getContext());
            UnifiedWebState.configure(domains, relatedDomains, subdomain);
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Failed to configure unified web state: " + error.getMessage());
        }
    }

    @PluginMethod
    public void getUrlWithLastRoute(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        // A whitespace-only baseUrl counts as missing.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            call.reject("baseUrl is required");
            return;
        }
        // init runs before the route is read, so this works even if configureUnifiedWebState was
        // never called in this process.
        UnifiedWebState.init(getContext());
        JSObject result = new JSObject();
        result.put("url", UnifiedWebState.buildUrlWithLastRoute(baseUrl));
        result.put("route", UnifiedWebState.getLastRoute());
        call.resolve(result);
    }

    /**
     * 解析单个域名
     *
     * @param call PluginCall
     *   - hostname: 要解析的域名
     */
    @PluginMethod
    public void resolve(PluginCall call) {
        String hostname = call.getString("hostname");

        if (hostname == null) {
            call.reject("hostname is required");
            return;
        }

        // 在后台线程执行
        getActivity().runOnUiThread(() -> {
            new Thread(() -> {
                // resolve runs first and drops an expired entry, after which resolveAll finds
                // nothing and returns an empty list. For a literal IPv4 hostname, ip is the
                // hostname itself, while ips is empty because nothing is cached under it.
                String ip = HttpDnsResolver.resolve(hostname);
                List<String> ips = HttpDnsResolver.resolveAll(hostname);

                JSObject result = new JSObject();
                result.put("hostname", hostname);
                result.put("ip", ip);
                result.put("ips", new JSONArray(ips));
                // success reflects ip alone. When every cached IP is in cooldown, ip is still the
                // first IP, so success is true while ips is empty.
                result.put("success", ip != null);

                call.resolve(result);
            }).start();
        });
    }
}
