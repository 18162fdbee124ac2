/*
 * A Robolectric shadow for PdfRenderer and its Page that reads the PDF bytes in plain Java. The
 * constructor reads the whole file from the descriptor, counts page objects and takes the size of
 * the first MediaBox. openPage builds a real Page through its constructor and copies that size
 * onto the page's shadow, so every page reports the same size. Rendering only fills the bitmap
 * white.
 */
package net.selrezo.evocall;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's PDF engine, which Robolectric lacks (PdfRenderer reaches into native code): reads
 * the page count and page size of a PDF, and renders each page as a blank white page.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * The negative lookahead keeps the /Type/Pages tree node out of the count. TestBackend.pdf()
     * holds one of each, which gives a count of 1.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    /**
     * Captures the third and fourth numbers, the upper-right corner, as width and height. This
     * matches the page size when the lower-left corner is 0 0; for [0 0 200 300] the page is 200
     * by 300.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)");

    @RealObject
    private PdfRenderer realRenderer;
    private int pageCount;
    /**
     * Sizes used when no MediaBox matches.
     */
    private int width = 612;
    private int height = 792;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
        }
        // ISO-8859-1 maps each byte to one char, so binary streams survive and the regexes can
        // scan the whole file.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // Input without the %PDF header is rejected before any counting.
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF document");
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            pageCount++;
        }
        Matcher box = MEDIA_BOX.matcher(text);
        // Only the first MediaBox is used, and the cast drops any decimals.
        if (box.find()) {
            width = (int) Double.parseDouble(box.group(1));
            height = (int) Double.parseDouble(box.group(2));
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indexes run from 0 to pageCount - 1; with no pages, every index throws.
        if (index < 0 || index >= pageCount) {
            throw new IllegalArgumentException("no page " + index);
        }
        // Page's constructor is not public, so it is called reflectively; the call runs
        // ShadowPage's empty constructor.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, realRenderer),
                ReflectionHelpers.ClassParameter.from(int.class, index));
        // The shadow constructor receives no size, so the size is set on the extracted shadow
        // afterwards.
        ShadowPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
        shadow.width = width;
        shadow.height = height;
        return page;
    }

    @Implementation
    protected void close() {
    }

    /** a page of the shadowed document */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Clip, transform and render mode are ignored; the whole bitmap turns white.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
