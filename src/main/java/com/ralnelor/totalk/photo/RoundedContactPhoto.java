/*
 * Builds a rounded square avatar from the contact's primary photo and shows it in profileView,
 * with a blurred copy in backgroundView. The photo is decoded synchronously by
 * ContactPhotoLoader.loadBitmap; a null result leaves both views untouched.
 */
package com.ralnelor.totalk.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.ralnelor.totalk.contact2.Contact;
import app.image.ImageUtils;

public class RoundedContactPhoto {

    public static void setRoundedPhoto(Context main, ImageView profileView, ImageView backgroundView, Contact contact) {
        Bitmap bitmap = ContactPhotoLoader.loadBitmap(main, contact);
        if (bitmap != null) {
            int size = 280;
            int round = 10;
            // Center-crops and scales the photo to 280x280 so the rounded square is filled without
            // distortion.
            Bitmap tmb = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            Bitmap roundBitmap = Bitmap.createBitmap(size, size, tmb.getConfig());
            Canvas canvas = new Canvas(roundBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            BitmapShader shader = new BitmapShader(tmb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            RectF rect = new RectF(0, 0, size, size);
            // With the thumbnail as the paint's shader, only the area inside the rounded rectangle
            // is painted, so the corners are left out of the image.
            canvas.drawRoundRect(rect, round, round, paint);
            profileView.setImageBitmap(roundBitmap);
            // Blurs the rounded bitmap, so the background shows the same crop as the avatar.
            Bitmap blur = ImageUtils.stackBlur(roundBitmap, 1f, 4);
            backgroundView.setImageBitmap(blur);
        }
    }
}
