/*
 * Shows a PDF file as a vertical column of page images inside a scroll view. Callers set the path
 * with fromFile, which returns this so it can be chained, and then call show. show renders every
 * page at once on the calling thread and replaces any pages shown before.
 */
package com.welvetra.iconnect.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;

/**
 * PDF 文件的每一页画成图片，从上到下排列：pdfView.fromFile(path).show()
 */
public class PDFView extends ScrollView {

    /**
     * The only direct child of the ScrollView; it holds one ImageView per rendered page, in page
     * order.
     */
    private final LinearLayout pages;
    private String path;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages);
    }

    public PDFView fromFile(String path) {
        this.path = path;
        return this;
    }

    public void show() {
        // Clearing first makes a second show replace the pages instead of adding a second copy
        // below them.
        pages.removeAllViews();
        int width = getResources().getDisplayMetrics().widthPixels;
        try {
            // the renderer closes the file descriptor
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio at full screen width, using integer
                // division. For example, width 1080 and a 612 x 792 page give 1080 * 792 / 612 =
                // 1397 pixels.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // Pages with no background of their own would otherwise render onto a transparent
                // bitmap; white gives them a paper look.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView imageView = new ImageView(getContext());
                imageView.setAdjustViewBounds(true);
                imageView.setImageBitmap(bitmap);
                pages.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            renderer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
