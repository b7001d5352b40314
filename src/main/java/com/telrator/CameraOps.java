/*
 * Opens a camera through the camera2 CameraManager and keeps the opened CameraDevice so that
 * capture requests can be built on it. openCamera hands the shared state callback to the manager,
 * and the answer comes later on the handler given at construction. When the device opens, the
 * callback stores it and tells the ready listener, so createCaptureRequest may be called only
 * after onCameraReady. On a disconnect or an error the callback closes the device and clears the
 * stored reference. Errors also reach the ErrorDisplayer as a dialog.
 */
package com.telrator;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

/**
 * Opens a camera2 device and builds capture requests on it. The listener hears when the camera is open, and
 * errors go to the ErrorDisplayer.
 */
public class CameraOps {

    /**
     * Callers supply both the text for an access failure and the way to show it; every failure
     * here passes getErrorString's result straight to showErrorDialog.
     */
    public interface ErrorDisplayer {
        void showErrorDialog(String errorMessage);

        String getErrorString(CameraAccessException e);
    }

    public interface CameraReadyListener {
        void onCameraReady();
    }

    private final CameraManager mCameraManager;
    private final ErrorDisplayer mErrorDisplayer;
    private final CameraReadyListener mReadyListener;
    /**
     * The camera callbacks run on this handler, so onCameraReady is also called on its thread.
     */
    private final Handler mReadyHandler;
    /**
     * Null until onOpened sets it; cleared again on a disconnect or an error.
     */
    private CameraDevice mCameraDevice;

    public CameraOps(CameraManager manager, ErrorDisplayer errorDisplayer, CameraReadyListener readyListener, Handler readyHandler) {
        mCameraManager = manager;
        mErrorDisplayer = errorDisplayer;
        mReadyListener = readyListener;
        mReadyHandler = readyHandler;
    }

    public void openCamera(String cameraId) {
        try {
            // Opening is asynchronous: the device arrives later through mCameraDeviceListener, not
            // as a return value.
            mCameraManager.openCamera(cameraId, mCameraDeviceListener, mReadyHandler);
        } catch (CameraAccessException e) {
            // When opening cannot even start, a dialog is shown and no ready call follows.
            mErrorDisplayer.showErrorDialog(mErrorDisplayer.getErrorString(e));
        }
    }

    /**
     * Precondition: the camera must have opened first, since mCameraDevice is null until onOpened.
     */
    public CaptureRequest.Builder createCaptureRequest(int template) throws CameraAccessException {
        return mCameraDevice.createCaptureRequest(template);
    }

    private final CameraDevice.StateCallback mCameraDeviceListener = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            mReadyListener.onCameraReady();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed before the reference is dropped, so the camera is released and
            // not just forgotten.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
            // The int error code is not passed on; every device error is reported as a generic
            // CAMERA_ERROR access exception.
            mErrorDisplayer.showErrorDialog(mErrorDisplayer.getErrorString(new CameraAccessException(CameraAccessException.CAMERA_ERROR)));
        }
    };
}
