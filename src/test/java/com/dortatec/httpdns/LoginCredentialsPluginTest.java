package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the LoginCredentials plugin as pages on different hosts would call it. It checks that
 * credentials are stored encrypted in shared preferences and read back, and that pages outside the
 * configured domains are refused. It also checks that incomplete or corrupted credentials are
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCredentialsPluginTest {
    private MainActivity activity;
    private SharedPreferences stored;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        activity = AppHost.start();
        // Only example.com and its subdomains are allowed, so each test's page URL decides whether
        // calls pass.
        AppHost.call(activity, "HttpDns", "configureUnifiedWebState", "{domains:['example.com']}");
        stored = activity.getSharedPreferences("bss_login_credentials_v1", Context.MODE_PRIVATE);
    }

    private JSONObject call(String page, String method, String options) throws Exception {
        // The plugin judges the caller by the page loaded here, so the URL is set before every
        // call.
        AppHost.webView(activity).loadUrl(page);
        return AppHost.call(activity, "LoginCredentials", method, options);
    }

    @Test
    public void savesLoadsAndClearsEncryptedCredentials() throws Exception {
        String page = "https://m.example.com/login";
        assertTrue(call(page, "save", "{id:'alice', password:'s3cret-pw'}").getBoolean("success"));
        String value = stored.getString("credential", "");
        // The stored value is two parts joined by ':' and never contains the plain password.
        assertTrue(value.contains(":"));
        assertFalse(value.contains("s3cret-pw"));

        JSONObject loaded = call(page, "load", "{}").getJSONObject("data");
        assertEquals("alice", loaded.getString("id"));
        assertEquals("s3cret-pw", loaded.getString("password"));

        assertTrue(call(page, "clear", "{}").getBoolean("success"));
        // After clear, load still resolves, but with empty data.
        assertEquals(0, call(page, "load", "{}").getJSONObject("data").length());
    }

    @Test
    public void pagesOfOtherDomainsAreRefused() throws Exception {
        String page = "https://evil.com/login";
        String refused = "当前页面不能访问登录凭据";
        assertEquals(refused, AppHost.rejection(call(page, "save", "{id:'alice', password:'pw'}")));
        assertEquals(refused, AppHost.rejection(call(page, "load", "{}")));
        assertEquals(refused, AppHost.rejection(call(page, "clear", "{}")));
        // Refused calls write nothing to the preferences.
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void incompleteOrUndecryptableCredentialsAreRejected() throws Exception {
        String page = "https://example.com/";
        // An empty id or a missing password gets the same rejection, and nothing is stored.
        assertEquals("登录凭据不完整", AppHost.rejection(call(page, "save", "{id:'', password:'pw'}")));
        assertEquals("登录凭据不完整", AppHost.rejection(call(page, "save", "{id:'alice'}")));
        assertTrue(stored.getAll().isEmpty());

        call(page, "save", "{id:'alice', password:'pw'}");
        String value = stored.getString("credential", "");
        // Replacing the last four characters damages the stored ciphertext, so decryption fails
        // and load rejects.
        stored.edit().putString("credential", value.substring(0, value.length() - 4) + "AAA=").commit();
        assertEquals("读取登录凭据失败，请重新输入密码", AppHost.rejection(call(page, "load", "{}")));
    }
}
