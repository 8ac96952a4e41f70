/*
 * Decodes barcodes and QR codes from raw 8-bit grayscale frames with a single ZXing reader. The
 * constructor fixes the accepted formats and the extra-effort hint once. Each decode call wraps
 * the frame in GraySource, binarizes it, and returns the result only when ScannerPolicy.validText
 * accepts its text.
 */
package com.valnorix.shop;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public final class BarcodeDecoder {
    /**
     * The reader holds state between calls, so decode is synchronized and resets it after every
     * attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.ITF, BarcodeFormat.DATA_MATRIX)); hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE); reader.setHints(hints);
    }
    public synchronized Result decode(byte[] data, int width, int height) {
        // The frame must hold width*height bytes; the product is taken as a long so it cannot
        // overflow. A 640x480 frame needs at least 307200 bytes. A failed read gives null, as does
        // a rejected text.
        if (width < 1 || height < 1 || (long) width * height > data.length) return null; LuminanceSource source = new GraySource(data, width, height); try { Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))); return ScannerPolicy.validText(r.getText()) ? r : null; } catch (ReaderException e) { return null; } finally { reader.reset(); }
    }
    private static final class GraySource extends LuminanceSource {
        private final byte[] data;
        GraySource(byte[] data, int width, int height) { super(width, height); this.data = data; }
        /**
         * Reuses the caller's row array when it is long enough. Row y starts at offset y*width.
         */
        @Override public byte[] getRow(int y, byte[] row) { if (row == null || row.length < getWidth()) row = new byte[getWidth()]; System.arraycopy(data, y * getWidth(), row, 0, getWidth()); return row; }
        @Override public byte[] getMatrix() { return data; }
        /**
         * Pixel (x,y) moves to column y of row w-1-x, and width and height swap. For w=3, h=2,
         * pixel (0,0) lands at index 2*2+0=4.
         */
        @Override public LuminanceSource rotateCounterClockwise() { int w = getWidth(), h = getHeight(); byte[] out = new byte[w * h]; for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[(w - 1 - x) * h + y] = data[y * w + x]; return new GraySource(out, h, w); }
        @Override public boolean isRotateSupported() { return true; }
    }
}
