package com.google.android.gms.cast;

/**
 * Stand-in for the Cast framework's {@code CastDevice} (play-services-cast): a cast device found on
 * the network. Only the members the app calls.
 */
public class CastDevice {
    private final String friendlyName;

    /**
     * The real class has no public constructor.
     */
    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
