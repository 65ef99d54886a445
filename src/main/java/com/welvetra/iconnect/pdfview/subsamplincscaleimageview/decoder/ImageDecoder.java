package com.welvetra.iconnect.pdfview.subsamplincscaleimageview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 图片全屏解码器接口
 *
 * 将一个完整的图片文件解码到内存，渲染到屏幕。
 */
public interface ImageDecoder {

	/**
	 * 解码指定Uri的图片并返回位图。
	 */
	Bitmap decode(Context context, Uri uri) throws Exception;
}
