/*
 * Tests the in-app update against a local UpdateServer. Before each test the server starts and the
 * installed app gets the build key's certificate and install permission. update() opens the store
 * page, chooses the update menu item and pumps the main looper until the page holds a consent
 * callback or shows a failed state. One test accepts and checks the installer intent, the bytes
 * the provider serves and which page later starts show. The other alters the download and checks
 * that nothing is left, started or served. @After closes the server so the next test can bind the
 * port again.
 */
package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArchivePackageManager.class)
public class UpdateTest {
    /**
     * Store id 42 fills the server's stores/{id} pattern, and the same URL is the page expected
     * after the first restart.
     */
    private static final String STORE = "https://shop.example/shop-management/stores/42";
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before public void serve() throws Exception {
        server = new UpdateServer();
        ShadowArchivePackageManager.installWithRunKey(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void stop() { server.close(); }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, so a condition already true returns at once.
        // After 30 s without it, an AssertionError ends the test.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Chooses the menu's update over the store page and waits for the page's consent or a failed state. */
    private WebView update() throws Exception {
        MainActivity activity = MainActivityTest.start(STORE);
        WebView web = MainActivityTest.find(activity);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UPDATE);
        await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null
                || String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"failed\":true"));
        return web;
    }

    @Test public void verifiedReleaseGoesToInstallerAndReturnsOnce() throws Exception {
        WebView web = update();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // The intent is read without idling the looper again, so the app must start the installer
        // within the consent callback itself.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.valnorix.shop.updates/update-2.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // An equal length to update.apk shows the provider serves the untampered download.
        assertEquals(new File(UpdateServer.DIR, "update.apk").length(), app.getContentResolver().openInputStream(install.getData()).readAllBytes().length);

        // Version code 2 marks the update as installed. The first start then expects the store
        // page and the second the home page, so the return happens only once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        assertEquals(STORE, MainActivityTest.find(MainActivityTest.start(null)).getUrl());
        assertEquals(MainActivity.HOME, MainActivityTest.find(MainActivityTest.start(null)).getUrl());
    }

    @Test public void mismatchedBytesFailAndLeaveNoFileForTheProvider() throws Exception {
        server.tamper();
        WebView web = update();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"failed\":true"));
        // list() returns null for a missing directory, so this needs the updates directory to
        // exist and be empty.
        assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
        try {
            app.getContentResolver().openInputStream(Uri.parse("content://com.valnorix.shop.updates/download.part"));
            throw new AssertionError("download.part served");
        } catch (FileNotFoundException expected) { }
    }
}
