/*
 * Checks that the backup service keeps only the newest backups of a package. setUp turns backups
 * on and points them at a folder under external storage. installVersion installs a version and
 * announces it, which makes a backup. backups() reads the package's subfolder back as a sorted
 * list of apk names.
 */
package it.evrovex.apklauncher.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.receiver.NewPackageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ApkBackupServiceTest {

    File backupFolder;

    @Before
    public void setUp() {
        Host.setUp();
        // Created before any service runs, so the first backup has a folder to write into.
        backupFolder = new File(Environment.getExternalStorageDirectory(), "apkBackup");
        backupFolder.mkdirs();
        // commit() writes synchronously, so the service sees the flag and folder when it first
        // runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("apkmngr_Enabled", true)
                .putString("apkmngr_folder", backupFolder.getAbsolutePath())
                .commit();
    }

    /** Installs the version and tells the app, which backs it up. */
    void installVersion(int versionCode) throws Exception {
        Host.install("com.example.game", "Game", versionCode, 1000);
        // the system's package broadcast (Robolectric drops the receiver's data scheme, so it is handed over here)
        new NewPackageReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Host.runServices();
    }

    /**
     * If no backup ever created the package subfolder, list() returns null and the loop throws
     * NullPointerException.
     */
    List<String> backups() {
        // A TreeSet sorts the names. For example, "com_example_game-42.apk" comes before
        // "game.apk" because 'c' sorts before 'g', which fixes the order the asserts expect.
        TreeSet<String> apks = new TreeSet<>();
        for (String name : new File(backupFolder, "com.example.game").list()) {
            if (name.endsWith(".apk")) {
                apks.add(name);
            }
        }
        return Arrays.asList(apks.toArray(new String[0]));
    }

    @Test
    public void eachPackageKeepsItsNewestBackups() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("apkmngr_numbackup", 2).commit();
        installVersion(41);
        installVersion(42);
        // With a limit of 2, both backups stay. Each is named after the package with dots turned
        // into underscores, plus the version code.
        assertEquals(Arrays.asList("com_example_game-41.apk", "com_example_game-42.apk"), backups());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("apkmngr_numbackup", 1).commit();
        // an apk whose name has no version is kept and does not stop the trimming
        new File(backupFolder, "com.example.game/game.apk").createNewFile();
        // The service is started directly, with no install, so it only trims existing backups to
        // the new limit of 1.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ApkBackupService.class));
        Host.runServices();
        // Version 41 is dropped and 42 kept. game.apk has no version, so it survives.
        assertEquals(Arrays.asList("com_example_game-42.apk", "game.apk"), backups());
    }
}
