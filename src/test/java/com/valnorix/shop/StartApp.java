/*
 * The start: launches MainActivity in Robolectric as the launcher does and stands in for the
 * WebView's engine. It loads -Durl (default the home page): a page the app serves is printed, any
 * other is fetched from the site, and when the site cannot be reached the app's error handling
 * runs. -Dasset with -Drange asks for a bundled asset as the shown page would. Then, on the page
 * shown: -Dmenu runs the update-server stand-in as the site, so a merchant page stays shown, and
 * chooses a menu item: update answers the page's consent hook with -Dconsent (default true); scan
 * shows the scanner's camera the picture -Dframe=<png> in grayscale; -Dimage=<file> picks that file in the
 * page's file chooser; -Dbinding=<b> has the page hand its push binding to the app and
 * -Dpush=key=value,... delivers a message with that data to the messaging service, then taps
 * the notification.
 */
package com.valnorix.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnorix.shop.push.ShopMessagingService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric with ShadowArchivePackageManager, so downloaded archives report their v1
 * signers and installWithRunKey can give the installed app a certificate for the update path to
 * compare against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class StartApp {
    /**
     * System properties drive each step, in this order, against one activity and WebView: the page
     * loop, an optional asset request, an optional menu action, then file pick, binding hand-over
     * and push.
     */
    @Test public void start() throws Exception {
        String menu = System.getProperty("menu");
        // The server exists only when -Dmenu is set. It starts before the activity so the first
        // page load can already reach it, and the finally below closes it once the menu step ends.
        UpdateServer server = menu != null ? new UpdateServer() : null;
        MainActivity activity = MainActivityTest.start(System.getProperty("url"));
        WebView web = MainActivityTest.find(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String shown = null;
        // shown starts null, so the first pass always runs. A pass that leaves web.getUrl()
        // unchanged ends the loop, while a URL changed by onPageStarted or onReceivedError gets
        // another pass.
        while (!web.getUrl().equals(shown)) {
            shown = web.getUrl();
            System.out.println("WebView: " + shown);
            // Robolectric's WebView loads nothing, so the client's callbacks are called here in a
            // real engine's order: page start, then the request for the page itself.
            client.onPageStarted(web, shown, null);
            WebResourceResponse page = client.shouldInterceptRequest(web, MainActivityTest.request(shown, true, Collections.emptyMap()));
            // A non-null response means the app serves this URL itself; it is printed and the loop
            // ends without any network access.
            if (page != null) { print(page); break; }
            try {
                // Only the status is read, so any answer, even 404, counts as reachable; an
                // exception from name lookup, refusal or the 5 s connect timeout goes to
                // onReceivedError instead.
                HttpURLConnection c = (HttpURLConnection) new URL(shown).openConnection();
                c.setConnectTimeout(5000);
                System.out.println("site answered " + c.getResponseCode());
            } catch (Exception e) {
                System.out.println("site unreachable: " + e);
                // The error argument is null, so the client's handler has only the request to work
                // from here.
                client.onReceivedError(web, MainActivityTest.request(shown, true, Collections.emptyMap()), null);
            }
        }
        String asset = System.getProperty("asset");
        if (asset != null) asset(client, web, asset);
        // server is non-null exactly when menu is, so menu.equals cannot throw. A value other than
        // update or scan does nothing but still closes the server. scan needs -Dframe, since new
        // File(null) throws NullPointerException.
        if (server != null) try {
            if (menu.equals("update")) update(activity, web); else if (menu.equals("scan")) scan(activity, web, new File(System.getProperty("frame")));
        } finally { server.close(); }
        // Image pick, binding and push run after the server is closed.
        if (System.getProperty("image") != null) pick(activity, new File(System.getProperty("image")));
        if (System.getProperty("binding") != null) PushTest.handBinding(web, System.getProperty("binding"));
        if (System.getProperty("push") != null) push(activity.getApplication(), System.getProperty("push"));
    }

    /**
     * Unlike the page loop, the request passes false as its second argument. It carries a Range
     * header only when -Drange is set: -Drange=bytes=0-99 sends {Range=bytes=0-99}. A null answer
     * means the app leaves the request to the network.
     */
    private static void asset(WebViewClient client, WebView web, String asset) throws Exception {
        String range = System.getProperty("range");
        WebResourceResponse answer = client.shouldInterceptRequest(web, MainActivityTest.request(asset, false, range == null ? Collections.emptyMap() : Map.of("Range", range)));
        if (answer == null) System.out.println(asset + ": not served by the app"); else print(answer);
    }

    /** Runs the main thread's tasks one by one, printing each event the page gets, until the installer opens or a state fails. */
    private static void update(MainActivity activity, WebView web) throws Exception {
        Application app = activity.getApplication();
        // These are the same two conditions UpdateTest sets before every update: the build key's
        // certificate on the installed app, and permission to request installs.
        ShadowArchivePackageManager.installWithRunKey(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        System.out.println("menu: update");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UPDATE);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // seen is taken after the click, so a script evaluated during the click itself is not
        // printed; only later ones are.
        String seen = shadowOf(web).getLastEvaluatedJavascript();
        ValueCallback<String> answered = null;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            // Running one task per pass keeps the printed events in order. When the queue is
            // empty, a 10 ms sleep lets work on other threads post more before the 60 s deadline.
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
            seen = report(web, seen);
            ValueCallback<String> consent = shadowOf(web).getLastEvaluatedJavascriptCallback();
            // answered holds the last callback answered, so each new evaluateJavascript callback
            // is answered once. The property's text is passed unchanged as the script result, e.g.
            // -Dconsent=false.
            if (consent != null && consent != answered) {
                System.out.println("consent hook answers " + System.getProperty("consent", "true"));
                (answered = consent).onReceiveValue(System.getProperty("consent", "true"));
                seen = report(web, seen);
            }
            // An install intent ends the run. Opening its data through the content resolver shows
            // the provider serves the file and gives its size.
            Intent install = shadowOf(app).getNextStartedActivity();
            if (install != null) {
                System.out.println("installer: " + install.getAction() + " " + install.getData() + " read grant "
                        + ((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) + ", reads "
                        + app.getContentResolver().openInputStream(install.getData()).readAllBytes().length + " bytes");
                return;
            }
            // Failure is seen only as the substring "failed":true in the last script.
            if (seen != null && seen.contains("\"failed\":true")) return;
        }
        System.out.println("no answer within a minute");
    }

    /**
     * Scripts are compared by reference, not equals. An unchanged last script is not printed
     * again, while a new one with equal text but another String object is.
     */
    private static String report(WebView web, String seen) {
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script != seen) System.out.println("page gets: " + script);
        return script;
    }

    private static void scan(MainActivity activity, WebView web, File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        int width = image.getWidth(), height = image.getHeight();
        // The frame uses a YUV 4:2:0 layout such as NV21: width*height luma bytes, then
        // width*height/2 chroma bytes at the neutral 128, which makes the picture gray. A 640x480
        // PNG gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int rgb = image.getRGB(x, y);
            // Luma uses the weights 0.299/0.587/0.114 in thousandths, truncated: pure red gives
            // 299*255/1000 = 76. Values above 127 become negative bytes but keep their bits.
            frame[y * width + x] = (byte) ((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
        }
        System.out.println("menu: scan");
        ScannerActivity scanner = ScanTest.openScanner(activity);
        if (scanner == null) { System.out.println("no scanner opened"); return; }
        Camera camera = ScanTest.cameraOf(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the PNG's size so the camera's reported dimensions match the
        // frame's length.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        System.out.println(ScanTest.feed(activity, scanner, frame) ? "page gets: " + shadowOf(web).getLastEvaluatedJavascript() : "page gets nothing; the scanner stays open");
    }

    private static void pick(MainActivity activity, File file) {
        Uri[] got = ImageChooserTest.pick(activity, file);
        // A null result means the page received no file. The latest toast text is printed in its
        // place, or null if no toast was shown.
        System.out.println(got == null ? "page got nothing; toast: " + ShadowToast.getTextOfLatestToast() : "page got " + Arrays.toString(got));
    }

    private static void push(Application app, String data) {
        Intent message = new Intent(app, ShopMessagingService.class);
        // Each comma-separated pair is split at its first '=', so a value may contain '=' but not
        // ','. A pair without '=' throws StringIndexOutOfBoundsException. A key named token makes
        // the base service treat the intent as a new token, not a message.
        for (String pair : data.split(",")) message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        Robolectric.buildService(ShopMessagingService.class, message).create().startCommand(0, 1);
        // Every notification posted so far is reported and tapped in turn.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        if (posted.isEmpty()) System.out.println("no notification posted");
        for (Notification n : posted) {
            System.out.println("notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            Intent main = PushTest.tap(n);
            // A tap intent starts a fresh MainActivity, and the URL its WebView then holds is
            // printed.
            System.out.println(main == null ? "tap opens nothing"
                    : "tap opens WebView: " + MainActivityTest.find(Robolectric.buildActivity(MainActivity.class, main).setup().get()).getUrl());
        }
    }

    private static void print(WebResourceResponse r) throws Exception {
        // A status code of 0 is left out: with status 200 the line reads "served: 200 text/html
        // 512 bytes", with 0 it reads "served: text/html 512 bytes". Counting reads the data
        // stream to its end, and null headers are omitted.
        System.out.println("served: " + (r.getStatusCode() == 0 ? "" : r.getStatusCode() + " ") + r.getMimeType() + " " + r.getData().readAllBytes().length + " bytes"
                + (r.getResponseHeaders() == null ? "" : " " + r.getResponseHeaders()));
    }
}
