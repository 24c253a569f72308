/*
 * Quick-launch settings screen with one pro-locked preference, the icon size as a percentage. The
 * fragment shows the stored int with a percent sign as its summary. The user picks a new value
 * from R.array.iconSizePerc, which is parsed and committed to default SharedPreferences.
 */
package it.evrovex.apklauncher.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.evrovex.apklauncher.R;

public class QuickLaunchSettingsActivity extends MyPreferenceActivity {
    @Override
    public PreferenceFragment getSettingsPreference() {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends PreferenceFragment {
        Preference mIconSizePreference = null;


        SharedPreferences pref = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.quicklaunch_preference);
            pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            mIconSizePreference = findPreference("quickLaunchIconSize");
            // Stored as an int with a default of 100, so a fresh install shows "100%".
            mIconSizePreference.setSummary(pref.getInt("quickLaunchIconSize", 100) + "%");
            mIconSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    doOnIconSizePreference();
                    // For non-pro users, the lockPreference call below replaces this listener, so
                    // the size dialog opens only in the pro version.
                    return false;
                }
            });
            ((MyPreferenceActivity) getActivity()).lockPreference(mIconSizePreference);
        }

        private void doOnIconSizePreference() {
            new MaterialDialog.Builder(getActivity())
                    .items(R.array.iconSizePerc)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Each entry of R.array.iconSizePerc must be a bare integer string
                            // such as "80", or parsing throws NumberFormatException. The percent
                            // sign is added only in the summary, never in the stored value.
                            SettingsFragment.this.pref.edit().putInt("quickLaunchIconSize", Integer.parseInt(text.toString())).commit();
                            SettingsFragment.this.mIconSizePreference.setSummary(text + "%");
                        }
                    })
                    .title(R.string.settings_quicklaunch_iconsize)
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

}
