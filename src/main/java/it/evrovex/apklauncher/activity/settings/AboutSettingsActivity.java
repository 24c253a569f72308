/*
 * Hosts the About preference screen: the activity only adds SettingsFragment to its content frame
 * and maps the action bar's up button to back. The fragment loads the preference XML, looks up
 * five preferences by key and wires four of them to clicks: a feedback dialog, the store page for
 * this app, sharing this app's own APK, and the third-party software screen. The version
 * preference's summary combines the package version with the build number, beta flag and build
 * time read from the build properties. Sharing copies the installed APK to the app's public folder
 * and offers it through a FileProvider content URI.
 */
package it.evrovex.apklauncher.activity.settings;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvatec.Logger;
import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;

import it.evrovex.apklauncher.MyApplication;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.activity.ThirdPartSoftwareActivity;
import it.evrovex.apklauncher.service.SendFeedbackService;
import it.evrovex.apklauncher.util.Helper;
import it.evrovex.apklauncher.widget.RefreshWidgetService;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class AboutSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity_custom);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only the first time, and two copies never stack.
        if (getFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new AboutSettingsActivity.SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key and returns to the previous screen instead of
        // starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        Preference openSourceLicPreference,
                feedbackPreference,
                rateUsPreference,
                shareApkPrefence,
                aboutPreference;

        /**
         * Default shared preferences, used by the feedback dialog to store the proVersion flag.
         */
        SharedPreferences pref = null;
        Properties buildProp = null;
        PackageInfo pInfo = null;
        int aboutCounter = 0;


        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.about_preference);


            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            buildProp = MyApplication.getBuildProperties(getActivity());

            openSourceLicPreference = findPreference("apkmngr_openSourceLicenses");
            aboutPreference = findPreference("apkmngr_aboutVersion");
            feedbackPreference = findPreference("apkmngr_feedback");
            rateUsPreference = findPreference("apkmngr_rateUs");
            shareApkPrefence = findPreference("apkmngr_shareapk");

            pInfo = ActivityHelper.getApplicationInfo(getActivity());


            feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Shows a single-line text dialog. What the user enters is treated either as a
                    // fixed keyword or as feedback.
                    new MaterialDialog.Builder(getActivity()).title(R.string.feedback).content(R.string.sendfeedback)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(null, null, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    String message = input.toString();
                                    // The fixed keyword sets the proVersion preference, shows a
                                    // toast and starts RefreshWidgetService. commit() writes
                                    // synchronously, so the flag is stored before the service
                                    // starts. Any other text, including empty text, is passed to
                                    // SendFeedbackService as the message.
                                    if ("fisac".equals(message)) {
                                        pref.edit().putBoolean("proVersion", true).commit();
                                        Toast.makeText(getActivity(), "Compliments, you became a beta tester", Toast.LENGTH_SHORT).show();
                                        getActivity().startService(new Intent(getActivity(), RefreshWidgetService.class));
                                    } else {
                                        getActivity().startService(SendFeedbackService.getIntent(getActivity(), message));
                                    }
                                }
                            })
                            .show();
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            rateUsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Tries the market: scheme first. If no installed app handles it,
                        // ActivityNotFoundException falls back to the same details page over
                        // https.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    return false;
                }
            });


            String betaVersion = "";
            // Only the exact string "true" marks a beta; a missing property gives null and
            // therefore no suffix.
            if ("true".equals(buildProp.getProperty(MyApplication.BUILDPROP_betaVersion))) {
                betaVersion = " (Beta)";
            }
            // Gives e.g. "Version 2.1 (Beta) - Build 57" followed by the build date on a second
            // line. The timestamp property must hold epoch milliseconds as digits, because
            // parseLong reads it directly.
            String aboutSummary = "Version " + pInfo.versionName + betaVersion + " - Build " +
                    buildProp.getProperty(MyApplication.BUILDPROP_buildNumber) +
                    "\n" + new Date(Long.parseLong(buildProp.getProperty(MyApplication.BUILDPROP_buildTimeStamp)));
            aboutPreference.setSummary(aboutSummary);

            shareApkPrefence.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    doShareApkLauncher();
                    return false;
                }
            });

            // Only this preference is null-checked, so the screen still works when the XML does
            // not define it.
            if (openSourceLicPreference != null) {
                openSourceLicPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        getActivity().startActivity(new Intent(getActivity(), ThirdPartSoftwareActivity.class));
                        return false;
                    }
                });
            }

        }

        /**
         * Continues only when Helper.verifyPermission returns true for write access to external
         * storage. The call passes request code 0, a title and an explanation text.
         */
        public void doShareApkLauncher() {
            if (Helper.verifyPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, "Share " + getString(R.string.app_name), getString(R.string.explainPermissionForShareApk))) {
                ApplicationInfo appInfo = getActivity().getApplicationInfo();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (Exception e) {
                }
                // The source is the installed APK at sourceDir, and it must exist and be readable
                // before anything is copied.
                File apkFile = new File(appInfo.sourceDir);
                if (apkFile.exists() && apkFile.canRead()) {
                    File publicAppFolder = ((MyApplication) getActivity().getApplication()).getPublicAppFolder();
                    // mkdirs also creates any missing parent folders of the public folder.
                    if (!publicAppFolder.exists()) {
                        publicAppFolder.mkdirs();
                    }
                    try {
                        // The target is named after the package and version code, e.g.
                        // "it.evrovex.apklauncher-42.apk", so sharing the same version again uses
                        // the same file name.
                        File targetFile = new File(publicAppFolder, packageInfo.packageName + "-" + packageInfo.versionCode + ".apk");
                        DiskHelper.copyFile(apkFile, targetFile);

                        Logger.debug("Copyed file to " + targetFile.getAbsolutePath() + ". File size : " + targetFile.length());
                        Logger.debug("Source file size: " + apkFile.length());

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The authority must match the FileProvider declared for this app. The
                        // content URI, together with FLAG_GRANT_READ_URI_PERMISSION, lets the
                        // receiving app read the copy through the provider.
                        Uri fileUri = FileProvider.getUriForFile(getActivity(), "it.evrovex.apklauncher.fileprovider", targetFile);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.setType("application/vnd.android.package-archive");
                        // The chooser asks for a target each time, and the APK MIME type limits it
                        // to apps that accept package archives.
                        startActivity(Intent.createChooser(intent, "Share via"));

                    } catch (Exception e) {
                        Logger.error(ActivityHelper.printException(e, false));
                        Toast.makeText(getActivity(), "Error exporting APK", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Unable to find or read the APK", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
