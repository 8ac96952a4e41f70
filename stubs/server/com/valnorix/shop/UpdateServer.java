/*
 * Stand-in for the shop site's update endpoints, which cannot be reached from here: an HTTPS
 * server for shop.example on this machine (-Djdk.net.hosts.file maps the name to the loopback
 * address). It serves the signed APK the build makes in the directory of the trust store
 * (target/stub/update.apk, key shop.p12) and answers GET /shop-management/stores/{id}/app/update
 * with release metadata computed from that APK. tamper() makes it serve altered bytes under the
 * same metadata, as a corrupted download would.
 */
package com.valnorix.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    static final long RELEASE_ID = 7;
    private static final Pattern UPDATE = Pattern.compile("/shop-management/stores/([0-9]+)/app/update");
    private static final Pattern DOWNLOAD = Pattern.compile("/shop-management/stores/([0-9]+)/app/releases/" + RELEASE_ID + "/download");

    static final File DIR = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    private final HttpsServer server;
    private final byte[] apk;
    private final String sha;
    private final long versionCode;
    private volatile boolean tampered;

    public UpdateServer() throws Exception {
        File file = new File(DIR, "update.apk");
        apk = Files.readAllBytes(file.toPath());
        sha = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        versionCode = versionCodeOf(file);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "shop.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("shop.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/shop-management/stores/", this::handle);
        server.start();
    }

    /** The versionCode aapt reads from the APK's manifest. */
    private static long versionCodeOf(File file) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.getPath()).start();
        Matcher m = Pattern.compile("versionCode='([0-9]+)'").matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (aapt.waitFor() != 0 || !m.find()) throw new IllegalStateException("aapt cannot read " + file);
        return Long.parseLong(m.group(1));
    }

    public void tamper() { tampered = true; }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher update = UPDATE.matcher(path);
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (update.matches()) {
            String body = "{\"data\":{\"update_available\":true,\"release\":{\"id\":" + RELEASE_ID + ",\"version_code\":" + versionCode
                    + ",\"size_bytes\":" + apk.length + ",\"sha256\":\"" + sha + "\",\"download_url\":\"https://shop.example/shop-management/stores/"
                    + update.group(1) + "/app/releases/" + RELEASE_ID + "/download\"}}}";
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } else if (DOWNLOAD.matcher(path).matches()) {
            byte[] bytes = apk.clone();
            if (tampered) bytes[bytes.length / 2] ^= 1;
            send(exchange, 200, "application/vnd.android.package-archive", bytes);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte one : bytes) b.append(String.format("%02x", one & 0xff));
        return b.toString();
    }

    @Override public void close() { server.stop(0); }
}
