/*
 * Decides which URLs belong to the shop site: https on the host shop.example (any case), on the
 * default port and without user info. A null or unparsable URL is not internal.
 */
package com.valnorix.shop;

import java.net.URI;

public final class TrustedUrl {
    private TrustedUrl() {}
    public static boolean isInternal(String url) {
        if (url == null) return false;
        try { URI u = new URI(url); return "https".equals(u.getScheme()) && "shop.example".equalsIgnoreCase(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443) && u.getRawUserInfo() == null; } catch (Exception e) { return false; }
    }
}
