/*
 * Shows a call-like screen: the contact's video plays in videoView while frames from the front
 * camera appear in liveCameraView. onCreate reads the Contact from the launching intent and opens
 * the camera into a static field. It then attaches a CameraPreview, whose surface callbacks start
 * the preview and route each frame to processPreviewFrame, and finally calls setupVideo.
 * processPreviewFrame throttles frames and turns NV21 data into a rotated Bitmap by way of JPEG.
 * onSaveInstanceState stores the playback position that setupVideo seeks back to, and onDestroy
 * detaches the preview and releases the camera.
 */
package com.ralnelor.totalk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import app.util.Logger;
import com.ralnelor.totalk.contact2.Contact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plays the Contact video in videoView and shows throttled, rotated frames from camera id 1 in
 * liveCameraView.
 */
public class CallScreenTestActivity extends Activity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this activity; onDestroy releases and clears it.
     */
    private static Camera camera = null;
    private FrameLayout cameraContainer;
    private ImageView liveCameraView;
    /**
     * Time of the last frame shown, in ms. Because it starts at 0, the first preview frame always
     * gets through.
     */
    long lastFrameTime;
    /**
     * Seeded to 180 in onCreate, then overwritten with the camera's preview size on each frame
     * that is processed.
     */
    int previewHeight;
    int previewWidth;
    private Contact source;

    /**
     * Minimum gap between processed frames, in ms; 120 lets at most about 8 frames a second reach
     * liveCameraView.
     */
    long frameIntervalMillis = 120;

    private CameraPreview cameraPreview;
    /**
     * Set by the CameraPreview constructor and installed in surfaceCreated; surfaceChanged
     * installs a new callback that does the same thing.
     */
    private Camera.PreviewCallback previewCallback;
    private VideoView videoView;
    /**
     * Toggled on each finger lift over videoView; true selects the layout with all four parent
     * edges anchored.
     */
    private boolean controlsVisible = true;
    /**
     * Any failure is logged, and this returns whatever the static field holds then, possibly
     * null. Callers must cope with null.
     */
    public Camera openCamera() {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera.Parameters params = camera.getParameters();

            // Rotates only the on-screen preview by 90 degrees; the frame bytes passed to
            // processPreviewFrame are not turned by this, so they are rotated separately there.
            camera.setDisplayOrientation(90);
            // The parameters are read and written back unchanged.
            camera.setParameters(params);
        } catch (Exception exc) {
            Logger.error("FACETIME", "Can't open the front camera", exc);
        }
        return camera;
    }

    /**
     * Chooses the video URI from the contact's source type. On API 17 and above, it compares the
     * video's rotation metadata with the display rotation. On first creation a user or drm video
     * may force landscape or portrait, while after a restore only videoView's layout changes. It
     * ends by seeking to the saved position and starting playback.
     */
    void setupVideo(Bundle savedInstanceState) {

        Uri path;

        switch (source.getSource()) {
            case asset:
                // Bundled videos are addressed through the app's own package by raw resource id.
                path = Uri.parse("android.resource://" + getPackageName() + "/" + source.getPrimaryVideo().getRaw());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Metadata is read through the raw resource's file descriptor, using the
                    // offset and length that locate the resource within that descriptor.
                    AssetFileDescriptor fd = getResources().openRawResourceFd(source.getPrimaryVideo().getRaw());
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    Display display = getWindowManager().getDefaultDisplay();
                    int rotation = display.getRotation();
                    // Null when the file has no rotation tag; then neither "0" nor "180" matches,
                    // and only the display-rotation test below is tried.
                    String degrees = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        metaRetriever.release();
                        fd.close();
                    } catch (IOException e) {
                        // nothing left to free
                    }

                    if (savedInstanceState == null) {
                        // bundled videos keep the current orientation
                    } else {
                        RelativeLayout.LayoutParams layoutParams;

                        // A video at 0 or 180 gets a centered view at ROTATION_0, and at any other
                        // display rotation it is also anchored to all four parent edges. Other
                        // video rotations get a centered view only when the display is at 90 or
                        // 270; otherwise the layout is left as it is.
                        if ("0".equals(degrees) || "180".equals(degrees)) {
                            if (rotation == Surface.ROTATION_0) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);
                            } else {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            videoView.setLayoutParams(layoutParams);
                        } else if (rotation == Surface.ROTATION_90 | rotation == Surface.ROTATION_270) {
                            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            videoView.setLayoutParams(layoutParams);
                        }
                    }
                }

                break;

            case user:
            case drm:
                // User and drm videos share this branch, with the URI parsed from the stored file
                // path.
                path = Uri.parse(source.getPrimaryVideo().getFilePath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(this, path);
                    Display display = getWindowManager().getDefaultDisplay();
                    int rotation = display.getRotation();
                    String degrees = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        metaRetriever.release();
                    } catch (IOException e) {
                        // nothing left to free
                    }

                    if (savedInstanceState == null) {
                        // Example: a video tagged 0 on a display at ROTATION_0 requests landscape,
                        // and one tagged 90 on a display at ROTATION_90 or 270 requests portrait.
                        // The request may recreate the activity, which then takes the restore
                        // branch below.
                        if ("0".equals(degrees) || "180".equals(degrees)) {
                            if (rotation == Surface.ROTATION_0 ) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        } else if (rotation == Surface.ROTATION_90 | rotation == Surface.ROTATION_270) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    } else {
                        RelativeLayout.LayoutParams layoutParams;

                        // Same layout choice as for bundled videos above.
                        if ("0".equals(degrees) || "180".equals(degrees)) {
                            if (rotation == Surface.ROTATION_0) {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                videoView.setLayoutParams(layoutParams);
                            } else {
                                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            videoView.setLayoutParams(layoutParams);
                        } else if (rotation == Surface.ROTATION_90 | rotation == Surface.ROTATION_270) {
                            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            videoView.setLayoutParams(layoutParams);
                        }
                    }
                }

                break;
            default:
                // Any other source leaves path null, and that null is still handed to setVideoURI.
                path = null;
        }

        videoView.setVideoURI(path);
        // Marks the video surface as a media overlay, which Android stacks above ordinary
        // SurfaceViews such as cameraPreview.
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        // Position in ms saved by onSaveInstanceState; 0 if the key is missing.
        if (savedInstanceState != null) {
            videoView.seekTo(savedInstanceState.getInt("seek", 0));
        }

        videoView.start();
    }
    void processPreviewFrame(byte[] data, Camera camera) {
        // Logs every frame, including the ones the throttle drops.
        Logger.log("FACETIME", "preview call back "+data.length);
        long currentTime = System.currentTimeMillis();
        // Example: with lastFrameTime at 1000, a frame at 1100 is dropped because 100 is not over
        // 120, and a frame at 1121 is shown.
        if(currentTime - lastFrameTime > frameIntervalMillis) {
            //1. Convert NV21 to Imageformat.JPEG
            Camera.Parameters parameters = camera.getParameters();
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;

            YuvImage yuv = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            // The raw frame's length is only the starting capacity of the buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            int mJpegQuality = 80;

            yuv.compressToJpeg(rect, mJpegQuality, out);
            byte[] jpeg = out.toByteArray();
            // The NV21 frame becomes a Bitmap by way of a JPEG at quality 80.
            Bitmap raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            int degrees;
            // Display rotation maps to bitmap rotation as follows: 90 gives 0, 180 gives 90, 270
            // gives 180, and 0 gives 270.
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = 90;
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    break;
                default:
                    degrees = 270;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            //Transform the image with matrix
            raw = Bitmap.createBitmap(raw, 0, 0, previewWidth, previewHeight, matrix, true);

            liveCameraView.setImageBitmap(raw);
            // Stamped after the work is done, so the gap is measured from the moment the previous
            // frame finished.
            lastFrameTime = System.currentTimeMillis();

        }
    }

    public void saveScreenshot() {


    }


    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.imageViewEndCall:
                // Finishing leads to onDestroy, which releases the camera.
                this.finish();
                break;
            case R.id.imageViewCamera:
                try {
                    saveScreenshot();
                    Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG)
                            .show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Save failed "+e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    Logger.log("FACETIME","Sav failed!",e);
                }
                break;
            // The mic button only shows a toast, and any other view id is ignored.
            case R.id.imageViewMic:

                Toast.makeText(getApplicationContext(), "Coming soon", Toast.LENGTH_LONG)
                        .show();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facetime_test);


        liveCameraView = (ImageView)this.findViewById(R.id.imageViewLiveCamera);
        previewWidth = 180;
        previewHeight = 180;

        // The Contact must be in the intent extras under its class name; setupVideo reads its
        // source and primary video.
        source = (Contact) getIntent().getSerializableExtra(Contact.class.getName());
        // Must run before CameraPreview is built, because the preview keeps the Camera it is
        // given; a null camera makes its surface callbacks return early.
        camera = openCamera();
        cameraPreview = new CameraPreview(this,camera);
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
        // Adding the view gives it a surface, whose callbacks start the preview and the delivery
        // of frames.
        cameraContainer.addView(cameraPreview);

        videoView = (VideoView) findViewById(R.id.videoView);
        // Returns true for every event, so videoView consumes all touches; only ACTION_UP changes
        // the layout.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        //layout
                        RelativeLayout.LayoutParams layoutParams;
                        controlsVisible=!controlsVisible; //state var for controllers upon display.

                        // With the controls hidden the view is centered only; with the controls
                        // shown it is also anchored to all four parent edges.
                        if(!controlsVisible){
                            layoutParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        } else {
                            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        videoView.setLayoutParams(layoutParams);
                }

                return true;
            }
        });

        // Runs after videoView is found and source is read, since it uses both.
        setupVideo(savedInstanceState);


        findViewById(R.id.imageViewEndCall).setOnClickListener(this);
        findViewById(R.id.imageViewCamera).setOnClickListener(this);
        findViewById(R.id.imageViewMic).setOnClickListener(this);


    }


    @Override
    protected void onDestroy() {
        try {
            cameraContainer.removeView(cameraPreview);
            if (camera != null) {
                // The frame callback is cleared before stopPreview and release so that no further
                // frames reach processPreviewFrame. The static field is reset to null afterwards.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;

            }
        } catch (Exception ex) {
            // A failure while releasing is logged, and destruction carries on.
            Logger.error("FACETIME","Fake time destroy");
        }
        Logger.log("FACETIME", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Current playback position in ms, which setupVideo restores through the "seek" key.
        outState.putInt("seek", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * An inner class, so its callbacks can reach the activity's processPreviewFrame and
     * previewCallback. It keeps its own reference to the camera passed in at construction, apart
     * from the activity's static field.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder holder;
        private Camera camera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            holder = getHolder();
            holder.addCallback(this);
            previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera arg1) {
                    processPreviewFrame(data, arg1);

                }
            };
        }


        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.log("FACETIME", "surfaceChanged");

            // Without a surface or a camera there is nothing to restart.
            if (this.holder.getSurface() == null || camera == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // start preview again
            try {
                camera.setPreviewDisplay(this.holder);

                camera.startPreview();

                // Installed after startPreview; like previewCallback, it sends each frame to
                // processPreviewFrame.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera arg1) {
                        processPreviewFrame(data, arg1);

                    }
                });
            } catch (Exception e) {
                Logger.log("FACETIME", "Error starting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.log("FACETIME", "surfaceCreated");
            // A null camera, as when openCamera failed, leaves the preview unstarted.
            if (camera == null) {
                return;
            }

            try {
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
            } catch (IOException e) {
                Logger.log("FACETIME", "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            Logger.log("FACETIME", "surfaceDestroyed");
            if(camera!=null) {
                // Only frame delivery stops here; stopping and releasing the camera happen in
                // onDestroy.
                camera.setPreviewCallback(null);
            }
        }
    }

}
