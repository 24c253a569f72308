/*
 * Checks that after Host.setUp the quick-launch icon size preference is locked. It shows its 100%
 * default next to the pro widget. Clicking it opens no dialog, shows a toast instead and leaves
 * the stored size unchanged.
 */
package it.evrovex.apklauncher.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchSettingsActivityTest {

    @Test
    public void iconSizeIsLockedForAFreeUser() {
        Host.setUp();
        QuickLaunchSettingsActivity activity = Robolectric.buildActivity(QuickLaunchSettingsActivity.class).setup().get();
        // The fragment is found by its container id, so the activity must have attached it to
        // content_frame by the time setup() returns.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference iconSize = settings.findPreference("quickLaunchIconSize");
        assertEquals("100%", iconSize.getSummary());
        assertEquals(R.layout.preference_pro_widget, iconSize.getWidgetLayoutResource());

        iconSize.performClick(settings.getPreferenceScreen());
        // Called before the asserts so that work posted by the click can run first.
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Feature available only in pro versin", ShadowToast.getTextOfLatestToast());
        // The fallback is 0, so reading 100 proves a value was stored and the click did not change
        // it.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("quickLaunchIconSize", 0));
    }
}
