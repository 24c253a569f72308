/*
 * Checks the favorite-apps home-screen widget against choices made in the favorite-apps screen.
 * setUp installs the test apps and starts the launcher. The test creates a widget through
 * Robolectric's AppWidgetManager shadow, ticks apps with tickInFavoriteApps, and rereads the
 * widget view with getViewFor after each change. Host.runServices is called after each step that
 * may start a service.
 */
package it.evrovex.apklauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.widget.FavoriteWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAppsActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        MainActivityTest.installTestApps();
        MainActivityTest.start();
    }

    @Test
    public void favoritesShowInTheWidgetAndLaunchFromIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The widget uses the six-column favorite layout; its id is used for every later read.
        int widgetId = widgets.createWidget(FavoriteWidget.class, R.layout.widget_favorite_6col);
        Host.runServices();
        View widget = widgets.getViewFor(widgetId);
        // With no favorites, the widget shows the no_favorite_app text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_favorite_app),
                ((TextView) widget.findViewById(R.id.widget_empty)).getText().toString());

        tickInFavoriteApps("Apple", "Zebra");
        widget = widgets.getViewFor(widgetId);
        // The title carries the pro-version suffix, so the pro flag is not set in this test.
        assertEquals("Favorite apps - Pro version for more icons", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
        ViewGroup icons = (ViewGroup) widget.findViewById(R.id.widget_container);
        // Exactly the two ticked apps become icons, with the container shown and the empty text
        // hidden.
        assertEquals(2, icons.getChildCount());
        assertEquals(View.VISIBLE, icons.getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_empty).getVisibility());

        // a tap on the first icon, Apple by name, launches it
        icons.getChildAt(0).performClick();
        Host.runServices();
        assertEquals("com.example.apple", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // A launch from the widget counts as a run: the stored item's numRun is 1 after this
        // single tap.
        assertEquals(1, MainActivityTest.stored("com.example.apple").numRun);

        // Ticking the same labels again unticks them, leaving no favorites.
        tickInFavoriteApps("Apple", "Zebra");
        widget = widgets.getViewFor(widgetId);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_container).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_empty).getVisibility());
    }

    /** Ticks, or unticks, these apps in the favorite-apps screen and leaves it, as a user does. */
    static void tickInFavoriteApps(String... labels) throws Exception {
        ActivityController<FavoriteAppsActivity> favorites = Robolectric.buildActivity(FavoriteAppsActivity.class).setup();
        RecyclerView list = MainActivityTest.grid(favorites.get());
        // Only rows the RecyclerView has laid out are visited, so a label outside them is never
        // ticked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String label = ((TextView) row.findViewById(R.id.item_firstLine)).getText().toString();
            // Exact match of each row's item_firstLine text against the given names.
            if (Arrays.asList(labels).contains(label)) {
                row.findViewById(R.id.item_check).performClick();
            }
        }
        // Leaving through pause, stop and destroy lets the activity's leave-time work run before
        // the widget is read.
        favorites.pause().stop().destroy();
        Host.runServices();
    }
}
