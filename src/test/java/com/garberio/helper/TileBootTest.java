/*
 * Robolectric tests of the quick settings tile and the boot receiver, run with DeviceShadows.Tile
 * so the tile's activity start is captured. Each test ensures the config directory exists, resets
 * the connection state and the captured intent, and counts tunnel starts by draining the service
 * starts the application recorded.
 */
package com.garberio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.service.quicksettings.Tile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Tile.class)
public class TileBootTest {
    Application app;
    File cfg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cfg = MihomoCore.INSTANCE.activeConfigFile(app);
        // The directory must exist before tests write the active config into it.
        cfg.getParentFile().mkdirs();
        SilverVpnService.state = "disconnected";
        // A null capture lets a test tell whether onClick started anything.
        DeviceShadows.Tile.started = null;
    }

    boolean tunnelStarted() {
        boolean started = false;
        // Drains every recorded start, so a later call sees only new ones; true if any start
        // targeted SilverVpnService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= SilverVpnService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    /**
     * The tile shows active only while connected. A click with no config opens MainActivity with
     * autoConnect; with a config and consent granted it starts the tunnel.
     */
    @Test
    public void tileShowsStateAndClickConnectsOrOpensApp() throws Exception {
        SilverTileService tile = Robolectric.buildService(SilverTileService.class).create().get();
        SilverVpnService.state = "connected";
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        SilverVpnService.state = "error";
        // The error state is shown as inactive.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // The PendingIntent captured by the shadow yields the activity intent the tile asked for.
        Intent open = shadowOf(DeviceShadows.Tile.started).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("autoConnect", false));

        Files.writeString(cfg.toPath(), "mode: rule\n");
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        assertTrue(tunnelStarted());
    }

    /**
     * Boot with the guard on schedules job 7701 and starts the tunnel only once a config exists
     * and consent is granted; when the foreground start throws, it posts notification 91.
     */
    @Test
    public void bootRestoresGuardAndTunnel() throws Exception {
        app.getSharedPreferences("sm", 0).edit().putString("guard:on", "1").putString("vpn:autoBoot", "1").commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7701));
        // With no config file yet, boot schedules the guard but does not start the tunnel.
        assertFalse(tunnelStarted());

        Files.writeString(cfg.toPath(), "mode: rule\n");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A config alone is not enough; the tunnel waits until prepare reports consent.
        assertFalse(tunnelStarted());
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With both a config and consent, boot starts the tunnel.
        assertTrue(tunnelStarted());

        new BootReceiver().onReceive(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("background start not allowed");
            }
        }, new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The failed background start is reported through notification 91.
        assertNotNull(shadowOf(nm).getNotification(91));
    }
}
