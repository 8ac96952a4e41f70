/*
 * A plain scanner screen: the camera preview, with each preview frame's Y plane (its first
 * width*height bytes in NV21) handed to BarcodeDecoder; the first accepted text is returned to
 * the caller under EXTRA_TEXT. The CAMERA permission is asked at run time.
 */
package com.valnorix.shop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;

public final class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    public static final String EXTRA_TEXT = "text";
    private final BarcodeDecoder decoder = new BarcodeDecoder();
    private SurfaceView preview;
    private Camera camera;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        preview = new SurfaceView(this);
        setContentView(preview);
        // With the permission already held, the camera opens at once. Otherwise, request code 1
        // brings the answer to onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
        else requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // An empty results array, as from a cancelled request, also finishes the screen.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openCamera(); else finish();
    }

    private void openCamera() {
        // Camera.open() gives the first back-facing camera, or null when there is none. A null
        // camera and a failed open both end the screen with no result.
        try { camera = Camera.open(); } catch (RuntimeException e) { camera = null; }
        if (camera == null) { finish(); return; }
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            Result result = decoder.decode(data, size.width, size.height);
            // Frames that give no result are skipped. The isFinishing check stops a frame that
            // arrives after the first accepted one from setting the result again.
            if (result == null || isFinishing()) return;
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, result.getText()));
            finish();
        });
        // The surface callback is added only after a camera opened, so surfaceCreated can use
        // camera without a null check.
        preview.getHolder().addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // If the preview cannot be attached or started, the screen finishes with the default
        // cancelled result.
        try { camera.setPreviewDisplay(holder); camera.startPreview(); } catch (Exception e) { finish(); }
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override protected void onDestroy() {
        // The preview callback is cleared before release, so no frame reaches the decoder after
        // the camera is released.
        if (camera != null) { camera.setPreviewCallback(null); camera.release(); camera = null; }
        super.onDestroy();
    }
}
