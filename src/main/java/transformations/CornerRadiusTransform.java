/*
 * Rounds chosen corners of an image through Glide's TransformationUtils.roundedCorners, giving
 * each corner either the full radius or 0 depending on whether its bit is set. equals, hashCode
 * and the disk cache key all use radius and corners, so different settings are cached apart.
 */
package transformations;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds the corners of the image picked by a bitmask with the given radius (px): 1 top left,
 * 2 top right, 4 bottom left, 8 bottom right (3 = top, 5 = left, 10 = right, 15 = all, 0 = none).
 * The rounded-off corners stay transparent.
 */
public class CornerRadiusTransform extends BitmapTransformation {
    private static final String ID = "transformations.CornerRadiusTransform";

    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_LEFT = 4;
    private static final int BOTTOM_RIGHT = 8;

    private final float radius;
    private final int corners;

    public CornerRadiusTransform(Context context, float radius, int corners) {
        this.radius = radius;
        this.corners = corners;
    }

    private float radiusFor(int corner) {
        // With corners 5 (1|4), TOP_LEFT and BOTTOM_LEFT get the radius and the two right corners
        // get 0.
        return (corners & corner) != 0 ? radius : 0f;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Bits above 8 are ignored; with no known bit set or no positive radius the input is
        // returned untouched and no bitmap is taken from the pool.
        if (radius <= 0f || (corners & 15) == 0) {
            return toTransform;
        }
        // The utility takes bottom right before bottom left, hence this order of arguments.
        return TransformationUtils.roundedCorners(pool, toTransform, radiusFor(TOP_LEFT), radiusFor(TOP_RIGHT),
                radiusFor(BOTTOM_RIGHT), radiusFor(BOTTOM_LEFT));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornerRadiusTransform && ((CornerRadiusTransform) o).radius == radius
                && ((CornerRadiusTransform) o).corners == corners;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + Float.floatToIntBits(radius) * 31 + corners;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        messageDigest.update(ByteBuffer.allocate(8).putFloat(radius).putInt(corners).array());
    }
}
