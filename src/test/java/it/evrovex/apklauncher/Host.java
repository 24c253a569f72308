package it.evrovex.apklauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Android host's part in tests: packages installed beside the app, the started services run,
 * the main looper idled.
 */
public class Host {

    /** Called before each test: AsyncTask work runs on the calling thread, its results go through the main looper. */
    public static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs a launchable package whose APK is a small file of its own. */
    public static void install(String packageName, String label, int versionCode, long installationTime) throws IOException {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + "-" + versionCode + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write((packageName + versionCode).getBytes());
        }
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        packageInfo.versionName = "v" + versionCode;
        packageInfo.firstInstallTime = installationTime;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
        packageInfo.applicationInfo.dataDir = "/data/data/" + packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);

        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        defaultIcons();
    }

    /** Gives each installed package without an icon the system's default one, as Android does. */
    public static void defaultIcons() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            shadowOf(pm).setApplicationIcon(packageInfo.packageName, pm.getDefaultActivityIcon());
        }
    }

    /** Runs every service started so far, and those they start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            idle();
        }
    }

    /** The service started last, leaving none to run. */
    public static String lastStartedService() {
        Intent intent, last = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            last = intent;
        }
        return last == null ? null : last.getComponent().getClassName();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog still showing. */
    public static MaterialDialog dialog() {
        idle();
        java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return (MaterialDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Picks an entry of the list in the latest dialog. */
    public static void chooseItem(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Picks the entry with this text in the latest dialog's list. */
    public static void chooseItem(String text) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                chooseItem(i);
                return;
            }
        }
        throw new AssertionError(text + " not in the dialog");
    }

    /** Types the text in the latest dialog's input and presses its positive button. */
    public static void input(String text) {
        MaterialDialog dialog = dialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }
}
