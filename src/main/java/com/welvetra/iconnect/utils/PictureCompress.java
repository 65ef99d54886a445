/*
 * Decodes an image file at reduced size and writes it back out as JPEG at quality 90.
 */
package com.welvetra.iconnect.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public final class PictureCompress {

    /** 按 inSampleSize 缩小解码 srcPath，存为 JPEG 到 dstPath */
    public static void compress(int inSampleSize, String srcPath, String dstPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 4 gives a quarter of the width and height; the decoder rounds values that are not powers
        // of 2 down to one.
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        // A missing or undecodable source file gives null, and then no output file is written.
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
