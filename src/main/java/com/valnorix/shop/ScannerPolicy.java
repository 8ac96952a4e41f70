/*
 * Rules for what a scan may hand to the page and for the bundled offline shell URL. validText
 * accepts a text that is not blank, has no control characters and is at most MAX_TEXT long.
 */
package com.valnorix.shop;

import java.net.URI;

public final class ScannerPolicy {
    public static final int MAX_TEXT = 2048; private static final String SHELL_PATH = "/demo-shop-management/app.offline.html"; private ScannerPolicy() {}
    public static boolean validText(String text) {
        if (text == null || text.trim().isEmpty() || text.length() > MAX_TEXT) return false; for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i))) return false; return true;
    }
    public static boolean isOfflineShell(String url) {
        if (!TrustedUrl.isInternal(url)) return false; try { return SHELL_PATH.equals(new URI(url).getRawPath()); } catch (Exception e) { return false; }
    }
}
