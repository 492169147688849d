/*
 * Records what a media browser service sends back, so a test can read it from received after the
 * call.
 */
package androidx.media;

import java.util.concurrent.atomic.AtomicReference;

/**
 * What a car receives for one browse request: MediaBrowserServiceCompat.Result can be made only in its own package.
 */
public class CarResult<T> extends MediaBrowserServiceCompat.Result<T> {
    /**
     * Null until the service sends a result.
     */
    public final AtomicReference<T> received = new AtomicReference<>();

    public CarResult() {
        super("car");
    }

    @Override
    void onResultSent(T result) {
        received.set(result);
    }
}
