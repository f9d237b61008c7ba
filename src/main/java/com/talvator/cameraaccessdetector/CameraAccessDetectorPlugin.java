package com.talvator.cameraaccessdetector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin which detects whether a camera is available.
 */
public class CameraAccessDetectorPlugin extends CordovaPlugin {

    /**
     * Shared by the worker runnables that execute requests on the Cordova thread pool.
     */
    private static final Logger Logger = LoggerFactory.getLogger(CameraAccessDetectorPlugin.class);

    /**
     * Every action is accepted and true is returned at once. Only "detectCameraAccess" sends a
     * result; any other action is logged and gets no callback.
     */
    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // Guard: Schedule the action for execution.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                CameraAccessDetectorPlugin.Logger.debug("Processing queued plugin request with action '{}'.", action);

                if (action.equals("detectCameraAccess")) {
                    detectCameraAccess(callbackContext);
                }
            }
        });

        // Return true to indicate the action was valid and will be executed.
        return true;
    }

    private void detectCameraAccess(CallbackContext callbackContext) {
        // The result is true only when at least one camera exists and some installed activity can
        // handle an image capture intent.
        PackageManager packageManager = cordova.getActivity().getPackageManager();

        boolean isAvailable = false;

        // Check for camera availability and whether an application can receive the image capture intent.
        if (hasCameras()) {
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (imageCaptureIntent.resolveActivity(packageManager) != null) {
                isAvailable = true;
            }
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, isAvailable);
        callbackContext.sendPluginResult(result);
    }

    /**
     * CameraManager needs API 21 (Lollipop), so this suppression assumes the app never runs below
     * that level.
     */
    @SuppressLint("NewApi")
    private boolean hasCameras() {
        boolean hasCamera = false;

        // Grab the camera manager.
        CameraManager cameraManager = (CameraManager)cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);

        try {
            // If the device does not have a camera, there will be no camera indexes.
            if (cameraManager.getCameraIdList().length > 0) {
                hasCamera = true;
            }
        } catch (CameraAccessException e) {
            // An access failure is treated as having no camera, so the plugin reports false
            // instead of an error.
            Logger.debug("An error occurred while determining the number of available cameras (maybe the device does not have any). See the exception for details.", e);
            return false;
        }

        return hasCamera;
    }
}
