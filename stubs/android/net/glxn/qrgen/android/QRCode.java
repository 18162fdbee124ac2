/*
 * Stand-in for the QRGen library (android module), for running where the library is not served.
 * Written from the app's callers (BarcodeFragment); only what they use. The encoding itself is
 * done by zxing core.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Builds a QR code image for a text: black modules on white, with zxing's quiet zone around them.
 */
public class QRCode {

    /**
     * Width and height asked of zxing. A text too long to fit gives a larger image.
     */
    private static final int DEFAULT_SIZE = 250;

    private final String text;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    /**
     * @throws IllegalArgumentException if the text is empty or too long for a QR code
     */
    public Bitmap bitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Text outside ISO-8859-1 (zxing's default) must survive, so UTF-8 is declared.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, DEFAULT_SIZE, DEFAULT_SIZE, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode the text as a QR code", e);
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
