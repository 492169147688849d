/*
 * Static helpers that drive the app under Robolectric as a user and the system would, for the host
 * tests. startServer must run before the app builds its URLs, because the server address reaches
 * the app only through system properties. reset clears the static app state that outlives a test,
 * and should run before each one. waitFor is the polling core that started, openSample, clickText,
 * waitForText and tapAndOpen all build on: it advances the main looper and sleeps in real time, so
 * worker threads can finish. Screen lookups share collect, which walks only visible views.
 */
package com.lanmetra.thechurchapp.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.util.ApplicationInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.contentserver.ContentServer;

/**
 * What the tests of the web and link jobs do as a person and as the system would: start the content server stand-in
 * (also answering as the universal-link server), open the sample church, follow the activities the app starts, tap
 * texts, and wait while loads run on their own threads.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Starts the stand-in and points the app's base URL and its link resolution (tca.links.url) at it. */
    public static ContentServer startServer() throws Exception {
        // The base URL is read back from the server after it starts, rather than built from the
        // number passed in.
        ContentServer server = new ContentServer(0);
        server.start();
        // The link resolution URL is the base URL with "links/" appended, so the same server
        // answers both content and link requests.
        System.setProperty("tca.server.url", server.getBaseUrl());
        System.setProperty("tca.links.url", server.getBaseUrl() + "links/");
        return server;
    }

    public static void stopServer(ContentServer server) {
        server.stop();
        // Both properties are cleared, so a later class that starts no server does not reach this
        // stopped one.
        System.clearProperty("tca.server.url");
        System.clearProperty("tca.links.url");
    }

    /**
     * A fresh process on a device online: no app loaded, no queued deep links, no queued or in-flight uploads, no
     * local broadcast receivers of earlier screens (all static, they outlive a test).
     */
    public static void reset() {
        // Online first, so every test starts with internet unless it takes the network away
        // itself.
        setNetwork(true);
        // no cast context or cast-button router yet: the old ones outlive a test and hold the framework router Robolectric reset
        org.robolectric.util.ReflectionHelpers.setStaticField(com.google.android.gms.cast.framework.CastContext.class, "sharedInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        // Pops instances until none are left, so the next openSample loads the church afresh.
        while (ApplicationInstance.getInstanceCount() > 0) {
            ApplicationInstance.getCurrentInstance(); // an app loaded late (the root, after its test) is nobody's current yet
            ApplicationInstance.popInstance();
        }
        // Empties the static queues of pending deep links and of uploads, both queued and being
        // sent, so none run in the next test.
        TheChurchApp.pendingRequests.clear();
        AsyncDataUploader.getInstance().getQueue().clear();
        AsyncDataUploader.getInstance().getTransmitData().clear();
        // With the static instance null, the next getInstance builds a new manager, which drops
        // the receivers that earlier activities registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The device's network (with internet) comes or goes, as the system tells the app. */
    public static void setNetwork(boolean available) {
        ConnectivityManager connectivity = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts from capabilities without internet; offline means a network is still present but
        // lacks NET_CAPABILITY_INTERNET.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (available)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Replaces the capabilities of the currently active network only.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // a copy: the app's monitor registers itself anew when the network is lost
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (available)
                callback.onAvailable(ShadowNetwork.newInstance(1));
            else
                callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    /** The request of a tap on a link of a web page, as the WebView hands it to the app's client. */
    public static WebResourceRequest linkTap(String url) {
        // A main-frame GET with a user gesture, no redirect and no headers, which is what a plain
        // tap on a link looks like.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Types SAMPLE on the code screen and opens the main screen, shown with its tabs. */
    public static ActivityController<MainActivity> openSample() {
        // setup takes the code screen through create, start and resume; the submit click is what
        // makes the app start MainActivity.
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText("SAMPLE");
        utility.findViewById(R.id.utility_submit).performClick();
        // MainActivity is built from the intent the app itself started, so its extras and flags
        // pass through unchanged.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // Returns only once "Latest Sermon" shows, which means the sample church's content has
        // loaded.
        waitFor(() -> texts(main.get()).contains("Latest Sermon"));
        return main;
    }

    /** The next activity the app started, which must be of the given class (waits for it). */
    public static Intent started(Class<?> type) {
        // getNextStartedActivity returns null until something has started, so waitFor keeps
        // polling; each call consumes the intent it returns.
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // An intent without a component is compared by its toString, so the failure message shows
        // the whole intent.
        assertEquals(type.getName(), intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString());
        return intent;
    }

    /** The intents started so far, the latest first (as Robolectric hands them). */
    public static List<Intent> allStarted() {
        List<Intent> intents = new ArrayList<>();
        // The main looper is idled first, so that starts posted to it are recorded before the
        // queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the application's queue of started intents, so a later started() sees none of
        // these.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            intents.add(i);
        return intents;
    }

    /** Starts the activity the intent names, as the system would. */
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            // A class that cannot be found becomes an AssertionError, so callers need not declare
            // ClassNotFoundException.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while loads run on their own threads, until the condition holds (10 s at most). */
    public static <T> T waitFor(Supplier<T> condition) {
        // The deadline is wall-clock time, not looper time, because loads on other threads need
        // real time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 50 ms, which runs delayed posts, then sleeps 20 ms
            // so worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = condition.get();
            // Both null and Boolean.FALSE mean not yet; any other value, such as TRUE or an
            // Intent, ends the wait and is returned.
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting");
    }

    /** The texts the activity shows (a text view's text, else a view's content description). */
    public static List<String> texts(Activity activity) {
        List<String> found = new ArrayList<>();
        // wanted is null, and text.equals(null) is always false, so the null matches list is never
        // touched.
        collect(activity.getWindow().getDecorView(), found, null, null);
        return found;
    }

    /** Taps the first view showing the text (its nearest clickable ancestor). */
    public static void clickText(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        // Every retry walks the whole window again; views stays empty until a pass finds a match,
        // and that pass ends the wait.
        waitFor(() -> {
            collect(activity.getWindow().getDecorView(), new ArrayList<>(), text, views);
            return !views.isEmpty();
        });
        // Climbs from the first match through its parents until one is clickable, and stops when
        // the parent is no longer a View, at the window's root.
        for (View v = views.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing clickable shows " + text);
    }

    /** The first visible text view showing the text. */
    public static TextView find(Activity activity, String text) {
        return (TextView) find(activity.getWindow().getDecorView(), text);
    }

    /** The row showing the text: its nearest clickable or long-clickable ancestor. */
    public static View row(Activity activity, String text) {
        // Unlike clickText, nothing waits here: find throws at once if the text is not shown.
        for (View v = find(activity.getWindow().getDecorView(), text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.isClickable() || v.isLongClickable())
                return v;
        throw new AssertionError("Nothing clickable shows " + text);
    }

    private static void collect(View view, List<String> texts, String wanted, List<View> matches) {
        // A view that is not VISIBLE hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A TextView's text is trimmed, and an empty one still adds ""; other views contribute
        // their content description untrimmed, or nothing.
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim()
                : view.getContentDescription() != null ? view.getContentDescription().toString() : null;
        if (text != null) {
            texts.add(text);
            if (text.equals(wanted))
                matches.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts, wanted, matches);
    }

    /** The first visible view under root showing the text (a text view's text, else its content description). */
    public static View find(View root, String text) {
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(root, texts, text, views);
        // The failure lists every text found, so a mismatch such as a typo or a text still loading
        // is easy to see.
        if (views.isEmpty())
            throw new AssertionError("Nothing shows " + text + " in " + texts);
        return views.get(0);
    }

    /** Waits until the screen shows the text; a timeout names what it shows instead. */
    public static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            // Rethrown after the timeout, with the texts the screen shows at that moment.
            throw new AssertionError("No " + text + " in " + texts(activity));
        }
    }

    /** Waits for the text on the screen, taps it, and starts the activity it opens. */
    public static ActivityController<? extends Activity> tapAndOpen(Activity from, String text) {
        waitForText(from, text);
        clickText(from, text);
        // Reads the intents started by the from activity itself, waits for the one the tap
        // started, and builds it like the system would.
        return launch(waitFor(() -> shadowOf(from).getNextStartedActivity()));
    }

    /**
     * As between a phone's activities: the extras of a started activity are parcelled when it starts, so what the
     * app changes afterwards in the objects it put there does not reach the new screen.
     */
    public static void parcelStartedExtras() {
        // The monitor sees every activity start, before the started activity is built.
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                if (intent.getExtras() != null) {
                    Parcel parcel = Parcel.obtain();
                    // A write and read round trip through a Parcel gives the intent new copies of
                    // its extras, so later changes to the originals do not reach them.
                    parcel.writeBundle(intent.getExtras());
                    parcel.setDataPosition(0);
                    // Read back with this class's loader, so Parcelable and Serializable extras of
                    // the app's own classes can be rebuilt.
                    intent.replaceExtras(parcel.readBundle(AppDriver.class.getClassLoader()));
                    parcel.recycle();
                }
                // A null result means the start is not intercepted, so it goes on as usual with
                // the copied extras.
                return null;
            }
        });
    }
}
