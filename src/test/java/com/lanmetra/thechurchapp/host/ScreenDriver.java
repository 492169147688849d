package com.lanmetra.thechurchapp.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.ApplicationInstance;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stubs.contentserver.ContentServer;

/**
 * Drives the app as a person would for screen tests: starts the content server stand-in, enters an app code, taps
 * texts, opens the screens the app starts, and waits on the main looper while loads run.
 */
public final class ScreenDriver {

    private ScreenDriver() {
    }

    /** The stand-in on a free port, with the app pointed at it. */
    public static ContentServer startServer() throws Exception {
        ContentServer server = new ContentServer(0);
        server.start();
        System.setProperty("tca.server.url", server.getBaseUrl());
        return server;
    }

    public static void stopServer(ContentServer server) {
        server.stop();
        System.clearProperty("tca.server.url");
    }

    /** As a fresh process: no app loaded yet (the stack is static, and outlives a test). */
    public static void unloadApps() {
        while (ApplicationInstance.getInstanceCount() > 0)
            ApplicationInstance.popInstance();
    }

    /**
     * As between a phone's activities: the extras of a started activity are parcelled when it starts, so what the
     * app changes afterwards in the objects it put there does not reach the new screen.
     */
    public static void parcelStartedExtras() {
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                if (intent.getExtras() != null) {
                    Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(intent.getExtras());
                    parcel.setDataPosition(0);
                    intent.replaceExtras(parcel.readBundle(ScreenDriver.class.getClassLoader()));
                    parcel.recycle();
                }
                return null;
            }
        });
    }

    /** Types the code on the code screen and starts the main screen the app opens. */
    public static Activity submitCode(String code) {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText(code);
        utility.findViewById(R.id.utility_submit).performClick();
        Intent main = shadowOf(utility).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Waits for the text on the screen, taps it, and starts the activity it opens. */
    public static ActivityController<? extends Activity> tapAndOpen(Activity from, String text) {
        waitForText(from, text);
        clickText(from, text);
        return open(waitFor(() -> shadowOf(from).getNextStartedActivity()));
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper while loads run on their own threads, until the condition holds (10 s at most). */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = condition.get();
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

    /** Waits until the screen shows the text; a timeout names what it shows instead. */
    public static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("No " + text + " in " + texts(activity));
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        collect(root, found, null, null);
        return found;
    }

    /** The first visible view showing the text (a TextView's text, else its content description). */
    public static View find(View root, String text) {
        List<View> views = new ArrayList<>();
        collect(root, new ArrayList<>(), text, views);
        if (views.isEmpty())
            throw new AssertionError("Nothing shows " + text);
        return views.get(0);
    }

    /** Taps the nearest clickable view holding the text. */
    public static void clickText(Activity activity, String text) {
        for (View v = find(activity.getWindow().getDecorView(), text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("Nothing clickable shows " + text);
    }

    private static void collect(View view, List<String> texts, String wanted, List<View> matches) {
        if (view.getVisibility() != View.VISIBLE)
            return;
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
}
