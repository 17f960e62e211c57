/*
 * Robolectric tests of the guard: GuardService alarms and snooze driven through its network
 * callbacks, job scheduling through GuardHelper and GuardJob, the wake receiver's fallback, alarm
 * notification channels, the server status check against a local HTTP server, and install failure
 * handling. setUp gives every known network the INTERNET capability so the device looks online,
 * and resets the static VPN and service state.
 */
package com.garberio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.GuardHelper;
import unnamed.GuardNotifications;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    Application app;
    SharedPreferences prefs;
    NotificationManager nm;
    ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sm", 0);
        nm = app.getSystemService(NotificationManager.class);
        cm = app.getSystemService(ConnectivityManager.class);
        SilverVpnService.state = "disconnected";
        GuardService.running = false;
        // A new instance starts with no capabilities, so INTERNET must be added before it is
        // applied.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Applied to every network that already exists, so whichever one is active reports
        // INTERNET.
        for (Network n : cm.getAllNetworks()) {
            shadowOf(cm).setNetworkCapabilities(n, internet);
        }
    }

    void idle(int seconds) {
        // Runs main-looper tasks that fall due within the given seconds, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String statusTitle() {
        // Reads the first active notification, so it assumes one is showing.
        return shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle().toString();
    }

    /**
     * Online with no VPN must raise the alarm; a VPN showing up clears it, losing it raises it
     * again, and a snooze clears it and marks the state snoozed.
     */
    @Test
    public void serviceAlarmsOnlineWithoutVpnAndSnoozes() {
        GuardService svc = Robolectric.buildService(GuardService.class).create().get();
        // Four seconds lets the service's delayed first check run.
        idle(4);
        assertNotNull(shadowOf(nm).getNotification(GuardService.N_ALARM));
        // The status title must contain the fixed warning text.
        assertTrue(shadowOf(shadowOf(nm).getNotification(GuardService.N_STATUS)).getContentTitle().toString().contains("警告"));
        assertEquals("novpn", prefs.getString("guard:vpn", ""));

        // The active network is reused as the VPN; calling onAvailable on every registered
        // callback lets the VPN-tracking one add it.
        Network vpn = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(vpn);
        }
        idle(1);
        assertNull(shadowOf(nm).getNotification(GuardService.N_ALARM));
        assertEquals("ok", prefs.getString("guard:vpn", ""));

        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            // Losing that network removes it again, so the next check returns to the no-VPN case.
            cb.onLost(vpn);
        }
        idle(1);
        assertNotNull(shadowOf(nm).getNotification(GuardService.N_ALARM));
        // The snooze arrives as a start command, as it would from a notification action.
        svc.onStartCommand(new Intent(GuardService.ACTION_SNOOZE_30M), 0, 2);
        assertNull(shadowOf(nm).getNotification(GuardService.N_ALARM));
        // The snooze deadline is stored as a time in the future, in milliseconds.
        assertTrue(prefs.getLong("guard:snoozeUntil", 0) > System.currentTimeMillis());
        idle(1);
        assertEquals("snoozed", prefs.getString("guard:vpn", ""));
    }

    /**
     * Enabling must schedule the job and start GuardService; disabling must cancel the job, stop
     * the service and store an empty string for guard:on.
     */
    @Test
    public void setGuardEnabledSchedulesAndCancels() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        GuardHelper.setGuardEnabled(app, true);
        assertNotNull(js.getPendingJob(GuardJob.JOB_ID));
        assertEquals(new ComponentName(app, GuardService.class), shadowOf(app).getNextStartedService().getComponent());
        GuardHelper.setGuardEnabled(app, false);
        assertNull(js.getPendingJob(GuardJob.JOB_ID));
        assertEquals(new ComponentName(app, GuardService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("", prefs.getString("guard:on", "x"));
    }

    @Test
    public void jobRestartsServiceAndChecks() throws Exception {
        // onStartJob receives null parameters, which the job tolerates.
        Robolectric.buildService(GuardJob.class).create().get().onStartJob(null);
        assertEquals(new ComponentName(app, GuardService.class), shadowOf(app).getNextStartedService().getComponent());
        // The check writes guard:last asynchronously; this polls up to 5 seconds.
        for (int i = 0; i < 250 && prefs.getString("guard:last", "").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // With no VPN present the stored result ends in |novpn.
        assertTrue(prefs.getString("guard:last", "").endsWith("|novpn"));
    }

    /**
     * A snooze intent must work without the service; when the foreground start throws, the
     * receiver must post the alarm itself as id 1.
     */
    @Test
    public void wakeReceiverSnoozesOrAlarmsWhenServiceCannotStart() {
        new GuardWakeReceiver().onReceive(app, new Intent(GuardService.ACTION_SNOOZE_30M));
        assertTrue(prefs.getLong("guard:snoozeUntil", 0) > System.currentTimeMillis());
        // Clearing the snooze and turning the guard on makes the second call try to start the
        // service.
        prefs.edit().remove("guard:snoozeUntil").putString("guard:on", "1").commit();
        new GuardWakeReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                // IllegalStateException is what the platform throws for a disallowed background
                // start.
                throw new IllegalStateException("background start not allowed");
            }
        }, new Intent());
        assertNotNull(shadowOf(nm).getNotification(1));
    }

    /**
     * A normal alarm uses channel alarm with two actions as id 1; a test alarm in strong mode uses
     * alarm_strong_v2 with one action as id 90.
     */
    @Test
    public void alarmNotificationRealTestAndStrong() {
        GuardNotifications.showAlarmNotification(app, false);
        assertEquals("alarm", shadowOf(nm).getNotification(1).getChannelId());
        assertEquals(2, shadowOf(nm).getNotification(1).actions.length);
        prefs.edit().putString("guard:strong", "1").commit();
        GuardNotifications.showAlarmNotification(app, true);
        assertEquals("alarm_strong_v2", shadowOf(nm).getNotification(90).getChannelId());
        assertEquals(1, shadowOf(nm).getNotification(90).actions.length);
    }

    /**
     * A first check must fetch status, post the notice, the reminder and the alarm, and report the
     * device; a second check must post nothing and make one more request.
     */
    @Test
    public void checkGuardStateReadsServerOnceAndReports() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Logs each request as method and path, for the order check below.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            byte[] body = ("{\"notice\":{\"text\":\"维护通知\"},\"reminders\":[[\"r1\",\"续费\",\"三天后到期\"]]}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/abcdefgh12";
            // The current subscription's URL path ends in the token that the status and device
            // paths reuse.
            prefs.edit().putString("subs", "[{\"url\":\"" + url + "\",\"current\":true}]").commit();
            GuardHelper.checkGuardState(app);
            // The notice text shows as id 2 and the first reminder's title as id 3.
            assertEquals("维护通知", shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString());
            assertEquals("续费", shadowOf(shadowOf(nm).getNotification(3)).getContentTitle().toString());
            assertNotNull(shadowOf(nm).getNotification(1));
            // Status is read with GET before the device report is sent with POST.
            assertEquals(List.of("GET /app/status/abcdefgh12", "POST /app/device/abcdefgh12"), requests);

            // Clearing every notification first means any notification found afterwards was posted
            // by the second check.
            nm.cancelAll();
            GuardHelper.checkGuardState(app);
            assertEquals(0, nm.getActiveNotifications().length);
            // Three requests in total means the second check made exactly one.
            assertEquals(3, requests.size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A failure status from the package installer stores its message under update:error.
     */
    @Test
    public void installFailureStoresError() {
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        assertEquals("disk full", prefs.getString("update:error", ""));
    }
}
