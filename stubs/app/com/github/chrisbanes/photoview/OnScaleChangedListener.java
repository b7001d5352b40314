package com.github.chrisbanes.photoview;

/**
 * Stand-in for PhotoView's scale listener (the package is not served here; io.getstream.photoview does the work).
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
