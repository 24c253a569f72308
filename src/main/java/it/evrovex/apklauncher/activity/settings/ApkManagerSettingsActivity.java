/*
 * Settings screen for the APK backup feature. When it starts it asks for external-storage write
 * permission and closes itself if that permission is refused. When the user leaves with back, it
 * starts ApkBackupService if the "apkmngr_Enabled" flag is set. The nested fragment shows and
 * edits the backup folder, the number of backups and a link to the APK file manager, all kept in
 * default SharedPreferences. Folder choice goes through MyFolderChooserDialog, which calls back
 * into onFolderSelection on the activity; that method stores the path and refreshes the fragment's
 * summary.
 */
package it.evrovex.apklauncher.activity.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.activity.ApkFileManagerActivity;
import it.evrovex.apklauncher.service.ApkBackupService;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.util.MyFolderChooserDialog;

import java.io.File;

public class ApkManagerSettingsActivity extends MyPreferenceActivity implements MyFolderChooserDialog.FolderCallback {

    /**
     * Request code given to Helper.verifyPermission and matched again in
     * onRequestPermissionsResult, so both places must use this same value.
     */
    public int REQUEST_WRITE_EXTERNAL_STORAGE=69;

    @Override
    public PreferenceFragment getSettingsPreference() {
        return new SettingsFragment();
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Runs on every start, including each return from another screen, and the boolean result
        // of the check is ignored here. A denial reported with this request code is handled in
        // onRequestPermissionsResult.
        Helper.verifyPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE,REQUEST_WRITE_EXTERNAL_STORAGE,getString(R.string.warning),getString(R.string.explainPermissionForExportApk));
     }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // pref is the default SharedPreferences loaded in MyPreferenceActivity.onCreate, the same
        // store the enable checkbox writes to, so the latest toggle is seen even though
        // super.onBackPressed() has already begun finishing the activity.
        boolean enabled=pref.getBoolean("apkmngr_Enabled",false);
        if (enabled) {
            startService(new Intent(this,ApkBackupService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults array counts as a denial, just like an explicit refusal;
            // Android delivers an empty array when the request is interrupted.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The dialog cannot be cancelled, so its only exit is OK, which closes the
                // settings screen.
                new MaterialDialog.Builder(this)
                        .title(R.string.warning)
                        .content("Without the requested grant this functionality can't work.")
                        .positiveText(android.R.string.ok)
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onFolderSelection(@NonNull File folder) {
        // commit() writes synchronously, so the path is stored before the summary changes. The
        // cast relies on getSettingsPreference having returned a SettingsFragment whose onCreate
        // has already run.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("apkmngr_folder",folder.getAbsolutePath()).commit();
        ((SettingsFragment)settingsFragment).backupFolderPreference.setSummary(folder.getAbsolutePath());
    }


    /**
     * Preference screen built from R.xml.apkmanager_preference. Each field is looked up by the
     * same key that names its SharedPreferences entry.
     */
    public static class SettingsFragment extends PreferenceFragment {
        CheckBoxPreference enableServicePreference = null;
        Preference backupFolderPreference = null;
        Preference installApkPreference = null;
        Preference numberBackupPreference=null;
        SharedPreferences pref = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.apkmanager_preference);
            enableServicePreference = (CheckBoxPreference) findPreference("apkmngr_Enabled");
            backupFolderPreference = findPreference("apkmngr_folder");
            numberBackupPreference = findPreference("apkmngr_numbackup");
            installApkPreference=findPreference("apkmngr_installApk");

            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The default is the external storage root. If the stored folder no longer exists, for
            // example after it was deleted, the user sees a toast and the root is stored in its
            // place, so later readers get an existing path.
            String folderPath=pref.getString("apkmngr_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
            File folder=new File(folderPath);
            if (!folder.exists()) {
                Toast.makeText(getActivity(),R.string.backupFolderNotExists,Toast.LENGTH_SHORT).show();
                folder=Environment.getExternalStorageDirectory();
                pref.edit().putString("apkmngr_folder",folder.getAbsolutePath()).apply();
            }
            backupFolderPreference.setSummary(folder.getAbsolutePath());
            // The backup count is stored as an int with a default of 1, so a fresh install shows
            // "1".
            numberBackupPreference.setSummary(""+pref.getInt("apkmngr_numbackup",1));

            backupFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    doSelectFolder();
                    // Returning false leaves the click unhandled, so the preference's default
                    // click handling still runs after the chooser opens.
                    return false;
                }
            });
            // For non-pro users, the lockPreference call at the end of onCreate replaces this
            // listener with a toast, so this dialog only opens in the pro version.
            numberBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.apkmngr_numbackup_title)
                            .items(R.array.numApkBackup)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    // The chosen item's text is parsed as an int, so every entry
                                    // of R.array.numApkBackup must be a plain integer string;
                                    // otherwise this throws NumberFormatException.
                                    int res=Integer.parseInt(text.toString());
                                    pref.edit().putInt("apkmngr_numbackup",res).commit();
                                    numberBackupPreference.setSummary(text);
                                }
                            })
                            .show();

                    return false;
                }
            });
            installApkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opening this activity pauses the settings screen, and
                    // MyPreferenceActivity.onPause then finishes it, so leaving the file manager
                    // does not come back here.
                    startActivity(new Intent(getActivity(),ApkFileManagerActivity.class));
                    return true;
                }
            });
            ((MyPreferenceActivity) getActivity()).lockPreference(numberBackupPreference);
        }

        private void doSelectFolder() {
            // The hosting activity is passed because it implements FolderCallback, so the chosen
            // folder arrives in onFolderSelection rather than here. The chooser starts at the
            // stored folder, or at the storage root if none is stored.
            new MyFolderChooserDialog.Builder((ApkManagerSettingsActivity) getActivity())
                    .chooseButton(R.string.md_choose_label)
                    .initialPath(pref.getString("apkmngr_folder", Environment.getExternalStorageDirectory().getAbsolutePath()))
                    .newFolderButton(R.string.newFolder, getString(R.string.enterNewFolderName))
                    .show();
        }
    }

}
