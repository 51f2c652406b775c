/*
 * Shrinks images in two ways. Decoding samples the dimensions down by powers of two until both
 * sides fit 800 px. Encoding lowers JPEG quality in steps of 10 toward 200 KB. comp and getimage
 * do a bounds-only decode, feed the size to sampleSize, then decode the pixels. compBmp2Byte calls
 * compress repeatedly.
 */
package com.quavitor.findtranslator.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片压缩工具：按尺寸采样并按质量压缩，用于证书图片上传。
 */
public class BitmapUtils {
    /** 采样后的最大宽高（像素） */
    private static final int MAX_WIDTH = 800;
    private static final int MAX_HEIGHT = 800;
    /** 上传数据的目标大小（字节） */
    private static final int MAX_BYTES = 200 * 1024;

    private BitmapUtils() {
    }

    /** 把内存中的图片按尺寸采样压缩 */
    public static Bitmap comp(Bitmap image) {
        // Re-encodes the bitmap to JPEG at full quality so it can be decoded again with a sample
        // size; any alpha is lost here.
        byte[] data = compress(image, 100);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        // A 3000x2000 image gets 4: 3000/2 is 1500, 3000/4 is 750, and 2000/4 is 500, so it
        // decodes at 750x500.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** 按尺寸采样读取图片文件 */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass decode as comp, reading the file twice.
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /** 逐步降低质量直到不超过目标大小；没有图片时返回空数组 */
    public static byte[] compBmp2Byte(Bitmap image) {
        if (image == null) {
            return new byte[0];
        }
        int quality = 100;
        byte[] data = compress(image, quality);
        // Quality stops at 10 even if the data is still over MAX_BYTES, so the result can exceed
        // the target after at most ten compress calls.
        while (data.length > MAX_BYTES && quality > 10) {
            quality -= 10;
            data = compress(image, quality);
        }
        return data;
    }

    private static byte[] compress(Bitmap image, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static int sampleSize(int width, int height) {
        int size = 1;
        // Integer division: 1600 px gives 1600/2 = 800, which is not over the limit, so size 2;
        // zero or negative sizes keep 1.
        while (width / size > MAX_WIDTH || height / size > MAX_HEIGHT) {
            size *= 2;
        }
        return size;
    }
}
