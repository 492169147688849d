package stubs.push;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the push service (the platform's cloud messaging): the service a device asks for its push token and
 * that delivers the payloads a church sends to the app. The real one is a server these machines lack. This one
 * issues one token per process, as a device keeps its token, and delivers a payload the way the service does: as a
 * broadcast of {@link #ACTION_RECEIVE} with the payload's JSON in {@link #EXTRA_PAYLOAD}, addressed to the app's
 * package, which the app's manifest routes to its push receiver.
 */
public final class PushService {

    public static final String ACTION_RECEIVE = "stubs.push.RECEIVE";
    public static final String EXTRA_PAYLOAD = "payload";

    private static String token;

    private PushService() {
    }

    /** This device's push token. */
    public static synchronized String getToken(Context context) {
        // The token is kept only in memory, so each process gets a new one, while a real push
        // token survives app restarts.
        if (token == null)
            token = "device-" + UUID.randomUUID();
        return token;
    }

    /** Delivers a payload (the JSON the church's server sent) to the app. */
    public static void deliver(Context context, String payloadJson) {
        context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtra(EXTRA_PAYLOAD, payloadJson));
    }
}
