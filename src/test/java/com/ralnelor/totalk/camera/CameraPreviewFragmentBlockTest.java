/*
 * Tests the camera preview fragment in a plain FragmentActivity, and provides the camera helpers
 * used by the screen tests. JpegYuvImage lets frames be encoded, DeviceCamera makes opening fail
 * when no camera is registered, FRAME is a preview frame, and createSurface stands in for the
 * system announcing a surface. The first test follows a frame through to the ImageView, then
 * changes the display rotation and checks that a new frame is drawn differently only after a wait.
 * It ends by checking that destroy releases the camera. The second test checks that a failed open
 * leaves no shared camera and does not break surface creation or destroy.
 */
package com.ralnelor.totalk.camera;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.ralnelor.totalk.AppTestCase;
import com.ralnelor.totalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera preview fragment in a plain FragmentActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraPreviewFragmentBlockTest.JpegYuvImage.class)
public class CameraPreviewFragmentBlockTest extends AppTestCase {

    /** Robolectric has no JPEG encoder for camera frames: this one encodes the frame's luma as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage image;

        /**
         * Reads only the Y plane, row by row, at (rect.top + y) * width + rect.left + x; for x =
         * 2, y = 1 in a 640-wide frame with the rect at 0,0 that is 642. The mask with 0xff turns
         * the signed byte into 0..255, and the result is whatever Bitmap.compress returns.
         */
        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] data = image.getYuvData();
            int[] pixels = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    int luma = data[(rect.top + y) * image.getWidth() + rect.left + x] & 0xff;
                    pixels[y * rect.width() + x] = Color.rgb(luma, luma, luma);
                }
            }
            return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /**
     * As on a device, a camera opens only where the device has one (ShadowCamera.addCameraInfo);
     * an open that has failed 20 times (5 s of 250 ms retries on the main thread) ends the test.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so it counts failures across calls and tests; each test that uses it resets it
         * first.
         */
        static int failedOpens;

        @Implementation
        protected static Camera open(int cameraId) {
            // If at least one camera info is registered, the open is left to ShadowCamera.
            if (getNumberOfCameras() > 0) return ShadowCamera.open(cameraId);
            // The 20th failure throws AssertionError, an Error, so a catch of RuntimeException or
            // Exception does not hide it.
            if (++failedOpens >= 20) throw new AssertionError("Camera.open retried for 5 s on the main thread");
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A 640x480 NV21 preview frame. */
    public static final byte[] FRAME = new byte[640 * 480 * 3 / 2];

    /** Tells the preview's surface callbacks that the surface exists, as the system does. */
    public static void createSurface(SurfaceView preview) {
        // Calls surfaceCreated on every callback registered on the preview's fake holder, passing
        // the preview's own holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    @Test
    public void showsRotatedFrontCameraFramesAndReleasesTheCameraOnDestroy() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CameraPreviewFragmentBlock fragment = new CameraPreviewFragmentBlock();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The opened camera is kept in the static sharedCamera of CameraPreviewBaseFragment.
        Camera camera = CameraPreviewBaseFragment.sharedCamera;
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        createSurface(fragment.previewSurface);
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(FRAME);
        ImageView live = fragment.getView().findViewById(R.id.imageViewLiveCamera);
        Bitmap frame = ((BitmapDrawable) live.getDrawable()).getBitmap();
        assertEquals(480, frame.getWidth());
        // A 640x480 frame is shown as 480x640.
        assertEquals(640, frame.getHeight());

        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(camera).invokePreviewCallback(FRAME);
        // Right after the display turns to 90 degrees, a new frame still shows the same bitmap
        // object.
        assertSame(frame, ((BitmapDrawable) live.getDrawable()).getBitmap());
        Thread.sleep(130);
        shadowOf(camera).invokePreviewCallback(FRAME);
        // After a 130 ms wait, the next frame is drawn 640 wide, so it is no longer turned.
        assertEquals(640, ((BitmapDrawable) live.getDrawable()).getBitmap().getWidth());

        controller.destroy();
        // Destroying the activity releases the shared camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void showsNoPreviewWhenTheFrontCameraCannotBeOpened() {
        // Resets the static counter, which would otherwise carry over from earlier opens.
        DeviceCamera.failedOpens = 0;
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        CameraPreviewFragmentBlock fragment = new CameraPreviewFragmentBlock();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // No camera is registered, so the open fails and sharedCamera stays null; the surface
        // callback and destroy below must then run without throwing.
        assertNull(CameraPreviewBaseFragment.sharedCamera);
        createSurface(fragment.previewSurface);
        controller.destroy();
    }
}
