/*
 * Drives the APK backup manager screen over a backup folder built on external storage. setUp
 * installs the test apps through MainActivityTest and starts the launcher. It also makes one
 * subfolder per package under apkBackup, each with a single 2048-byte APK, and points the
 * apkmngr_folder preference at that folder. com.example.gone is the folder the tests expect to be
 * treated as an uninstalled app's backup. Each test builds ApkFileManagerActivity, drains queued
 * work with Host.idle, and checks files on disk, list rows or the latest toast.
 */
package it.evrovex.apklauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkFileManagerActivityTest {

    /**
     * Set in setUp and read by the tests; JUnit makes a new instance per test, so it is rebuilt
     * each time.
     */
    File backupFolder;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        MainActivityTest.installTestApps();
        MainActivityTest.start();
        backupFolder = new File(Environment.getExternalStorageDirectory(), "apkBackup");
        for (String packageName : Arrays.asList("com.example.apple", "com.example.mango", "com.example.gone")) {
            // mkdirs returns false if the folder already exists, and that result is ignored. The
            // file name swaps dots for underscores, so com.example.apple gets
            // com_example_apple-1.apk.
            new File(backupFolder, packageName).mkdirs();
            Files.write(new File(backupFolder, packageName + "/" + packageName.replace('.', '_') + "-1.apk").toPath(), new byte[2048]);
        }
        // commit writes synchronously, unlike apply, so the activity built next already reads this
        // folder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apkmngr_folder", backupFolder.getAbsolutePath()).commit();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built through getView with no recycled view, so every adapter position is
        // read, including rows the ListView never laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_row1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void removesBackupFolders() {
        ApkFileManagerActivity manager = Robolectric.buildActivity(ApkFileManagerActivity.class).setup().get();
        Host.idle();
        ListView list = (ListView) manager.findViewById(android.R.id.list);
        // The expected order is alphabetical, not the creation order apple, mango, gone.
        assertEquals(Arrays.asList("com.example.apple", "com.example.gone", "com.example.mango"), rows(list));

        // the backups of uninstalled apps
        shadowOf(manager).clickMenuItem(R.id.action_remove_uninstalled_app);
        Host.idle();
        assertFalse(new File(backupFolder, "com.example.gone").exists());
        // numBackupRemoved is formatted with the count 1, for the single gone folder.
        assertEquals(manager.getString(R.string.numBackupRemoved, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.example.apple", "com.example.mango"), rows(list));

        // one folder, from its long-press menu
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Picks the first entry of the long-press menu, then confirms the dialog that follows.
        Host.chooseItem(0);
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertFalse(new File(backupFolder, "com.example.apple").exists());
        assertEquals(Arrays.asList("com.example.mango"), rows(list));
    }

    @Test
    public void removingBackupsOfUninstalledAppsKeepsOtherFolders() throws Exception {
        // no backup folder chosen: browsing starts at the external storage root
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("apkmngr_folder").commit();
        // A non-backup folder at the storage root, with a file of its own that the removal must
        // leave in place.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        Files.write(new File(music, "song.mp3").toPath(), new byte[16]);
        ApkFileManagerActivity manager = Robolectric.buildActivity(ApkFileManagerActivity.class).setup().get();
        Host.idle();

        shadowOf(manager).clickMenuItem(R.id.action_remove_uninstalled_app);
        Host.idle();
        assertTrue(new File(music, "song.mp3").exists());
        // apkBackup is not the browsed folder now, so its backup of the gone app also survives.
        assertTrue(new File(backupFolder, "com.example.gone").exists());
    }

    @Test
    public void folderRowShowsItsTotalSizeInKb() throws Exception {
        // The apple folder now holds 2048 + (3000000 - 2048) = 3000000 bytes. 3000000 / 1024 is
        // about 2929.69, shown as 2929, so the size is truncated, not rounded.
        Files.write(new File(backupFolder, "com.example.apple/com_example_apple-2.apk").toPath(), new byte[3000000 - 2048]);
        ApkFileManagerActivity manager = Robolectric.buildActivity(ApkFileManagerActivity.class).setup().get();
        Host.idle();
        ListView list = (ListView) manager.findViewById(android.R.id.list);
        // Row 0 is com.example.apple, first in alphabetical order.
        TextView size = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_row3);
        assertEquals("Total size : 2929 Kb", size.getText().toString());
    }
}
