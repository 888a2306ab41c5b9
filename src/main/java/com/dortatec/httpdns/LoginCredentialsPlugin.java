/*
 * Persists a single id/password pair for the web layer, encrypted with an AES-GCM key held in the
 * Android keystore and stored in private SharedPreferences. save, load and clear each run first
 * through withAllowedPage, which checks the WebView's current URL with
 * UnifiedWebState.isAllowedUrl on the UI thread and runs the operation only when it passes. save
 * writes base64(IV):base64(ciphertext) under one preference key, load reverses that format and
 * clear removes the value.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "LoginCredentials")
public class LoginCredentialsPlugin extends Plugin {
    /**
     * Used both as the preferences file name and as the keystore alias.
     */
    private static final String ALIAS = "bss_login_credentials_v1";
    private static final String CREDENTIAL_KEY = "credential";

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    /**
     * The first call generates the key, and later calls load it by alias, so saved data stays
     * decryptable for as long as that keystore entry exists.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM needs no padding, and the key material is generated inside the keystore.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    private void withAllowedPage(PluginCall call, Runnable runnable) {
        // WebView.getUrl must be called on the UI thread; the gated work runs there too, so
        // encryption and disk commits happen on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (!UnifiedWebState.isAllowedUrl(getBridge().getWebView().getUrl())) {
                call.reject("当前页面不能访问登录凭据");
                return;
            }
            runnable.run();
        });
    }

    @PluginMethod
    public void save(PluginCall call) {
        withAllowedPage(call, () -> {
            String id = call.getString("id");
            String password = call.getString("password");
            // Empty strings count as missing.
            if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
                call.reject("登录凭据不完整");
                return;
            }
            try {
                JSObject value = new JSObject();
                value.put("id", id);
                value.put("password", password);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is supplied, so the cipher creates a fresh one for each save; it has to be
                // read back with getIV and stored with the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
                // Base64 output contains no ':', so the first colon separates the IV from the
                // ciphertext.
                String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(encrypted, Base64.NO_WRAP);
                // commit writes synchronously; a false result is turned into an exception, so
                // every failure shares one rejection message.
                if (!preferences().edit().putString(CREDENTIAL_KEY, stored).commit()) throw new IllegalStateException();
                call.resolve();
            } catch (Exception error) {
                call.reject("保存登录凭据失败");
            }
        });
    }

    @PluginMethod
    public void load(PluginCall call) {
        withAllowedPage(call, () -> {
            try {
                String stored = preferences().getString(CREDENTIAL_KEY, null);
                if (stored == null) {
                    // When no credential has been saved, the call resolves with an empty object
                    // instead of rejecting.
                    call.resolve(new JSObject());
                    return;
                }
                // A stored value without a colon makes parts[1] throw, which lands in the catch.
                String[] parts = stored.split(":", 2);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Decryption assumes a 128-bit authentication tag; a lost key or altered data
                // makes doFinal throw, which lands in the catch.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                String json = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
                call.resolve(new JSObject(json));
            } catch (Exception error) {
                call.reject("读取登录凭据失败，请重新输入密码");
            }
        });
    }

    @PluginMethod
    public void clear(PluginCall call) {
        withAllowedPage(call, () -> {
            // The call's outcome follows the boolean from the synchronous commit.
            if (preferences().edit().remove(CREDENTIAL_KEY).commit()) call.resolve();
            else call.reject("清除登录凭据失败");
        });
    }
}
