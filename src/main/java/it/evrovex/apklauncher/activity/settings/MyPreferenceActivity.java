/*
 * Abstract base for the settings screens. onCreate loads default SharedPreferences and the
 * "proVersion" flag, inflates a layout with a content frame, and places the subclass's
 * getSettingsPreference fragment there. The toolbar up arrow goes to onBackPressed, and the screen
 * finishes whenever paused. Fragments call lockPreference to mark pro-only entries.
 */
package it.evrovex.apklauncher.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import it.evrovex.apklauncher.R;

public abstract class MyPreferenceActivity extends AppCompatActivity {
    protected SharedPreferences pref=null;
    /**
     * Read only once, in onCreate, so a change to "proVersion" takes effect only when a screen is
     * next created.
     */
    protected boolean isProVersion=false;
    protected PreferenceFragment settingsFragment=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref= PreferenceManager.getDefaultSharedPreferences(this);
        isProVersion=pref.getBoolean("proVersion",false);

        setContentView(R.layout.preference_activity_custom);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingsFragment=getSettingsPreference();
        // The fragment is added only when the frame is empty, so a recreated activity does not
        // stack a second fragment over the one the system restored.
        if (getFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame,settingsFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;
        if (item.getItemId() == android.R.id.home) {
            // Routing up through onBackPressed makes each subclass's back action, such as starting
            // a service, run for the toolbar arrow too.
            onBackPressed();
            result = true;
        } else
            result=super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means this screen never stays in the back stack behind another
        // activity.
        finish();
    }

    public abstract PreferenceFragment getSettingsPreference();

    /**
     * Acts only for non-pro users: it shows the pro badge widget and replaces any click listener
     * already set with a toast, so it must be called after the fragment's own listeners are
     * attached.
     */
    protected void lockPreference(Preference p) {
        if (!isProVersion) {
            p.setWidgetLayoutResource(R.layout.preference_pro_widget);
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(MyPreferenceActivity.this, "Feature available only in pro versin"
                            , Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }
    }
}
