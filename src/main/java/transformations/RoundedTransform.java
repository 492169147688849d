/*
 * Paints the image through a shader into a same-sized transparent bitmap, filling only a rounded
 * rectangle inset by margin. The shader keeps the image at its own coordinates, so the margin
 * crops the image's edges instead of shrinking it. equals, hashCode and updateDiskCacheKey use
 * radius and margin, so different settings are cached apart.
 */
package transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Draws the image with rounded corners of the given radius (px), inset by margin px on every side;
 * the corners and the margin stay transparent.
 */
public class RoundedTransform extends BitmapTransformation {
    private static final String ID = "transformations.RoundedTransform";

    private final float radius;
    private final int margin;

    public RoundedTransform(Context context, float radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Glide's pool hands out this bitmap cleared to transparent, so everything outside the
        // rounded rectangle stays clear.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For a 200x100 image with margin 10, the rectangle runs from (10,10) to (190,90), and the
        // radius rounds the corners of that rectangle, not of the bitmap.
        new Canvas(result).drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedTransform && ((RoundedTransform) o).radius == radius && ((RoundedTransform) o).margin == margin;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + Float.floatToIntBits(radius) * 31 + margin;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        messageDigest.update(ByteBuffer.allocate(8).putFloat(radius).putInt(margin).array());
    }
}
