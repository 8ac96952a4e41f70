/*
 * The start: launches MainActivity in Robolectric as the launcher does and stands in for the
 * WebView's engine. It loads -Durl (default the home page): a page the app serves is printed, any
 * other is fetched from the site, and when the site cannot be reached the app's error handling
 * runs. -Dasset with -Drange asks for a bundled asset as the shown page would.
 */
package com.valnorix.shop;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = MainActivityTest.start(System.getProperty("url"));
        WebView web = MainActivityTest.find(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String shown = null;
        while (!web.getUrl().equals(shown)) {
            shown = web.getUrl();
            System.out.println("WebView: " + shown);
            client.onPageStarted(web, shown, null);
            WebResourceResponse page = client.shouldInterceptRequest(web, MainActivityTest.request(shown, true, Collections.emptyMap()));
            if (page != null) { print(page); break; }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(shown).openConnection();
                c.setConnectTimeout(5000);
                System.out.println("site answered " + c.getResponseCode());
            } catch (Exception e) {
                System.out.println("site unreachable: " + e);
                client.onReceivedError(web, MainActivityTest.request(shown, true, Collections.emptyMap()), null);
            }
        }
        String asset = System.getProperty("asset");
        if (asset == null) return;
        String range = System.getProperty("range");
        WebResourceResponse answer = client.shouldInterceptRequest(web, MainActivityTest.request(asset, false, range == null ? Collections.emptyMap() : Map.of("Range", range)));
        if (answer == null) System.out.println(asset + ": not served by the app"); else print(answer);
    }

    private static void print(WebResourceResponse r) throws Exception {
        System.out.println("served: " + (r.getStatusCode() == 0 ? "" : r.getStatusCode() + " ") + r.getMimeType() + " " + r.getData().readAllBytes().length + " bytes"
                + (r.getResponseHeaders() == null ? "" : " " + r.getResponseHeaders()));
    }
}
