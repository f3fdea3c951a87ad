/*
 * Shows the camera's live image on a SurfaceView by acting as its own holder callback. It binds
 * the camera to the surface and starts the preview when the surface is created. When the surface
 * changes, it stops the preview and repeats the creation steps. It leaves the camera untouched
 * when the surface goes. Camera failures in these callbacks are swallowed, so a released camera
 * never throws out of the view.
 */
package com.branezo.droidtimelapsepro;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live camera preview. onResume adds it to camera_preview, and prepareRecorder hands its surface
 * to the MediaRecorder. The preview starts once the surface exists and restarts when it changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Follow the surface's life
        getHolder().addCallback(this);
    }

    // Show the camera on the new surface
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // Camera already released
        }
    }

    // Restart the preview on the changed surface
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A change with no surface behind it leaves nothing to bind the preview to.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // Any failure to stop is ignored, so the rebind and restart below still run.
            camera.stopPreview();
        } catch (Exception e) {
            // Preview not started
        }
        // Reuses the creation path, so a changed surface gets the same bind-then-start order as a
        // new one.
        surfaceCreated(holder);
    }

    // MainActivity releases the camera itself
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
