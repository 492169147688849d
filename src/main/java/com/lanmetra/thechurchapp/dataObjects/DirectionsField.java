/*
 * Builds the URI a maps app opens: the trimmed url when that has any non-blank text, otherwise a
 * geo search.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

/**
 * A directions handler field; its row opens the place in a maps app.
 */
public class DirectionsField extends HandlerField {
  /**
   * The field's URL when it has one, else a geo query for its value (the address).
   */
  public Uri getUri() {
    if(url != null && url.trim().length() > 0) {
      return Uri.parse(url.trim());
    }
    // The address is URI-encoded into the query. For example, "1 Main St" gives
    // geo:0,0?q=1%20Main%20St, and a null value gives an empty query.
    return Uri.parse("geo:0,0?q=" + Uri.encode(value != null ? value : ""));
  }
}
