/*
 * Produces a blurred copy of an image for Glide: transform shrinks it, runs boxBlur four times in
 * alternating directions between two pixel arrays, and writes the result into a bitmap from
 * Glide's pool. equals, hashCode and updateDiskCacheKey all depend on radius and sampling, so
 * images blurred with different settings never share a cache entry.
 */
package transformations;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Blurs the image for a backdrop: it is first scaled down so its longer side is at most sampling
 * px, then box-blurred by radius px twice (horizontally and vertically), which comes close to a
 * gaussian blur. The view scales the small result back up.
 */
public class BlurTransform extends BitmapTransformation {
    private static final String ID = "transformations.BlurTransform";

    private final int radius;
    private final int sampling;

    public BlurTransform(Context context, int radius, int sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Only ever shrinks: a 1000x500 image with sampling 100 gives scale 0.1 and a 100x50
        // result, while a 50x40 image keeps scale 1.
        float scale = Math.min(1f, (float) sampling / Math.max(toTransform.getWidth(), toTransform.getHeight()));
        // Math.max keeps each side at least 1 px; a 1000x2 image at sampling 100 would otherwise
        // round its height to 0.
        int width = Math.max(1, Math.round(toTransform.getWidth() * scale));
        int height = Math.max(1, Math.round(toTransform.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, width, height, true);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows of pixels into buffer, then columns of buffer back into pixels, so
        // after both passes the result is in pixels again.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, 1, width);
            boxBlur(buffer, pixels, height, width, width, 1);
        }

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap can hand back the source itself when the size is unchanged; only a
        // separate copy is recycled, because toTransform belongs to the caller.
        if (scaled != toTransform) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * Averages every pixel with its radius neighbours along one direction: lines of length length,
     * step apart within a line and lineStep apart from line to line. Edges repeat the end pixel.
     */
    private void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        // Window width: radius 2 averages 5 pixels, and radius 0 copies the line unchanged.
        int size = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sum for position 0; indices below 0 clamp to the first pixel, so with
            // radius 2 on a line of at least 3 pixels the first pixel counts three times.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + Math.min(Math.max(i, 0), length - 1) * step];
                a += pixel >>> 24; r += (pixel >> 16) & 0xff; g += (pixel >> 8) & 0xff; b += pixel & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                // Slides the window one step by adding the pixel entering at i+radius+1 and
                // dropping the one leaving at i-radius, both clamped to the line, so each output
                // costs the same work whatever the radius.
                int added = in[start + Math.min(i + radius + 1, length - 1) * step];
                int removed = in[start + Math.max(i - radius, 0) * step];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransform && ((BlurTransform) o).radius == radius && ((BlurTransform) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 31 + sampling;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(CHARSET));
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(sampling).array());
    }
}
