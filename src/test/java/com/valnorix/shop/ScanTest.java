package com.valnorix.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** Scans one frame through the screen the menu opens; gives the script the page receives. */
    private String scan(String qr) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        MainActivity main = MainActivityTest.start("https://shop.example/shop-management/stores/42");
        shadowOf(main).clickMenuItem(MainActivity.MENU_SCAN);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, opened).setup().get();
        Field field = ScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        if (qr != null) {
            BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < size.height; y++) for (int x = 0; x < size.height; x++) if (matrix.get(x, y)) frame[y * size.width + x] = 0;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        if (!scanner.isFinishing()) return null;
        main.onActivityResult(MainActivity.SCAN_REQUEST, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        WebView web = MainActivityTest.find(main);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void qrFrameReachesThePageAsEvent() throws Exception {
        String script = scan("SKU-1234");
        assertTrue(script, script.contains("'wb-shop-scan',{detail:{\"text\":\"SKU-1234\"}}"));
    }

    @Test public void blankFrameSendsNothing() throws Exception {
        assertNull(scan(null));
    }
}
