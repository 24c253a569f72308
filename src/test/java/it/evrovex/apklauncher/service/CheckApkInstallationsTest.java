/*
 * Checks that only launchable packages are stored. Apple is installed through Host.install. A
 * second package is put into the shadow package manager with just a name and an application info,
 * so it has nothing to launch. After the main activity starts, Apple must have one AppItem row and
 * the other package none.
 */
package it.evrovex.apklauncher.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.db.AppItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckApkInstallationsTest {

    @Test
    public void storesOnlyPackagesThatCanBeLaunched() throws Exception {
        Host.setUp();
        Host.install("com.example.apple", "Apple", 1, 1000);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);

        // This is the only step between installing and asserting, so starting the main activity
        // must be what scans packages and stores the rows.
        MainActivityTest.start();
        assertEquals(1, AppItem.find(AppItem.class, "package_name = ?", "com.example.apple").size());
        assertEquals(0, AppItem.find(AppItem.class, "package_name = ?", "com.example.service").size());
    }
}
