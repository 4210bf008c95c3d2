/*
 * Loads images from a plain path or a uri, then shrinks or blurs them. getImageInfo reads only the
 * header. decodeSampledUri uses that size to pick a power-of-two sample, decodes, then scales so
 * the larger side is exactly maxSide. stackBlur scales a bitmap and runs a separable box blur
 * through blurLines, first along rows into a buffer and then down columns back. Every read opens
 * and closes its own stream through decode, so a sampled image is read twice.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads image sizes, decodes images scaled to a largest side, and blurs bitmaps. */
public class ImageUtils {

    public static ImageInfo getImageInfo(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. These stay
        // at zero or below when the data is not an image.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not an image: " + uri);
        return new ImageInfo(options.outWidth, options.outHeight);
    }

    /** The image with its larger side scaled down to maxSide, aspect ratio kept; a smaller image keeps its size. */
    public static Bitmap getScaledBitmap(Context context, Uri uri, int maxSide) throws IOException {
        return decodeSampledUri(context, uri, maxSide);
    }

    /** Decodes with the largest power-of-two sample that keeps the larger side at least maxSide, then scales to at most maxSide. */
    public static Bitmap decodeSampledUri(Context context, Uri uri, int maxSide) throws IOException {
        int largest = getImageInfo(context, uri).getMaxDimension();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (largest / (options.inSampleSize * 2) >= maxSide) options.inSampleSize *= 2;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) throw new IOException("Can't decode " + uri);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Returned as is when the decode is already small enough, whether from sampling or because
        // the image was small, so images are never enlarged.
        if (Math.max(width, height) <= maxSide) return bitmap;
        // The larger side gets exactly maxSide and the other side is rounded from the same factor,
        // never below 1. For example, a 1500x1000 decode with maxSide 1000 gives a factor of 0.667
        // and a 1000x667 result.
        float factor = (float) maxSide / Math.max(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                width >= height ? maxSide : Math.max(1, Math.round(width * factor)),
                height >= width ? maxSide : Math.max(1, Math.round(height * factor)), true);
        // createScaledBitmap can return its input unchanged, so the decode is recycled only when a
        // separate bitmap replaced it.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /** A new mutable bitmap: the source scaled by scale, then box-blurred with the given radius across and down. */
    public static Bitmap stackBlur(Bitmap source, float scale, int radius) {
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // The copy is a mutable ARGB_8888 bitmap whose pixels can be written back. The scaled
        // intermediate is recycled unless createScaledBitmap returned the source itself, which the
        // caller still owns.
        Bitmap result = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source) scaled.recycle();
        // A radius below 1 means no blur, only the scaled copy.
        if (radius < 1) return result;
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass treats each row as a line (height lines of width pixels, step 1) and
        // writes into buffer. The second pass treats each column as a line (width lines of height
        // pixels, step width), reads buffer and writes back into pixels, so the two arrays swap
        // roles.
        blurLines(pixels, buffer, height, width, width, 1, radius);
        blurLines(buffer, pixels, width, height, 1, width, radius);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with the radius pixels either side along its line (edges repeat), per ARGB channel.
     * Line i starts at i * lineStep and its pixels are step apart.
     */
    private static void blurLines(int[] in, int[] out, int lines, int length, int lineStep, int step, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the window sum for position 0 from indices -radius to radius. Out-of-range
            // indices clamp to the first pixel, so the edge pixel counts several times.
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + clamp(k, length) * step];
                // The unsigned shift keeps alpha in 0..255; a signed shift would make opaque
                // pixels negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel average. With radius 1 and a row of 10,
                // 20, 30, the sums run 40, 60, 80 and the outputs are 13, 20, 26.
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | b / window;
                // Slides the window one step: the pixel at i - radius leaves and the one at i +
                // radius + 1 enters, both clamped. The sum then covers exactly window pixels for
                // position i + 1.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }

    /** Opens a scheme-less uri as a file path, any other through the ContentResolver. */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // A uri without a scheme is taken as a plain path. Any other scheme, such as content or
        // file, goes through the ContentResolver.
        InputStream in = uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        // openInputStream can return null instead of throwing.
        if (in == null) throw new IOException("Can't open " + uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
