/*
 * Returns the shared Universal Image Loader singleton, which must have been initialized before any
 * image call.
 */
package com.quavitor.findtranslator.utils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片加载入口：返回已在 App 中初始化的 Universal Image Loader。
 */
public class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    public static ImageLoader getInstance() {
        return ImageLoader.getInstance();
    }
}
