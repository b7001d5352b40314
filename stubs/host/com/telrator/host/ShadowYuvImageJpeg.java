/*
 * Reads every image as NV21 with rows of exactly its width, and unlike the platform it neither
 * checks that the rectangle lies inside the image nor evens its edges to match the chroma.
 */
package com.telrator.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Host stand-in for YuvImage.compressToJpeg, which the Robolectric host does not implement: converts the NV21
 * pixels of the rectangle to ARGB and compresses them as a JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int frameSize = width * realYuvImage.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * width + x] & 0xff;
                int chroma = frameSize + (y / 2) * width + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
