/*
 * Shows one stored app item, picked by database id, in four tabs, and offers uninstall, APK
 * export, link sharing and APK file sharing from the options menu. onCreate reads the "id" extra
 * that makeIntent sets and loads the AppItem. It then resolves the package's ApplicationInfo and
 * PackageInfo and attaches a ViewPager whose fragments all get the same item. Export and file
 * sharing both need write access to external storage; when it is missing they request it with
 * their own request code, and onRequestPermissionsResult re-runs the matching action once it is
 * granted. Export records folderTypeRequest before opening the folder chooser, so
 * onFolderSelection knows to copy the APK into the chosen folder.
 */
package it.evrovex.apklauncher.activity.info;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.util.MyFolderChooserDialog;

import java.io.File;

public class AppInfoActivity extends AppCompatActivity implements MyFolderChooserDialog.FolderCallback {

    private TextView labelTextView;
    private TextView packageTextView;
    private AppItem appItem = null;
    /**
     * Stays null when the package cannot be resolved; exportApk and shareApkFile check for null
     * before using sourceDir.
     */
    private ApplicationInfo appInfo = null;
    private PackageInfo packageInfo = null;
    private ImageView appIconView = null;
    private Tracker mTracker = null;

    /**
     * The two request codes tell onRequestPermissionsResult which action to resume once the
     * storage permission is granted: 66 resumes export and 67 resumes file sharing.
     */
    private int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_APK = 66;
    private int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARE_APK = 67;
    private int SELECT_FOLDER_FOR_EXPORT = 200;

    /**
     * Holds what the next folder chooser result is for; onFolderSelection acts only when it equals
     * SELECT_FOLDER_FOR_EXPORT.
     */
    private int folderTypeRequest;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * The extra key must stay "id", because onCreate reads it back with getLongExtra.
     */
    public static Intent makeIntent(Context context, long appid) {
        Intent i = new Intent(context, AppInfoActivity.class);
        i.putExtra("id", appid);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        labelTextView = (TextView) findViewById(R.id.appinfo_label);
        packageTextView = (TextView) findViewById(R.id.appinfo_package);
        appIconView = (ImageView) findViewById(R.id.appinfo_icon);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 is the default when the extra is absent; finishing and returning stops before any
        // view is filled from a missing item.
        long appid = getIntent().getLongExtra("id", -1);
        if (appid == -1) {
            finish();
            return;
        }
        // Returns null when no row has this id, and the activity then closes.
        appItem = AppItem.findById(AppItem.class, appid);
        Logger.debug("Loading appId = " + appid);
        if (appItem == null) {
            finish();
            return;
        }

        setTitle(R.string.app_info_title);
        labelTextView.setText(appItem.label);
        packageTextView.setText(appItem.packageName);
        // A failure here is logged and not rethrown, so the screen still shows the label and
        // package name but appInfo stays null and the icon is left unset.
        try {
            appInfo = getPackageManager().getApplicationInfo(appItem.packageName, 0);
            Drawable icon = AppModel.getIcon(this, appItem.packageName);
            appIconView.setImageDrawable(icon);
        } catch (Exception e) {
            Logger.error("Error loading applicationInfo for " + appItem.packageName + " - " + ActivityHelper.printException(e, false));
        }
        // Kept in its own try so that a failure here does not undo the icon set above; packageInfo
        // stays null on failure.
        try {
            packageInfo = getPackageManager().getPackageInfo(appItem.packageName, 0);
        } catch (Exception e) {
            Logger.error("Error loading packageInfo for " + appItem.packageName + " - " + ActivityHelper.printException(e, false));
        }


        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager takes the tab titles from getPageTitle, and scrollable mode lets all
        // four tabs keep their full width.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is the class name with a prefix, e.g.
        // "Activity~it.evrovex.apklauncher.activity.info.AppInfoActivity".
        mTracker.setScreenName("Activity~" + this.getClass().getName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This method runs each time the menu is about to show, so clearing first stops items
        // being added twice. Inflating here also resets the uninstall item before it is disabled
        // for system packages.
        menu.clear();
        getMenuInflater().inflate(R.menu.activity_app_info, menu);
        if (appItem.systemPackage) {
            menu.findItem(R.id.action_uninstall).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every handled item; false tells the framework the selection was not
        // consumed.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();

        } else if (item.getItemId() == R.id.action_uninstall) {
            Helper.uninstallApp(this, appItem.packageName);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("uninstallApp").build());
            // The info screen closes right after the uninstall starts, without waiting for its
            // outcome.
            finish();
        } else if (item.getItemId() == R.id.action_exportAPK) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("exportApk").build());
            exportApk();
        } else if (item.getItemId() == R.id.action_shareLink) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("shareAppLink").build());
            // Null is passed for the View parameter, which these methods never read.
            shareApkLink(null);
        } else if (item.getItemId() == R.id.action_shareAPK) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("shareApkFile").build());
            shareApkFile(null);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * If the platform says a rationale should be shown, a dialog with the explanation text opens
     * and its OK button makes the request. Otherwise the request is made at once. Either way the
     * outcome comes back through onRequestPermissionsResult with requestPermissionCode.
     */
    private void askForPermission(final String permissionName, final int requestPermissionCode, int explanationRef) {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {

            // With an explanationRef of 0 this branch shows nothing and makes no request.
            if (explanationRef != 0) {
                new MaterialDialog.Builder(this)
                        .content(explanationRef)
                        .positiveText(android.R.string.ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                ActivityCompat.requestPermissions(AppInfoActivity.this,
                                        new String[]{permissionName},
                                        requestPermissionCode);
                            }
                        })
                        .show();
            }


            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{permissionName},
                    requestPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, for example after an interrupted request, is ignored. Only the
        // first result is read because each request asks for a single permission.
        if (grantResults.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-running the action goes back through its permission check, which now passes.
                if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_APK) {
                    exportApk();
                }
                if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARE_APK) {
                    shareApkFile(null);
                }
            }
        }
    }

    private void exportApk() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE_FOR_EXPORT_APK,
                    R.string.explainPermissionForExportApk);
        } else {
            // appInfo is null when the package could not be resolved: there is no APK to read.
            File apkFile = appInfo == null ? null : new File(appInfo.sourceDir);
            // The APK must exist and be readable before the chooser opens, so the user is never
            // asked for a folder that cannot be filled.
            if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
                // Set before the dialog is shown because onFolderSelection reads it when the user
                // picks a folder.
                folderTypeRequest = SELECT_FOLDER_FOR_EXPORT;
                new MyFolderChooserDialog.Builder(this)
                        .chooseButton(R.string.md_choose_label)  // changes label of the choose button
                        .show();
            } else {
                Toast.makeText(this, "Unable to find or read the APK", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFolderSelection(File folder) {
        if (folderTypeRequest == SELECT_FOLDER_FOR_EXPORT) {
            // The export name is the package name plus versionName, e.g.
            // "com.example.app-1.2.apk".
            File targetFile = new File(folder, appItem.packageName + "-" + packageInfo.versionName + ".apk");
            try {
                File apkFile = new File(appInfo.sourceDir);
                DiskHelper.copyFile(apkFile, targetFile);
                Toast.makeText(this, R.string.apkExported, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A failed copy is only logged; unlike shareApkFile, no toast tells the user.
                Logger.error("Error copying APK file for " + appItem.packageName + " - " + ActivityHelper.printException(e, false));
            }
        }
    }


    public void shareApkLink(View v) {
        Helper.shareApkLink(this, appItem.label, appItem.packageName);
    }

    public void shareApkFile(View v) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE_FOR_SHARE_APK,
                    R.string.explainPermissionForShareApk);
        } else {
            // appInfo is null when the package could not be resolved: there is no APK to read.
            File apkFile = appInfo == null ? null : new File(appInfo.sourceDir);
            if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
                // The copy is placed in the application's public folder, which is created if
                // absent, and is then handed out through the FileProvider below.
                File publicAppFolder = ((MyApplication)getApplication()).getPublicAppFolder();
                if (!publicAppFolder.exists()) {
                    publicAppFolder.mkdirs();
                }
                try {
                    // This name uses versionCode where export uses versionName, e.g.
                    // "com.example.app-42.apk".
                    File tagetFile = new File(publicAppFolder, appItem.packageName + "-" + packageInfo.versionCode + ".apk");
                    DiskHelper.copyFile(apkFile, tagetFile);
                    Logger.debug("Copyed file to " + tagetFile.getAbsolutePath() + ". File size : " + tagetFile.length());
                    Logger.debug("Source file size: " + apkFile.length());


                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    // The authority must match a FileProvider declared by the app, and the file
                    // must lie under one of its configured paths. Otherwise getUriForFile throws
                    // IllegalArgumentException, which the catch below turns into a toast.
                    Uri fileUri = FileProvider.getUriForFile(this, "it.evrovex.apklauncher.fileprovider", tagetFile);

                    // Lets the receiving app read the content URI without any storage permission
                    // of its own.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, appItem.label + " APK");
                    sharingIntent.setType("application/vnd.android.package-archive");


                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                } catch (Exception e) {
                    Logger.error(ActivityHelper.printException(e, false));
                    Toast.makeText(this, "Error exporting APK", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Unable to find or read the APK", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Serves exactly four pages: positions 0 to 3 map to the general, permissions, services and
     * backups tabs in both getItem and getPageTitle, so those switches and getCount must change
     * together. Being an inner class, it reads the activity's appItem.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 3 would return null; getCount keeps the pager within that
            // range.
            Fragment result = null;

            switch (position) {
                case 0: {
                    result = GeneralInfoFragment.newInstance(appItem);
                    break;
                }
                case 1: {
                    result = PermissionsInfoFragment.newInstance(appItem);
                    break;
                }
                case 2: {
                    result = ServicesInfoFragment.newInstance(appItem);
                    break;
                }
                case 3: {
                    result = BackupsInfoFragment.newInstance(appItem);
                    break;
                }
            }
            return result;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Follows the same position order as getItem, so each tab title matches the fragment
            // it shows.
            String result = null;
            switch (position) {
                case 0:
                    result = getString(R.string.appinfo_tab_general);
                    break;
                case 1:
                    result = getString(R.string.appinfo_tab_permission);
                    break;
                case 2:
                    result = getString(R.string.appinfo_tab_services);
                    break;
                case 3:
                    result = getString(R.string.appinfo_tab_backup);
                    break;
            }
            return result;
        }
    }


}
