/*
 * Keeps one shared store of key/value storage, cookies and the last visited route in three
 * SharedPreferences files, and lets any host under the configured runtime domains reach it. init
 * must run once with a Context, configure fills the allowed domain set, and every public method is
 * synchronized on the class so that the static prefs handles and the domain set are changed and
 * read one call at a time. Cookies are parsed from Set-Cookie text into JSON records, filtered by
 * expiry, scheme, domain and path when read, and can be copied into the WebView CookieManager.
 * Route calls store the path, query and fragment of the last allowed URL so a later start can
 * rebuild it on a new base URL.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unified web state store (storage, cookies and last route) shared across the
 * configured runtime domains. Access is filtered by the runtime domain list.
 */
public final class UnifiedWebState {
  private static final String TAG = "UnifiedWebState";
  private static final String STORAGE_PREFS = "vvs_unified_storage_v1";
  private static final String COOKIE_PREFS = "vvs_unified_cookies_v1";
  private static final String ROUTE_PREFS = "vvs_unified_route_v1";
  private static final String ROUTE_KEY = "last_route";
  private static final String LAST_ALLOWED_URL_KEY = "last_allowed_url";

  /**
   * Normalized host suffixes; a host passes when it equals an entry or ends with a dot followed by
   * one.
   */
  private static final Set<String> allowedDomains = new HashSet<>();

  private static Context appContext;
  private static SharedPreferences storagePrefs;
  private static SharedPreferences cookiePrefs;
  private static SharedPreferences routePrefs;

  private UnifiedWebState() {}

  /**
   * A null context is ignored and leaves any earlier state in place; the application context is
   * kept so ensureReady can reopen the prefs later.
   */
  public static synchronized void init(Context context) {
    if (context == null) return;
    appContext = context.getApplicationContext();
    storagePrefs = appContext.getSharedPreferences(STORAGE_PREFS, Context.MODE_PRIVATE);
    cookiePrefs = appContext.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    routePrefs = appContext.getSharedPreferences(ROUTE_PREFS, Context.MODE_PRIVATE);
    // Lets the WebView's own cookie store accept the cookies that syncCookiesToCookieManager
    // pushes into it.
    CookieManager.getInstance().setAcceptCookie(true);
  }

  /**
   * Replaces the whole allowed set on each call; only the prioritized list gets the prefix
   * variants.
   */
  public static synchronized void configure(JSONArray prioritizedDomains, JSONArray allDomains, String prefix) {
    allowedDomains.clear();
    addDomains(prioritizedDomains, prefix);
    addDomains(allDomains, null);
    Log.d(TAG, "Configured " + allowedDomains.size() + " runtime domains");
  }

  private static void addDomains(JSONArray domains, String prefix) {
    if (domains == null) return;
    for (int i = 0; i < domains.length(); i++) {
      String domain = normalizeHost(domains.optString(i, ""));
      if (domain.isEmpty()) continue;
      allowedDomains.add(domain);
      // Example: prefix "app" and domain "example.com" add both "example.com" and
      // "app.example.com"; "app.example.com" itself gets no second prefix.
      if (prefix != null && !prefix.isEmpty() && !domain.startsWith(prefix + ".")) {
        allowedDomains.add(prefix + "." + domain);
      }
    }
  }

  public static synchronized boolean isAllowedUrl(String url) {
    return isAllowedHost(hostFromUrl(url));
  }

  /**
   * Suffix match on a dot boundary: with "example.com" allowed, "a.example.com" passes and
   * "badexample.com" does not; an empty or unparsable host is rejected.
   */
  public static synchronized boolean isAllowedHost(String host) {
    String normalizedHost = normalizeHost(host);
    if (normalizedHost.isEmpty()) return false;
    for (String allowed : allowedDomains) {
      if (normalizedHost.equals(allowed) || normalizedHost.endsWith("." + allowed)) {
        return true;
      }
    }
    return false;
  }

  public static synchronized String getItem(String key) {
    ensureReady();
    return storagePrefs.getString(key, null);
  }

  public static synchronized void setItem(String key, String value) {
    ensureReady();
    // commit writes synchronously and blocks until the change is on disk, unlike the apply calls
    // used for cookies and routes.
    storagePrefs.edit().putString(key, value).commit();
  }

  public static synchronized void removeItem(String key) {
    ensureReady();
    storagePrefs.edit().remove(key).commit();
  }

  public static synchronized void clearStorage() {
    ensureReady();
    storagePrefs.edit().clear().commit();
  }

  /**
   * Returns the key at that position in the map that getAll returns, or null when the index is
   * negative or past the end.
   */
  public static synchronized String key(int index) {
    ensureReady();
    List<String> keys = new ArrayList<>(storagePrefs.getAll().keySet());
    return index >= 0 && index < keys.size() ? keys.get(index) : null;
  }

  public static synchronized int length() {
    ensureReady();
    return storagePrefs.getAll().size();
  }

  public static synchronized String getAllKeys() {
    ensureReady();
    return new JSONArray(new ArrayList<>(storagePrefs.getAll().keySet())).toString();
  }

  /**
   * Builds a Cookie request header value such as "a=1; b=2" from the stored records that fit the
   * URL; an unallowed URL gives "".
   */
  public static synchronized String getCookieHeader(String url, boolean includeHttpOnly) {
    ensureReady();
    if (!isAllowedUrl(url)) return "";

    long now = System.currentTimeMillis();
    String host = hostFromUrl(url);
    String path = pathFromUrl(url);
    boolean secureRequest = isHttps(url);
    List<String> values = new ArrayList<>();
    boolean changed = false;
    // One editor collects removals of expired and unreadable records so they are written in a
    // single apply after the loop.
    SharedPreferences.Editor editor = cookiePrefs.edit();

    for (String key : cookiePrefs.getAll().keySet()) {
      String raw = cookiePrefs.getString(key, null);
      if (raw == null) continue;
      try {
        JSONObject cookie = new JSONObject(raw);
        long expiresAt = cookie.optLong("expiresAt", 0);
        // An expiresAt of 0 marks a session cookie that never expires here; only positive past
        // times are dropped.
        if (expiresAt > 0 && expiresAt <= now) {
          editor.remove(key);
          changed = true;
          continue;
        }
        // Script callers pass includeHttpOnly false so HttpOnly cookies stay out of what page code
        // can read.
        if (!includeHttpOnly && cookie.optBoolean("httpOnly", false)) continue;
        if (cookie.optBoolean("secure", false) && !secureRequest) continue;
        if (!domainMatches(host, cookie.optString("domain"), cookie.optBoolean("hostOnly", true))) continue;
        if (!pathMatches(path, cookie.optString("path", "/"))) continue;
        values.add(cookie.optString("name") + "=" + cookie.optString("value"));
      } catch (Exception e) {
        editor.remove(key);
        changed = true;
      }
    }

    if (changed) editor.apply();
    StringBuilder header = new StringBuilder();
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) header.append("; ");
      header.append(values.get(i));
    }
    return header.toString();
  }

  /**
   * Stores the cookie first so the following sync can copy it into the WebView CookieManager.
   */
  public static synchronized void setCookie(String url, String setCookieHeader) {
    persistCookie(url, setCookieHeader);
    syncCookiesToCookieManager(url);
  }

  public static synchronized void persistCookie(String url, String setCookieHeader) {
    ensureReady();
    if (!isAllowedUrl(url) || setCookieHeader == null || setCookieHeader.trim().isEmpty()) {
      return;
    }
    try {
      JSONObject cookie = parseCookie(url, setCookieHeader);
      // parseCookie gives null for a header without a name=value pair or whose domain is not
      // allowed.
      if (cookie == null) return;
      // Key is name|domain|path, e.g. "sid|example.com|/", so the same name under another path or
      // domain is a separate record.
      String key = cookieKey(
        cookie.optString("name"),
        cookie.optString("domain"),
        cookie.optString("path", "/")
      );
      long expiresAt = cookie.optLong("expiresAt", 0);
      // A negative expiresAt comes from Max-Age of zero or less; both that and a past Expires
      // delete the existing record instead of storing it.
      if (expiresAt < 0 || (expiresAt > 0 && expiresAt <= System.currentTimeMillis())) {
        cookiePrefs.edit().remove(key).apply();
        return;
      }
      cookiePrefs.edit().putString(key, cookie.toString()).apply();
    } catch (Exception e) {
      Log.w(TAG, "Failed to persist cookie", e);
    }
  }

  /**
   * Pushes every stored cookie that fits the URL's scheme, domain and path into CookieManager,
   * HttpOnly ones included, then flushes it to disk.
   */
  public static synchronized void syncCookiesToCookieManager(String url) {
    ensureReady();
    if (!isAllowedUrl(url)) return;

    CookieManager manager = CookieManager.getInstance();
    String host = hostFromUrl(url);
    String path = pathFromUrl(url);
    boolean secureRequest = isHttps(url);
    for (String key : cookiePrefs.getAll().keySet()) {
      String raw = cookiePrefs.getString(key, null);
      if (raw == null) continue;
      try {
        JSONObject cookie = new JSONObject(raw);
        if (cookie.optBoolean("secure", false) && !secureRequest) continue;
        if (!domainMatches(host, cookie.optString("domain"), cookie.optBoolean("hostOnly", true))) continue;
        if (!pathMatches(path, cookie.optString("path", "/"))) continue;
        manager.setCookie(url, toSetCookieHeader(cookie));
      } catch (Exception ignored) {}
    }
    manager.flush();
  }

  public static synchronized void recordRoute(String url) {
    ensureReady();
    if (!isAllowedUrl(url)) return;
    Uri uri = Uri.parse(url);
    String path = uri.getEncodedPath();
    if (path == null || path.isEmpty()) path = "/";
    String query = uri.getEncodedQuery();
    String fragment = uri.getEncodedFragment();
    String route = path
      + (query == null ? "" : "?" + query)
      + (fragment == null ? "" : "#" + fragment);
    routePrefs.edit()
      .putString(ROUTE_KEY, route)
      .putString(LAST_ALLOWED_URL_KEY, url)
      .apply();
  }

  public static synchronized String getLastRoute() {
    ensureReady();
    return routePrefs.getString(ROUTE_KEY, "/");
  }

  public static synchronized String getLastAllowedUrl() {
    ensureReady();
    return routePrefs.getString(LAST_ALLOWED_URL_KEY, "");
  }

  public static synchronized String buildUrlWithLastRoute(String baseUrl) {
    String route = getLastRoute();
    if (route == null || route.isEmpty()) route = "/";
    String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
    if (base.isEmpty()) return route;
    if (!route.startsWith("/")) route = "/" + route;
    return base + route;
  }

  /**
   * Starts from host-only defaults taken from the request URL and lets attributes after the first
   * semicolon override them.
   */
  private static JSONObject parseCookie(String url, String setCookieHeader) throws Exception {
    URL parsedUrl = new URL(url);
    String requestHost = normalizeHost(parsedUrl.getHost());
    String[] parts = setCookieHeader.split(";");
    if (parts.length == 0) return null;
    String[] nameValue = parts[0].split("=", 2);
    if (nameValue.length != 2) return null;

    String name = nameValue[0].trim();
    if (name.isEmpty()) return null;

    JSONObject cookie = new JSONObject();
    cookie.put("name", name);
    cookie.put("value", nameValue[1].trim());
    cookie.put("domain", requestHost);
    cookie.put("hostOnly", true);
    // With no Path attribute the path is the request path up to its last slash, via defaultPath.
    cookie.put("path", defaultPath(parsedUrl.getPath()));
    cookie.put("secure", false);
    cookie.put("httpOnly", false);
    cookie.put("expiresAt", 0);
    boolean hasMaxAge = false;

    for (int i = 1; i < parts.length; i++) {
      String attr = parts[i].trim();
      if (attr.isEmpty()) continue;
      String[] kv = attr.split("=", 2);
      String key = kv[0].trim().toLowerCase(Locale.US);
      String value = kv.length > 1 ? kv[1].trim() : "";
      if ("domain".equals(key)) {
        String domain = normalizeHost(value);
        // A Domain attribute is kept only if the request host lies under it and it is itself
        // allowed; otherwise the cookie stays host-only on the request host.
        if (!domain.isEmpty() && domainMatches(requestHost, domain, false) && isAllowedHost(domain)) {
          cookie.put("domain", domain);
          cookie.put("hostOnly", false);
        }
      } else if ("path".equals(key)) {
        cookie.put("path", value.startsWith("/") ? value : "/");
      } else if ("max-age".equals(key)) {
        long seconds = Long.parseLong(value);
        // Example: Max-Age=3600 gives now plus 3,600,000 ms; zero or less gives -1, which
        // persistCookie treats as deletion.
        long expiresAt = seconds <= 0 ? -1 : System.currentTimeMillis() + seconds * 1000L;
        cookie.put("expiresAt", expiresAt);
        hasMaxAge = true;
      } else if ("expires".equals(key)) {
        long expiresAt = parseHttpDate(value);
        // Once Max-Age has been seen, a later Expires no longer replaces it; Expires that cannot
        // be parsed is ignored.
        if (expiresAt > 0 && !hasMaxAge) cookie.put("expiresAt", expiresAt);
      } else if ("secure".equals(key)) {
        cookie.put("secure", true);
      } else if ("httponly".equals(key)) {
        cookie.put("httpOnly", true);
      } else if ("samesite".equals(key)) {
        cookie.put("sameSite", value);
      }
    }

    // Final check on the chosen domain, which for a host-only cookie is the request host itself.
    if (!isAllowedHost(cookie.optString("domain"))) return null;
    return cookie;
  }

  private static String toSetCookieHeader(JSONObject cookie) {
    StringBuilder header = new StringBuilder();
    header.append(cookie.optString("name")).append("=").append(cookie.optString("value"));
    header.append("; Path=").append(cookie.optString("path", "/"));
    // Host-only cookies carry no Domain attribute, so CookieManager binds them to the URL host
    // only.
    if (!cookie.optBoolean("hostOnly", true)) {
      header.append("; Domain=").append(cookie.optString("domain"));
    }
    if (cookie.optBoolean("secure", false)) header.append("; Secure");
    if (cookie.optBoolean("httpOnly", false)) header.append("; HttpOnly");
    long expiresAt = cookie.optLong("expiresAt", 0);
    if (expiresAt > 0) header.append("; Expires=").append(formatHttpDate(expiresAt));
    String sameSite = cookie.optString("sameSite", "");
    if (!sameSite.isEmpty()) header.append("; SameSite=").append(sameSite);
    return header.toString();
  }

  private static String cookieKey(String name, String domain, String path) {
    return name + "|" + domain + "|" + path;
  }

  /** The cookie's path is the request path itself or one of its leading segments. */
  private static boolean pathMatches(String path, String cookiePath) {
    // Example: cookie path "/app" matches "/app" and "/app/x" but not "/apple"; a cookie path
    // ending in "/" matches any path that starts with it.
    return path.equals(cookiePath) || (path.startsWith(cookiePath)
      && (cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/'));
  }

  private static boolean domainMatches(String host, String domain, boolean hostOnly) {
    String cleanHost = normalizeHost(host);
    String cleanDomain = normalizeHost(domain);
    if (hostOnly) return cleanHost.equals(cleanDomain);
    return cleanHost.equals(cleanDomain) || cleanHost.endsWith("." + cleanDomain);
  }

  private static String normalizeHost(String host) {
    if (host == null) return "";
    String cleaned = host.trim().toLowerCase(Locale.US)
      .replaceFirst("^https?://", "")
      .replaceAll("/.*$", "")
      .replaceAll("^\\.+", "")
      .replaceAll("\\.+$", "");
    int port = cleaned.indexOf(":");
    return port >= 0 ? cleaned.substring(0, port) : cleaned;
  }

  private static String hostFromUrl(String url) {
    try {
      return new URL(url).getHost();
    } catch (Exception e) {
      return "";
    }
  }

  private static String pathFromUrl(String url) {
    try {
      String path = new URL(url).getPath();
      return path == null || path.isEmpty() ? "/" : path;
    } catch (Exception e) {
      return "/";
    }
  }

  private static boolean isHttps(String url) {
    return url != null && url.toLowerCase(Locale.US).startsWith("https://");
  }

  /**
   * Example: "/a/b/c" gives "/a/b"; "/a", an empty path or one not starting with "/" gives "/".
   */
  private static String defaultPath(String path) {
    if (path == null || path.isEmpty() || !path.startsWith("/")) return "/";
    int lastSlash = path.lastIndexOf("/");
    return lastSlash <= 0 ? "/" : path.substring(0, lastSlash);
  }

  /**
   * Tries three date formats in order, read as GMT, and returns 0 when none parse, which leaves
   * the cookie as a session cookie.
   */
  private static long parseHttpDate(String value) {
    String[] patterns = {
      "EEE, dd MMM yyyy HH:mm:ss zzz",
      "EEEE, dd-MMM-yy HH:mm:ss zzz",
      "EEE MMM d HH:mm:ss yyyy"
    };
    for (String pattern : patterns) {
      try {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = formatter.parse(value);
        if (date != null) return date.getTime();
      } catch (Exception ignored) {}
    }
    return 0;
  }

  private static String formatHttpDate(long timestamp) {
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter.format(new Date(timestamp));
  }

  /**
   * Reopens the prefs from the saved application context if they are missing; throws when init was
   * never called with a Context.
   */
  private static void ensureReady() {
    if (storagePrefs != null && cookiePrefs != null && routePrefs != null) return;
    if (appContext == null) {
      throw new IllegalStateException("UnifiedWebState is not initialized");
    }
    init(appContext);
  }
}
