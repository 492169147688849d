package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The start of the app: the code screen, the load of an app from the content server, the main screen's tabs and
 * tables, and the error screen of a failed load.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ContentServerTest {

    @Before
    public void reset() {
        AppDriver.reset();
    }

    @Test
    public void codeScreenPrefillsLastCodeAndShowsVersionAndCopyright() {
        TheChurchApp.getDefaultPreferences().edit().putString("apputility_last_code", "GRACE").commit();
        AppUtilityActivity activity = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();

        assertEquals("GRACE", ((EditText) activity.findViewById(R.id.utility_input)).getText().toString());
        assertTrue(text(activity, R.id.utility_version).contains("6.18.3"));
        assertTrue(text(activity, R.id.utility_copyright).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void sampleCodeShowsTabsAndFirstTableRows() {
        Activity main = submitCode("sample");

        assertEquals("SAMPLE", TheChurchApp.getDefaultPreferences().getString("apputility_last_code", null));
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).getMenu();
        waitFor(() -> tabs.size() == 4 && texts(main).contains("Latest Sermon"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++)
            titles.add(tabs.getItem(i).getTitle().toString());
        assertEquals(List.of("Home", "Ministries", "Welcome", "Sermon"), titles);
        assertTrue(texts(main).containsAll(List.of("Latest Sermon", "Church News", "Small Groups", "Plan a Visit")));
    }

    @Test
    public void tappingARowOpensItsHandler() {
        Activity main = submitCode("SAMPLE");
        Activity groups = tapAndOpen(main, "Small Groups").get();
        waitFor(() -> texts(groups).contains("Young Adults"));
    }

    @Test
    public void unknownCodeShowsErrorScreenAndTryAgainReloads() {
        Activity main = submitCode("NOSUCH");
        Intent error = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        Activity errorScreen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        errorScreen.findViewById(R.id.error_button).performClick();
        Intent retry = shadowOf(errorScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("NOSUCH", retry.getStringExtra("appKey"));
    }

    /** Types the code on the code screen, presses its button, and starts the main screen the app opens. */
    private static Activity submitCode(String code) {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText(code);
        utility.findViewById(R.id.utility_submit).performClick();
        Intent main = shadowOf(utility).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
