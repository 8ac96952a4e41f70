package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
    @Test public void onlyHttpsShopHostIsInternal() {
        assertTrue(TrustedUrl.isInternal("https://SHOP.example/shop-management"));
        assertFalse(TrustedUrl.isInternal("http://shop.example/"));
        assertFalse(TrustedUrl.isInternal("https://shop.example.evil/"));
        assertFalse(TrustedUrl.isInternal("https://user@shop.example/"));
        assertFalse(TrustedUrl.isInternal("https://shop.example:8443/"));
        assertFalse(TrustedUrl.isInternal("not a url"));
    }

    @Test public void offlinePageAndAssets() {
        String page = "https://shop.example" + BundledOfflinePolicy.PAGE_PATH;
        assertEquals(page + "?shop=42", BundledOfflinePolicy.pageUrl("https://shop.example/shop-management/stores/42"));
        assertEquals(page, BundledOfflinePolicy.pageUrl("https://shop.example/shop-management"));
        assertEquals(page + "?shop=7", BundledOfflinePolicy.pageUrl("https://shop.example/demo-shop-management/app.offline.html?shop=7"));
        assertEquals("offline/app.offline.html", BundledOfflinePolicy.assetPath(page, "GET", true, null));
        assertEquals("offline/app.css", BundledOfflinePolicy.assetPath("https://shop.example/demo-shop-management/app.css?v=3", "GET", false, "https://shop.example"));
        assertNull(BundledOfflinePolicy.assetPath("https://shop.example/demo-shop-management/other.js", "GET", false, "https://shop.example"));
    }

    @Test public void scannedTextRules() {
        assertTrue(ScannerPolicy.validText("4006381333931"));
        assertFalse(ScannerPolicy.validText(" "));
        assertFalse(ScannerPolicy.validText("a\u0000b"));
        assertFalse(ScannerPolicy.validText("x".repeat(ScannerPolicy.MAX_TEXT + 1)));
    }

    @Test public void updateRules() {
        String sha = "a".repeat(64), url = "https://shop.example/shop-management/stores/42/app/releases/7/download";
        assertTrue(UpdatePolicy.validMetadata(10, sha, 2, 1));
        assertFalse(UpdatePolicy.validMetadata(10, sha.toUpperCase(), 2, 1));
        assertFalse(UpdatePolicy.validMetadata(10, sha, 1, 1));
        assertTrue(UpdatePolicy.validDownload(url, "https://shop.example", "42", 7));
        assertFalse(UpdatePolicy.validDownload(url, "https://shop.example", "43", 7));
        assertFalse(UpdatePolicy.validDownload(url.replace("shop.example", "cdn.example"), "https://shop.example", "42", 7));
        assertTrue(UpdatePolicy.safeFilename("update-2.apk"));
        assertFalse(UpdatePolicy.safeFilename("download.part"));
        assertFalse(UpdatePolicy.safeFilename("../x.apk"));
    }
}
