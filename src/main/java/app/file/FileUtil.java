/*
 * Writes a bitmap to a file as JPEG at quality 90 and closes the stream on every path. An encoder
 * failure becomes an IOException.
 */
package app.file;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes bitmaps to files. */
public class FileUtil {

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // compress reports failure by returning false instead of throwing, so that result is
            // turned into an exception for the caller.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Can't write " + file);
        } finally {
            out.close();
        }
    }
}
