/*
 * An immutable pair of width and height. The constructor is package-private, so only app.image
 * code such as ImageUtils creates one.
 */
package app.image;

/** An image's size in pixels. */
public class ImageInfo {
    public final int width;
    public final int height;

    ImageInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A 640x480 image gives 640; ImageUtils uses this value to choose the sample size.
     */
    public int getMaxDimension() {
        return Math.max(width, height);
    }

    @Override
    public String toString() {
        return "ImageInfo " + width + "x" + height;
    }
}
