/*
 * Glide key that adds one fixed byte string to the cache key and compares equal to every other
 * instance.
 */
package image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The default signature of every Glide request (TCAGlideModule). All requests share it, so it
 * adds one fixed component to the cache keys and changes nothing else.
 */
public class DefaultRequestOption implements Key {
   private static final String ID = "com.lanmetra.image.DefaultRequestOption";

   @Override
   public void updateDiskCacheKey( @NonNull MessageDigest messageDigest ) {
      messageDigest.update( ID.getBytes( StandardCharsets.UTF_8 ) );
   }

   /**
    * All instances are equal and share one hash, in step with the identical bytes they add to the
    * digest.
    */
   @Override
   public boolean equals( Object o ) {
      return o instanceof DefaultRequestOption;
   }

   @Override
   public int hashCode() {
      return ID.hashCode();
   }
}
