/*
 * Robolectric tests of the launcher's main grid and the screens reached from it. Each test
 * installs three apps through Host, starts MainActivity, and runs the services it started. The
 * grid is read by laying out the RecyclerView and collecting each child's first-line label. App
 * state is read and changed through AppItem records, and the tests pause and resume an activity so
 * that it shows the changes. The helpers are static so other tests can reuse them; DorvaTecTest,
 * for example, installs the same apps.
 */
package it.evrovex.apklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import it.evrovex.apklauncher.activity.ApkFileManagerActivity;
import it.evrovex.apklauncher.activity.FavoriteAppsActivity;
import it.evrovex.apklauncher.activity.FolderAppsActivity;
import it.evrovex.apklauncher.activity.HiddenAppsActivity;
import it.evrovex.apklauncher.activity.settings.AboutSettingsActivity;
import it.evrovex.apklauncher.activity.settings.ApkManagerSettingsActivity;
import it.evrovex.apklauncher.activity.settings.GeneralSettingsActivity;
import it.evrovex.apklauncher.activity.settings.QuickLaunchSettingsActivity;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The three app labels plus the folder name "Games"; testLabels keeps only these, so other
     * packages in the grid do not affect the checks.
     */
    static final List<String> TEST_APPS = Arrays.asList("Apple", "Mango", "Zebra", "Games");

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        installTestApps();
    }

    /** Zebra, Apple and Mango, installed in that order. */
    public static void installTestApps() throws Exception {
        // Versions and install times follow name order (Apple 1 at 1000, Mango 2 at 2000, Zebra 3
        // at 3000), while the install calls come in a different order. The grid order therefore
        // cannot come from the order of installation.
        Host.install("com.example.zebra", "Zebra", 3, 3000);
        Host.install("com.example.apple", "Apple", 1, 1000);
        Host.install("com.example.mango", "Mango", 2, 2000);
    }

    /** Starts the launcher as the system does, its CheckApkInstallations included. */
    public static ActivityController<MainActivity> start() throws Exception {
        // Gives every installed package the default icon before the activity loads the apps.
        Host.defaultIcons();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        return controller;
    }

    public static RecyclerView grid(android.app.Activity activity) {
        Host.idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(android.R.id.list);
        // A fixed 1080x1920 layout makes the RecyclerView create its child views, which the
        // helpers read; only children that fit in this area are counted.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /** The labels the grid shows, in order. */
    public static List<String> labels(android.app.Activity activity) {
        RecyclerView grid = grid(activity);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_firstLine)).getText().toString());
        }
        return labels;
    }

    /** The labels of the test's own apps and folder, leaving out the launcher itself. */
    public static List<String> testLabels(android.app.Activity activity) {
        List<String> labels = labels(activity);
        // retainAll keeps the grid's order and drops every label outside TEST_APPS.
        labels.retainAll(TEST_APPS);
        return labels;
    }

    public static View icon(android.app.Activity activity, String label) {
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (label.equals(((TextView) child.findViewById(R.id.item_firstLine)).getText().toString())) {
                return child.findViewById(R.id.item_icon);
            }
        }
        // The failure message lists the labels shown, so a missing app can be told apart from an
        // empty grid.
        throw new AssertionError(label + " not in " + labels(activity));
    }

    public static AppItem stored(String packageName) {
        // Takes the first record for the package; get(0) throws if the launcher stored none.
        return AppItem.find(AppItem.class, "package_name = ?", packageName).get(0);
    }

    @Test
    public void showsInstalledAppsInTheOrderOfTheSetting() throws Exception {
        ActivityController<MainActivity> controller = start();
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), testLabels(controller.get()));

        // runs and last runs that order the apps differently from their names and installation times
        String[][] usage = {{"com.example.apple", "5", "100"}, {"com.example.mango", "1", "300"}, {"com.example.zebra", "3", "200"}};
        for (String[] use : usage) {
            AppItem item = stored(use[0]);
            item.numRun = Long.parseLong(use[1]);
            item.lastRun = Long.parseLong(use[2]);
            item.save();
        }
        String[] orderTypes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.appOrderType);
        // The rows match, in turn, name order, latest run first, most runs first and newest
        // installation first. They are paired by index with the entries of appOrderType, so that
        // array must list its entries in this order.
        String[][] expected = {{"Apple", "Mango", "Zebra"}, {"Mango", "Zebra", "Apple"}, {"Apple", "Zebra", "Mango"}, {"Zebra", "Mango", "Apple"}};
        for (int i = 0; i < orderTypes.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString(Const.PREF_APP_ORDER_TYPE, orderTypes[i]).commit();
            // Pausing and resuming makes the activity read the changed preference and reorder the
            // grid.
            controller.pause().resume();
            // The order type is the assertion message, so a failure names the setting that sorted
            // wrongly.
            assertEquals(orderTypes[i], Arrays.asList(expected[i]), testLabels(controller.get()));
        }
    }

    @Test
    public void tapLaunchesTheAppAndCountsTheRun() throws Exception {
        MainActivity main = start().get();
        icon(main, "Mango").performClick();

        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.mango", launched.getComponent().getPackageName());
        // The tap that launched Mango also added one run to its stored record.
        assertEquals(1, stored("com.example.mango").numRun);
    }

    @Test
    public void appHiddenInTheHiddenAppsScreenLeavesTheGrid() throws Exception {
        ActivityController<MainActivity> main = start();
        // The menu only starts the hidden apps activity; the test builds that activity from the
        // started intent and pauses main first, as the system would.
        shadowOf(main.get()).clickMenuItem(R.id.action_hiddenApps);
        ActivityController<HiddenAppsActivity> hidden = Robolectric.buildActivity(HiddenAppsActivity.class,
                shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        hidden.setup();

        RecyclerView list = grid(hidden.get());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Mango".equals(((TextView) row.findViewById(R.id.item_firstLine)).getText().toString())) {
                // Clicking Mango's check control hides it. After the hidden apps screen is
                // destroyed and main resumes, Mango is gone from the grid.
                row.findViewById(R.id.item_check).performClick();
            }
        }
        hidden.pause().stop().destroy();
        main.resume();

        assertEquals(Arrays.asList("Apple", "Zebra"), testLabels(main.get()));
    }

    @Test
    public void appsMovedToAFolderShowAsOneFolderUntilItIsRemoved() throws Exception {
        ActivityController<MainActivity> main = start();
        for (String app : Arrays.asList("Apple", "Mango")) {
            icon(main.get(), app).performLongClick();
            // In this test, entry 4 of an app's long-press menu asks for a folder name in an input
            // dialog.
            Host.chooseItem(4);
            // With the text cleared, the positive button is disabled, so an empty folder name
            // cannot be confirmed.
            Host.dialog().getInputEditText().setText("");
            assertFalse("an empty folder name is refused", Host.dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
            Host.input("Games");
        }
        // Apple and Mango now share one cell, the folder Games, which is sorted among the
        // remaining apps.
        assertEquals(Arrays.asList("Games", "Zebra"), testLabels(main.get()));
        // a holder that showed an app, recycled for the folder, loses the app's touch listener
        RecyclerViewAdapter grid = (RecyclerViewAdapter) grid(main.get()).getAdapter();
        // The same holder is bound at Zebra's position and then at the folder's. The positions
        // come from labels, so they rely on the grid's children starting at adapter position 0.
        RecyclerViewAdapter.ViewHolder holder = grid.onCreateViewHolder(grid(main.get()), 0);
        grid.onBindViewHolder(holder, labels(main.get()).indexOf("Zebra"));
        grid.onBindViewHolder(holder, labels(main.get()).indexOf("Games"));
        assertNull(shadowOf(holder.imgIcon).getOnTouchListener());

        icon(main.get(), "Games").performClick();
        // A tapped folder opens its own activity, which the test builds from the started intent.
        Intent openFolder = shadowOf(main.get()).getNextStartedActivity();
        FolderAppsActivity folder = Robolectric.buildActivity(FolderAppsActivity.class, openFolder).setup().get();
        assertEquals(Arrays.asList("Apple", "Mango"), labels(folder));
        icon(folder, "Mango").performLongClick();
        // Inside the folder, entry 4 takes the app out of the folder, and the folder's list
        // updates at once.
        Host.chooseItem(4);
        assertEquals(Arrays.asList("Apple"), labels(folder));
        main.pause().resume();
        // After resume, Mango is back in the main grid beside the folder, which still holds Apple.
        assertEquals(Arrays.asList("Games", "Mango", "Zebra"), testLabels(main.get()));

        icon(main.get(), "Games").performLongClick();
        // Entry 0 of a folder's menu removes the folder, putting its apps back in the grid and
        // clearing their stored folderName.
        Host.chooseItem(0);
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), testLabels(main.get()));
        assertNull(stored("com.example.apple").folderName);
    }

    @Test
    public void longPressMenuActsOnTheApp() throws Exception {
        ActivityController<MainActivity> main = start();
        icon(main.get(), "Apple").performLongClick();
        // Entry 0 of an app's menu broadcasts the install-shortcut intent with the app's label as
        // the shortcut name.
        Host.chooseItem(0);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Apple", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        icon(main.get(), "Apple").performLongClick();
        // Entry 2 marks the app as a favorite and starts RefreshWidgetService as the last service.
        Host.chooseItem(2);
        assertTrue(stored("com.example.apple").favorite);
        assertEquals(RefreshWidgetService.class.getName(), Host.lastStartedService());

        icon(main.get(), "Zebra").performLongClick();
        // Entry 3 hides the app, so it leaves the grid at once.
        Host.chooseItem(3);
        assertEquals(Arrays.asList("Apple", "Mango"), testLabels(main.get()));

        icon(main.get(), "Mango").performLongClick();
        // Entry 5 asks the system to uninstall the app through a "package:" URI.
        Host.chooseItem(5);
        Intent uninstall = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.mango", uninstall.getDataString());

        AppItem apple = stored("com.example.apple");
        // Marking the record as a system package takes effect after resume. Entry 5 then shows a
        // toast instead of starting the uninstall.
        apple.systemPackage = true;
        apple.save();
        main.pause().resume();
        icon(main.get(), "Apple").performLongClick();
        Host.chooseItem(5);
        assertNull("a system app is not uninstalled", shadowOf(main.get()).getNextStartedActivity());
        assertEquals(main.get().getString(R.string.systemapp_cant_uninstall), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuOpensEachScreen() throws Exception {
        MainActivity main = start().get();
        // Menu entries and expected screens are paired by index, so both arrays must stay in the
        // same order.
        int[] entries = {R.id.action_hiddenApps, R.id.action_favoriteApps, R.id.action_apkFileManager,
                R.id.action_settingsGeneral, R.id.action_settingsQuickLaunch, R.id.action_settingsApkManager, R.id.action_about};
        Class<?>[] screens = {HiddenAppsActivity.class, FavoriteAppsActivity.class, ApkFileManagerActivity.class,
                GeneralSettingsActivity.class, QuickLaunchSettingsActivity.class, ApkManagerSettingsActivity.class,
                AboutSettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            shadowOf(main).clickMenuItem(entries[i]);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }
}
