/*
 * Stand-in for the platform's PDF engine (pdfium, behind android.graphics.pdf.PdfRenderer), which Robolectric
 * does not have: a Robolectric shadow of PdfRenderer and its Page that reads the file with PDFBox and draws each
 * page into the caller's bitmap. Only what PDFView calls: open, getPageCount, openPage, the page size in points,
 * render(bitmap, null, null, mode) (the page fills the bitmap) and close. Registered in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    @RealObject
    private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // the descriptor stays the caller's until close(), as with the real renderer
        doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        private PDDocument doc;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.doc = ((PdfRendererShadow) Shadow.extract(renderer)).doc;
            this.index = index;
        }

        private PDRectangle box() {
            return doc.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        /** Draws the page over what the bitmap holds, scaled to fill it. */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = page.createGraphics();
            g.setBackground(new Color(0, true)); // PDFBox clears to it first: keep the page's empty parts clear
            g.scale(w / box().getWidth(), h / box().getHeight());
            try {
                new PDFRenderer(doc).renderPageToGraphics(index, g);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                g.dispose();
            }
            int[] px = new int[w * h];
            bitmap.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            Graphics2D over = img.createGraphics();
            over.drawImage(page, 0, 0, null);
            over.dispose();
            img.getRGB(0, 0, w, h, px, 0, w);
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
