/*
 * Downloads a store's app update from the site shown in the WebView, checks it, keeps it in the
 * app cache and launches the system package installer. start() runs on the single worker thread:
 * it fetches JSON metadata, streams the APK into a part file while hashing it, checks its length
 * and SHA-256, verifies package name, version and signers, then renames the file and records its
 * name, hash, size, version and return URL in private preferences. install() rereads those
 * preferences, rehashes and reverifies the file, and asks the page's JavaScript for consent;
 * openInstaller() then either sends the user to the unknown-sources settings or fires the install
 * intent. The volatile flags busy, checkingInstall, cancelled and closed are shared between the UI
 * and worker threads and block re-entry, and state() reports progress to the page as
 * 'wb-shop-update-state' events. resume(), result(), completedReturnUrl() and close() are the
 * hooks for the hosting activity's lifecycle.
 */
package com.valnorix.shop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Validates, verifies and hands an update APK to Android's installer. */
public final class ShopUpdater {
    /**
     * Request code that openInstaller passes to startActivityForResult, so the install screen's
     * result can be told apart from other activity results.
     */
    public static final int INSTALL_REQUEST = 1040;

    private final Activity activity;
    private final WebView web;
    private final String agent;
    /**
     * Holds the verified download between start() and install() under the keys file, sha, size,
     * version, return_url and await_permission; being SharedPreferences, it outlives the process,
     * so an install can continue after the settings screen or a restart.
     */
    private final SharedPreferences prefs;
    /**
     * A single thread, so an install check queued after a download runs only after it, never
     * alongside it; close() interrupts it through shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressDialog progress;
    /**
     * True while start()'s job runs and cleared in that job's finally block, so a new start() is
     * accepted only after the previous one has ended.
     */
    private volatile boolean busy;
    /**
     * Set by the progress dialog's cancel listener or by close(); the download loop polls it once
     * per chunk.
     */
    private volatile boolean cancelled;
    /**
     * Once set by close(), ui() drops posted work and start(), install() and
     * needsPermissionResume() refuse to proceed.
     */
    private volatile boolean closed;
    /**
     * Covers the span from install() until the page's JavaScript answer arrives or verification
     * fails; start() refuses to run meanwhile, so the cached APK is not replaced during the check.
     */
    private volatile boolean checkingInstall;

    public ShopUpdater(Activity activity, WebView web, String agent) {
        this.activity = activity;
        this.web = web;
        this.agent = agent;
        prefs = activity.getSharedPreferences("safe_app_update", Activity.MODE_PRIVATE);
    }

    /**
     * getLongVersionCode exists only from API 28; older releases have just the int versionCode
     * field, which is widened to long.
     */
    private long versionCodeOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private long currentVersionCode() throws Exception {
        return versionCodeOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
    }

    /**
     * The alive check is made when the posted task actually runs on the main thread, not when it
     * is posted, so late background callbacks never touch a finished activity, its dialog or the
     * WebView.
     */
    private void ui(Runnable r) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) r.run();
        });
    }

    /**
     * The detail object is built with JSONObject so that quotes in the message are escaped before
     * being spliced into the script; a failure to reach the page is ignored, and failed states
     * also show a long toast.
     */
    private void state(String message, boolean failed) {
        ui(() -> {
            try {
                JSONObject detail = new JSONObject();
                detail.put("message", message);
                detail.put("failed", failed);
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('wb-shop-update-state',{detail:"
                        + detail.toString() + "}))", null);
            } catch (Exception ignored) {}
            if (failed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }

    private HttpURLConnection openConnection(String url, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 301 or 302 fails the status check below instead of
        // being fetched from the new location.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", agent);
        c.setRequestProperty("Accept", accept);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Sends the WebView's cookies for this URL, so the request runs in the page's signed-in
        // session; the header is left out when there are none.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) c.setRequestProperty("Cookie", cookies);
        // getResponseCode sends the request; any status other than 200, redirects included,
        // disconnects and throws a user-facing message.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u09b2\u0997\u0987\u09a8, \u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u0993 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8\u0964");
        }
        // The content type only has to start with accept, e.g. "application/json; charset=utf-8"
        // passes for "application/json"; String.valueOf turns a missing header into "null", which
        // fails.
        if (!String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT).startsWith(accept)) {
            c.disconnect();
            throw new Exception("\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09a5\u09c7\u0995\u09c7 \u09b8\u09a0\u09bf\u0995 \u0986\u09aa\u09a1\u09c7\u099f \u09ab\u09be\u0987\u09b2 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
        }
        return c;
    }

    /**
     * Ignored while a download or install check runs or after close(). The progress dialog is
     * created and shown on the calling thread, so this must be called on the main thread; all
     * network and file work then runs on the executor.
     */
    public void start(String origin, String storeId) {
        if (busy || closed || checkingInstall) return;
        busy = true;
        cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setTitle("\u0985\u09cd\u09af\u09be\u09aa \u0986\u09aa\u09a1\u09c7\u099f");
        progress.setMessage("\u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u09af\u09be\u099a\u09be\u0987 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        // Cancelling only sets the flag; the worker notices it at its next chunk, or after the
        // loop if the download already finished.
        progress.setOnCancelListener(d -> cancelled = true);
        progress.show();

        executor.execute(() -> {
            HttpURLConnection connection = null;
            File part = null;
            try {
                connection = openConnection(origin + "/shop-management/stores/" + storeId + "/app/update",
                        "application/json");
                ByteArrayOutputStream metadataBuffer = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the metadata at 64 KiB: the read that would take the buffer past
                        // 65536 bytes aborts before its bytes are written.
                        if (metadataBuffer.size() + read > 64 * 1024) throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09a4\u09a5\u09cd\u09af \u0985\u09a8\u09c7\u0995 \u09ac\u09dc\u0964");
                        metadataBuffer.write(buffer, 0, read);
                    }
                }
                // Disconnected and nulled here so that the finally block does not disconnect it
                // again and the variable can hold the APK request.
                connection.disconnect();
                connection = null;
                String body = new String(metadataBuffer.toByteArray(), "UTF-8");
                // Expects a body shaped like {"data":{"update_available":true,"release":{...}}}; a
                // missing object or field makes the getters throw into the catch, and optBoolean
                // reads an absent flag as false, which means no update.
                JSONObject update = new JSONObject(body).getJSONObject("data");
                if (!update.optBoolean("update_available")) throw new Exception("\u098f\u0987 \u09a6\u09cb\u0995\u09be\u09a8\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09a8\u09a4\u09c1\u09a8 \u0985\u09cd\u09af\u09be\u09aa \u0986\u09aa\u09a1\u09c7\u099f \u09a8\u09c7\u0987\u0964");
                JSONObject release = update.getJSONObject("release");
                long code = release.getLong("version_code");
                long size = release.getLong("size_bytes");
                long releaseId = release.getLong("id");
                String sha = release.getString("sha256");
                String downloadUrl = release.getString("download_url");
                // Both UpdatePolicy checks must pass: one gets the release's size, hash and
                // version code plus the installed version, the other the download URL with the
                // origin, store id and release id. Their exact rules live in UpdatePolicy.
                if (!UpdatePolicy.validMetadata(size, sha, code, currentVersionCode())
                        || !UpdatePolicy.validDownload(downloadUrl, origin, storeId, releaseId)) {
                    throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f\u09c7\u09b0 \u09aa\u09b0\u09bf\u099a\u09df \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
                }

                File updatesDir = new File(activity.getCacheDir(), "updates");
                if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
                    throw new Exception("\u09ab\u09cb\u09a8\u09c7 \u0986\u09aa\u09a1\u09c7\u099f \u09b0\u09be\u0996\u09be\u09b0 \u099c\u09be\u09df\u0997\u09be \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
                }
                // Needs free space of twice the APK size plus 8 MiB; e.g. a 50 MiB release needs
                // 108 MiB free.
                if (updatesDir.getUsableSpace() < size * 2L + 8L * 1024L * 1024L) {
                    throw new Exception("\u09ab\u09cb\u09a8\u09c7 \u09aa\u09b0\u09cd\u09af\u09be\u09aa\u09cd\u09a4 \u0996\u09be\u09b2\u09bf \u099c\u09be\u09df\u0997\u09be \u09a8\u09c7\u0987\u0964");
                }
                // The final name depends only on the version code, e.g. code 42 gives
                // update-42.apk, so downloading the same version again replaces it; every download
                // shares the single part file.
                File target = new File(updatesDir, "update-" + code + ".apk");
                part = new File(updatesDir, "download.part");

                connection = openConnection(downloadUrl, "application/vnd.android.package-archive");
                // This is -1 when the server sends no length, and then only the byte count in the
                // loop guards the size; a stated length must equal size_bytes exactly.
                long advertised = connection.getContentLengthLong();
                if (advertised > 0 && advertised != size) throw new Exception("\u09ab\u09be\u0987\u09b2\u09c7\u09b0 \u0986\u0995\u09be\u09b0 \u09ae\u09bf\u09b2\u099b\u09c7 \u09a8\u09be\u0964");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                int lastPercent = -1;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked per 32 KiB chunk, so a cancel, close() or the interrupt from
                        // shutdownNow stops the download within one read.
                        if (cancelled || closed || Thread.currentThread().isInterrupted()) {
                            throw new Exception("\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09ac\u09a8\u09cd\u09a7 \u09b9\u09df\u09c7\u099b\u09c7\u0964 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u0986\u09aa\u09a1\u09c7\u099f \u09a6\u09bf\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u09a8\u0964");
                        }
                        downloaded += read;
                        // Aborts as soon as the stream goes past the promised size, so an
                        // oversized body is never written out in full.
                        if (downloaded > size) throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09ab\u09be\u0987\u09b2\u09c7\u09b0 \u0986\u0995\u09be\u09b0 \u09b8\u09a0\u09bf\u0995 \u09a8\u09df\u0964");
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Percent of the promised size; e.g. 5,242,880 of 10,485,760 bytes gives
                        // 50. The UI is posted only when the whole percent changes, so at most 101
                        // updates are posted.
                        int percent = (int) (downloaded * 100 / size);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            ui(() -> {
                                if (progress != null) {
                                    progress.setMessage("APK \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
                                    progress.setProgress(percent);
                                }
                            });
                        }
                    }
                    // Forces the bytes to storage before the file is verified and renamed.
                    out.getFD().sync();
                }
                connection.disconnect();
                connection = null;
                // Both the exact byte count and the hash must match; the comparison is
                // case-sensitive against the lowercase hex from toHex.
                if (downloaded != size || !sha.equals(toHex(digest.digest()))) {
                    throw new Exception("\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09ac\u09be \u09b8\u09a0\u09bf\u0995 \u09b9\u09df\u09a8\u09bf\u0964 \u0986\u0997\u09c7\u09b0 \u0985\u09cd\u09af\u09be\u09aa \u0985\u0995\u09cd\u09b7\u09a4 \u0986\u099b\u09c7\u0964");
                }
                // Verifies package identity and signers while the file is still the part file, so
                // only a checked APK ever gets the final update-<code>.apk name.
                verifyPackage(part, code);
                // Reads as (exists and delete fails) or rename fails; either case aborts, and the
                // catch then removes the part file.
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09ab\u09be\u0987\u09b2 \u09b8\u09c7\u09ad \u0995\u09b0\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
                }
                // commit() writes synchronously, so the record is complete before install() is
                // queued; await_permission is reset for this fresh download.
                prefs.edit().putString("file", target.getName()).putString("sha", sha)
                        .putLong("size", size).putLong("version", code)
                        .putString("return_url", origin + "/shop-management/stores/" + storeId)
                        .putBoolean("await_permission", false).commit();
                ui(() -> {
                    dismiss();
                    // A cancel that arrives after the last chunk is still honoured: the APK stays
                    // cached and recorded, but the installer is not opened.
                    if (cancelled) {
                        state("\u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u09aa\u09cd\u09b0\u09b8\u09cd\u09a4\u09c1\u09a4\u0964 \u0986\u09ac\u09be\u09b0 \u0986\u09aa\u09a1\u09c7\u099f \u099a\u09be\u09aa\u09c1\u09a8\u0964", true);
                    } else {
                        install();
                    }
                });
            } catch (Exception e) {
                // Only the part file is removed; a target APK completed by an earlier run stays in
                // place.
                if (part != null) part.delete();
                state(e.getMessage() == null ? "\u0986\u09aa\u09a1\u09c7\u099f \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09df\u09a8\u09bf\u0964 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964" : e.getMessage(), true);
                ui(this::dismiss);
            } finally {
                if (connection != null) connection.disconnect();
                // Runs after the result has been posted to the UI; start() accepts a new request
                // from this point on.
                busy = false;
            }
        });
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff keeps negative bytes positive, so byte
     * -1 becomes "ff", and a 32-byte SHA-256 gives 64 characters.
     */
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte one : bytes) builder.append(String.format(Locale.ROOT, "%02x", one & 0xff));
        return builder.toString();
    }

    /**
     * From API 28 it uses signingInfo's current content signers, and falls back to the older
     * signatures array on earlier releases or when signingInfo is absent.
     */
    private Signature[] signaturesOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    /**
     * Reads the archive and the installed app with the same signature flags, and throws unless the
     * archive has this app's package name, exactly the expected version code, and a code above the
     * installed one.
     */
    private void verifyPackage(File file, long expectedCode) throws Exception {
        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                || versionCodeOf(candidate) != expectedCode || expectedCode <= versionCodeOf(installed)) {
            throw new Exception("\u098f\u099f\u09bf \u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8 \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09b8\u09a0\u09bf\u0995 \u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u09a8\u09df\u0964");
        }
        Signature[] newSigners = signaturesOf(candidate);
        Signature[] oldSigners = signaturesOf(installed);
        // Both signer lists must be present, non-empty and of the same length; the loop below then
        // requires each new signer's certificate bytes to equal one of the installed signers'.
        if (newSigners == null || oldSigners == null || newSigners.length != oldSigners.length
                || newSigners.length < 1) {
            throw new Exception("\u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09b8\u09be\u0987\u09a8\u09bf\u0982 \u09aa\u09b0\u09bf\u099a\u09df \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
        }
        for (Signature signature : newSigners) {
            boolean found = false;
            for (Signature existing : oldSigners) {
                if (Arrays.equals(signature.toByteArray(), existing.toByteArray())) {
                    found = true;
                }
            }
            if (!found) throw new Exception("\u09aa\u09c1\u09b0\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09b8\u09be\u0987\u09a8\u09bf\u0982 \u099a\u09be\u09ac\u09bf \u09ae\u09c7\u09b2\u09c7\u09a8\u09bf\u0964 \u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09ac\u09a8\u09cd\u09a7 \u09b0\u09be\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7\u0964");
        }
    }

    /**
     * Returns early if closed or if a check is already running. The file work runs on the
     * executor, so it waits behind any download still in progress, and the name, size, hash and
     * version all come from preferences, because the file may date from an earlier run.
     */
    private void install() {
        if (closed || checkingInstall) return;
        checkingInstall = true;
        executor.execute(() -> {
            try {
                File apk = new File(new File(activity.getCacheDir(), "updates"),
                        prefs.getString("file", ""));
                long expectedCode = prefs.getLong("version", 0);
                // The name must pass UpdatePolicy.safeFilename, the file must exist, and its
                // length must equal the recorded size before it is hashed.
                if (!UpdatePolicy.safeFilename(apk.getName()) || !apk.isFile()
                        || apk.length() != prefs.getLong("size", 0)) {
                    throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09ab\u09be\u0987\u09b2 \u09a8\u09c7\u0987\u0964 \u0986\u09ac\u09be\u09b0 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8\u0964");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = new FileInputStream(apk)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
                }
                // The whole file is hashed again, so a cached copy that changed since download is
                // caught before it reaches the installer.
                if (!prefs.getString("sha", "").equals(toHex(digest.digest()))) {
                    throw new Exception("\u0986\u09aa\u09a1\u09c7\u099f \u09ab\u09be\u0987\u09b2 \u09af\u09be\u099a\u09be\u0987 \u09b9\u09df\u09a8\u09bf\u0964 \u0986\u09ac\u09be\u09b0 \u09a1\u09be\u0989\u09a8\u09b2\u09cb\u09a1 \u0995\u09b0\u09c1\u09a8\u0964");
                }
                verifyPackage(apk, expectedCode);
                // The final go-ahead comes from the page: the URL is captured on the main thread,
                // and the page's valnoRixShopCanUpdate hook must return exactly true.
                ui(() -> {
                    String expectedUrl = web.getUrl();
                    String query = "typeof window.valnoRixShopCanUpdate==='function' && window.valnoRixShopCanUpdate()===true";
                    web.evaluateJavascript(query, value -> {
                        // The check ends here whatever the answer, so start() and install() can
                        // run again.
                        checkingInstall = false;
                        // Rejected if the WebView navigated while the script ran, if the captured
                        // URL fails TrustedUrl.isInternal, or if the JSON-encoded result is not
                        // the string true; a missing hook makes the expression false.
                        if (expectedUrl == null || !expectedUrl.equals(web.getUrl())
                                || !TrustedUrl.isInternal(expectedUrl) || !"true".equals(value)) {
                            resumeBlocked();
                            return;
                        }
                        openInstaller(apk);
                    });
                });
            } catch (Exception e) {
                // A failed verification also clears the pending-permission flag, so resume() does
                // not retry the same file on its own.
                checkingInstall = false;
                prefs.edit().putBoolean("await_permission", false).apply();
                state(e.getMessage() == null ? "\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09ab\u09be\u0987\u09b2 \u09af\u09be\u099a\u09be\u0987 \u09b9\u09df\u09a8\u09bf\u0964" : e.getMessage(), true);
            }
        });
    }

    private void openInstaller(File apk) {
        try {
            // Without the install-unknown-apps permission, it records await_permission with
            // commit() so the flag survives if the process dies in settings, then opens this app's
            // settings page; resume() continues once the permission is granted.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                prefs.edit().putBoolean("await_permission", true).commit();
                state("\u098f\u0987 \u0985\u09cd\u09af\u09be\u09aa \u09a5\u09c7\u0995\u09c7 \u0986\u09aa\u09a1\u09c7\u099f \u0987\u09a8\u09b8\u09cd\u099f\u09b2\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09bf\u09a8\u0964 \u09ab\u09bf\u09b0\u09c7 \u098f\u09b2\u09c7 \u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09aa\u09c7\u099c \u0996\u09c1\u09b2\u09ac\u09c7\u0964", false);
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            prefs.edit().putBoolean("await_permission", false).commit();
            // The URI uses the authority <package>.updates with the cached file name as its path;
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read it for this intent only.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/" + apk.getName());
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Makes the installer return its outcome, which arrives under INSTALL_REQUEST.
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            state("\u09ab\u09cb\u09a8\u09c7\u09b0 \u09aa\u09c7\u099c\u09c7 Update / Install \u099a\u09be\u09aa\u09c1\u09a8\u0964 \u09aa\u09c1\u09b0\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa \u0986\u09a8\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u0995\u09b0\u09ac\u09c7\u09a8 \u09a8\u09be\u0964", false);
            activity.startActivityForResult(install, INSTALL_REQUEST);
        } catch (Exception e) {
            prefs.edit().putBoolean("await_permission", false).apply();
            state(e.getMessage() == null ? "\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09aa\u09c7\u099c \u0996\u09cb\u09b2\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964" : e.getMessage(), true);
        }
    }

    /**
     * True only when a permission detour is pending and the permission is now granted; while it is
     * still denied the flag stays set, so a later check can still succeed.
     */
    public boolean needsPermissionResume() {
        return !closed && prefs.getBoolean("await_permission", false)
                && activity.getPackageManager().canRequestPackageInstalls();
    }

    public void resume() {
        if (needsPermissionResume()) install();
    }

    /**
     * Used when the page's consent check fails: it clears the pending flag and reports a failed
     * state.
     */
    public void resumeBlocked() {
        prefs.edit().putBoolean("await_permission", false).apply();
        state("\u09ab\u09cb\u09a8\u09c7\u09b0 \u09b8\u09bf\u0999\u09cd\u0995 \u0993 \u099a\u09b2\u09ae\u09be\u09a8 \u0995\u09be\u099c \u0986\u09ac\u09be\u09b0 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c7 \u0986\u09aa\u09a1\u09c7\u099f \u09ac\u09be\u099f\u09a8 \u099a\u09be\u09aa\u09c1\u09a8\u0964", true);
    }

    /**
     * RESULT_OK reports success; any other code, a cancelled installer included, reports failure.
     * The preferences are kept either way for completedReturnUrl.
     */
    public void result(int code) {
        if (code == Activity.RESULT_OK) {
            state("\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8\u0964 \u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7 \u0995\u09be\u099c \u0995\u09b0\u09a4\u09c7 \u0985\u09cd\u09af\u09be\u09aa \u0986\u09ac\u09be\u09b0 \u0996\u09c1\u09b2\u09c1\u09a8\u0964", false);
        } else {
            state("\u0987\u09a8\u09b8\u09cd\u099f\u09b2 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09df\u09a8\u09bf\u0964 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u0986\u09aa\u09a1\u09c7\u099f \u09a6\u09bf\u09a8; \u09aa\u09c1\u09b0\u09cb\u09a8\u09cb \u09b9\u09bf\u09b8\u09be\u09ac \u09ae\u09c1\u099b\u09ac\u09c7\u09a8 \u09a8\u09be\u0964", true);
        }
    }

    /**
     * Once the running version code reaches the recorded one, the update counts as applied: every
     * update preference is cleared and the return URL is handed back if BundledOfflinePolicy.origin
     * accepts it. E.g. with 42 recorded, running 42 or 43 returns the URL once; later calls return
     * null because the record is gone, and any exception also gives null.
     */
    public String completedReturnUrl() {
        try {
            if (prefs.getLong("version", 0) > 0 && currentVersionCode() >= prefs.getLong("version", 0)) {
                String url = prefs.getString("return_url", null);
                prefs.edit().clear().apply();
                if (BundledOfflinePolicy.origin(url) != null) return url;
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Main thread only; a second call does nothing because progress is nulled.
     */
    private void dismiss() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Stops the updater for good: the flags halt the download loop and UI posts, and shutdownNow
     * interrupts the worker and drops queued jobs such as a pending install check. An executor
     * cannot be restarted, so the instance cannot be reused.
     */
    public void close() {
        closed = true;
        cancelled = true;
        dismiss();
        executor.shutdownNow();
    }
}
