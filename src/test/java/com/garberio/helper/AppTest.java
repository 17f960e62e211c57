/*
 * Robolectric tests of MainActivity. They cover subscription fetch against a local HTTP server,
 * the VPN consent flow, the autoConnect extra, preference switches with the test alarm, and native
 * core loading with geodata extraction. Each test resets the shared connection state and VPN
 * consent in setUp, then finds tunnel starts in the service intents the shadowed application
 * records.
 */
package com.garberio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preferences file "sm" is the one the app itself writes, so the assertions read real
        // app state.
        prefs = app.getSharedPreferences("sm", 0);
        // The state field is static and can outlive one test, so each test starts disconnected.
        SilverVpnService.state = "disconnected";
        // A null prepare result makes VpnService.prepare report that consent is already granted.
        ShadowVpnService.setPrepareResult(null);
    }

    Activity start(Intent intent) {
        // setup() runs create, start and resume, so the views and their click listeners are ready.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    boolean tunnelStarted() {
        // Takes the oldest recorded service start off the queue, so each call sees a later start.
        Intent i = shadowOf(app).getNextStartedService();
        return i != null && SilverVpnService.ACTION_START.equals(i.getAction());
    }

    /**
     * Fetch with an empty URL must flag the field and save nothing; with a real URL it must save
     * the subscription and write the server's body as the active config.
     */
    @Test
    public void fetchSavesSubscriptionAndConfig() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "mixed-port: 7890\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Activity a = start(new Intent());
            EditText url = a.findViewById(R.id.sub_url);
            a.findViewById(R.id.fetch).performClick();
            assertNotNull(url.getError());
            assertEquals("[]", prefs.getString("subs", "[]"));

            String sub = "http://127.0.0.1:" + server.getAddress().getPort() + "/abcdefgh12";
            url.setText(sub);
            a.findViewById(R.id.fetch).performClick();
            // The subscription list is stored as JSON with slashes escaped as \/, so the URL is
            // matched in that escaped form.
            assertTrue(prefs.getString("subs", "").contains(sub.replace("/", "\\/")));
            File cfg = MihomoCore.INSTANCE.activeConfigFile(app);
            // The config appears asynchronously; polling 250 times at 20 ms waits up to 5 seconds.
            for (int i = 0; i < 250 && !cfg.exists(); i++) {
                Thread.sleep(20);
            }
            assertEquals("mixed-port: 7890\n", Files.readString(cfg.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /**
     * When prepare returns an intent, connect must launch it for a result and start the tunnel
     * only after RESULT_OK.
     */
    @Test
    public void connectAsksConsentThenStartsTunnel() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Activity a = start(new Intent());
        a.findViewById(R.id.connect).performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.PREPARE", consent.getAction());
        assertTrue(!tunnelStarted());
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(tunnelStarted());
    }

    @Test
    public void autoConnectExtraStartsTunnel() {
        // The extra alone starts the tunnel, with no click, because consent is already granted.
        start(new Intent().putExtra("autoConnect", true));
        assertTrue(tunnelStarted());
    }

    @Test
    public void switchesWritePrefsAndTestAlarmPosts() {
        Activity a = start(new Intent());
        a.findViewById(R.id.strong).performClick();
        a.findViewById(R.id.auto_boot).performClick();
        a.findViewById(R.id.guard).performClick();
        // Turning a switch on stores the string "1".
        assertEquals("1", prefs.getString("guard:strong", ""));
        assertEquals("1", prefs.getString("vpn:autoBoot", ""));
        assertEquals("1", prefs.getString("guard:on", ""));
        a.findViewById(R.id.strong).performClick();
        // The default "x" proves that turning a switch off stores an empty string rather than
        // removing the key.
        assertEquals("", prefs.getString("guard:strong", "x"));
        a.findViewById(R.id.test_alarm).performClick();
        // The test alarm posts notification id 90.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(90));
    }

    /**
     * Needs the native core on the test host; extraction leaves a version marker beside the data
     * files.
     */
    @Test
    public void coreLoadsAndExtractsGeodata() throws Exception {
        assertTrue(MihomoCore.INSTANCE.ensureLoaded());
        File dir = MihomoCore.INSTANCE.ensureGeodata(app);
        assertTrue(new File(dir, ".geo_version").exists());
        Map<String, Object> status = MihomoCore.INSTANCE.geoStatus(app);
        assertEquals(true, status.get("ready"));
        // The sizes are compared with File.length() results, so geoStatus must report them as Long
        // values for assertEquals to match.
        assertEquals(new File(dir, "GeoSite.dat").length(), status.get("geositeBytes"));
        assertEquals(new File(dir, "geoip.metadb").length(), status.get("countryBytes"));
        assertEquals(Files.readString(new File(dir, ".geo_version").toPath()), status.get("version"));
    }
}
