/*
 * Renders each page of the PDF at the given path into a screen-wide bitmap and stacks the bitmaps
 * as image views in a vertical container. If the file or the renderer can't be opened, it logs the
 * error and shows a toast instead.
 */
package net.selrezo.evocall;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a local PDF file (extra pdf_file_param, an absolute path) one below the
 * other.
 */
public class PDFPreviewActivity extends PreviewActivity {

    private static final String TAG = PDFPreviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calling super first lets PreviewActivity hand this instance to a waiting chat callback.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_preview);
        LinearLayout pages = findViewById(R.id.ll_pages);
        File file = new File(getIntent().getStringExtra("pdf_file_param"));
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Keeps the page's aspect ratio. A 612 by 792 page on a 1080-pixel-wide screen
                    // gets 1080*792/612 = 1397 pixels of height, because integer division drops
                    // the fraction.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Rendering leaves unpainted areas transparent, so the bitmap is filled with
                    // white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "exception occurred", e);
            Toast.makeText(this, R.string.msg_error_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
