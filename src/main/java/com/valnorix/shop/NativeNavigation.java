/*
 * Recognizes merchant store pages, the catalog page and the native menu URL. The menu can open
 * only over a merchant page.
 */
package com.valnorix.shop;

import java.net.URI;

public final class NativeNavigation {
    private static final String MENU_URL = "https://shop.example/shop-management/native/menu";
    private NativeNavigation() {}
    public static boolean isMerchantPage(String url) {
        // The path must be "/shop-management/stores/" plus a positive id with no leading zero,
        // with an optional trailing slash. The query and fragment are ignored.
        if (!TrustedUrl.isInternal(url)) return false; try { return new URI(url).getRawPath().matches("/shop-management/stores/[1-9][0-9]*/?"); } catch (Exception e) { return false; }
    }
    public static boolean isCatalogPage(String url) {
        // Matches "/shop-management" or "/shop-management/start", each with an optional trailing
        // slash.
        if (!TrustedUrl.isInternal(url)) return false; try { return new URI(url).getRawPath().matches("/shop-management(?:/start)?/?"); } catch (Exception e) { return false; }
    }
    public static boolean isMenuUrl(String url) { return MENU_URL.equals(url); }
    /**
     * The menu URL must match MENU_URL character for character.
     */
    public static boolean canOpenMenu(String menuUrl, String pageUrl) { return isMenuUrl(menuUrl) && isMerchantPage(pageUrl); }
}
