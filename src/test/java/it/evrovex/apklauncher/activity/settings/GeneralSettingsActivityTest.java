/*
 * Checks that general settings change the launcher once it comes back to the front. setUp installs
 * the test apps and keeps the launcher's ActivityController. openSettings pauses the launcher and
 * builds GeneralSettingsActivity, and each test resumes it afterwards so the new values take
 * effect. Preference clicks go through click, which drains queued work, and dialog choices go
 * through Host. The tests cover grid order, columns, theme and toolbar, the lock on pro
 * preferences, and writing and restoring a configuration backup.
 */
package it.evrovex.apklauncher.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivity;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    /**
     * Kept as a controller so pause and resume can be driven around each settings visit; get
     * returns the new activity after a recreate.
     */
    ActivityController<MainActivity> main;
    SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        MainActivityTest.installTestApps();
        main = MainActivityTest.start();
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the general settings over the launcher, as its menu does. */
    PreferenceFragment openSettings() {
        main.pause();
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    void click(PreferenceFragment settings, String key) {
        // performClick takes the preference screen as its parent; Host.idle then lets the dialog
        // or queued change appear.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        Host.idle();
    }

    @Test
    public void chosenOrderTypeOrdersTheLauncherGrid() {
        click(openSettings(), "gridOrderAppType");
        // Entry 3 orders the test apps Zebra, Mango, Apple, the reverse of entry 0's alphabetical
        // order.
        Host.chooseItem(3);
        main.resume();
        assertEquals(Arrays.asList("Zebra", "Mango", "Apple"), MainActivityTest.testLabels(main.get()));

        click(openSettings(), "gridOrderAppType");
        Host.chooseItem(0);
        main.resume();
        assertEquals(Arrays.asList("Apple", "Mango", "Zebra"), MainActivityTest.testLabels(main.get()));
    }

    @Test
    public void chosenPortraitColumnsShapeTheLauncherGrid() {
        // Two values in turn, so the second check shows the span count follows each choice rather
        // than keeping one value.
        for (int columns : new int[] {6, 3}) {
            click(openSettings(), "gridColNumPortrait");
            MaterialDialog dialog = Host.dialog();
            ((NumberPicker) dialog.getCustomView()).setValue(columns);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            main.resume();
            assertEquals(columns, ((GridLayoutManager) MainActivityTest.grid(main.get()).getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void darkThemeAndHiddenToolbarRecreateTheLauncher() {
        MainActivity before = main.get();
        PreferenceFragment settings = openSettings();
        click(settings, "darkTheme");
        click(settings, "hideMainToolbar");
        assertTrue(pref.getBoolean("darkTheme", false));
        main.resume();
        Host.idle();

        MainActivity after = main.get();
        // Identity comparison: a recreated launcher is a different MainActivity object.
        assertTrue("recreated", before != after);
        ColorDrawable background = (ColorDrawable) after.findViewById(android.R.id.content).getBackground();
        // Dark theme paints the content view with #333333.
        assertEquals(Color.parseColor("#333333"), background.getColor());
        assertFalse(after.getSupportActionBar().isShowing());
    }

    @Test
    public void proPreferencesOnlyShowTheLockToAFreeUser() {
        PreferenceFragment settings = openSettings();
        for (String key : Arrays.asList("backupConfiguration", "restoreConfiguration", "widgetIconSize", "widgetNumCol")) {
            Preference preference = settings.findPreference(key);
            assertEquals(key, R.layout.preference_pro_widget, preference.getWidgetLayoutResource());
            // Clears earlier dialogs, so a null latest dialog means this click opened none.
            ShadowDialog.reset();
            click(settings, key);
            assertNull(key + " opened a dialog", ShadowDialog.getLatestDialog());
            assertEquals("Feature available only in pro versin", ShadowToast.getTextOfLatestToast());
        }
        // Neither locked preference was written.
        assertFalse(pref.contains("backupConfiguration"));
        assertFalse(pref.contains("widgetNumCol"));
    }

    @Test
    public void backupInTheChosenFolderIsRestored() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "launcherBackup");
        folder.mkdirs();
        GeneralSettingsActivity settings = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();

        // Before any backup exists, the restore reports noBackupFound.
        Helper.restoreConfiguration(settings);
        assertEquals(settings.getString(R.string.noBackupFound), ShadowToast.getTextOfLatestToast());

        AppItem apple = MainActivityTest.stored("com.example.apple");
        apple.favorite = true;
        apple.folderName = "Fruit";
        apple.save();
        // proVersion is set to true here so the file check below can show that the flag is left
        // out of the backup.
        pref.edit().putInt("gridColNumPortrait", 3).putBoolean("proVersion", true).commit();
        // Choosing the folder writes the configuration to apkLauncher.conf inside it.
        settings.onFolderSelection(folder);
        File conf = new File(folder, "apkLauncher.conf");
        assertFalse("the pro flag is not carried", new String(Files.readAllBytes(conf.toPath())).contains("proVersion"));

        apple.favorite = false;
        apple.folderName = null;
        apple.hidden = true;
        apple.save();
        // Every saved value is changed now, so the restore below must bring each one back.
        pref.edit().putInt("gridColNumPortrait", 6).putBoolean("proVersion", false).commit();

        Helper.restoreConfiguration(settings);
        apple = MainActivityTest.stored("com.example.apple");
        assertTrue(apple.favorite);
        assertFalse(apple.hidden);
        assertEquals("Fruit", apple.folderName);
        assertEquals(3, pref.getInt("gridColNumPortrait", 0));
        // proVersion stays false because the file never held it, so the restore leaves the current
        // value.
        assertFalse(pref.getBoolean("proVersion", true));
    }
}
