/*
 * The launcher screen: a WebView on the shop site. Internal links stay in it, others go to the
 * system browser; bundled offline pages and assets are served from assets/, and a failed
 * merchant, catalog or offline page falls back to the offline page. The menu URL opens the native
 * menu over a merchant page (update, scan). It also joins ShopUpdater to the lifecycle, takes the
 * push binding from the page, and checks images picked for the page's file chooser.
 */
package com.valnorix.shop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valnorix.shop.push.PushApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each request code picks one branch of onActivityResult. ShopUpdater.INSTALL_REQUEST is tested
 * first there, so a code equal to it here would be taken as an install result. MENU_UPDATE and
 * MENU_SCAN are the item ids that onOptionsItemSelected compares.
 */
public final class MainActivity extends Activity {
    public static final String HOME = "https://shop.example/shop-management";
    static final int SCAN_REQUEST = 1041, FILE_REQUEST = 1042, MENU_UPDATE = 1, MENU_SCAN = 2;
    private WebView web;
    private ShopUpdater updater;
    /**
     * The one file-chooser callback still waiting for an answer, or null. onShowFileChooser sets
     * it, and onActivityResult answers it once and clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /** The origin of the page shown; read on the WebView's request thread. */
    private volatile String homeOrigin;

    /**
     * The WebView is set up before ShopUpdater is built, because the updater takes the WebView and
     * its user agent. A finished update's return URL takes priority over the launch intent's data.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new ShopClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any earlier chooser still waiting gets null first, so its page is not left
                // without an answer when a new chooser replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                // When no app handles the chooser intent, the callback gets null at once and
                // nothing stays pending.
                try { startActivityForResult(params.createIntent(), FILE_REQUEST); } catch (ActivityNotFoundException e) { fileCallback = null; callback.onReceiveValue(null); }
                return true;
            }
        });
        web.addJavascriptInterface(new Object() {
            // Bindings that fail validBinding are dropped without notice. A binding that passes is
            // stored under "binding", the key PushLinkActivity compares against a tapped
            // notification's binding.
            @JavascriptInterface public void setBinding(String binding) { if (PushApplication.validBinding(binding)) PushApplication.preferences(MainActivity.this).edit().putString("binding", binding).apply(); }
        }, "ValnorixShopPush");
        updater = new ShopUpdater(this, web, web.getSettings().getUserAgentString());
        String url = updater.completedReturnUrl();
        if (url == null) url = getIntent().getDataString();
        load(TrustedUrl.isInternal(url) ? url : HOME);
    }

    /**
     * homeOrigin is set before the load starts, so shouldInterceptRequest sees the new origin for
     * the page's first requests.
     */
    private void load(String url) { homeOrigin = BundledOfflinePolicy.origin(url); web.loadUrl(url); }

    private final class ShopClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // A menu URL is always consumed, so the WebView never navigates to it. The menu only
            // opens when canOpenMenu accepts it for the page shown.
            if (NativeNavigation.isMenuUrl(url)) { if (NativeNavigation.canOpenMenu(url, view.getUrl())) openOptionsMenu(); return true; }
            // Returning false lets the WebView load the internal link itself.
            if (TrustedUrl.isInternal(url)) return false;
            // If no app can open the external link, it is dropped and the page stays where it is.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException ignored) {}
            return true;
        }
        /**
         * This also covers navigations that never pass through load, such as links followed inside
         * the page.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { homeOrigin = BundledOfflinePolicy.origin(url); }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures can fall back. If pageUrl gives null, the error is left
            // alone. For example, a failed /shop-management/stores/42 reloads the offline page
            // with ?shop=42.
            String offline = request.isForMainFrame() ? BundledOfflinePolicy.pageUrl(request.getUrl().toString()) : null;
            if (offline != null) load(offline);
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A null path makes this return null, so the WebView fetches the request from the
            // network as usual.
            String path = BundledOfflinePolicy.assetPath(request.getUrl().toString(), request.getMethod(), request.isForMainFrame(), homeOrigin);
            if (path == null) return null;
            // The whole asset is read into memory. Any failure to open or read it returns null,
            // which leaves the request to the network. The Range header is looked up under the
            // exact key "Range".
            try (InputStream in = getAssets().open(path)) { return serve(path, in.readAllBytes(), request.getRequestHeaders().get("Range")); } catch (Exception e) { return null; }
        }
    }

    /** A Range header answers 206 with the bytes BundledMedia.range gives, or 416 when it refuses the header. */
    private static WebResourceResponse serve(String path, byte[] data, String range) {
        String mime = BundledOfflinePolicy.mimeType(path);
        // Without a Range header, the full asset is served with the default status.
        if (range == null) return new WebResourceResponse(mime, null, new ByteArrayInputStream(data));
        Map<String, String> headers = new HashMap<>();
        long[] r;
        try { r = BundledMedia.range(range, data.length); } catch (IllegalArgumentException e) {
            headers.put("Content-Range", "bytes */" + data.length);
            return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
        }
        // r holds an inclusive start and end. For example, bytes=0-9 on a 1000-byte asset gives
        // "bytes 0-9/1000" and a body of 9-0+1=10 bytes.
        headers.put("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + data.length);
        return new WebResourceResponse(mime, null, 206, "Partial Content", headers, new ByteArrayInputStream(data, (int) r[0], (int) (r[1] - r[0] + 1)));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_UPDATE, 0, "\u0985\u09cd\u09af\u09be\u09aa \u0986\u09aa\u09a1\u09c7\u099f");
        menu.add(0, MENU_SCAN, 1, "\u09ac\u09be\u09b0\u0995\u09cb\u09a1 \u09b8\u09cd\u0995\u09cd\u09af\u09be\u09a8");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        String url = web.getUrl();
        // On any page that is not a merchant page, the selection is consumed and nothing happens.
        if (!NativeNavigation.isMerchantPage(url)) return true;
        // Segment index 2 is the third path segment. For /shop-management/stores/42, that is "42".
        if (item.getItemId() == MENU_UPDATE) updater.start(BundledOfflinePolicy.origin(url), Uri.parse(url).getPathSegments().get(2));
        else if (item.getItemId() == MENU_SCAN) startActivityForResult(new Intent(this, ScannerActivity.class), SCAN_REQUEST);
        return true;
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // An install result goes to the updater whatever its code. A scan counts only with
        // RESULT_OK and data. A pending file chooser is always answered, and a cancel gives it
        // null.
        if (request == ShopUpdater.INSTALL_REQUEST) updater.result(result);
        else if (request == SCAN_REQUEST && result == RESULT_OK && data != null) scanned(data.getStringExtra(ScannerActivity.EXTRA_TEXT));
        else if (request == FILE_REQUEST && fileCallback != null) { fileCallback.onReceiveValue(checkedImage(result == RESULT_OK && data != null ? data.getData() : null)); fileCallback = null; }
    }

    /** Hands a scanned text to the page as a 'wb-shop-scan' event, built as ShopUpdater.state builds its own. */
    private void scanned(String text) {
        // JSONObject quotes the text as a JSON string. For example, SKU-1234 becomes
        // {"text":"SKU-1234"}. A null text leaves detail as {}, since org.json drops a key put
        // with null. Any exception means the page receives nothing.
        try {
            JSONObject detail = new JSONObject();
            detail.put("text", text);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('wb-shop-scan',{detail:" + detail.toString() + "}))", null);
        } catch (Exception ignored) {}
    }

    /** The picked image when ImageInputPolicy accepts its size, bounds and MIME type; else null and a toast. */
    private Uri[] checkedImage(Uri uri) {
        if (uri == null) return null;
        try {
            int bytes;
            // The stream is opened twice because inputSize consumes the first one. The second
            // feeds the bounds decode.
            try (InputStream in = getContentResolver().openInputStream(uri)) { bytes = ImageInputPolicy.inputSize(in); }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, so no pixels are allocated. If decoding fails, outWidth
            // and outHeight stay -1 and outMimeType stays null, and accepts sees those values.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
            if (ImageInputPolicy.accepts(bytes, bounds.outWidth, bounds.outHeight, bounds.outMimeType)) return new Uri[] {uri};
        } catch (Exception ignored) {}
        // This toast shows both for a rejected image and for any exception while checking it.
        Toast.makeText(this, "\u099b\u09ac\u09bf\u09b0 \u0986\u0995\u09be\u09b0 \u09ac\u09be \u09a7\u09b0\u09a8 \u0997\u09cd\u09b0\u09b9\u09a3\u09af\u09cb\u0997\u09cd\u09af \u09a8\u09af\u09bc\u0964", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * The updater gets a resume call each time this screen comes back to the foreground.
     */
    @Override protected void onResume() { super.onResume(); updater.resume(); }

    /**
     * The updater is closed before the activity's own teardown.
     */
    @Override protected void onDestroy() { updater.close(); super.onDestroy(); }
}
