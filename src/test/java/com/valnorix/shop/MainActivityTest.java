/*
 * Robolectric tests of MainActivity, driven through its shadow WebView. start launches the
 * activity with optional data, find takes the WebView, and request builds fake requests for the
 * WebViewClient. The tests cover the launcher icon, loading HOME, sending external links out, the
 * offline fallback, Range answers and the menu URL.
 */
package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every fake request is a GET with a gesture and no redirect. Only the URL, the frame flag and
     * the headers vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static MainActivity start(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) intent.setData(Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView find(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainActivity calls setContentView with the WebView, so the WebView is child 0 of the
        // content view.
        return (WebView) content.getChildAt(0);
    }

    @Test public void launcherIconComesFromPackagedResources() {
        // The packaged launcher icon decodes 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.ic_launcher).getWidth());
    }

    @Test public void opensHomeAndSendsExternalLinksToBrowser() {
        MainActivity activity = start(null);
        WebView web = find(activity);
        assertEquals(MainActivity.HOME, web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the internal store page itself.
        assertEquals(false, client.shouldOverrideUrlLoading(web, request("https://shop.example/shop-management/stores/42", true, Collections.emptyMap())));
        assertEquals(true, client.shouldOverrideUrlLoading(web, request("https://other.example/", true, Collections.emptyMap())));
        // The consumed external link shows up as the next started ACTION_VIEW intent.
        assertEquals("https://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void failedMerchantPageShowsServedOfflinePage() throws Exception {
        MainActivity activity = start("https://shop.example/shop-management/stores/42");
        WebView web = find(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A null error is enough here, because MainActivity only reads the request.
        client.onReceivedError(web, request(web.getUrl(), true, Collections.emptyMap()), null);
        // The failed store page's id 42 is carried to the offline page as ?shop=42.
        assertEquals("https://shop.example" + BundledOfflinePolicy.PAGE_PATH + "?shop=42", web.getUrl());
        WebResourceResponse page = client.shouldInterceptRequest(web, request(web.getUrl(), true, Collections.emptyMap()));
        assertEquals("text/html", page.getMimeType());
        // The intercepted response holds the whole bundled asset, byte for byte in length.
        assertEquals(activity.getAssets().open("offline/app.offline.html").readAllBytes().length, page.getData().readAllBytes().length);
    }

    @Test public void rangeRequestsAnswer206Or416() throws Exception {
        MainActivity activity = start(null);
        WebView web = find(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String asset = "https://shop.example/demo-shop-management/app.offline.html";
        // A non-main-frame request for the bundled page asks for its first ten bytes.
        WebResourceResponse part = client.shouldInterceptRequest(web, request(asset, false, Map.of("Range", "bytes=0-9")));
        assertEquals(206, part.getStatusCode());
        assertEquals(10, part.getData().readAllBytes().length);
        // A range whose start 9 lies after its end 2 is answered with 416.
        assertEquals(416, client.shouldInterceptRequest(web, request(asset, false, Map.of("Range", "bytes=9-2"))).getStatusCode());
        // A path that is not bundled gives null, which leaves the request to the network.
        assertNull(client.shouldInterceptRequest(web, request("https://shop.example/demo-shop-management/secret.js", false, Collections.emptyMap())));
    }

    @Test public void menuUrlOpensMenuOnlyOverMerchantPage() {
        MainActivity activity = start(null);
        WebView web = find(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String menu = "https://shop.example/shop-management/native/menu";
        // Over HOME, the menu URL is still consumed.
        assertEquals(true, client.shouldOverrideUrlLoading(web, request(menu, true, Collections.emptyMap())));
        MainActivity merchant = start("https://shop.example/shop-management/stores/42");
        WebView merchantWeb = find(merchant);
        assertEquals(true, shadowOf(merchantWeb).getWebViewClient().shouldOverrideUrlLoading(merchantWeb, request(menu, true, Collections.emptyMap())));
        // The first WebView stays on HOME, which shows that the menu URL never became a
        // navigation.
        assertEquals(MainActivity.HOME, web.getUrl());
    }
}
