package com.github.chrisbanes.photoview;

import android.graphics.RectF;

/**
 * Stand-in for PhotoView's matrix listener (the package is not served here; io.getstream.photoview does the work).
 */
public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
