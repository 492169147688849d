package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for the Cast framework's {@code CastContext} (play-services-cast-framework). Google Play
 * services do not run here, so nothing discovers devices: one pretend cast device, "Living Room TV",
 * is published to MediaRouter as a route of the receiver application's cast category. Choosing it
 * from the cast button starts a {@link CastSession} on it, which records what the app loads;
 * choosing "stop casting" ends the session. The options come from the app's
 * {@link OptionsProvider}, named in the manifest as for the real framework. Must be created on the
 * main thread (MediaRouter). Only the members the app calls.
 */
public class CastContext {
    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final String DEVICE_NAME = "Living Room TV";

    private static CastContext sharedInstance;

    private final SessionManager sessionManager;
    private final MediaRouteSelector mergedSelector;
    /** MediaRouter keeps only weak references to its instances: held here so the route callback stays. */
    private final MediaRouter router;

    private CastContext(Context context, CastOptions options) {
        sessionManager = new SessionManager(context, options);
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + options.getReceiverApplicationId();
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();

        router = MediaRouter.getInstance(context);
        router.addProvider(new PretendDeviceProvider(context, category));
        router.addCallback(mergedSelector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                if (route.matchesSelector(mergedSelector)) {
                    sessionManager.startSession(new CastDevice(route.getName()));
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
                if (route.matchesSelector(mergedSelector)) {
                    sessionManager.endCurrentSession(true);
                }
            }
        });
    }

    /**
     * Creates the context on the first call, from the options provider the manifest names.
     */
    public static CastContext getSharedInstance(Context context) {
        // Unlike the real method, this makes no main-thread check of its own, though
        // MediaRouter.getInstance in the constructor still throws off the main thread on the first
        // call.
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext();
            try {
                ApplicationInfo info = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                String providerName = info.metaData != null ? info.metaData.getString(OPTIONS_PROVIDER_KEY) : null;
                if (providerName == null) {
                    throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
                }
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
                sharedInstance = new CastContext(appContext, provider.getCastOptions(appContext));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Failed to load the options provider", e);
            }
        }
        return sharedInstance;
    }

    /**
     * The context if one was created, else null.
     */
    public static @Nullable CastContext getSharedInstance() {
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Selects the routes of the receiver application's cast devices, for the cast button.
     */
    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    /**
     * Publishes the pretend device as one route that takes remote playback under the cast category.
     */
    private static class PretendDeviceProvider extends MediaRouteProvider {
        PretendDeviceProvider(Context context, String category) {
            super(context);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(category);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder("pretend-cast-device", DEVICE_NAME)
                    .setDescription("Cast device")
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setEnabled(true)
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            // The controller's default methods do nothing, so volume and control requests sent to
            // this route are ignored or refused, unlike a real cast device.
            return new RouteController() {
            };
        }
    }
}
