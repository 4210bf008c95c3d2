/*
 * Shows a live camera feed twice: once in a surface view that takes the raw camera preview, and
 * once in an image view redrawn from preview frames. The surface view starts the preview once its
 * surface exists and routes each frame to displayPreviewFrame, which throttles, converts and
 * rotates it. The camera sits in a static field shared by every instance, so subclasses open it
 * and build the surface, and releaseCamera, also run on destroy, tears both down.
 */
package com.ralnelor.totalk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraPreviewBaseFragment extends Fragment {
    /**
     * Static, so one camera is held for all instances of this class and its subclasses, and
     * releasing it from any instance releases it for all.
     */
    protected static Camera sharedCamera;
    protected PreviewSurfaceView previewSurface;
    protected ImageView liveImageView;
    protected FrameLayout previewContainer;
    /**
     * Set by the PreviewSurfaceView constructor and installed on the camera when the surface is
     * created.
     */
    private Camera.PreviewCallback previewCallback;
    long lastFrameTime;
    /**
     * Minimum gap between drawn frames; at 120 ms, at most about eight frames per second reach the
     * image view.
     */
    long frameIntervalMs = 120;
    /**
     * Set to 180 in onCreate and replaced by the camera's preview size on each drawn frame.
     */
    int previewWidth, previewHeight;

    public CameraPreviewBaseFragment() {
    }

    @Override
    public void onDestroy() {
        // Any exception from tearing down the camera is logged, so the fragment still reaches
        // super.onDestroy.
        try {
            this.releaseCamera();
        } catch (Exception e) {
           Logger.error("FAKETIME", "Fake time destroy");
        }
        Logger.debug("FAKETIME","onDestroy");
        super.onDestroy();

    }

    void displayPreviewFrame(byte[] data, Camera camera) {
        // lastFrameTime starts at 0, so the first frame is always drawn; after a frame at 1000 ms,
        // one at 1100 is skipped (100 is not over 120) and one at 1121 is drawn.
        if ((System.currentTimeMillis() - lastFrameTime) > frameIntervalMs) {
            Camera.Parameters parameters = camera.getParameters();
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;
            // The NV21 frame is compressed to a JPEG of the whole preview at quality 80, then
            // decoded into a Bitmap that can be rotated.
            YuvImage image = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);

            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
            image.compressToJpeg(rect, 80, baos);
            byte[] jdata = baos.toByteArray();
            Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
            // rotation
            int rotation = 0;
            // Maps the display rotation to the angle the frame is turned by: ROTATION_0 gives 270
            // degrees, ROTATION_90 gives 0, ROTATION_180 gives 90 and ROTATION_270 gives 180; any
            // other value leaves 0.
            switch (getActivity().getWindowManager().getDefaultDisplay()
                    .getRotation()) {
                case Surface.ROTATION_0:
                    rotation = 270;
                    break;
                case Surface.ROTATION_90:
                    rotation = 0;
                    break;
                case Surface.ROTATION_180:
                    rotation = 90;
                    break;
                case Surface.ROTATION_270:
                    rotation = 180;
                    break;
            }
            Logger.debug("CAMERA---", "rotation=" + rotation);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // For 90 or 270 degrees the width and height swap, so a 640 by 480 frame comes out 480
            // by 640.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, previewWidth, previewHeight, matrix, true);
            liveImageView.setImageBitmap(rotatedBitmap);
            // The timestamp is taken after the frame is drawn, so the time spent converting counts
            // toward the interval.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewWidth = 180;
        previewHeight = 180;
    }

    public void releaseCamera() {
        try {
            // If the container was never set, the exception is caught and logged, and the camera
            // is still released.
            previewContainer.removeView(previewSurface);
        } catch (Exception e) {
            Logger.error("FAKETIME", "Fake time destroy");
        }
        if (sharedCamera != null) {
            // The callback is cleared before the camera is stopped and released, so no frame
            // reaches a released camera; setting the field to null makes a second call do nothing.
            sharedCamera.setPreviewCallback(null);
            sharedCamera.stopPreview();
            sharedCamera.release();        // release the camera for other applications
            sharedCamera = null;
        }
    }

    /**
     * Hosts the camera preview; the camera is fixed at construction and may be null, in which case
     * each surface callback leaves it alone.
     */
    public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private Camera camera;

        @SuppressWarnings("deprecation")
        public PreviewSurfaceView(Context context, Camera camera) {
            super(context);
            this.camera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder = getHolder();
            holder.addCallback(this);

            // Written to the outer fragment's field, so each newer surface view replaces the
            // callback that surfaceCreated installs.
            previewCallback = new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    displayPreviewFrame(data, camera);
                }
            };
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Logger.debug("FAKETIME", "surfaceChanged");

            if (this.holder.getSurface() == null | camera == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }


            // start preview with new settings
            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();

                // Installs a new forwarding callback instead of the shared field; both send frames
                // to displayPreviewFrame.
                camera.setPreviewCallback(new Camera.PreviewCallback() {

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        displayPreviewFrame(data, camera);
                    }
                });

            } catch (Exception e) {
                Logger.debug("FAKETIME", "Error starting camera preview: " + e.getMessage());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("FAKETIME", "surfaceCreated");
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            if (camera == null) {
                return;
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            } catch (IOException e) {
                Logger.debug("FAKETIME", "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug("FAKETIME", "surfaceDestroyed");
            if (camera != null) {
                // Only the frame callback is removed here; stopping and releasing the camera are
                // left to releaseCamera.
                camera.setPreviewCallback(null);
            }
        }
    }
}
