package com.welvetra.iconnect.pdfview.subsamplincscaleimageview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * 图片区域解码器接口
 *
 * 持续图片输入流解码特定区域。
 *
 */
public interface ImageRegionDecoder {

	/**
	 * Opens the image at uri and returns a Point; any Exception may be thrown, so callers must
	 * handle failure.
	 */
	Point init(Context context, Uri uri) throws Exception;

	/**
	 * 解码并返回作为参数传递的矩形内的图像区域。
	 * @param rect 挑选要解码的区域矩形和源图像的尺寸。
	 * @param sampleSize 为了节省内存，只读图像的一部分，例如 sampleSize = 4 返回图像1/4的大小。
	 * @return 解码位图。
	 */
	Bitmap decodeRegion(Rect rect, int sampleSize);

	boolean isReady();

	void recycle();
}
