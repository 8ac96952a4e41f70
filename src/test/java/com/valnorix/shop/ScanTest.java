/*
 * Drives the scan path from end to end. It opens MainActivity on a merchant page and clicks the
 * scan menu item. It builds ScannerActivity from the intent that the click started and feeds one
 * NV21 frame through the shadow camera's preview callback. It then hands the scanner's result to
 * MainActivity, as the system would. The tests check the script evaluated in the WebView: a QR
 * frame becomes a scan event, and a blank frame sends nothing.
 */
package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** Opens the scanner from the menu over the page shown, with a back camera granted; null when the menu opens nothing. */
    static ScannerActivity openScanner(MainActivity main) {
        // The permission is granted and a back camera registered, so Camera.open() in the scanner
        // finds a camera.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(main).clickMenuItem(MainActivity.MENU_SCAN);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // Gives null when the menu started nothing, as happens over a page that is not a merchant
        // page.
        return opened == null ? null : Robolectric.buildActivity(ScannerActivity.class, opened.intent).setup().get();
    }

    static Camera cameraOf(ScannerActivity scanner) throws Exception {
        // Reflection is used because the camera field is private.
        Field field = ScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** Shows the scanner's camera one frame; when the scanner finishes, its result goes back to main as the system would. */
    static boolean feed(MainActivity main, ScannerActivity scanner, byte[] frame) throws Exception {
        shadowOf(cameraOf(scanner)).invokePreviewCallback(frame);
        // The scanner finishes only after a frame decodes to a result.
        if (!scanner.isFinishing()) return false;
        main.onActivityResult(MainActivity.SCAN_REQUEST, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return true;
    }

    /** Scans one frame through the screen the menu opens; gives the script the page receives. */
    private String scan(String qr) throws Exception {
        MainActivity main = MainActivityTest.start("https://shop.example/shop-management/stores/42");
        ScannerActivity scanner = openScanner(main);
        Camera.Size size = cameraOf(scanner).getParameters().getPreviewSize();
        // An NV21 frame is the width*height Y plane followed by half as many chroma bytes. For
        // example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes every luminance byte white.
        Arrays.fill(frame, (byte) 255);
        if (qr != null) {
            BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size.height, size.height);
            // The QR square's side is the preview height. It is drawn at the top left of the Y
            // plane with a row stride of width, and its dark modules are set to 0.
            for (int y = 0; y < size.height; y++) for (int x = 0; x < size.height; x++) if (matrix.get(x, y)) frame[y * size.width + x] = 0;
        }
        if (!feed(main, scanner, frame)) return null;
        WebView web = MainActivityTest.find(main);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void qrFrameReachesThePageAsEvent() throws Exception {
        String script = scan("SKU-1234");
        // The text reaches the page JSON-quoted inside the event's detail.
        assertTrue(script, script.contains("'wb-shop-scan',{detail:{\"text\":\"SKU-1234\"}}"));
    }

    @Test public void blankFrameSendsNothing() throws Exception {
        // A blank frame never finishes the scanner, so scan gives null.
        assertNull(scan(null));
    }
}
