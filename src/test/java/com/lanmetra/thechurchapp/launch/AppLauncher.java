/*
 * Runs a whole session with the app under Robolectric, as the launcher's single test, and prints
 * and screenshots each screen on the way. The run loop alternates between settle, which waits
 * until the app starts an activity or the screen stops changing, and one action: typing the code,
 * opening a link or a named screen, a network change, or a tap. start keeps a back stack of
 * controllers, the way the system's task does, and routes intents to screens already open. State
 * shared across calls lives in statics: the back stack, the queue of started intents, the time of
 * the last tap and the last toast printed.
 */
package com.lanmetra.thechurchapp.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.DeepLinkActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.host.MediaHost;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.host.AppDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import stubs.contentserver.ContentServer;

/**
 * Starts the app under Robolectric against the content server stand-in, as a person would: it opens the launcher
 * (SplashActivity), follows the activities the app starts, types the app code into the code screen and presses its
 * button, then taps the items whose text equals each title given, in order. For each screen it prints the texts it
 * shows and writes a screenshot to target/screens/NN-Activity.png. Every screen comes from the app's own classes.
 *
 * <pre>
 * mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dapp.code=SAMPLE -Dapp.taps="Title 1|Title 2"
 * </pre>
 *
 * With {@code -Dapp.link=URL} (a deep link such as lanmetra://action/..., or a universal https link, which the
 * content server stand-in resolves as the link server: tca.links.url) the link is opened once the app is loaded,
 * before the taps. With {@code -Dapp.screen=Name} the app's activity of that name (e.g. DebugActivity, which no
 * screen of the app opens) is started once the app is loaded, as a developer starts it from the shell. The taps
 * {@code [offline]} and {@code [online]} take the device's network away and bring it back.
 *
 * Not a test: its name is outside Surefire's default patterns, so the build's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, application = AppLauncher.OnlineDevice.class, shadows = AppLauncher.DeviceWebView.class)
public class AppLauncher {

    /** The app on a device that is online from the start (Robolectric's network has no internet capability). */
    public static class OnlineDevice extends TheChurchApp {
        @Override
        public void onCreate() {
            // The capability is set before super.onCreate, so the app's first network check
            // already sees internet.
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
            super.onCreate();
        }
    }

    /**
     * As the device's WebView does (Robolectric's never finishes a page): a page loaded by URL is reported started and
     * finished to the app's client; a script run in the page leaves the page shown.
     */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject
        private WebView web;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // A javascript: URL is dropped before it reaches Robolectric's shadow, so the WebView
            // keeps the URL of the page it shows.
            if (url.startsWith("javascript:"))
                return;
            super.loadUrl(url, headers);
            // Posted to the main looper, so the client hears onPageStarted and onPageFinished
            // after loadUrl has returned, as it would on a device; they run when the looper next
            // idles.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageStarted(web, url, null);
                    getWebViewClient().onPageFinished(web, url);
                }
            });
        }
    }

    /** Longest wait for one screen to settle. */
    private static final long SETTLE_TIMEOUT_MS = 20000;

    /** A screen has settled when it has not changed for this long (longer while a spinner shows). */
    private static final long STABLE_MS = 1000;
    /**
     * Used when the screen shows an indeterminate progress bar, so a slow load is not mistaken for
     * a finished screen.
     */
    private static final long STABLE_LOADING_MS = 5000;

    /** A person's taps are further apart than this (the app's lists refuse a tap within 1.5 s of the last). */
    private static final long TAP_INTERVAL_MS = 1500;
    /**
     * Wall-clock time of the last tap; it starts at 0, so the first tap needs no wait.
     */
    private static long lastTap;

    private static final File SCREENS = new File("target/screens");

    private static ContentServer server;
    /**
     * The toast already printed, so one toast is reported only on the screen where it first shows.
     */
    private static Toast lastToast;
    /** The screens under the one shown, as the system's task keeps them. */
    private static final Deque<ActivityController<? extends Activity>> backStack = new ArrayDeque<>();
    /** Activities the app started and the launcher has yet to start, in the order the app started them. */
    private static final Deque<Intent> started = new ArrayDeque<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ContentServer(0);
        server.start();
        System.setProperty("tca.server.url", server.getBaseUrl());
        System.setProperty("tca.links.url", server.getBaseUrl() + "links/");
        // Printed so a person running the launcher can reach the same server from outside.
        System.out.println("Content server: " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("tca.server.url");
        System.clearProperty("tca.links.url");
    }

    @Test
    public void run() throws Exception {
        String code = System.getProperty("app.code", "SAMPLE");
        List<String> taps = new ArrayList<>();
        // The split uses an escaped "|" and blank parts are dropped: "Sermons| |Play" gives
        // Sermons and Play, and an empty property gives no taps.
        for (String title : System.getProperty("app.taps", "").split("\\|")) {
            if (!title.trim().isEmpty())
                taps.add(title.trim());
        }

        String link = System.getProperty("app.link");
        String named = System.getProperty("app.screen");

        // Registered before the first screen, so a video the app opens can be decoded.
        MediaHost.addVideoDecoder();
        AppDriver.parcelStartedExtras(); // as the system does when the app starts an activity
        SCREENS.mkdirs();
        // Old screenshots are deleted, so the NN numbering in the folder matches this run only.
        for (File old : SCREENS.listFiles())
            old.delete();

        // The session begins at the launcher activity, as a tap on the app icon does.
        ActivityController<? extends Activity> current = Robolectric.buildActivity(SplashActivity.class).setup();
        boolean typed = false;
        int screen = 0;
        while (true) {
            // Any activity the app starts is brought up and settled before anything is shown, so a
            // screen that only forwards to another is never printed.
            Intent next = settle(current.get());
            if (next != null) {
                current = start(current, next);
                continue;
            }
            Activity activity = current.get();
            // A screen that finishes with nothing under it is still shown, and the actions
            // continue on it.
            if (activity.isFinishing() && !backStack.isEmpty()) {
                // The screen closed itself: the one under it comes back.
                current.pause().stop().destroy();
                current = backStack.pop().restart().resume();
                System.out.println(">>> back to " + current.get().getClass().getSimpleName());
                continue;
            }
            // The screen number grows only for screens shown, so it numbers the screenshot files
            // in order.
            show(activity, ++screen);

            // The code is typed only once; if the code screen shows again, the other actions apply
            // to it.
            if (activity instanceof AppUtilityActivity && !typed) {
                System.out.println(">>> type \"" + code + "\" and press submit");
                EditText input = activity.findViewById(R.id.utility_input);
                input.setText(code);
                activity.findViewById(R.id.utility_submit).performClick();
                typed = true;

            } else if (link != null && typed) {
                // The person opens a link (deep, universal) while the app is loaded: the system hands it to the app.
                System.out.println(">>> open link " + link);
                current = start(current, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(activity, DeepLinkActivity.class.getName()));
                link = null;

            } else if (named != null && typed) {
                // The name is taken as a class of the app's package: DebugActivity becomes
                // com.lanmetra.thechurchapp.DebugActivity.
                current = start(current, new Intent().setClassName(activity, "com.lanmetra.thechurchapp." + named));
                named = null;

            } else if (!taps.isEmpty() && taps.get(0).matches("\\[(offline|online)]")) {
                String network = taps.remove(0);
                System.out.println(">>> the device goes " + network);
                AppDriver.setNetwork(network.equals("[online]"));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the app tells a change after 2 s

            } else if (!taps.isEmpty()) {
                // One tap per shown screen, taken in the order given; the loop ends when no action
                // is left.
                tap(activity, taps.remove(0));

            } else {
                break;
            }
        }
    }

    /**
     * Starts the activity of the intent the way the system would: the one shown pauses, the new one comes up, then
     * the old one stops (and is destroyed when it finished). An intent for another app is printed and skipped.
     */
    private static ActivityController<? extends Activity> start(ActivityController<? extends Activity> previous,
            Intent intent) throws Exception {
        if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction())) {
            // Play services' sign-in screen (its stand-in) answers with its account, as AccountTest's does.
            System.out.println(">>> Google sign-in answers with its account");
            // The result goes to the screen that asked for it, with the sign-in intent itself as
            // its data, and that screen stays shown.
            shadowOf(previous.get()).receiveResult(intent, Activity.RESULT_OK, intent);
            return previous;
        }
        if (intent.getComponent() == null) {
            System.out.println(">>> leaves the app: " + intent);
            // An intent without a component names no class of this app, so it is only printed.
            return previous;
        }
        // A class that is not an Activity fails here with a ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

        // An activity shown or under the one shown gets the intent (onNewIntent): shown, with SINGLE_TOP or CLEAR_TOP;
        // under it, with CLEAR_TOP (the screens above it close) or REORDER_TO_FRONT; a singleTask activity always.
        boolean singleTask = previous.get().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        // A singleTask activity is treated as if the intent had FLAG_ACTIVITY_CLEAR_TOP.
        boolean clearTop = singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        // Takes the shown screen if it is of the class and not finishing; else the nearest screen
        // of that class under it, since push adds at the front and the stream walks the stack from
        // the top down.
        ActivityController<? extends Activity> found = type == previous.get().getClass() && !previous.get().isFinishing() ? previous
                : backStack.stream().filter(under -> type == under.get().getClass()).findFirst().orElse(null);
        // The flag that counts depends on where the screen is: SINGLE_TOP for the shown one,
        // REORDER_TO_FRONT for one under it; with CLEAR_TOP either place counts.
        if (found != null && (clearTop || (intent.getFlags() & (found == previous ? Intent.FLAG_ACTIVITY_SINGLE_TOP : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0)) {
            System.out.println(">>> back to " + type.getSimpleName() + " with the intent");
            previous.pause();
            // For the shown screen, only pause, newIntent and resume follow: it is neither stopped
            // nor restarted.
            if (found != previous) {
                // With CLEAR_TOP the screens above the found one are destroyed; for example, with
                // a stack (under the shown one) of C, B, A and found A, C and B go.
                while (clearTop && backStack.peek() != found)
                    backStack.pop().destroy();
                backStack.remove(found);
                // With REORDER_TO_FRONT alone the shown screen stays under the found one, unless
                // it is finishing.
                if (clearTop || previous.get().isFinishing())
                    previous.stop().destroy();
                else
                    backStack.push(previous.stop());
                found.restart();
            }
            return found.newIntent(intent).resume();
        }

        System.out.println(">>> start " + type.getSimpleName());
        previous.pause();
        // The new screen is fully set up before the previous one stops, which is the system's
        // order: pause, create and resume, then stop.
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        // A finishing screen is not kept, so it never comes back on the back stack.
        if (previous.get().isFinishing())
            previous.stop().destroy();
        else
            backStack.push(previous.stop());
        return next;
    }

    /**
     * Lets the main looper run (time passing in steps, loads running on their own threads) until the app starts an
     * activity, which is returned, or the screen stands still; bounded in time.
     */
    private static Intent settle(Activity activity) throws InterruptedException {
        // Wall-clock deadline: loads running on other threads need real time, not just looper
        // time.
        long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        String last = null;
        long since = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Robolectric hands the latest start first; the system starts them in turn
            List<Intent> latest = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
                latest.add(0, intent);
            // The queue is static and kept across calls: if the app started A and then B, this
            // call returns A, and the next settle returns B at once.
            started.addAll(latest);
            if (!started.isEmpty())
                return started.poll();

            // A snapshot of the kinds and texts of every shown view, window and dialog; any change
            // restarts the stability timer.
            StringBuilder state = new StringBuilder();
            for (View root : roots(activity))
                walk(root, state, null);
            long now = System.currentTimeMillis();
            if (!state.toString().equals(last)) {
                last = state.toString();
                since = now;
            } else if (now - since >= (last.contains("[loading]") ? STABLE_LOADING_MS : STABLE_MS)) {
                return null;
            }
            Thread.sleep(50);
        }
        // On a timeout the screen is shown anyway, even if it is still changing.
        return null;
    }

    /**
     * Walks the shown views: appends each one's kind and text to state, and adds the texts shown to texts.
     */
    private static void walk(View view, StringBuilder state, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree from both state and texts.
        if (view.getVisibility() != View.VISIBLE)
            return;
        state.append(view.getClass().getSimpleName());
        // An empty text still goes into state, but only non-empty texts are listed.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            state.append(": ").append(text);
            if (texts != null && !text.isEmpty())
                texts.add(text);
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            state.append(": ").append(url);
            if (texts != null)
                texts.add("[web page " + url + "]");
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            // An icon button's label (the player's play/pause tells its state).
            state.append(": ").append(view.getContentDescription());
            if (texts != null)
                texts.add("[" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // An image's description: a map pin names its location.
            if (texts != null)
                texts.add("[image " + view.getContentDescription() + "]");
        } else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            state.append(" [loading]");
        }
        state.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                walk(group.getChildAt(i), state, texts);
        }
    }

    /**
     * Prints the texts the screen shows and writes its screenshot (the window's views drawn on a bitmap).
     */
    private static void show(Activity activity, int screen) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity))
            walk(root, new StringBuilder(), texts);
        System.out.println("=== Screen " + screen + ": " + name);
        for (String text : texts)
            System.out.println("    " + text);
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("    [toast " + ShadowToast.getTextOfLatestToast() + "]");
        }

        // A window that was never laid out is measured and laid out at the display's size, since a
        // bitmap cannot be created with a zero width or height.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the screen's animations (list items fading in). A draw outside the window's own
        // frames keeps the frame time they started at, so let time pass, end them as they would have, and draw again.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        endAnimations(decor);
        // Cleared to transparent, so nothing of the first draw shows through the second.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        // For example, the third screen shown, a MainActivity, is saved as 03-MainActivity.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", screen, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    screenshot " + file.getPath());
    }

    /**
     * Taps the first shown view whose text (or an image's description: an icon button's label, a map pin's
     * location) equals the title: the view itself or the nearest clickable view around it, or the list row holding it.
     */
    private static void tap(Activity activity, String title) throws InterruptedException {
        // Until 1.5 s have passed since the last tap, the looper runs and the thread sleeps in 50
        // ms steps.
        while (System.currentTimeMillis() <= lastTap + TAP_INTERVAL_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        lastTap = System.currentTimeMillis();
        System.out.println(">>> tap \"" + title + "\"");
        List<View> found = new ArrayList<>();
        // The window is searched before the dialog, so a match in the window comes first.
        for (View root : roots(activity))
            withText(root, title, found);
        for (View view : found) {
            // From each match, climbs its parents: the first clickable one is clicked; a row whose
            // parent is a list gets a list item click, for rows that are not clickable themselves.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    return;
                }
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    // The position comes from the row view, and the item id from the adapter at
                    // that position.
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        // Reached only if no match has a clickable ancestor or a list row above it.
        throw new AssertionError("Nothing to tap shows \"" + title + "\" on " + activity.getClass().getSimpleName());
    }

    /** The screen's window and the dialog shown over it, if any. */
    private static List<View> roots(Activity activity) {
        // A mutable copy, so that a dialog's window can be added after the activity's own.
        List<View> roots = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        // Only the latest dialog is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private static void endAnimations(View view) {
        // Only animations that have started are cleared, so they end where they would have ended.
        if (view.getAnimation() != null && view.getAnimation().hasStarted())
            view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                endAnimations(group.getChildAt(i));
        }
    }

    private static List<View> withText(View view, String title, List<View> found) {
        if (view.getVisibility() != View.VISIBLE)
            return found;
        // A TextView matches by its trimmed text, an ImageView by its content description; both
        // must equal the title exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(title)
                || view instanceof ImageView && title.equals(String.valueOf(view.getContentDescription())))
            found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                withText(group.getChildAt(i), title, found);
        }
        return found;
    }
}
