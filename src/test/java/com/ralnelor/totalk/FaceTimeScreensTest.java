/*
 * Tests the FaceTime call screen and the call-screen test screen, each opened with a stored
 * contact passed as an extra. Camera frames are pushed through the Robolectric camera shadow after
 * the preview surface is announced by hand, and the shown bitmap's size proves the rotation.
 * Finishing is checked for end call, for the end of the video, and for the case where a loaded
 * interstitial delays the finish until it closes. One test reopens each screen without any camera
 * and checks that the camera released the first time is not started again.
 */
package com.ralnelor.totalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.InterstitialAd;
import com.ralnelor.totalk.camera.CameraPreviewFragmentBlockTest;
import com.ralnelor.totalk.contact2.Contact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FaceTime screen and the call-screen test screen, each given a bundled contact. */
public class FaceTimeScreensTest extends AppTestCase {

    /**
     * The contact goes in as a Serializable extra under Contact's class name, which is the key
     * these screens read.
     */
    private <T extends Activity> T open(Class<T> screen, Contact contact) {
        Intent intent = new Intent(app, screen).putExtra(Contact.class.getName(), contact);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Pass null as owner to read a static field, as the tests do for camera.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = CameraPreviewFragmentBlockTest.JpegYuvImage.class)
    public void faceTimePlaysVideoBesideRotatedFrontCameraFramesAndEndCallCloses() throws Exception {
        Contact emma = contactNamed("Emma");
        FaceTimeCallScreenActivity activity = open(FaceTimeCallScreenActivity.class, emma);
        // The screen opens camera id 1, the front camera named in the test.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        VideoView video = activity.findViewById(R.id.videoView);
        // The video is played from a resource URI made of the package name and the contact's raw
        // value.
        assertEquals("android.resource://com.ralnelor.totalk/" + emma.getPrimaryVideo().getRaw(), shadowOf(video).getVideoURIString());

        // Announcing the surface lets the screen start the preview, which the frame callback below
        // needs.
        CameraPreviewFragmentBlockTest.createSurface((SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0));
        Camera camera = (Camera) field(null, FaceTimeCallScreenActivity.class, "camera");
        shadowOf(camera).invokePreviewCallback(CameraPreviewFragmentBlockTest.FRAME);
        Bitmap frame = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewLiveCamera)).getDrawable()).getBitmap();
        // A 640x480 frame is shown as 480x640, turned a quarter turn.
        assertEquals(480, frame.getWidth());
        assertEquals(640, frame.getHeight());

        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faceTimeClosesAtVideoEndOrAfterALoadedInterstitial() throws Exception {
        FaceTimeCallScreenActivity ended = open(FaceTimeCallScreenActivity.class, contactNamed("Jess"));
        // Calls the completion listener directly with a null player, as if the video had ended.
        shadowOf((VideoView) ended.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(ended.isFinishing());

        FaceTimeCallScreenActivity withAd = open(FaceTimeCallScreenActivity.class, contactNamed("Jess"));
        InterstitialAd ad = (InterstitialAd) field(withAd, FaceTimeCallScreenActivity.class, "interstitialAd");
        ad.fill();
        // With a loaded ad, end call shows the ad instead of finishing, and the finish happens
        // only when the ad closes.
        withAd.findViewById(R.id.imageViewEndCall).performClick();
        assertFalse(withAd.isFinishing());
        ad.close();
        assertTrue(withAd.isFinishing());
    }

    @Test
    @Config(shadows = CameraPreviewFragmentBlockTest.DeviceCamera.class)
    public void aScreenOpenedAgainWithoutACameraLeavesTheReleasedOneAlone() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(FaceTimeCallScreenActivity.class, CallScreenTestActivity.class)) {
            // Registers camera 1 so that the first open succeeds under DeviceCamera.
            ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
            Intent intent = new Intent(app, screen).putExtra(Contact.class.getName(), contactNamed("Emma"));
            ActivityController<? extends Activity> first = Robolectric.buildActivity(screen, intent).setup();
            // The camera is kept in a static field, so it is read after the first setup to hold on
            // to the one that destroy releases.
            Camera released = (Camera) field(null, screen, "camera");
            first.destroy();
            // With no camera info left, every later open fails, so the reopened screen has no
            // camera of its own; starting its surface must not start the preview of the released
            // one.
            ShadowCamera.clearCameraInfo();
            Activity again = open(screen, contactNamed("Emma"));
            CameraPreviewFragmentBlockTest.createSurface((SurfaceView) ((FrameLayout) again.findViewById(R.id.camera_preview)).getChildAt(0));
            assertFalse(shadowOf(released).isPreviewing());
        }
    }

    @Test
    public void callScreenTestEndsCallAndSaysComingSoonForCameraAndMic() {
        CallScreenTestActivity activity = open(CallScreenTestActivity.class, contactNamed("Maki"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.findViewById(R.id.imageViewCamera).performClick();
        // Camera and mic both answer with the same toast; the reset between them makes sure the
        // second check sees a new toast.
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.imageViewMic).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.imageViewEndCall).performClick();
        assertTrue(activity.isFinishing());
    }
}
