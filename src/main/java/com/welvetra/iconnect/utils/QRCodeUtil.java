/*
 * Encodes text as a QR code with ZXing and turns the bit matrix into a black-and-white bitmap of
 * the requested square size.
 */
package com.welvetra.iconnect.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QRCodeUtil {

    /** 生成 sizePx x sizePx 的二维码，失败时为 null */
    public static Bitmap createQRCode(String content, int sizePx) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx);
            // One int per pixel in row-major order; size 200 needs 40000 entries.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    // The matrix is indexed (x, y), column first, while the array is stored row by
                    // row.
                    pixels[y * sizePx + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
