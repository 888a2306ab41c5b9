package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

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
        AppHost.call(activity, "HttpDns", "configureUnifiedWebState", "{domains:['example.com'], subdomain:'m'}");
        state = (UnifiedWebStateBridge) shadowOf(AppHost.webView(activity)).getJavascriptInterface("UnifiedWebState");
    }

    @Test
    public void storageIsSharedByAllowedPagesOnly() {
        state.setItem(PAGE, "token", "t1");
        state.setItem("https://example.com/", "user", "u1");
        state.setItem(OTHER, "evil", "x");
        assertEquals("t1", state.getItem("https://example.com/other", "token"));
        assertEquals(2, state.length(PAGE));
        assertTrue(state.getAllKeys(PAGE).matches("\\[\"(token|user)\",\"(token|user)\"]"));
        assertTrue(state.key(PAGE, 0).matches("token|user"));
        assertNull(state.key(PAGE, 2));
        assertNull(state.getItem(OTHER, "token"));
        assertEquals(0, state.length(OTHER));
        assertEquals("[]", state.getAllKeys(OTHER));
        state.removeItem(OTHER, "token");
        state.clear(OTHER);

        UnifiedWebStateBridge again = new UnifiedWebStateBridge(activity);
        assertEquals("t1", again.getItem(PAGE, "token"));
        again.removeItem(PAGE, "token");
        assertEquals("[\"user\"]", again.getAllKeys(PAGE));
        again.clear(PAGE);
        assertEquals(0, state.length(PAGE));
    }

    @Test
    public void cookiesFollowTheirAttributes() throws Exception {
        state.setCookie(PAGE, "sid=1; Path=/");
        state.setCookie(PAGE, "wide=2; Domain=example.com; Path=/");
        state.setCookie(PAGE, "sec=3; Path=/; Secure");
        state.setCookie(PAGE, "hidden=4; HttpOnly");
        state.setCookie(PAGE, "deep=5; Path=/app/inner");
        state.setCookie(PAGE, "tld=6; Domain=com; Path=/");
        state.setCookie(PAGE, "short=7; Path=/; Max-Age=1");
        state.setCookie(PAGE, "old=8; Path=/; Expires=Mon, 01 Jan 2001 00:00:00 GMT");
        state.setCookie(OTHER, "evil=9");

        assertEquals(set("sid=1", "wide=2", "sec=3", "tld=6", "short=7"), set(state.getCookies(PAGE).split("; ")));
        assertEquals(set("sid=1", "wide=2", "tld=6", "short=7"), set(state.getCookies("http://m.example.com/").split("; ")));
        assertEquals(set("sid=1", "wide=2", "sec=3", "deep=5", "tld=6", "short=7"),
            set(state.getCookies("https://m.example.com/app/inner/x").split("; ")));
        assertEquals("wide=2", state.getCookies("https://example.com/"));
        assertEquals("", state.getCookies(OTHER));

        state.setCookie(PAGE, "sid=1; Path=/; Max-Age=0");
        Thread.sleep(1100);
        assertEquals(set("wide=2", "sec=3", "tld=6"), set(state.getCookies(PAGE).split("; ")));

        ErrorHandlingWebViewClient client = (ErrorHandlingWebViewClient) activity.getBridge().getWebViewClient();
        client.onPageStarted(AppHost.webView(activity), "https://m.example.com/app/home", null);
        assertTrue(CookieManager.getInstance().getCookie("https://m.example.com/app/home").contains("wide=2"));
    }

    private static java.util.Set<String> set(String... values) {
        return new java.util.HashSet<>(java.util.Arrays.asList(values));
    }

    @Test
    public void routeOfAllowedPagesIsKept() {
        assertEquals("/", state.getLastRoute());
        state.recordRoute("https://example.com/chat?id=7#end");
        state.recordRoute(OTHER + "steal");
        assertEquals("/chat?id=7#end", state.getLastRoute());
    }
}
