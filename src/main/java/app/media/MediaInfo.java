/*
 * Reads a video's rotation, width and height once, in the constructor. The MediaMetadataRetriever
 * is released before the constructor returns or throws. File paths and file uris are checked on
 * disk and opened by path. Other uris, including the android.resource form built by the
 * raw-resource constructor, go to the retriever with the context. Unreadable sources end as
 * IllegalArgumentException, and missing size metadata reads as 0.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** A video's rotation, width and height, read with MediaMetadataRetriever; an unreadable source throws. */
public class MediaInfo {
    private final String rotation;
    private final int width;
    private final int height;

    public MediaInfo(Context context, int rawResId) {
        // Builds an android.resource uri from the package name and resource id, which takes the
        // non-file branch below.
        this(context, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + rawResId));
    }

    /** Takes content://, android.resource://, file:// or a bare absolute path. */
    public MediaInfo(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = uri.getScheme();
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                File file = new File(uri.getPath());
                // Checked up front so a missing or unreadable file fails with a clear message
                // before the retriever sees it.
                if (!file.isFile() || !file.canRead()) throw new IllegalArgumentException("Can't read " + file);
                retriever.setDataSource(file.getAbsolutePath());
            } else {
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    // opening it throws when the content is gone
                    AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (descriptor == null) throw new IllegalArgumentException("Can't read " + uri);
                    // The descriptor serves only as an existence check, so it is closed at once
                    // and the retriever opens the uri itself.
                    descriptor.close();
                }
                retriever.setDataSource(context, uri);
            }
            // Kept as the raw metadata string, which is null when the source has no rotation tag.
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            width = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (IOException e) {
            // An IOException from opening or closing the content descriptor becomes the same
            // IllegalArgumentException the other failure paths throw.
            throw new IllegalArgumentException("Can't read " + uri, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    private static int toInt(String value) {
        // Missing metadata gives 0; a non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public String getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
