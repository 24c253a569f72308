/*
 * Checks the per-app info screen for the test app Mango. setUp reaches it as a user does: a long
 * press on the Mango icon, then the second menu entry. The intent that MainActivity started is
 * then built into AppInfoActivity, so every test starts from the same intent. The tests read the
 * screen's tabs, the stored AppItem, toasts and exported files.
 */
package it.evrovex.apklauncher.activity.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivity;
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

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

    AppInfoActivity info;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        MainActivityTest.installTestApps();
        MainActivity main = MainActivityTest.start().get();
        // "Show info" from the launcher's long-press menu
        MainActivityTest.icon(main, "Mango").performLongClick();
        // Index 1 is the second long-press entry, Show info.
        Host.chooseItem(1);
        Intent showInfo = shadowOf(main).getNextStartedActivity();
        // Robolectric does not start the recorded intent by itself, so it is built into an
        // activity here.
        info = Robolectric.buildActivity(AppInfoActivity.class, showInfo).setup().get();
        Host.idle();
    }

    @Test
    public void showsTheAppInFourTabs() {
        assertEquals("Mango", ((TextView) info.findViewById(R.id.appinfo_label)).getText().toString());
        TabLayout tabs = (TabLayout) info.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            // Titles are read in tab order, so the assertion also fixes that order.
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertArrayEquals(new String[]{"General", "Permissions", "Services", "Backups"}, titles);

        // Mango's version code is 2, which the export file name in a later test also carries.
        assertEquals("Version Code: 2", ((TextView) info.findViewById(R.id.appinfo_apkVersionCode)).getText().toString());
        ((CheckBox) info.findViewById(R.id.favoriteCheckBox)).performClick();
        // A single click ticks the checkbox and stores favorite on the app's AppItem at once.
        assertTrue(MainActivityTest.stored("com.example.mango").favorite);

        tabs.getTabAt(3).select();
        Host.idle();
        // Tab 3 is Backups. Its fragment is found by type among those the support FragmentManager
        // holds, and its empty text must say the feature is not available.
        for (Fragment tab : info.getSupportFragmentManager().getFragments()) {
            if (tab instanceof BackupsInfoFragment) {
                TextView empty = (TextView) tab.getView().findViewById(android.R.id.empty);
                assertEquals(info.getString(R.string.featureNotAvailble), empty.getText().toString());
                return;
            }
        }
        // Reached only when no BackupsInfoFragment was found.
        throw new AssertionError("no Backups tab");
    }

    @Test
    public void appWhosePackageIsGoneShowsItsStoredItem() {
        // The package is removed but the app's stored record stays; the rebuilt activity reuses
        // the same intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.mango");
        AppInfoActivity gone = Robolectric.buildActivity(AppInfoActivity.class, info.getIntent()).setup().get();
        ((TabLayout) gone.findViewById(R.id.tabs)).getTabAt(2).select();
        Host.idle();
        // Tab 2 is Services; the run count 0 comes from the stored item, because the package no
        // longer exists.
        assertEquals("Num Runs: 0", ((TextView) gone.findViewById(R.id.appinfo_apkInfoNumRun)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already granted, both export and share fail on the missing APK
        // and show the same toast.
        for (int action : new int[]{R.id.action_exportAPK, R.id.action_shareAPK}) {
            shadowOf(gone).clickMenuItem(action);
            assertEquals("Unable to find or read the APK", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void exportsTheApkToTheFolderChosen() {
        new File(Environment.getExternalStorageDirectory(), "exports").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(info).clickMenuItem(R.id.action_exportAPK);
        // The folder chooser opens at the external storage root and shows that path as its title.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), Host.dialog().getTitleView().getText().toString());

        Host.chooseItem("exports");
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();

        // The exported name is the package, then -v, then the version code: com.example.mango with
        // version 2 gives com.example.mango-v2.apk.
        File exported = new File(Environment.getExternalStorageDirectory(), "exports/com.example.mango-v2.apk");
        assertTrue(exported.exists());
        assertEquals(info.getString(R.string.apkExported), ShadowToast.getTextOfLatestToast());
    }
}
