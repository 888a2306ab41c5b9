package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks the HttpDns plugin end to end through the bridge, and its resolver directly. It covers
 * native HTTP fetches against loopback servers, the IP cache (inject, batch merge, resolve, clear,
 * TTL expiry and failed-IP rotation), and the allowed-domain rules that decide which page's route
 * getUrlWithLastRoute reuses.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.start();
        // The resolver cache is static, so it is emptied before each test to keep entries from
        // leaking between tests.
        HttpDnsResolver.clearCache();
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHost.call(activity, "HttpDns", method, options);
    }

    @Test
    public void nativeFetchAnswersStatusBodyAndFailures() throws Exception {
        // A one-slot array lets the server's handler thread report the request method back to the
        // test.
        String[] method = new String[1];
        HttpServer server = AppHost.serve("127.0.0.1", exchange -> {
            method[0] = exchange.getRequestMethod();
            boolean found = exchange.getRequestURI().getPath().equals("/ok");
            AppHost.respond(exchange, found ? 200 : 404, "text/plain", found ? "hello" : "not here");
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The given method is sent as is; the second request omits it and goes out as GET.
            JSONObject ok = call("nativeFetch", "{url:'" + base + "/ok', method:'PUT'}").getJSONObject("data");
            assertTrue(ok.getBoolean("ok"));
            assertEquals(200, ok.getInt("status"));
            assertEquals("text/plain", ok.getString("contentType"));
            assertEquals("hello", ok.getString("body"));
            assertEquals("PUT", method[0]);

            // An HTTP error status still resolves, with ok false and the server's body.
            JSONObject missing = call("nativeFetch", "{url:'" + base + "/gone'}").getJSONObject("data");
            assertFalse(missing.getBoolean("ok"));
            assertEquals(404, missing.getInt("status"));
            assertEquals("not here", missing.getString("body"));
            assertEquals("GET", method[0]);
        } finally {
            server.stop(0);
        }

        // Binding and then closing a socket yields a port that nothing listens on, so the
        // connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A transport failure resolves with ok false and an error text rather than rejecting.
        JSONObject refused = call("nativeFetch", "{url:'http://127.0.0.1:" + closedPort + "/'}").getJSONObject("data");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("request failed", refused.getString("error"));
        assertEquals("url is required", AppHost.rejection(call("nativeFetch", "{}")));
    }

    @Test
    public void cacheInjectResolveAndClear() throws Exception {
        // A single injected IP resolves both as "ip" and as a one-element "ips" array.
        assertTrue(call("injectCache", "{hostname:'api.example.com', ip:'1.2.3.4', ttl:60}").getBoolean("success"));
        JSONObject resolved = call("resolve", "{hostname:'api.example.com'}").getJSONObject("data");
        assertEquals("1.2.3.4", resolved.getString("ip"));
        assertEquals("[\"1.2.3.4\"]", resolved.getJSONArray("ips").toString());
        assertTrue(resolved.getBoolean("success"));

        call("clearCache", "{}");
        // After clearCache the host no longer resolves, but a literal IP resolves to itself
        // without any cache entry.
        assertFalse(call("resolve", "{hostname:'api.example.com'}").getJSONObject("data").getBoolean("success"));
        assertEquals("9.9.9.9", call("resolve", "{hostname:'9.9.9.9'}").getJSONObject("data").getString("ip"));
    }

    @Test
    public void batchMergesIpsPerHostAndKeepsLargestTtl() throws Exception {
        // The two a.example.com entries merge into three IPs, the entry without a hostname is
        // skipped, and count reports the 2 hosts.
        JSONObject batch = call("injectCacheBatch", "{entries:["
            + "{hostname:'a.example.com', ips:['1.1.1.1','1.1.1.2'], ttl:1},"
            + "{hostname:'a.example.com', ip:'1.1.1.3', ttl:600},"
            + "{ip:'5.5.5.5'},"
            + "{hostname:'b.example.com', ip:'2.2.2.2'}]}").getJSONObject("data");
        assertEquals(2, batch.getInt("count"));
        String[] ips = HttpDnsResolver.resolveAll("a.example.com").toArray(new String[0]);
        Arrays.sort(ips);
        assertEquals("[1.1.1.1, 1.1.1.2, 1.1.1.3]", Arrays.toString(ips));
        // Longer than the 1 s TTL, but a.example.com keeps the larger TTL of 600, so all three IPs
        // survive.
        Thread.sleep(1100);
        assertEquals(3, HttpDnsResolver.resolveAll("a.example.com").size());
    }

    @Test
    public void missingFieldsAreRejected() throws Exception {
        assertEquals("hostname and ip are required", AppHost.rejection(call("injectCache", "{hostname:'a.example.com'}")));
        assertEquals("entries array is required", AppHost.rejection(call("injectCacheBatch", "{}")));
        assertEquals("hostname is required", AppHost.rejection(call("resolve", "{}")));
        // A baseUrl of only spaces counts as missing.
        assertEquals("baseUrl is required", AppHost.rejection(call("getUrlWithLastRoute", "{baseUrl:'  '}")));
    }

    @Test
    public void failedIpsRotateAndEntriesExpire() throws Exception {
        HttpDnsResolver.injectCacheMulti("r.example.com", Arrays.asList("1.0.0.1", "1.0.0.2"), 60);
        String first = HttpDnsResolver.resolve("r.example.com");
        // Marking the chosen IP failed makes resolve pick the other, and resolveAll leaves the
        // failed one out.
        HttpDnsResolver.markFailed("r.example.com", first, "timeout");
        String next = HttpDnsResolver.resolve("r.example.com");
        assertNotEquals(first, next);
        assertEquals(Arrays.asList(next), HttpDnsResolver.resolveAll("r.example.com"));
        // Even with both IPs marked failed, resolve still returns one.
        HttpDnsResolver.markFailed("r.example.com", next, "timeout");
        assertTrue(HttpDnsResolver.resolve("r.example.com") != null);

        HttpDnsResolver.injectCache("t.example.com", "3.3.3.3", 1);
        assertEquals("3.3.3.3", HttpDnsResolver.resolve("t.example.com"));
        // Past the 1 s TTL, the entry is gone for both resolve and resolveAll.
        Thread.sleep(1100);
        assertEquals(null, HttpDnsResolver.resolve("t.example.com"));
        assertTrue(HttpDnsResolver.resolveAll("t.example.com").isEmpty());
    }

    @Test
    public void lastRouteOfAllowedPagesBuildsTheUrl() throws Exception {
        call("configureUnifiedWebState", "{domains:['example.com'], relatedDomains:['example.org'], subdomain:'m'}");
        UnifiedWebStateBridge state = new UnifiedWebStateBridge(activity, AppHost.webView(activity));
        // Allowed: the base domain, its subdomains, and subdomains of the related domain; any
        // other host is refused.
        assertTrue(state.isAllowedUrl("https://example.com/"));
        assertTrue(state.isAllowedUrl("https://m.example.com/"));
        assertTrue(state.isAllowedUrl("https://a.example.org/"));
        assertFalse(state.isAllowedUrl("https://evil.com/"));

        ErrorHandlingWebViewClient client = (ErrorHandlingWebViewClient) activity.getBridge().getWebViewClient();
        // The allowed page records its path, query and fragment; the evil.com page that finishes
        // later does not replace it.
        client.onPageFinished(AppHost.webView(activity), "https://m.example.com/chat?id=7#end");
        client.onPageFinished(AppHost.webView(activity), "https://evil.com/steal");
        JSONObject url = call("getUrlWithLastRoute", "{baseUrl:'https://example.com/'}").getJSONObject("data");
        // The recorded route is appended to the base URL's origin.
        assertEquals("https://example.com/chat?id=7#end", url.getString("url"));
        assertEquals("/chat?id=7#end", url.getString("route"));
    }
}
