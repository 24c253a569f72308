/*
 * Walks the APK backup settings in order: the backup folder, the backup count and the enable
 * switch. The folder is picked in the chooser dialog returned by Host.dialog, driven with
 * Host.input and Host.chooseItem. Each step is checked both in default shared preferences and on
 * screen. Leaving the screen is then checked for starting ApkBackupService.
 */
package it.evrovex.apklauncher.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.service.ApkBackupService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkManagerSettingsActivityTest {

    @Test
    public void setsUpTheBackup() {
        Host.setUp();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ApkManagerSettingsActivity activity = Robolectric.buildActivity(ApkManagerSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);

        // the folder, made and chosen in the folder chooser
        settings.findPreference("apkmngr_folder").performClick(settings.getPreferenceScreen());
        // The neutral button creates a new folder, named through the input that follows.
        Host.dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        Host.input("backups");
        // Going up with .. and then into backups leaves the chooser inside the new folder before
        // confirming.
        Host.chooseItem("..");
        Host.chooseItem("backups");
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        String backups = new File(Environment.getExternalStorageDirectory(), "backups").getAbsolutePath();
        // The stored value is the absolute path, the same text the summary shows.
        assertEquals(backups, pref.getString("apkmngr_folder", null));
        assertEquals(backups, settings.findPreference("apkmngr_folder").getSummary());

        // the number of backups is a pro feature
        settings.findPreference("apkmngr_numbackup").performClick(settings.getPreferenceScreen());
        assertEquals("Feature available only in pro versin", ShadowToast.getTextOfLatestToast());
        // The read defaults to 0, so 1 is a stored value that the click left unchanged.
        assertEquals(1, pref.getInt("apkmngr_numbackup", 0));

        // enabled, the backup runs on leaving
        settings.findPreference("apkmngr_Enabled").performClick(settings.getPreferenceScreen());
        assertTrue(pref.getBoolean("apkmngr_Enabled", false));
        // A back press leaves the screen; with backup enabled this starts ApkBackupService,
        // checked by class name.
        activity.onBackPressed();
        assertEquals(ApkBackupService.class.getName(), Host.lastStartedService());
    }
}
