/*
 * Decodes images in two passes: a bounds-only pass fills outWidth and outHeight,
 * calculateInSampleSize picks a power-of-two step from them, and the real decode keeps one pixel
 * per step in each direction. The file and byte variants differ only in their BitmapFactory
 * source.
 */
package com.veldetor.tako.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按目标尺寸采样解码图片, 避免把大图原样读进内存。
 */
public class ImageResizer {

    /**
     * 解码文件, 结果不小于 width x height (原图更小时按原图); 文件无法解码时返回 null。
     * cache 只为与调用方的写法一致而接收, 这里不使用。
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height,
                                                     ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No pixels are allocated in this pass; the decode only fills the size fields.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 同 decodeSampledBitmapFromFile, 数据为内存中的原始字节 */
    protected static Bitmap decodeSampledBitmapFromBytes(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** 最大的 2 的幂采样率, 使采样后的宽高仍不小于 width x height */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        // Comparing halves stops the loop before the next step would fall below the target; e.g.
        // 2000 x 1500 for 300 x 300: halves 1000 and 750 pass at 1 and 2, 250 is below 300 at 4,
        // so 4 is returned and the result is 500 x 375.
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        int sampleSize = 1;
        // Math.max keeps a zero or negative target from making the test always true; undecodable
        // data leaves outWidth at -1, so the halves are 0 and 1 is returned.
        while (halfWidth / sampleSize >= Math.max(width, 1)
                && halfHeight / sampleSize >= Math.max(height, 1)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
