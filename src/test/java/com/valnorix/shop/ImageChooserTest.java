/*
 * Tests MainActivity's file chooser through the Robolectric shadow WebView. pick hands the page's
 * chooser a callback via onShowFileChooser, then calls onActivityResult with a RESULT_OK intent,
 * as a picker app would. It returns whatever the callback received. The test writes a real PNG and
 * a text file to temp files and checks that only the PNG's URI reaches the page.
 */
package com.valnorix.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserTest {
    /** Picks the file in the page's file chooser; gives what the page's callback receives. */
    static Uri[] pick(MainActivity main, File file) {
        WebView web = MainActivityTest.find(main);
        // The holder starts as {Uri.EMPTY}, so a callback that never ran can be told apart from
        // one that received null.
        Uri[][] got = {{Uri.EMPTY}};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> got[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The request code must be FILE_REQUEST, or MainActivity leaves the pending callback
        // unanswered.
        main.onActivityResult(MainActivity.FILE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return got[0];
    }

    @Test public void acceptedPngReachesPageAndTextDoesNot() throws Exception {
        File png = File.createTempFile("pick", ".png"), text = File.createTempFile("pick", ".txt");
        // A real 40x30 PNG is written, so the bounds decode in checkedImage finds a width, height
        // and MIME type.
        try (FileOutputStream out = new FileOutputStream(png)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        Files.writeString(text.toPath(), "not an image");
        assertArrayEquals(new Uri[] {Uri.fromFile(png)}, pick(MainActivityTest.start(null), png));
        // Each pick uses a fresh MainActivity, so no chooser is left pending from the first pick.
        assertNull(pick(MainActivityTest.start(null), text));
    }
}
