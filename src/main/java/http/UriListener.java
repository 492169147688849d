/*
 * Called on the main thread by UriResolver, once per resolve call.
 */
package http;

import android.net.Uri;

/**
 * Told the final address of a link once its redirects have been followed.
 */
public interface UriListener {
   void onUriResolved( Uri finalUri );
}
