/*
 * Builds image URLs against a primary and a fallback base, and sends downloads to the fallback
 * once markCdnUnavailable sets a process-wide flag that this class never clears.
 * isRetryableFailure checks an exception chain for network-type failures, and the URL methods log
 * what they produce.
 */
package com.valnotec.valnotec.utils;

import com.valnotec.valnotec.ClonerLogger;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

public final class CloudImageUrls {
    private static final String PRIMARY_BASE = "https://images.cdn.example/";
    private static final String FALLBACK_BASE = "https://fallback-images.storage.example/";
    /**
     * Volatile so a switch made on one thread is seen by downloads on others; it only ever goes
     * from false to true.
     */
    private static volatile boolean preferFallback = false;

    private CloudImageUrls() {
        throw new UnsupportedOperationException("This class cannot be called.");
    }

    private static void logUrl(String method, String url) {
        if (url != null) {
            ClonerLogger.getInstance().info("[CloudImages] " + method + " | " + url);
        }
    }

    public static String primary(String objectKey) {
        String url = PRIMARY_BASE + normalizeKey(objectKey);
        logUrl("primary", url);
        return url;
    }

    public static String fallback(String objectKey) {
        String url = FALLBACK_BASE + normalizeKey(objectKey);
        logUrl("fallback", url);
        return url;
    }

    /**
     * Even in fallback mode, a URL outside the primary base comes back unchanged, because
     * mapToFallbackUrl yields null for it.
     */
    public static String effectiveDownloadUrl(String configuredUrl) {
        String result;
        if (!preferFallback) {
            result = configuredUrl;
        } else {
            String fb = mapToFallbackUrl(configuredUrl);
            result = (fb != null) ? fb : configuredUrl;
        }
        logUrl("effectiveDownloadUrl", result);
        return result;
    }

    public static String toFallbackUrl(String url) {
        String out = mapToFallbackUrl(url);
        // Logs the input when it cannot be mapped, yet still returns null to the caller.
        logUrl("toFallbackUrl", (out != null) ? out : url);
        return out;
    }

    public static boolean isManagedCdnUrl(String url) {
        logUrl("isManagedCdnUrl", url);
        return url != null && url.startsWith(PRIMARY_BASE);
    }

    public static void markCdnUnavailable() {
        if (!preferFallback) {
            preferFallback = true;
        }
    }

    public static boolean shouldPreferFallback() {
        return preferFallback;
    }

    public static boolean isRetryableFailure(Throwable t) {
        // Walks the cause chain, so a timeout wrapped inside another exception still counts as
        // retryable.
        while (t != null) {
            if (t instanceof SocketTimeoutException || t instanceof ConnectException
                    || t instanceof UnknownHostException || t instanceof HttpTimeoutException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    private static String mapToFallbackUrl(String url) {
        if (url != null && url.startsWith(PRIMARY_BASE)) {
            // Keeps the part after the primary base, so PRIMARY_BASE + a/b.png becomes
            // FALLBACK_BASE + a/b.png.
            return FALLBACK_BASE + url.substring(PRIMARY_BASE.length());
        }
        return null;
    }

    private static String normalizeKey(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        // Removes one leading slash so the key joins the base without a double slash; null and
        // empty keys are returned as given.
        return key.startsWith("/") ? key.substring(1) : key;
    }
}
