/*
 * Hands out the shared Universal Image Loader, configuring it on the first request with memory and
 * disk caching as the default display options.
 */
package com.peltevo.yaobao.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载，首次使用时配置 ImageLoader（内存和磁盘缓存）
 */
public class ImgLoaderUtil {
	private static ImgLoaderUtil mImgLoaderUtil;

	/**
	 * The context argument is not used here, and the same instance is returned every time.
	 */
	public static ImgLoaderUtil getInstance(Context context) {
		if (mImgLoaderUtil == null) {
			mImgLoaderUtil = new ImgLoaderUtil();
		}
		return mImgLoaderUtil;
	}

	public ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so the configuration is built only while
		// isInited is false, and later calls keep whatever the first call set.
		if (!imageLoader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			// The application context keeps the loader from referring to the caller's context,
			// which may be a short-lived activity.
			imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).build());
		}
		return imageLoader;
	}
}
