/*
 * Robolectric tests that drive the app from the code screen to the main screen and to the error
 * screen, against the content server set up by ContentServerTest. Each test starts from a reset
 * AppDriver. submitCode builds the code screen, types a code, presses submit and builds the
 * MainActivity the press started; other tests open the sample church directly with
 * AppDriver.openSample. Loading is asynchronous, so checks wait with waitFor until the expected
 * text or intent appears, and ministries and ancestor find the lists under test by a text they
 * show.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.host.AppDriver.waitFor;
import static com.lanmetra.thechurchapp.host.AppDriver.texts;
import static com.lanmetra.thechurchapp.host.AppDriver.tapAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.host.AppDriver;
import com.lanmetra.thechurchapp.host.ContentServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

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
        // commit writes the value at once, so the activity built next already reads it when it
        // fills the input.
        TheChurchApp.getDefaultPreferences().edit().putString("apputility_last_code", "GRACE").commit();
        AppUtilityActivity activity = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();

        EditText input = activity.findViewById(R.id.utility_input);
        assertEquals("GRACE", input.getText().toString());
        // Only the input class is compared, so flags added on top of it, such as capitalisation,
        // do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(text(activity, R.id.utility_version).contains("6.18.3"));
        // The year comes from the clock at run time, so the check holds in any year.
        assertTrue(text(activity, R.id.utility_copyright).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void sampleCodeShowsTabsAndFirstTableRows() {
        Activity main = submitCode("sample");

        // The code was typed in lower case but is stored in upper case.
        assertEquals("SAMPLE", TheChurchApp.getDefaultPreferences().getString("apputility_last_code", null));
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).getMenu();
        // The tab bar fills only once the loaded app arrives, so the check waits for four items
        // and a row of the first tab.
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
    public void removingARowBelowTheTableHeaderRemovesThatRow() {
        Activity main = AppDriver.openSample().get();
        GridAdapter adapter = (GridAdapter) ministries(main).getAdapter();
        // Highlights ("This month at church"), the fifth row under the header "Get involved"
        adapter.removeItem(adapter.getItem(4));
        waitFor(() -> !texts(main).contains("This month at church"));
        assertTrue(texts(main).containsAll(List.of("Get involved", "Service times and directions")));
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void rowsListScrolledPastItsHeaderBordersEveryVisibleRow() {
        Activity main = AppDriver.openSample().get();
        RecyclerView list = ministries(main);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Waits until the first visible child is past adapter position 1, so the top of the list,
        // header included, has scrolled out.
        waitFor(() -> list.getChildAdapterPosition(list.getChildAt(0)) > 1);
        RecyclerView.ItemDecoration borders = list.getItemDecorationAt(0);
        List<Integer> bordered = new ArrayList<>();
        // Through reflection, the separator drawable is swapped for one that only records where it
        // is drawn, so the test can count the borders.
        ReflectionHelpers.setField(borders, "separatorDrawable", new LayerDrawable(new Drawable[] { new GradientDrawable() }) {
            @Override
            public void draw(Canvas canvas) {
                bordered.add(getBounds().top);
            }
        });
        // onDraw is called directly on a throwaway canvas; every visible child must get exactly
        // one border, even with the header gone.
        borders.onDraw(new Canvas(), list, new RecyclerView.State());
        assertEquals(list.getChildCount(), bordered.size());
    }

    @Test
    public void overlayTextOnAGridCellKeepsTheTintUnderIt() {
        Activity main = AppDriver.openSample().get();
        RecyclerView grid = (RecyclerView) ancestor(AppDriver.find(main, "Latest Sermon"), RecyclerView.class);
        GridAdapter adapter = (GridAdapter) grid.getAdapter();
        // Switches the grid's cells to overlay text, then clears the first row's alternative and
        // rebinds every cell.
        adapter.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Overlay;
        ((TableRow) adapter.getItem(0)).setAlternative(null);
        adapter.notifyDataSetChanged();
        // The wait ends once that text has gone, which shows the cells were bound again.
        waitFor(() -> !texts(main).contains("Walking in the Light"));
        View cell = ancestor(AppDriver.find(main, "Latest Sermon"), null);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.indicator_tint).getVisibility());
    }

    @Test
    public void unknownCodeShowsErrorScreenAndTryAgainReloads() {
        Activity main = submitCode("NOSUCH");
        // The unknown code makes the main screen start ErrorActivity once loading fails.
        Intent error = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ActivityController<ErrorActivity> controller = Robolectric.buildActivity(ErrorActivity.class, error).setup();
        Activity errorScreen = controller.get();
        // Runs the work the error screen posted during setup before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        errorScreen.findViewById(R.id.error_button).performClick();
        Intent retry = shadowOf(errorScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());
        // The retry carries the same code as appKey, so the main screen loads it again.
        assertEquals("NOSUCH", retry.getStringExtra("appKey"));

        // Turned (a tablet), the screen keeps its one error fragment.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A second ErrorFragment here would mean the recreated screen added one on top of the
        // restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ErrorFragment).count());
    }

    /** Types the code on the code screen, presses its button, and starts the main screen the app opens. */
    private static Activity submitCode(String code) {
        AppUtilityActivity utility = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();
        ((EditText) utility.findViewById(R.id.utility_input)).setText(code);
        utility.findViewById(R.id.utility_submit).performClick();
        Intent main = shadowOf(utility).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The returned activity is set up from the intent the button started, as the system would
        // start it.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Opens the Ministries tab (a Rows list under the header "Get involved") and returns its list. */
    private static RecyclerView ministries(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).setSelectedItemId(1);
        // Waits for the tab's content, then climbs from the header's text view to the list holding
        // it.
        waitFor(() -> texts(main).contains("Get involved"));
        return (RecyclerView) ancestor(AppDriver.find(main, "Get involved"), RecyclerView.class);
    }

    /** The nearest ancestor of the type, or with none given the grid cell holding the view. */
    private static View ancestor(View view, Class<?> type) {
        View v = view;
        // The view itself counts; it must have a matching ancestor, since the loop climbs until
        // one is found.
        while (type != null ? !type.isInstance(v) : v.findViewById(R.id.indicator_tint) == null)
            v = (View) v.getParent();
        return v;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
