/*
 * Sets size, dimension and MIME limits for incoming images. inputSize counts a stream's bytes, and
 * accepts checks that count together with the decoded dimensions and type.
 */
package com.valnorix.shop;

import java.io.IOException;
import java.io.InputStream;

public final class ImageInputPolicy {
    public static final int MAX_BYTES = 20 * 1024 * 1024; private ImageInputPolicy() {}
    public static int inputSize(InputStream input) throws IOException {
        // Returns -1 for a null or empty stream, or once the total would pass MAX_BYTES. Checking
        // n against MAX_BYTES - total avoids int overflow.
        if (input == null) return -1; byte[] buffer = new byte[8192]; int total = 0; for (;;) { int n = input.read(buffer); if (n == -1) return total > 0 ? total : -1; if (n > MAX_BYTES - total) return -1; total += n; }
    }
    public static boolean accepts(int bytes, int width, int height, String mime) {
        // Each side is capped at 16000 and the area at 48 million pixels. 8000x6000 passes, but
        // 8000x6001 fails.
        return bytes > 0 && bytes <= MAX_BYTES && width > 0 && height > 0 && width <= 16000 && height <= 16000 && (long) width * height <= 48000000L && ("image/jpeg".equals(mime) || "image/png".equals(mime) || "image/webp".equals(mime) || "image/gif".equals(mime) || "image/bmp".equals(mime) || "image/x-ms-bmp".equals(mime) || "image/heic".equals(mime) || "image/heif".equals(mime) || "image/avif".equals(mime));
    }
}
