package com.ralnelor.totalk.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnelor.totalk.R;

public class CameraPreviewFragmentBlock extends CameraPreviewBaseFragment {
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public CameraPreviewFragmentBlock() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opened before the surface view is built because PreviewSurfaceView keeps this instance.
        // The static field lets the base fragment's releaseCamera free it on destroy.
        CameraPreviewBaseFragment.sharedCamera = openCamera();
        View rootView = inflater.inflate(R.layout.fragment_camera_preview_ft, container, false);
        liveImageView = (ImageView) rootView.findViewById(R.id.imageViewLiveCamera);

        previewContainer = (FrameLayout) rootView.findViewById(R.id.camera_preview);
        previewSurface = new PreviewSurfaceView(getActivity(), CameraPreviewBaseFragment.sharedCamera);

        previewContainer.addView(previewSurface);

        return rootView;
    }

    /**
     * Swaps the front and back cameras: the one in use is released and the other one previews
     * in a new surface.
     */
    public void switchCamera() {
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        CameraPreviewBaseFragment.sharedCamera = openCamera();
        previewSurface = new PreviewSurfaceView(getActivity(), CameraPreviewBaseFragment.sharedCamera);
        previewContainer.addView(previewSurface);
    }

    public Camera openCamera() {
        Camera c = null;
        // Retries every 250 ms, at most 4 times (about a second on the calling thread), and then
        // returns null: the preview stays without a camera.
        for (int tries = 0; c == null && tries < 4; tries++) {
            try {
                c = Camera.open(cameraId); // attempt to get a Camera instance
                Camera.Parameters params = c.getParameters();
                // Rotates only the on-screen preview 90 degrees clockwise; the bytes passed to
                // preview callbacks are not rotated.
                c.setDisplayOrientation(90);
                c.setParameters(params);
            } catch (Exception e) {
                // Camera is not available (in use or does not exist)
                // try to call camera for every 250 ms
                try {
                    Thread.sleep(250);
                } catch (Exception et) {

                }
            }
        }
        return c;
    }
}
