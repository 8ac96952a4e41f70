/*
 * Turns an HTTP Range header into an inclusive start and end offset for a resource of known size.
 * A missing header selects the whole resource, and any header it cannot use raises
 * IllegalArgumentException.
 */
package com.valnorix.shop;

public final class BundledMedia {
    private BundledMedia() {}
    public static long[] range(String header, long size) {
        if (size <= 0) throw new IllegalArgumentException("length"); if (header == null || header.length() == 0) return new long[] {0, size - 1};
        if (!header.matches("bytes=[0-9]*-[0-9]*") || header.length() > 64) throw new IllegalArgumentException("range");
        // The limit of -1 keeps a trailing empty part, so "bytes=5-" splits into "5" and "".
        String[] p = header.substring(6).split("-", -1);
        try {
            long start, end;
            // With size 1000, "bytes=-200" gives 800..999. "bytes=500-" gives 500..999, and
            // "bytes=0-5000" is clipped to 0..999.
            if (p[0].isEmpty()) { long suffix = Long.parseLong(p[1]); if (suffix <= 0) throw new IllegalArgumentException("suffix"); start = Math.max(0L, size - suffix); end = size - 1; }
            else { start = Long.parseLong(p[0]); end = p[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(p[1])); }
            // Rejects a start past the end, such as "bytes=1000-" on size 1000, and a reversed
            // range.
            if (start < 0 || start >= size || end < start) throw new IllegalArgumentException("bounds");
            return new long[] {start, end};
        } catch (NumberFormatException e) { throw new IllegalArgumentException("number", e); }
    }
}
