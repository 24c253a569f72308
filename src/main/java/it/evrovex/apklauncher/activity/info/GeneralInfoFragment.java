/*
 * Shows general details of one stored app. onCreate reloads the AppItem by the id passed in the
 * arguments and asks the PackageManager for its PackageInfo and ApplicationInfo, and onCreateView
 * fills the layout from those three objects. Version, path, data folder, file size and split parts
 * come from the package manager, while run count, last launch and the hidden and favorite flags
 * come from the stored item. The two checkboxes write back to the item and save it on each toggle,
 * so appItem must be loaded in onCreate before onCreateView reads it.
 */
package it.evrovex.apklauncher.activity.info;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;

import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.db.AppItem;

import java.io.File;

public class GeneralInfoFragment extends Fragment {

    /**
     * Bundle key for the item id, written in newInstance and read back in onCreate.
     */
    private static final String ARG_APP_ITEM_ID = "appItemId";
    private AppItem appItem = null;
    private PackageInfo packageInfo = null;
    private ApplicationInfo appInfo = null;

    /**
     * Only the item's id goes into the arguments, so a recreated fragment reloads current data
     * from the database instead of holding a stale object.
     */
    public static Fragment newInstance(AppItem appItem) {

        Fragment fragment = new GeneralInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_APP_ITEM_ID, appItem.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("Creating fragment " + getClass().getName());
        super.onCreate(savedInstanceState);

        appItem = AppItem.findById(AppItem.class, getArguments().getLong(ARG_APP_ITEM_ID));
        // Both lookups share one try, so if the package is not installed the first call throws and
        // the second never runs. The error is logged and both fields stay null, which onCreateView
        // checks.
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(appItem.packageName, 0);
            appInfo = getActivity().getPackageManager().getApplicationInfo(appItem.packageName, 0);
        } catch (Exception e) {
            Logger.error("Exception : " + ActivityHelper.printException(e, false));
        }
    }

    /**
     * Lists each split APK as "Part n - File name - Size nkb", numbering from 1. Size uses integer
     * kilobytes, so a 5000 byte file shows as 4kb. The view becomes visible only when at least one
     * split path exists; otherwise it keeps the GONE state set by the caller.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void verifySplitSourceDir(ApplicationInfo appInfo, TextView tv) {
        if (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length > 0) {
            tv.setVisibility(View.VISIBLE);
            StringBuilder splitparts = new StringBuilder("");
            int ix = 0;
            for (String part : appInfo.splitSourceDirs) {
                ix++;
                File f = new File(part);
                splitparts.append("Part " + ix + " - File " + f.getName() + " - Size " + (f.length() / 1024) + "kb");
            }
            tv.setText(splitparts.toString());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.activity_info_fragment_general, container, false);

        // packageInfo and appInfo stay null when the package could not be resolved: then only the
        // stored item's data is shown.
        if (packageInfo != null) {
            ((TextView) rv.findViewById(R.id.appinfo_apkVersionName)).setText("Version Name: " + packageInfo.versionName);
            ((TextView) rv.findViewById(R.id.appinfo_apkVersionCode)).setText("Version Code: " + packageInfo.versionCode);
        }
        ((TextView) rv.findViewById(R.id.appinfo_apkInfoNumRun)).setText("Num Runs: " + appItem.numRun);
        // A lastRun of zero or less means the app was never launched, so the view keeps its layout
        // text. Otherwise the time is shown relative to now in whole-day steps, e.g. "2 days ago".
        if (appItem.lastRun > 0) {
            ((TextView) rv.findViewById(R.id.appinfo_apkInfoLastLaunch)).setText("Last Launch: " + DateUtils.getRelativeTimeSpanString(appItem.lastRun, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        }
        if (appInfo != null) {
            ((TextView) rv.findViewById(R.id.appinfo_apkPath)).setText("Path: " + appInfo.sourceDir);
            ((TextView) rv.findViewById(R.id.appinfo_apkDataDir)).setText("Data Folder: " + appInfo.dataDir);

            // length() returns bytes, which are divided by 1024 with integer division; e.g.
            // 3,500,000 bytes shows as 3417 Kb.
            File apkFile = new File(appInfo.sourceDir);
            ((TextView) rv.findViewById(R.id.appinfo_apkFileSize)).setText("File Size: " + (apkFile.length() / 1024) + " Kb");
        }

        TextView apkParts = (TextView) rv.findViewById(R.id.appinfo_apkParts);
        // Hidden by default. The version check keeps the Lollipop-only splitSourceDirs field from
        // being read on older systems.
        apkParts.setVisibility(View.GONE);
        if (appInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            verifySplitSourceDir(appInfo, apkParts);
        }

        CheckBox hiddenAppCheckBox = (CheckBox) rv.findViewById(R.id.hiddenCheckBox);
        CheckBox favoriteAppCheckBox = (CheckBox) rv.findViewById(R.id.favoriteCheckBox);
        hiddenAppCheckBox.setChecked(appItem.hidden);
        favoriteAppCheckBox.setChecked(appItem.favorite);
        // setChecked runs before the listeners are attached, so setting the initial state does not
        // trigger a save. After that, each toggle stores the new value at once.
        hiddenAppCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appItem.hidden = isChecked;
                appItem.save();
            }
        });
        favoriteAppCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appItem.favorite = isChecked;
                appItem.save();
            }
        });


        return rv;
    }

}
