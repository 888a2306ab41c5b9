/*
 * Sets the HttpDns plugin to allow example.com plus its m subdomain, then takes the
 * UnifiedWebState object injected into the WebView and calls it directly. Storage, cookies and the
 * last route must be served only when the URL a call names is allowed and matches what the WebView
 * shows. Each test loads a page with show() before calling, and every write from a disallowed or
 * mismatched page is later proved to have changed nothing.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnifiedWebStateBridgeTest {
    private static final String PAGE = "https://m.example.com/app/home";
    private static final String OTHER = "https://evil.com/";
    private MainActivity activity;
    private UnifiedWebStateBridge state;

    @Before
    public void start() throws Exception {
        activity = AppHost.start();
        // Keys are unquoted and strings single-quoted, which org.json's lenient parser accepts.
        AppHost.call(activity, "HttpDns", "configureUnifiedWebState", "{domains:['example.com'], subdomain:'m'}");
        state = (UnifiedWebStateBridge) shadowOf(AppHost.webView(activity)).getJavascriptInterface("UnifiedWebState");
    }

    @Test
    public void storageIsSharedByAllowedPagesOnly() throws Exception {
        show(PAGE);
        state.setItem(PAGE, "token", "t1");
        show("https://example.com/");
        state.setItem("https://example.com/", "user", "u1");
        // A value written from m.example.com is read from example.com, so both allowed hosts share
        // one store. Naming PAGE on the next line gives null because the WebView now shows
        // example.com.
        assertEquals("t1", state.getItem("https://example.com/other", "token"));
        assertNull(state.getItem(PAGE, "token"));
        show(PAGE);
        assertEquals(2, state.length(PAGE));
        // The key order is not fixed, so the pattern accepts the two keys in either order.
        assertTrue(state.getAllKeys(PAGE).matches("\\[\"(token|user)\",\"(token|user)\"]"));
        assertTrue(state.key(PAGE, 0).matches("token|user"));
        // Index 2 is one past the two stored keys and gives null rather than throwing.
        assertNull(state.key(PAGE, 2));
        show(OTHER);
        state.setItem(OTHER, "evil", "x");
        assertNull(state.getItem(OTHER, "token"));
        assertEquals(0, state.length(OTHER));
        assertEquals("[]", state.getAllKeys(OTHER));
        // Removing and clearing from evil.com must change nothing, since token and user are both
        // read back below.
        state.removeItem(OTHER, "token");
        state.clear(OTHER);
        // A page elsewhere that names an allowed page gets nothing either.
        assertNull(state.getItem(PAGE, "token"));
        // PAGE is named while evil.com is shown, so this write and clear must also be dropped;
        // token is still t1 afterwards.
        state.setItem(PAGE, "token", "stolen");
        state.clear(PAGE);

        show(PAGE);
        // The read runs off the main thread, as JavaScript-interface calls do, and the main looper
        // is idled while waiting so any work the bridge posts there can finish.
        FutureTask<String> fromPage = new FutureTask<>(() -> state.getItem(PAGE, "token"));
        new Thread(fromPage).start();
        while (!fromPage.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t1", fromPage.get());
        state.removeItem(PAGE, "token");
        assertEquals("[\"user\"]", state.getAllKeys(PAGE));
        state.clear(PAGE);
        assertEquals(0, state.length(PAGE));
    }

    @Test
    public void cookiesFollowTheirAttributes() throws Exception {
        show(PAGE);
        state.setCookie(PAGE, "sid=1; Path=/");
        state.setCookie(PAGE, "wide=2; Domain=example.com; Path=/");
        state.setCookie(PAGE, "sec=3; Path=/; Secure");
        // An HttpOnly cookie and a cookie with a past Expires date never appear below, and deep=5
        // shows up only under /app/inner.
        state.setCookie(PAGE, "hidden=4; HttpOnly");
        state.setCookie(PAGE, "deep=5; Path=/app/inner");
        // Domain=com is not honoured: tld=6 is returned on m.example.com but not on example.com,
        // so it acts as a host-only cookie.
        state.setCookie(PAGE, "tld=6; Domain=com; Path=/");
        state.setCookie(PAGE, "short=7; Path=/; Max-Age=1");
        state.setCookie(PAGE, "old=8; Path=/; Expires=Mon, 01 Jan 2001 00:00:00 GMT");
        state.setCookie(OTHER, "evil=9");

        assertEquals(set("sid=1", "wide=2", "sec=3", "tld=6", "short=7"), cookies(PAGE));
        // Over plain http the Secure cookie sec=3 is left out.
        assertEquals(set("sid=1", "wide=2", "tld=6", "short=7"), cookies("http://m.example.com/"));
        assertEquals(set("sid=1", "wide=2", "sec=3", "deep=5", "tld=6", "short=7"), cookies("https://m.example.com/app/inner/x"));
        assertEquals(set("wide=2"), cookies("https://example.com/"));
        // Splitting an empty string yields one empty element, so "no cookies" compares as set("").
        assertEquals(set(""), cookies(OTHER));
        // cookies(OTHER) left evil.com shown, so naming PAGE now gives an empty string.
        assertEquals("", state.getCookies(PAGE));
        state.setCookie(PAGE, "stolen=6; Path=/");

        show(PAGE);
        state.setCookie(PAGE, "sid=1; Path=/; Max-Age=0");
        // Waiting past one second lets short=7 (Max-Age=1) lapse, and Max-Age=0 above removed
        // sid=1.
        Thread.sleep(1100);
        assertEquals(set("wide=2", "sec=3", "tld=6"), cookies(PAGE));

        ErrorHandlingWebViewClient client = (ErrorHandlingWebViewClient) activity.getBridge().getWebViewClient();
        // Starting a load of an allowed page must copy the bridge's cookies into the WebView's
        // CookieManager, so real requests to that page carry them.
        client.onPageStarted(AppHost.webView(activity), "https://m.example.com/app/home", null);
        assertTrue(CookieManager.getInstance().getCookie("https://m.example.com/app/home").contains("wide=2"));
    }

    private static java.util.Set<String> set(String... values) {
        return new java.util.HashSet<>(java.util.Arrays.asList(values));
    }

    /** The WebView shows the page: the bridge takes the caller's URL only on its origin. */
    private void show(String page) {
        AppHost.webView(activity).loadUrl(page);
    }

    private java.util.Set<String> cookies(String page) {
        show(page);
        return set(state.getCookies(page).split("; "));
    }

    @Test
    public void routeOfAllowedPagesIsKept() {
        // Before any route is recorded the last route is "/".
        assertEquals("/", state.getLastRoute());
        show("https://example.com/");
        state.recordRoute("https://example.com/chat?id=7#end");
        // Two calls are dropped: this one names evil.com while example.com is shown, and the later
        // one names example.com while evil.com is shown. So only the path, query and fragment of
        // the first call remain.
        state.recordRoute(OTHER + "steal");
        show(OTHER);
        state.recordRoute("https://example.com/steal");
        assertEquals("/chat?id=7#end", state.getLastRoute());
    }
}
