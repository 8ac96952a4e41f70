/*
 * Maps internal shop URLs to the bundled offline page and to a fixed allowlist of packaged assets
 * under "offline/". It also picks a MIME type from a file suffix. origin() is the shared gate: a
 * URL that TrustedUrl.isInternal rejects is never mapped. pageUrl rewrites merchant, catalog and
 * offline URLs to the offline page on the same host. assetPath decides which request gets which
 * bundled file.
 */
package com.valnorix.shop;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class BundledOfflinePolicy {
    public static final String PAGE_PATH = "/__wb_shop_offline__/index.html"; private static final String ASSET_ROOT = "/demo-shop-management/";
    private static final String[] PUBLIC_ASSETS = {"app.offline.html", "app.css", "merchant.css", "merchant.js", "premium-core.js", "premium-ui.js", "premium.css", "offline-core.js", "offline-store.js", "offline-shell.js", "image-tools.js", "app.install.js", "fonts.css", "fonts/noto-sans-bengali-bengali.woff2", "fonts/noto-sans-bengali-latin.woff2", "fonts/OFL-NotoSansBengali.txt", "app.icon-192.png", "app.icon-512.png", "app.icon-maskable.png", "tutorials/product-add-bn.mp4", "tutorials/product-add-bn.jpg"};
    /**
     * Asset names must match an entry exactly, including subfolder names such as "fonts/".
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(PUBLIC_ASSETS)); private BundledOfflinePolicy() {}
    public static String origin(String url) {
        if (!TrustedUrl.isInternal(url)) return null;
        // The scheme is always "https" and the host is lowercased. Any exception, such as a URL
        // with no host, gives null.
        try { return "https://" + new URI(url).getHost().toLowerCase(Locale.ROOT); } catch (Exception e) { return null; }
    }
    public static boolean isPage(String url) {
        String origin = origin(url); if (origin == null) return false;
        try {
            URI u = new URI(url);
            // The query must be absent or a single "shop=" with a positive number without a
            // leading zero.
            return PAGE_PATH.equals(u.getRawPath()) && (u.getRawQuery() == null || u.getRawQuery().matches("shop=[1-9][0-9]*"));
        } catch (Exception e) { return false; }
    }
    public static String pageUrl(String url) {
        if (!NativeNavigation.isMerchantPage(url) && !NativeNavigation.isCatalogPage(url) && !isPage(url) && !ScannerPolicy.isOfflineShell(url)) return null;
        // For "/shop-management/stores/42", split("/") yields "", "shop-management", "stores",
        // "42", so index 3 gives "shop=42". Catalog pages get no query, while offline page and
        // shell URLs keep their raw query.
        try { URI u = new URI(url); String q = NativeNavigation.isMerchantPage(url) ? "shop=" + u.getRawPath().split("/")[3] : (isPage(url) || ScannerPolicy.isOfflineShell(url) ? u.getRawQuery() : null); return origin(url) + PAGE_PATH + (q == null ? "" : "?" + q); } catch (Exception e) { return null; }
    }
    public static String assetPath(String url, String method, boolean navigation, String homeOrigin) {
        // Only GET is served. A navigation can load only the offline page. Other requests must
        // come from homeOrigin.
        if (!"GET".equals(method)) return null; String origin = origin(url); if (origin == null) return null; if (navigation) return isPage(url) ? "offline/app.offline.html" : null; if (!origin.equals(homeOrigin)) return null;
        try {
            // The only allowed query is a "v=" token of 1 to 96 characters.
            URI u = new URI(url); String q = u.getRawQuery(); if (q != null && !q.matches("v=[A-Za-z0-9._-]{1,96}")) return null; String p = u.getRawPath(); if (!p.startsWith(ASSET_ROOT)) return null; String name = p.substring(ASSET_ROOT.length());
            return ALLOWED.contains(name) ? "offline/" + name : null;
        } catch (Exception e) { return null; }
    }
    public static String mimeType(String path) {
        // The suffix is checked in order, and any unlisted suffix falls back to text/plain.
        if (path.endsWith(".html")) return "text/html"; if (path.endsWith(".js")) return "application/javascript"; if (path.endsWith(".css")) return "text/css"; if (path.endsWith(".woff2")) return "font/woff2"; if (path.endsWith(".mp4")) return "video/mp4"; if (path.endsWith(".jpg")) return "image/jpeg"; if (path.endsWith(".png")) return "image/png"; return "text/plain";
    }
}
