/*
 * Copies incoming streams to files. createVideoThumbnail writes a video to the output file, takes
 * a frame at most 10 seconds in, and saves it as a JPEG in the contact storage directory. It
 * returns a ContactPhoto pointing at that JPEG. saveImage copies an image stream as is. Failures
 * are logged and rethrown as IOException, which saveImage throws without declaring it. The
 * caller's input stream is left open by both methods.
 */
package com.ralnelor.totalk.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.ralnelor.totalk.contact2.ContactPhoto;
import com.ralnelor.totalk.contact2.ContactVideo;
import com.ralnelor.totalk.database.ContactDatabaseHelper;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailGenerator {

    public ContactPhoto createVideoThumbnail(Context context, InputStream input, File output, ContactVideo entry) throws IOException {
        FileOutputStream fos = null, fos2 = null;
        MediaMetadataRetriever retriever = null;
        try {
            fos = new FileOutputStream(output);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                fos.flush();
            }

            fos.flush();

            ContactPhoto thumbnail = new ContactPhoto();
            thumbnail.setDate(System.currentTimeMillis());
            // The thumbnail uid is the video's uid plus "tmb".
            thumbnail.setUid(entry.getUid() + "tmb");

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(output.getAbsolutePath());
            // A missing duration makes parseInt throw a NumberFormatException, which the catch
            // below turns into an IOException.
            int length = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            // The duration is compared with 10 and scaled to microseconds: a value of 5000 gives
            // 10 * 1000000 = 10000000, and a value of 7 gives 7000000.
            int microseconds = (length > 10 ? 10 : length) * 1000000;
            Bitmap screenShot = retriever.getFrameAtTime(microseconds);

            File thumbnailFile = new File(ContactDatabaseHelper.getStorageDir(context) + File.separator + thumbnail.getRemoteUri() + ".jpg");
            fos2 = new FileOutputStream(thumbnailFile);

            screenShot.compress(Bitmap.CompressFormat.JPEG, 90, fos2);

            fos2.flush();

            thumbnail.setFilePath(thumbnailFile.getAbsolutePath());
            return thumbnail;
        } catch (Exception ex) {
            Logger.error(ThumbnailGenerator.class.getSimpleName(), "write video:" + ex.getMessage(), ex);
            throw new IOException(ex);
        } finally {
            if (fos != null)
                fos.close();

            if (fos2 != null)
                fos2.close();

            if (retriever != null)
                retriever.release();
        }
    }


    public void saveImage(InputStream input, File output) {
        try {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(output);

                byte[] buffer = new byte[1024];
                int length;

                while ((length = input.read(buffer)) != -1)
                    fout.write(buffer, 0, length);

                fout.flush();
            } catch (Exception ex) {
                Logger.error(ThumbnailGenerator.class.getSimpleName(), "write image failed:" + ex.getMessage(), ex);
                throw new IOException(ex);
            } finally {
                if (fout != null)
                    fout.close();
            }
        } catch (IOException ex) {
            // The IOException leaves saveImage unchanged even though the method declares no
            // checked exceptions.
            throw rethrowUnchecked(ex);
        }
    }

    // Lets a checked exception pass through a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // method never returns; its RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
