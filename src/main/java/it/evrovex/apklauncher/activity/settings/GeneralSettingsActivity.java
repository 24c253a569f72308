/*
 * General settings screen covering grid column counts for portrait and landscape, app sort order,
 * theme and toolbar flags, widget icon size and column count, and backup and restore of the
 * configuration. Every value lives in default SharedPreferences and is written through a dialog
 * opened from a preference click; the summary is updated afterwards where one is shown. Backup
 * passes a permission check, then an explanation dialog on first use, then MyFolderChooserDialog,
 * whose callback onFolderSelection stores the folder and runs Helper.backupConfiguration. Leaving
 * with back starts CheckApkInstallations, and toggling the theme or toolbar checkbox sets
 * AppModel.needRestartActivity.
 */
package it.evrovex.apklauncher.activity.settings;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.AppModel;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.service.CheckApkInstallations;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.util.MyFolderChooserDialog;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.io.File;

public class GeneralSettingsActivity extends MyPreferenceActivity implements MyFolderChooserDialog.FolderCallback {

    /**
     * Request code used by the permission checks in both doRestoreConfiguration and
     * doBackupConfigurationFolder.
     */
    public final static int REQUEST_WRITE_STORAGE_PERMISSION = 22;


    /**
     * Runs for both the back key and the toolbar up arrow, because MyPreferenceActivity routes
     * home to onBackPressed. The service is started on every exit, whether or not anything
     * changed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        /*
            fire in background the installed apk updater.
         */
        startService(new Intent(this, CheckApkInstallations.class));
    }

    @Override
    public void onFolderSelection(@NonNull File folder) {
        // The folder is committed before the backup runs, so the chosen path stays stored even if
        // Helper.backupConfiguration throws. The summary update is skipped when no fragment is
        // held.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("backupConfiguration", folder.getAbsolutePath()).commit();
        Helper.backupConfiguration(this, folder);
        if (settingsFragment!=null) {
            ((SettingsFragment)settingsFragment).mBackupPreference.setSummary(folder.getAbsolutePath());
        }
    }

    @Override
    public PreferenceFragment getSettingsPreference() {
        return new SettingsFragment();
    }

    /**
     * Fragment built from R.xml.general_preference. The fields are looked up by preference key in
     * onCreate, and pref is the fragment's own handle on the default SharedPreferences.
     */
    public static class SettingsFragment extends PreferenceFragment {
        Preference mPortraitPreference;
        Preference mLandscapePreference;
        Preference mAppOrderTypePreference;
        Preference mBackupPreference;
        Preference mRestoreConfiguration;
        Preference mWidgetIconSize;
        Preference mWidgetNnumCol;
        CheckBoxPreference mUseDarkThemePreference;
        CheckBoxPreference mShowMainToolBarPreference;

        SharedPreferences pref = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.general_preference);
            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            mPortraitPreference = findPreference("gridColNumPortrait");
            mLandscapePreference = findPreference("gridColNumLandscape");
            mAppOrderTypePreference = findPreference("gridOrderAppType");
            mUseDarkThemePreference = (CheckBoxPreference) findPreference("darkTheme");
            mBackupPreference = findPreference("backupConfiguration");
            mRestoreConfiguration = findPreference("restoreConfiguration");
            mShowMainToolBarPreference = (CheckBoxPreference) findPreference("hideMainToolbar");
            mWidgetIconSize = findPreference("widgetIconSize");
            mWidgetNnumCol = findPreference("widgetNumCol");

            // These four handlers return true, marking the click as consumed, while the widget
            // handlers below return false.
            mPortraitPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    doNumColPortrait(null);
                    return true;
                }
            });
            mLandscapePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.this.doNumColLandscape(null);
                    return true;
                }
            });
            mAppOrderTypePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.this.doAppOrderType(null);
                    return true;
                }
            });
            // For non-pro users, the lockPreference calls at the end of onCreate replace the
            // backup, restore and both widget click listeners set here with a toast, so those
            // calls must stay after the listeners are attached.
            mBackupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.this.doBackupConfigurationFolder();
                    return true;
                }
            });
            // An absent or empty path leaves the summary from the XML in place. The empty string
            // is the marker that doBackupConfigurationFolder writes after the first explanation
            // dialog.
            String backupFolderPath = pref.getString("backupConfiguration", null);
            if (backupFolderPath != null && !backupFolderPath.equals("")) {
                mBackupPreference.setSummary(backupFolderPath);
            }
            mRestoreConfiguration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsFragment.this.doRestoreConfiguration();
                    return true;
                }
            });
            // Returning true lets the checkbox save its new value. The flag only records that a
            // restart is needed; nothing in this class restarts anything.
            mShowMainToolBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AppModel.needRestartActivity = true;
                    return true;
                }
            });
            // The same listener object is reused, so toggling the dark theme also sets the restart
            // flag.
            mUseDarkThemePreference.setOnPreferenceChangeListener(mShowMainToolBarPreference.getOnPreferenceChangeListener());
            // Icon size is stored as the chosen item's text rather than its index, with the
            // small-size string resource as the default, so the summary can show it unchanged.
            String widgetIconSize = pref.getString("widgetIconSize", getString(R.string.widgetIconSize_small));
            mWidgetIconSize.setSummary(widgetIconSize);
            mWidgetIconSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MaterialDialog.Builder(getActivity())
                            .items(R.array.widgetIconSize)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    SettingsFragment.this.pref.edit().putString("widgetIconSize", text.toString()).commit();
                                    SettingsFragment.this.mWidgetIconSize.setSummary(text);
                                    // RefreshWidgetService is started after every choice so that
                                    // widgets redraw with the new value.
                                    getActivity().startService(new Intent(getActivity(),RefreshWidgetService.class));
                                }
                            })
                            .title(R.string.settings_widgetIconSize_title)
                            .positiveText(android.R.string.ok)
                            .show();
                    // Returning false leaves the click to the preference's default handling as
                    // well.
                    return false;
                }
            });
            // The widget column count is also kept as a string, defaulting to the widgetNumCol6
            // resource, and is handled the same way as the icon size.
            String widgetNumCols = pref.getString("widgetNumCol", getString(R.string.widgetNumCol6));
            mWidgetNnumCol.setSummary(widgetNumCols);
            mWidgetNnumCol.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MaterialDialog.Builder(getActivity())
                            .items(R.array.widgetNumCol)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    SettingsFragment.this.pref.edit().putString("widgetNumCol", text.toString()).commit();
                                    SettingsFragment.this.mWidgetNnumCol.setSummary(text);
                                    getActivity().startService(new Intent(getActivity(),RefreshWidgetService.class));
                                }
                            })
                            .title(R.string.settings_widgetNumCol_title)
                            .positiveText(android.R.string.ok)
                            .show();
                    return false;
                }
            });


            ((MyPreferenceActivity) getActivity()).lockPreference(mBackupPreference);
            ((MyPreferenceActivity) getActivity()).lockPreference(mRestoreConfiguration);
            ((MyPreferenceActivity) getActivity()).lockPreference(mWidgetIconSize);
            ((MyPreferenceActivity) getActivity()).lockPreference(mWidgetNnumCol);
        }

        /**
         * The restore runs only when Helper.verifyPermission returns true. This class does not
         * resume the action after a permission grant, so the user taps the preference again once
         * access is given.
         */
        public void doRestoreConfiguration() {
            if (Helper.verifyPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE_PERMISSION,
                    getString(R.string.info), getString(R.string.settings_general_explainPermission))) {

                Helper.restoreConfiguration(getActivity());

            }
        }

        public void doBackupConfigurationFolder() {
            if (Helper.verifyPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_STORAGE_PERMISSION,
                    getString(R.string.info), getString(R.string.settings_general_explainPermission))) {
                // This local pref shadows the fragment field but reads the same default
                // SharedPreferences.
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // The stored value has three states: null means the explanation has never been
                // shown, "" means it was shown but no folder has been chosen yet, and any other
                // string is a folder chosen before.
                if (pref.getString("backupConfiguration", null) == null) {
                    new MaterialDialog.Builder(getActivity())
                            .title(R.string.info)
                            .content(R.string.explainBackupConfigurationFolder)
                            .positiveText(android.R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Storing "" before the recursive call makes the second pass
                                    // skip this branch, so the recursion goes only one level deep
                                    // and then opens the chooser.
                                    pref.edit().putString("backupConfiguration", "").commit();
                                    SettingsFragment.this.doBackupConfigurationFolder();
                                }
                            })
                            .show();
                } else {
                    String initialPath = pref.getString("backupConfiguration", null);
                    // Example: right after the first explanation the stored value is "", so the
                    // chooser opens at the external storage root. Once a folder is picked,
                    // onFolderSelection stores it and later opens start there.
                    if (initialPath == null || "".equals(initialPath)) {
                        initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    // The activity is passed as the FolderCallback, so the selection reaches
                    // GeneralSettingsActivity.onFolderSelection, which both saves the path and
                    // performs the backup.
                    new MyFolderChooserDialog.Builder((GeneralSettingsActivity) getActivity())
                            .initialPath(initialPath)
                            .newFolderButton(R.string.newFolder, getString(R.string.enterNewFolderName))
                            .show();
                }
            }
        }

        /**
         * The view parameter is not read, and the click listener passes null. The range is 2 to 8
         * with a default of 4. Wrapping is off, so scrolling stops at the ends instead of jumping
         * from 8 back to 2.
         */
        public void doNumColPortrait(View view) {
            final NumberPicker picker = new NumberPicker(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins given to setMargins are in pixels, not dp.
            lp.setMargins(50, 0, 50, 0);
            picker.setLayoutParams(lp);

            picker.setMinValue(2);
            picker.setMaxValue(8);
            picker.setWrapSelectorWheel(false);
            int value = pref.getInt("gridColNumPortrait", 4);
            picker.setValue(value);

            // The value is written only when OK is pressed, so dismissing the dialog keeps the
            // stored count. The preference summary is not updated.
            new MaterialDialog.Builder(getActivity()).title(R.string.settings_general_columnPortrait)
                    .customView(picker, true)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            int value = picker.getValue();
                            pref.edit().putInt("gridColNumPortrait", value).commit();
                        }
                    })
                    .show();
        }

        /**
         * Landscape uses the range 4 to 12 with the same default of 4 and no margins. As in
         * portrait, only OK writes the value.
         */
        public void doNumColLandscape(View view) {
            final NumberPicker picker = new NumberPicker(getActivity());
            picker.setMinValue(4);
            picker.setMaxValue(12);
            picker.setWrapSelectorWheel(false);
            int value = pref.getInt("gridColNumLandscape", 4);
            picker.setValue(value);

            new MaterialDialog.Builder(getActivity()).title(R.string.settings_general_columnLandscape)
                    .customView(picker, true)
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            int value = picker.getValue();
                            pref.edit().putInt("gridColNumLandscape", value).commit();
                        }
                    })
                    .show();
        }

        /**
         * Stores the chosen item's text rather than its position, so the stored value is one of
         * the R.array.appOrderType strings. The summary is not updated.
         */
        public void doAppOrderType(View view) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.settings_general_orderType)
                    .items(R.array.appOrderType)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            pref.edit().putString("gridOrderAppType", text.toString()).commit();
                        }
                    })
                    .show();
        }
    }
}
