/*
 * Plays a contact's video full screen as a simulated video call, shows the front camera's live
 * image in a small image view, and closes through an interstitial ad. onCreate opens the shared
 * static camera and wraps it in the inner CameraPreview. That view attaches the preview to its
 * surface and routes each preview frame to processPreviewFrame, which turns throttled NV21 frames
 * into rotated bitmaps. setupVideo picks the video URI from the contact's source, may adjust the
 * video layout after recreation, and resumes from the saved "seek" position. Ending the call, by
 * button or by video completion, goes through showInterstitialAd, and onDestroy detaches the
 * preview and releases the camera.
 */
package com.ralnelor.totalk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnelor.totalk.contact2.Contact;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Serves as click listener for the three call buttons and as completion listener for the video, so
 * both ways of ending the call reach showInterstitialAd.
 */
public class FaceTimeCallScreenActivity extends Activity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener {
    /**
     * Static, so every instance shares one Camera handle. openCamera overwrites it, and onDestroy
     * stops and releases whatever it holds and clears it.
     */
    private static Camera camera;
    private VideoView videoView;
    private Contact callInfo;
    private CameraPreview preview;
    private FrameLayout cameraContainer;
    /**
     * Starts true, and each tap release on the video flips it: true selects the layout aligned to
     * all four parent edges, false the layout that is only centred.
     */
    private boolean videoExpanded = true;
    private InterstitialAd interstitialAd;
    /**
     * Set true when the interstitial fails to load and false when it loads.
     */
    boolean adFailed;
    private ImageView liveCameraView;
    /**
     * Created by the CameraPreview constructor and attached in surfaceCreated; it forwards each
     * frame to processPreviewFrame.
     */
    private Camera.PreviewCallback previewCallback;
    /**
     * onCreate seeds both with 180, and each converted frame overwrites them with the camera's
     * current preview size before decoding.
     */
    int previewWidth, previewHeight;
    /**
     * lastFrameTime is the end time of the last converted frame, 0 at first, so the first frame
     * always passes; 120 ms between conversions allows about eight frames a second.
     */
    long lastFrameTime, frameIntervalMs = 120L;

    /**
     * Shows the ad only if it has loaded and the application's shouldShowInterstitialAds agrees,
     * and then the activity stays open until onAdClosed finishes it. In every other case the
     * activity finishes at once.
     */
    public void showInterstitialAd() {
        Logger.debug("FAKETIME:AD", "displayInterstitial...");
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            MainApplication app = (MainApplication) getApplicationContext();
            app.getAdCount();
            if (app.shouldShowInterstitialAds()) {
                interstitialAd.show();
                return;
            }
        }
        finish();
    }

    /**
     * User and drm contacts play the file path of their primary video, and asset contacts play a
     * raw resource. On API 17 and above, the video's rotation metadata and the display rotation
     * may replace the video's layout params, but only when restoring saved state. Playback then
     * seeks to any saved position, starts, and reports completion to this activity.
     */
    void setupVideo(Bundle savedInstanceState) {
        Uri uri = null;
        switch (callInfo.getSource()) {
            case user:
            case drm:
                uri = Uri.parse(callInfo.getPrimaryVideo().getFilePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // Reads the metadata from the same URI that will be played.
                    retriever.setDataSource(this, uri);
                    Display display = getWindowManager().getDefaultDisplay();
                    int deviceRotation = display.getRotation();
                    // Rotation in degrees as a string such as "90", or null when the track carries
                    // none.
                    String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        // Both values are already read, so the retriever can be freed before the
                        // layout decision.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing left to free
                    }
                    RelativeLayout.LayoutParams layoutParams = null;
                    if (savedInstanceState == null) {
                        // a fresh start keeps the layout from the xml
                        if("0".equals(metadata) || "180".equals(metadata)){
                        }else if((deviceRotation == Surface.ROTATION_90) & (deviceRotation == Surface.ROTATION_270)){
                        }
                    }else {
                        // After recreation, a 0 or 180 degree video on a display at ROTATION_0
                        // gets centred fill-parent params, applied at once; on any other rotation
                        // it gets params aligned to all four edges.
                        if("0".equals(metadata) || "180".equals(metadata)){
                            if(deviceRotation == Surface.ROTATION_0){
                                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);
                            }else {
                                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        }else if((deviceRotation == Surface.ROTATION_90) | (deviceRotation == Surface.ROTATION_270)){
                            // Any other video rotation, for example "90", gets centred params on a
                            // ROTATION_90 or ROTATION_270 display; on other rotations no params
                            // are chosen.
                            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                    }

                    // Null means no branch chose params, so the layout from the xml or from before
                    // stays in place.
                    if (layoutParams != null){
                        videoView.setLayoutParams(layoutParams);
                    }

                }
                break;
            case asset:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + callInfo.getPrimaryVideo().getRaw());
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                    // A raw resource is a region of the package file, so the retriever reads it
                    // through the descriptor's offset and length rather than through a path.
                    AssetFileDescriptor fd = getResources().openRawResourceFd(callInfo.getPrimaryVideo().getRaw());
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource( fd.getFileDescriptor() , fd.getStartOffset() , fd.getLength() );

                    Display display = getWindowManager().getDefaultDisplay();
                    int deviceRotation = display.getRotation();
                    String metadata = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        retriever.release();
                        // The descriptor is closed only after the retriever has finished reading
                        // through it.
                        fd.close();
                    } catch (IOException e) {
                        // nothing left to free
                    }
                    RelativeLayout.LayoutParams layoutParams = null;
                    if (savedInstanceState == null) {
                        // a fresh start keeps the layout from the xml
                        if("0".equals(metadata) || "180".equals(metadata)){
                        }else if((deviceRotation == Surface.ROTATION_90) & (deviceRotation == Surface.ROTATION_270)){
                        }
                    }else {
                        // Same layout rules as for file-based videos.
                        if("0".equals(metadata) || "180".equals(metadata)){
                            if(deviceRotation == Surface.ROTATION_0){
                                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);
                            }else {
                                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        }else if((deviceRotation == Surface.ROTATION_90) | (deviceRotation == Surface.ROTATION_270)){
                            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                    }

                    if (layoutParams != null){
                        videoView.setLayoutParams(layoutParams);
                    }

                }
                break;
        }

        videoView.setVideoURI(uri);
        // Lets the video surface layer above the camera preview's SurfaceView in the same window.
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        // Resumes at the position in milliseconds that onSaveInstanceState stored under "seek", or
        // at 0 if it is absent.
        if (savedInstanceState != null) {
            videoView.seekTo(savedInstanceState.getInt("seek", 0));
        }
        videoView.start();
        // onCompletion ends the call the same way as the end-call button.
        videoView.setOnCompletionListener(this);
    }

    /**
     * Frames that arrive sooner than frameIntervalMs after the last conversion are dropped. A
     * converted frame is compressed to JPEG at quality 80 and decoded back, because BitmapFactory
     * cannot decode raw NV21. The result is then rotated and set on the live camera view.
     */
    void processPreviewFrame(byte[] bytes, Camera camera) {
        // Example: after a conversion ending at 1000 ms, a frame at 1100 is dropped because 100 is
        // not above 120, and a frame at 1121 is converted.
        if (System.currentTimeMillis() - lastFrameTime > frameIntervalMs) {
            // The size is read from the camera for each converted frame, so the buffer is read
            // with the dimensions it was produced at.
            Camera.Parameters cameraParameters = camera.getParameters();
            previewWidth = cameraParameters.getPreviewSize().width;
            previewHeight = cameraParameters.getPreviewSize().height;
            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, previewWidth, previewHeight, null);
            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            // The raw frame length is only a starting capacity, and the JPEG is normally smaller.
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
            yuvImage.compressToJpeg(rect, 80, out);
            byte[] imageBytes = out.toByteArray();
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            int rotation;
            Display display = getWindowManager().getDefaultDisplay();
            // ROTATION_0 turns the frame 270 degrees, ROTATION_90 leaves it as it is, ROTATION_180
            // turns it 90 and ROTATION_270 turns it 180. Any other value falls back to 270.
            switch(display.getRotation()) {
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
                default:
                    rotation = 270;
            }
            Logger.debug("CAMERA---", "rotation=" + rotation);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // With filtering on, the rotated copy is smoothed. A turn of 90 or 270 swaps the
            // dimensions, so a 640x480 frame becomes 480x640.
            Bitmap photoFrame = Bitmap.createBitmap(image, 0, 0, previewWidth,
                    previewHeight, matrix, true);
            liveCameraView.setImageBitmap(photoFrame);
            // The time is taken after the conversion, so the interval counts from the end of the
            // last conversion, not from its start.
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * The camera is opened and wrapped in a CameraPreview before that view joins its container, so
     * its surface callbacks find the camera. The video then starts, the button handlers are set,
     * and the interstitial is requested last, so it can be ready when the call ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facetime);
        liveCameraView = findViewById(R.id.imageViewLiveCamera);
        previewWidth = 180;
        previewHeight = 180;

        // The contact comes serialized in the intent under the Contact class name, and setupVideo
        // dereferences it, so the intent must carry it.
        callInfo = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
        // Null if the front camera could not be opened; CameraPreview then skips every camera
        // call.
        camera = openCamera();
        preview = new CameraPreview(this, camera);
        cameraContainer = findViewById(R.id.camera_preview);
        cameraContainer.addView(preview);
        videoView = findViewById(R.id.videoView);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release of a touch toggles the layout, and returning true consumes
                // every event, so the VideoView does no touch handling of its own.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    videoExpanded = !videoExpanded;
                    RelativeLayout.LayoutParams expandParams;
                    if (!videoExpanded) {
                        expandParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        expandParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    } else {
                        expandParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        expandParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        expandParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        expandParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        expandParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        expandParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    videoView.setLayoutParams(expandParams);
                }
                return true;
            }
        });
        // Runs after videoView is looked up, because setupVideo sets layout params on it and
        // starts it.
        setupVideo(savedInstanceState);
        findViewById(R.id.imageViewEndCall).setOnClickListener(this);
        findViewById(R.id.imageViewCamera).setOnClickListener(this);
        findViewById(R.id.imageViewMic).setOnClickListener(this);
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getString(R.string.ads_unit_ID));

        AdRequest.Builder adRequest = new AdRequest.Builder();

        // Each entry in this array is registered so that device receives test ads.
        String[] testDevices = getResources().getStringArray(R.array.ads_test_devices);
        for (String d : testDevices) {
            adRequest.addTestDevice(d);
        }

        Bundle bundle = new Bundle();
        // Passed to AdMob as network extras; "T" caps the content rating of the ads served.
        bundle.putString("max_ad_content_rating", "T");
        adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        AdRequest request = adRequest.build();
        interstitialAd.loadAd(request);
        interstitialAd.setAdListener(new AdListener() {
            // Closing the ad ends the call, so the activity finishes.
            @Override
            public void onAdClosed() {
                Logger.info("FAKETIME:AD", "onAdClosed");
                finish();
            }

            // A failed load only records and logs the reason, and the call goes on; later,
            // showInterstitialAd finishes at once because no ad is loaded.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adFailed = true;
                String errorReason = "";
                // The four known codes are named for the log, and any other code logs an empty
                // reason.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorReason = "ERROR_CODE_INTERNAL_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorReason = "ERROR_CODE_INVALID_REQUEST";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorReason = "ERROR_CODE_NETWORK_ERROR";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorReason = "ERROR_CODE_NO_FILL";
                        break;
                }
                Logger.info("FAKETIME:AD", "onAdFailed " + errorCode + ":" + errorReason);


            }

            @Override
            public void onAdLoaded() {
                adFailed = false;
                Logger.info("FAKETIME:AD", "onAdLoaded");

            }

            @Override
            public void onAdOpened() {
                // Hands the application the time at which the ad came on screen.
                MainApplication app = (MainApplication) getApplication();
                app.updateAdShowTime(System.currentTimeMillis());
                Logger.info("FAKETIME:AD", "onAdOpened");
            }
        });
    }

    /**
     * Asks for the front camera with the display orientation fixed at 90, whatever the device
     * rotation. Exceptions are logged, and the caller gets whatever the static field holds, which
     * is null if no open has succeeded since the last screen released its camera.
     */
    public Camera openCamera() {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera.Parameters parameters = camera.getParameters();
            // The display orientation rotates only the on-screen preview, not the bytes handed to
            // the preview callback, so processPreviewFrame rotates each frame itself.
            camera.setDisplayOrientation(90);

            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.error("FAKETIME", "Can't open the front camera", e);
        }
        return camera;
    }

    /**
     * Detaches the preview, then clears the callback before stopping, so no frame reaches
     * processPreviewFrame during teardown. The camera is released so it can be opened again, and
     * the static field is nulled to match. Any exception is logged as a warning, and destruction
     * continues.
     */
    @Override
    protected void onDestroy() {
        try {
            cameraContainer.removeView(preview);
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Logger.warn("FAKETIME", "Fake time destroy");
        }
        Logger.debug("FAKETIME", "onDestroy");
        super.onDestroy();
    }

    /**
     * Stores the playback position in milliseconds under "seek", which setupVideo reads back when
     * the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("seek", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * With an empty body, back neither finishes the screen nor skips the ad; leaving relies on the
     * end-call button or on the video finishing.
     */
    @Override
    public void onBackPressed() {
        //deny back press
    }


    @Override
    public void onClick(View v) {
        // The camera button calls takePhoto and then shows a toast, and if takePhoto throws, the
        // failure toast is shown and logged instead.
        switch (v.getId()) {
            case R.id.imageViewEndCall:
                showInterstitialAd();
                break;
            case R.id.imageViewCamera:
                try {
                    takePhoto();
                    Toast.makeText(getApplicationContext(),"Coming soon",Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Save failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Logger.error("FAKETIME", "Sav failed!", e);
                }
                break;
            case R.id.imageViewMic:
                Toast.makeText(getApplicationContext(),"Coming soon",Toast.LENGTH_LONG).show();
                break;
        }

    }

    public void takePhoto() {

    }

    /**
     * Called when the video reaches its end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        showInterstitialAd();
    }

    /**
     * A basic Camera preview class
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The holder of this view's own surface; surfaceChanged rebinds the camera to it.
         */
        private SurfaceHolder surfaceHolder;
        /**
         * The camera given at construction; the null checks in the callbacks cover a front camera
         * that failed to open.
         */
        private Camera camera;

        /**
         * Registers for surface events and creates the activity's previewCallback, which must
         * exist before surfaceCreated attaches it.
         */
        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    processPreviewFrame(data, camera);
                }
            };
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("FAKETIME", "surfaceCreated");
            // The Surface has been created, now tell the camera where to draw the preview.
            if (camera == null) return;

            try {
                // Binding the display, attaching the callback and starting must wait until the
                // surface exists; an IOException is logged and leaves the preview stopped.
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
            // releasing the camera is left to the activity
            if (camera != null) camera.setPreviewCallback(null);
        }

        /**
         * Runs on each format or size change: it stops the preview, binds the holder again and
         * restarts. It then attaches a new callback that also forwards frames to
         * processPreviewFrame.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Logger.debug("FAKETIME", "surfaceChanged");
            if (surfaceHolder.getSurface() == null | camera == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // restart the preview
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        processPreviewFrame(data, camera);
                    }
                });
            } catch (Exception e) {
                Logger.debug("FAKETIME", "Error starting camera preview: " + e.getMessage());
            }
        }
    }


}
