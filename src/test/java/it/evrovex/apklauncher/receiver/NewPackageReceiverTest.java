/*
 * Follows package broadcasts from a running main activity. Kiwi is installed and announced, and
 * its label must appear. Mango is removed and announced. It must vanish from the list, while its
 * stored row stays and is marked deleted. Each broadcast must log exactly one ApkEvent, in order.
 */
package it.evrovex.apklauncher.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivity;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.db.ApkEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewPackageReceiverTest {

    /** The system's package broadcast (Robolectric drops the receiver's data scheme, so it is handed over here). */
    static void packageBroadcast(String action, String packageName) throws Exception {
        // The "package:" URI carries the package name as its scheme-specific part.
        // Host.runServices follows so that services the receiver starts finish before the caller
        // asserts.
        new NewPackageReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(action, Uri.parse("package:" + packageName)));
        Host.runServices();
    }

    @Test
    public void launcherFollowsInstallsAndRemovals() throws Exception {
        Host.setUp();
        MainActivityTest.installTestApps();
        MainActivity main = MainActivityTest.start().get();

        Host.install("com.example.kiwi", "Kiwi", 5, 5000);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.kiwi");
        assertTrue(MainActivityTest.labels(main).contains("Kiwi"));

        // The package is taken out of the shadow package manager before the broadcast, so the
        // receiver no longer finds it there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.mango");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mango");
        assertEquals(Arrays.asList("Apple", "Zebra"), MainActivityTest.testLabels(main));
        // The row is kept and flagged rather than removed, so lookups by package name still find
        // Mango.
        assertTrue(MainActivityTest.stored("com.example.mango").isDeleted);

        List<ApkEvent> events = ApkEvent.listAll(ApkEvent.class);
        // Exactly two events means nothing before the broadcasts logged one. Only the INSTALL for
        // Kiwi and the UNINSTALL for Mango count, in broadcast order.
        assertEquals(2, events.size());
        assertEquals("INSTALL Kiwi", events.get(0).eventType + " " + events.get(0).label);
        assertEquals("UNINSTALL Mango", events.get(1).eventType + " " + events.get(1).label);
    }
}
