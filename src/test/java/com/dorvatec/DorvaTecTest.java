/*
 * Robolectric tests of crash reports, handled incidents, feedback and the app state the server
 * returns. Before each test, a DorvaTecServer is started on the port taken from the app's manifest
 * meta-data, reporting the appState properties and writing what it receives under a temporary
 * folder. Each test drives the app, then reads those files back, and checks savedIncidents for
 * incidents the app kept in its own files folder. Work that the app hands to services runs only
 * when Host.runServices is called, so each action is followed by that call before anything is
 * checked.
 */
package com.dorvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceFragment;

import dorvatec.standin.DorvaTecServer;

import it.evrovex.apklauncher.Host;
import it.evrovex.apklauncher.MainActivityTest;
import it.evrovex.apklauncher.R;
import it.evrovex.apklauncher.activity.settings.AboutSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class DorvaTecTest {

    Application app;
    /**
     * Properties the server reports as the app's state; a test changes them and starts the server
     * again to report new values.
     */
    Properties appState = new Properties();
    File serverData;
    DorvaTecServer server;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        serverData = Files.createTempDirectory("dorvatec-server").toFile();
        // The server starts out reporting version code 1, which checkNewVersion treats as no new
        // version.
        appState.setProperty("appVersionCode", "1");
        startServer();
    }

    /** The stand-in, on the port of the app's DorvaTec server setting. */
    void startServer() throws Exception {
        // Reading the port from the same meta-data that the app's client uses makes the server
        // listen where the app sends.
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.dorvatec.LOCAL_SERVER_URL");
        server = DorvaTecServer.start(Uri.parse(url).getPort(), appState, serverData);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears any default handler a test installed, so a crash handler does not carry over into
        // the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** What the server stored for the app, oldest first. */
    List<String> stored(String kind) throws Exception {
        List<String> texts = new ArrayList<>();
        File folder = new File(new File(serverData, app.getString(R.string.abt_applicationKey)), kind);
        for (int i = 1; new File(folder, i + ".txt").exists(); i++) {
            texts.add(new String(Files.readAllBytes(new File(folder, i + ".txt").toPath()), "UTF-8"));
        }
        return texts;
    }

    File[] savedIncidents() {
        // listFiles returns null while the DorvaTec folder does not exist yet; that is treated as
        // no saved incidents.
        File[] incidents = new File(app.getFilesDir(), "DorvaTec").listFiles((dir, name) -> name.endsWith(".incident"));
        return incidents == null ? new File[0] : incidents;
    }

    /** Types the feedback in the About screen. */
    void sendFeedback(String text) throws Exception {
        AboutSettingsActivity about = Robolectric.buildActivity(AboutSettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) about.getFragmentManager().findFragmentById(R.id.content_frame);
        // Clicking the feedback preference opens the input dialog that Host.input fills and
        // confirms; runServices then lets the sending work reach the server.
        settings.findPreference("apkmngr_feedback").performClick(settings.getPreferenceScreen());
        Host.input(text);
        Host.runServices();
    }

    @Test
    public void uncaughtExceptionReachesTheServerWithTheAppList() throws Exception {
        MainActivityTest.installTestApps();
        MainActivityTest.start();
        // the host here has no default handler of its own that ends the process
        Thread.setDefaultUncaughtExceptionHandler(null);
        DorvaTecUncaughtExceptionHandler.registerExceptionHandler(app);
        crash("crash in the app");

        List<String> incidents = stored("incidents");
        assertEquals(1, incidents.size());
        assertTrue(incidents.get(0).contains("java.lang.IllegalStateException: crash in the app"));
        // Besides the stack trace, the report carries the installed apps, checked here through
        // Mango's entry.
        assertTrue(incidents.get(0).contains("Mango, Package:  com.example.mango"));
        // Once sent, the incident is no longer kept locally.
        assertEquals(0, savedIncidents().length);
    }

    /** A crash on a thread of the app, with the crash handler as the only default handler. */
    void crash(String message) throws Exception {
        // Nothing catches the exception on this thread, so it reaches the default handler. join
        // waits for that before runServices sends the report.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
        Host.runServices();
    }

    @Test
    public void incidentListenerDecidesWhetherACrashIsReported() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        DorvaTecUncaughtExceptionHandler.registerExceptionHandler(app);

        // A listener that returns false drops the crash: nothing is saved locally or sent.
        DorvaTec.setIncidentListener(incident -> false);
        crash("not reported");
        assertEquals(0, savedIncidents().length);
        assertTrue(stored("incidents").isEmpty());

        // A listener that throws does not stop the report; its message is added to the incident as
        // custom data.
        DorvaTec.setIncidentListener(incident -> {
            throw new IllegalArgumentException("listener failed");
        });
        crash("reported anyway");
        String incident = stored("incidents").get(0);
        assertTrue(incident.contains("reported anyway"));
        assertTrue(incident.contains("[__ABT_CUSTOM_DATA_incidentListenerExceptionMessage]\nlistener failed"));
    }

    @Test
    public void registeredIncidentsReachTheServerEachWithItsOwnNoteAndCustomData() throws Exception {
        DorvaTec.registerIncident(new RuntimeException("handled"), "the user's note",
                Collections.singletonMap("screen", "main"));
        // Each incident is sent before the next one is registered, so the server stores them as
        // 1.txt and then 2.txt.
        Host.runServices();
        DorvaTec.registerIncident(new RuntimeException("second"), null, Collections.singletonMap("only_second", "yes"));
        Host.runServices();

        String incident = stored("incidents").get(0);
        assertTrue(incident.contains("[__ABT_CORE_userNote]\nthe user's note"));
        assertTrue(incident.contains("[__ABT_CUSTOM_DATA_screen]\nmain"));
        assertTrue(incident.contains("java.lang.RuntimeException: handled"));
        String second = stored("incidents").get(1);
        assertTrue(second.contains("[__ABT_CUSTOM_DATA_only_second]\nyes"));
        // Custom data stays with its own incident: the second lacks "screen", and after sending,
        // neither key is left in the shared incident base.
        assertFalse(second.contains("__ABT_CUSTOM_DATA_screen"));
        assertNull(DorvaTec.mIncidentBase.getIncidentData("__ABT_CUSTOM_DATA_screen"));
        assertNull(DorvaTec.mIncidentBase.getIncidentData("__ABT_CUSTOM_DATA_only_second"));
    }

    @Test
    public void feedbackIsStoredByTheServer() throws Exception {
        sendFeedback("Nice launcher");
        assertEquals(Collections.singletonList("Nice launcher"), stored("feedback"));
        assertEquals(app.getString(R.string.onFeedbackSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedWithNoRequest() throws Exception {
        sendFeedback("");
        assertEquals(app.getString(R.string.onFeedbackError), ShadowToast.getTextOfLatestToast());
        // list() returns null because the application key folder was never created, which shows
        // that no request reached the server.
        assertNull(new File(serverData, app.getString(R.string.abt_applicationKey)).list());
    }

    @Test
    public void serverStateTellsOfANewVersionAndTheCustomProperties() throws Exception {
        assertFalse(DorvaTec.checkNewVersion());
        // The server is stopped and started again, now reporting version code 2 and a custom
        // "promo" property.
        server.stop();
        appState.setProperty("appVersionCode", "2");
        appState.setProperty("promo", "spring");
        startServer();

        // init asks the server for the app state again; idle lets the result reach the main
        // thread.
        DorvaTec.init(app, app.getString(R.string.abt_applicationKey));
        Host.idle();

        assertTrue(DorvaTec.checkNewVersion());
        assertTrue(com.dorvatec.util.ActivityHelper.checkNewVersion(app));
        // Only "promo" comes back as a custom property; appVersionCode is not among them.
        assertEquals(Collections.singletonMap("promo", "spring"), DorvaTec.getAppCustomProperties());
    }

    @Test
    public void withTheServerDownTheIncidentWaitsAndFeedbackFails() throws Exception {
        server.stop();
        // While the server is down, the incident is kept as a file in the app's files folder.
        DorvaTec.registerIncident(new RuntimeException("while offline"), null);
        Host.runServices();
        assertEquals(1, savedIncidents().length);

        sendFeedback("Hello");
        assertEquals(app.getString(R.string.onFeedbackError), ShadowToast.getTextOfLatestToast());

        startServer();
        // Starting DorvaTecService once the server is back sends the waiting incident and removes
        // its file.
        app.startService(new Intent(app, DorvaTecService.class));
        Host.runServices();
        assertEquals(0, savedIncidents().length);
        assertTrue(stored("incidents").get(0).contains("while offline"));

        // an incident that the server refuses stays too
        Files.write(new File(app.getFilesDir(), "DorvaTec/1.incident").toPath(), new byte[0]);
        app.startService(new Intent(app, DorvaTecService.class));
        Host.runServices();
        assertEquals(1, savedIncidents().length);
    }
}
