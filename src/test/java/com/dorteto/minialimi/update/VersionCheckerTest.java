/*
 * Robolectric tests for the update check behind the settings screen's update button, and for how
 * VersionChecker compares versions. serve() writes a JSON document to a temporary file, starts
 * UpdateServer on a free port to serve it and points the minialimi.versionUrl system property
 * there, so it must run before the settings screen or a checker is created. The check's result
 * arrives asynchronously, so waitFor polls a condition, idling the main looper between tries, for
 * up to 10 seconds. tearDown closes the activity and stops the server so that neither carries into
 * the next test.
 */
package com.dorteto.minialimi.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.dorteto.minialimi.R;
import com.dorteto.minialimi.TestStore;
import com.dorteto.minialimi.activities.SettingsActivity;
import com.dorteto.minialimi.activities.SettingsActivityTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import updateserver.UpdateServer;

/** The settings' update button against the stand-in update server (installed version 1.0). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        TestStore.fresh();
    }

    @After
    public void tearDown() {
        if (settings != null) settings.pause().stop().destroy();
        // A delay of 0 stops the server without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private void serve(String doc) throws Exception {
        // Stopping any earlier server first lets one test serve several documents in turn.
        if (server != null) server.stop(0);
        File file = tmp.newFile();
        Files.write(file.toPath(), doc.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port; the URL below reads back the port it chose.
        server = UpdateServer.start(0, file);
        // A JVM-wide system property, so it stays set across tests; each test calls serve before
        // any check, so none reads a stale value.
        System.setProperty("minialimi.versionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round checks done, then the deadline, then idles the looper and sleeps 20 ms. A
        // condition that never holds throws after about 10 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BootstrapButton openSettings() {
        // Reset so that toast() cannot pick up a toast shown before this screen opened.
        ShadowToast.reset();
        // setup() takes the activity through create, start, postCreate, resume and visible.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (BootstrapButton) settings.get().findViewById(R.id.bt_update);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String toast() {
        // The toast carries a custom view, and the message is the first TextView that
        // SettingsActivityTest.all collects from it; the result is null when no toast was shown
        // since the reset.
        return ShadowToast.getLatestToast() == null ? null : SettingsActivityTest.all(
                ShadowToast.getLatestToast().getView(), TextView.class, new ArrayList<>()).get(0).getText().toString();
    }

    @Test
    public void newerVersionMakesTheButtonOpenTheStore() throws Exception {
        // desc is percent-encoded; only version matters to this test.
        serve("{\"version\":\"1.1\",\"desc\":\"%EB%B2%84%EA%B7%B8\"}");
        final BootstrapButton button = openSettings();
        waitFor(() -> text(R.string.update_version).equals(button.getText().toString()));
        button.performClick();
        Intent store = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the market: URI for this app's package.
        assertEquals("market://details?id=com.dorteto.minialimi", store.getDataString());
    }

    @Test
    public void sameVersionSaysLastVersionAndTheTapStaysPut() throws Exception {
        serve("{\"version\":\"1.0\",\"desc\":\"\"}");
        final BootstrapButton button = openSettings();
        waitFor(() -> text(R.string.last_version).equals(button.getText().toString()));
        button.performClick();
        // With the served version equal to the installed one, a click opens nothing.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }

    @Test
    public void serverDownOrBadDocumentShowsTheFailureToast() throws Exception {
        // A truncated JSON document cannot be parsed, so the failure toast shows.
        serve("{\"version\":\"1.1\"");
        openSettings();
        waitFor(() -> text(R.string.version_check_fail).equals(toast()));
        settings.pause().stop().destroy();

        // Serving and then stopping leaves the URL pointing at a closed port, so the connection
        // fails; setting server to null keeps tearDown from stopping it twice.
        serve("{}");
        server.stop(0);
        server = null;
        final BootstrapButton down = openSettings();
        waitFor(() -> text(R.string.version_check_fail).equals(toast()));
        // After a failure the button keeps its initial version_check label.
        assertEquals(text(R.string.version_check), down.getText().toString());
    }

    @Test
    public void versionsComparePartByPartAsNumbers() throws Exception {
        // Each case is served version, expected status and installed version. 0.9 against 1.0
        // gives HIGH because the installed version is newer; 1.0.1 against 1.0 gives UPDATE
        // because the longer served version counts as newer; 1.0b against 1.0 gives UPDATE too;
        // 1.1 against 1.0.5 gives UPDATE because 1 beats 0 at the second part, before the third
        // part is reached.
        String[][] cases = { { "0.9", "HIGH", "1.0" }, { "1.0.1", "UPDATE", "1.0" }, { "1.0b", "UPDATE", "1.0" },
                { "1.1", "UPDATE", "1.0.5" } };
        for (String[] c : cases) {
            // Sets the versionName that the shadow package manager reports, which the checker
            // passes back as the installed version.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("com.dorteto.minialimi").versionName = c[2];
            serve("{\"version\":\"" + c[0] + "\",\"desc\":\"\"}");
            // A one-element array lets the lambda store a result that the test thread then reads.
            final String[] got = new String[1];
            // Constructing the checker starts the check; the callback receives the status, the
            // installed version and the served version.
            new VersionChecker(RuntimeEnvironment.getApplication(), (status, installed, served) -> {
                got[0] = status + " " + installed + " " + served;
            });
            waitFor(() -> got[0] != null);
            assertEquals(c[1] + " " + c[2] + " " + c[0], got[0]);
        }
    }
}
