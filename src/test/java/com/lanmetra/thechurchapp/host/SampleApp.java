package com.lanmetra.thechurchapp.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stubs.contentserver.ContentServer;

/**
 * The sample church loaded from the content server stand-in, for tests of the screens it opens: the server on a free
 * port, the app pointed at it, the code typed on the code screen, and helpers to open handlers and read screens.
 */
public final class SampleApp {

    public final ContentServer server;

    public SampleApp() throws Exception {
        server = new ContentServer(0);
        server.start();
        System.setProperty("tca.server.url", server.getBaseUrl());
    }

    public void stop() {
        server.stop();
        System.clearProperty("tca.server.url");
    }

    /** Loads SAMPLE as the code screen does (a fresh app stack first) and returns the main screen. */
    public Activity load() {
        while (ApplicationInstance.getInstanceCount() > 0)
            ApplicationInstance.popInstance();
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText("SAMPLE");
        utility.findViewById(R.id.utility_submit).performClick();
        Intent main = shadowOf(utility).getNextStartedActivity();
        Activity activity = start(main);
        waitFor(() -> ApplicationInstance.getCurrentInstance() != null
                && ApplicationInstance.getCurrentInstance().getConstant("metrics_url") != null);
        return activity;
    }

    /** Opens a handler from the activity as a tapped row does, and starts the screen it opens. */
    public Activity open(NavigationHandler handler, Activity from) {
        handler.navigate(from);
        return start(waitFor(() -> shadowOf(from).getNextStartedActivity()));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        assertNotNull(intent);
        try {
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()),
                    intent).setup().get();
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

    /** The texts of the visible views of the activity. */
    public static List<String> texts(Activity activity) {
        List<String> found = new ArrayList<>();
        views(activity.getWindow().getDecorView(), found, null, new ArrayList<>());
        return found;
    }

    /** The visible text view showing exactly this text. */
    public static TextView find(Activity activity, String text) {
        List<View> matches = new ArrayList<>();
        views(activity.getWindow().getDecorView(), new ArrayList<>(), text, matches);
        if (matches.isEmpty())
            throw new AssertionError("Nothing shows " + text);
        return (TextView) matches.get(0);
    }

    /** The row (the nearest clickable parent) that shows the text. */
    public static View row(Activity activity, String text) {
        for (View v = find(activity, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.isClickable() || v.isLongClickable())
                return v;
        throw new AssertionError("Nothing clickable shows " + text);
    }

    private static void views(View view, List<String> texts, String wanted, List<View> matches) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            texts.add(text);
            if (text.equals(wanted))
                matches.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), texts, wanted, matches);
    }
}
