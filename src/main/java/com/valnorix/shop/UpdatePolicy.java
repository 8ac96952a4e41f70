/*
 * Rules for an app update: the release metadata, the download URL that the site names for it, and
 * the cached file names that ShopUpdater writes and the updates provider serves.
 */
package com.valnorix.shop;

import java.net.URI;

public final class UpdatePolicy {
    public static final long MAX_BYTES = 200L * 1024 * 1024; private UpdatePolicy() {}
    public static boolean validMetadata(long size, String sha, long code, long currentCode) {
        return size > 0 && size <= MAX_BYTES && sha != null && sha.matches("[0-9a-f]{64}") && code > currentCode;
    }
    public static boolean validDownload(String url, String origin, String storeId, long releaseId) {
        // The URL must be https://shop.example/shop-management/stores/<store>/app/releases/<release>/download
        // on the page's origin, with no query or fragment.
        if (releaseId <= 0 || storeId == null || !storeId.matches("[1-9][0-9]*")) return false; String o = BundledOfflinePolicy.origin(url); if (o == null || !o.equals(origin)) return false;
        try { URI u = new URI(url); return u.getRawQuery() == null && u.getRawFragment() == null && ("/shop-management/stores/" + storeId + "/app/releases/" + releaseId + "/download").equals(u.getRawPath()); } catch (Exception e) { return false; }
    }
    public static boolean safeFilename(String name) { return name != null && name.matches("update-[1-9][0-9]{0,18}\\.apk"); }
}
