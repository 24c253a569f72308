/*
 * Checks the about screen: the version summary and the open-source licences page it opens. The
 * preference fragment is found in content_frame and the licences preference is clicked. The intent
 * it started is then built into ThirdPartSoftwareActivity to read what its WebView loaded.
 */
package it.evrovex.apklauncher.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.activity.ThirdPartSoftwareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsActivityTest {

    @Test
    public void showsTheBuildAndTheLicencesPage() throws Exception {
        Host.setUp();
        AboutSettingsActivity about = Robolectric.buildActivity(AboutSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) about.getFragmentManager().findFragmentById(R.id.content_frame);
        // The expected text ends with Date.toString, whose output depends on the JVM default time
        // zone and locale.
        assertEquals("Version 1.0 - Build 1\n" + new Date(1796083200000L),
                settings.findPreference("apkmngr_aboutVersion").getSummary().toString());

        settings.findPreference("apkmngr_openSourceLicenses").performClick(settings.getPreferenceScreen());
        Intent licences = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ThirdPartSoftwareActivity page = Robolectric.buildActivity(ThirdPartSoftwareActivity.class, licences).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/open_source_licenses.html", url);
        // read returns the first byte, or -1 for an empty asset, so > 0 shows the file exists, is
        // not empty and its first byte is non-zero.
        assertTrue(page.getAssets().open("open_source_licenses.html").read() > 0);
    }
}
