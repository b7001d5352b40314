/*
 * Applies a relative zoom change to a legacy Camera and returns the new zoom step rounded to the
 * nearest ten, or 0 when the camera has no zoom.
 */
package com.telrator;

import android.hardware.Camera;

public class CameraFunctions {

    public static int ChangeZoomPercent(int Percent, Camera mCamera) 
    {
        Camera.Parameters params = mCamera.getParameters();
        int currentzoom = 0;
        if (params.isZoomSupported()) {
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            params.getZoomRatios(); // = 100 * zoom factor.
            // Percent is taken as a share of the full zoom range and added to the current step.
            // For example, with maxZoom 60, zoom 30 and Percent 10, the result is 30 + 6 = 36,
            // which is clamped to 0..maxZoom below.
            int requestedzoom = Math.round(zoom + Percent*maxZoom/100f);
            if (requestedzoom < 0) {
                requestedzoom = 0;
            }
            if (requestedzoom > maxZoom) {
                requestedzoom = maxZoom;
            }
            params.setZoom( requestedzoom );
            mCamera.setParameters(params);
            // The returned step, not the ratio, is rounded to tens, so a step of 36 gives
            // round(3.6) * 10 = 40.
            currentzoom = Math.round(requestedzoom/10f)*10;
        }
        return currentzoom;
    }

}
