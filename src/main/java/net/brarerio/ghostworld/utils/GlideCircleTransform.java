/*
 * Turns a bitmap Glide loads into a round image. transform centre-crops the source to a square as
 * large as the smaller requested side, then paints that square through a shader as a filled circle
 * on a pooled bitmap with alpha. The crop goes back to the pool afterwards. equals, hashCode and
 * updateDiskCacheKey all rest on the one fixed ID, so every instance counts as the same
 * transformation to Glide's memory and disk caches.
 */
package net.brarerio.ghostworld.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation for avatars: centre-crops to a square, then cuts the largest circle out
 * of it.
 */
public class GlideCircleTransform extends BitmapTransformation {
    /**
     * hashCode uses this text, and updateDiskCacheKey uses its bytes, so changing it makes circles
     * cached under the old text miss.
     */
    private static final String ID = "net.brarerio.ghostworld.utils.GlideCircleTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    /**
     * The context is neither stored nor used.
     */
    public GlideCircleTransform(Context context) {
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        // A 200x120 target gives a 120x120 circle, so the image is cropped, not stretched.
        int size = Math.min(outWidth, outHeight);
        Bitmap square = TransformationUtils.centerCrop(pool, toTransform, size, size);

        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        // With alpha on, the corners outside the circle stay transparent instead of being drawn
        // opaque.
        result.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The square and the result have the same size, so the shader maps pixel for pixel and
        // CLAMP never repeats edge pixels inside the circle.
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(result);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        // Detaches the canvas so the result is no longer drawn on once it is returned.
        canvas.setBitmap(null);

        // Only a bitmap made by the crop is pooled; when centerCrop hands back the source itself,
        // that bitmap stays with the caller.
        if (square != toTransform) {
            pool.put(square);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideCircleTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
