/*
 * Keeps a process-wide, in-memory map from hostname to injected IP addresses with an expiry time,
 * and hands them out with failure-aware rotation. Entries come only from injectCache and
 * injectCacheMulti, which replace any previous entry for the host; no network lookup happens here,
 * so a name never injected resolves to null. resolve picks one IP and evicts expired entries
 * lazily, and resolveAll lists the IPs not in cooldown. markFailed puts an IP into cooldown and
 * shifts the rotation to the next IP.
 */
package com.dortatec.httpdns;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTPDNS 解析结果缓存
 * 
 * 功能：
 * - 按域名保存注入的 IP（支持多IP）
 * - 带 TTL 管理
 * - 失败 IP 冷却与轮换
 */
public class HttpDnsResolver {

    private static final String TAG = "HttpDnsResolver";

    // 按 hostname 存储解析结果（支持多IP）
    private static final Map<String, DnsCacheEntry> dnsCache = new ConcurrentHashMap<>();

    // 默认 TTL（秒）
    static final int DEFAULT_TTL = 300;

    // 失败 IP 冷却时间（毫秒）
    private static final long FAILED_IP_COOLDOWN_MS = 300000; // 5分钟

    /**
     * DNS 缓存条目（支持多IP）
     */
    private static class DnsCacheEntry {
        /**
         * Duplicates are removed at injection, and the order comes from a HashSet, not from the
         * caller.
         */
        final List<String> ips;
        final long expiresAt;
        /**
         * Maps each IP to the time of its latest failure; marks older than the cooldown are pruned
         * lazily by getNextAvailableIp.
         */
        final Map<String, Long> failedIps;  // 失败IP映射
        /**
         * Start of the round-robin scan; only getNextAvailableIp and markFailed move it.
         */
        int currentIndex;  // 当前使用的IP索引

        DnsCacheEntry(List<String> ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
            this.failedIps = new ConcurrentHashMap<>();
            this.currentIndex = 0;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }

        /**
         * 获取可用IP
         */
        String getNextAvailableIp() {
            long now = System.currentTimeMillis();
            // Pruning first lets IPs whose cooldown has elapsed be chosen again.
            failedIps.entrySet().removeIf(e -> (now - e.getValue()) > FAILED_IP_COOLDOWN_MS);

            for (int i = 0; i < ips.size(); i++) {
                // Worked: with ips [A, B, C], currentIndex 1 and B failed, i=0 checks B and skips
                // it, and i=1 returns C with currentIndex 2. The index stays on the chosen IP, so
                // repeated calls keep returning it until it is marked failed.
                int idx = (currentIndex + i) % ips.size();
                String ip = ips.get(idx);
                if (!failedIps.containsKey(ip)) {
                    currentIndex = idx;
                    return ip;
                }
            }

            // 所有IP都失败，返回第一个
            currentIndex = 0;
            // When every IP is in cooldown, the first IP is returned rather than null; null comes
            // only from an empty list.
            return ips.isEmpty() ? null : ips.get(0);
        }

        /**
         * 标记IP失败
         */
        void markFailed(String ip) {
            // The time is recorded even for an IP that is not in ips; only the advance below
            // depends on the list.
            failedIps.put(ip, System.currentTimeMillis());
            // 自动切换到下一个IP
            if (ips.size() > 1) {
                // Worked: with 3 IPs, index 2 wraps to 0.
                currentIndex = (currentIndex + 1) % ips.size();
            }
        }

        int getTotalIps() {
            return ips.size();
        }

        /**
         * Applies the same cooldown rule as the pruning but only reads the marks, never removing
         * them.
         */
        int getAvailableIps() {
            long now = System.currentTimeMillis();
            int count = 0;
            for (String ip : ips) {
                Long failedAt = failedIps.get(ip);
                if (failedAt == null || (now - failedAt) > FAILED_IP_COOLDOWN_MS) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * 解析域名
     * 
     * @param hostname 要解析的域名
     * @return 解析得到的 IP 地址，失败返回 null
     */
    public static String resolve(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return null;
        }

        // 如果已经是 IP，直接返回
        if (isIpAddress(hostname)) {
            return hostname;
        }

        // 检查缓存
        DnsCacheEntry entry = dnsCache.get(hostname);
        if (entry != null) {
            if (!entry.isExpired()) {
                String ip = entry.getNextAvailableIp();
                Log.d(TAG, "Cache hit (available: " + entry.getAvailableIps() + "/" + entry.getTotalIps() + ")");
                return ip;
            } else {
                Log.d(TAG, "Cache expired");
                // The two-argument remove deletes only if the map still holds this exact entry, so
                // an entry injected concurrently is kept.
                dnsCache.remove(hostname, entry);
            }
        } else {
            Log.d(TAG, "Cache miss");
        }

        return null;
    }

    /**
     * Unlike resolve, this gives IP literals no special handling, never evicts expired entries and
     * leaves the rotation and failure marks untouched; it builds a new list on each call.
     */
    public static List<String> resolveAll(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return new ArrayList<>();
        }

        DnsCacheEntry entry = dnsCache.get(hostname);
        if (entry != null && !entry.isExpired()) {
            long now = System.currentTimeMillis();
            List<String> available = new ArrayList<>();
            for (String ip : entry.ips) {
                Long failedAt = entry.failedIps.get(ip);
                if (failedAt == null || (now - failedAt) > FAILED_IP_COOLDOWN_MS) {
                    available.add(ip);
                }
            }
            return available;
        }

        return new ArrayList<>();
    }

    public static void markFailed(String hostname, String ip, String error) {
        // Does nothing when the hostname has no entry; an expired entry that is still present gets
        // marked.
        DnsCacheEntry entry = dnsCache.get(hostname);
        // 诊断日志：记录 IP 标记失败（不输出详细错误信息）
        if (entry != null) {
            entry.markFailed(ip);
            Log.w(TAG, "[DIAG] IP marked FAILED (reason code recorded, remaining: " + entry.getAvailableIps() + "/" + entry.getTotalIps() + ")");
        }
    }

    /**
     * 注入缓存（单IP）
     */
    public static void injectCache(String hostname, String ip, int ttl) {
        if (hostname == null || ip == null) return;
        List<String> ips = new ArrayList<>();
        ips.add(ip);
        injectCacheMulti(hostname, ips, ttl);
    }

    /**
     * 注入缓存（支持多IP）
     */
    public static void injectCacheMulti(String hostname, List<String> ips, int ttl) {
        if (hostname == null || ips == null || ips.isEmpty()) return;
        // Worked: a ttl of 0 or -5 becomes 300 s, and a ttl of 60 gives expiresAt = now + 60000.
        int effectiveTtl = ttl > 0 ? ttl : DEFAULT_TTL;
        long expiresAt = System.currentTimeMillis() + effectiveTtl * 1000L;
        List<String> uniqueIps = new ArrayList<>(new HashSet<>(ips));
        DnsCacheEntry entry = new DnsCacheEntry(uniqueIps, expiresAt);
        // Overwrites any earlier entry, discarding its failure marks and rotation position.
        dnsCache.put(hostname, entry);
        // 诊断日志：记录缓存注入
        Log.w(TAG, "[DIAG] Cache INJECT: " + uniqueIps.size() + " IPs (TTL: " + effectiveTtl + "s, total domains: " + dnsCache.size() + ")");
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        dnsCache.clear();
        Log.d(TAG, "DNS cache cleared");
    }

    /**
     * 获取缓存大小
     */
    public static int getCacheSize() {
        return dnsCache.size();
    }

    public static boolean isIpAddress(String address) {
        if (address == null || address.isEmpty()) return false;
        String[] parts = address.split("\\.");
        if (parts.length != 4) return false;
        try {
            for (String part : parts) {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
