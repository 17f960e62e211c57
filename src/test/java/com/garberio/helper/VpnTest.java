/*
 * Drives the VPN service end to end under Robolectric with shadowed device builder and
 * file-descriptor classes, checking the status that the service publishes in static fields. Each
 * step sends an intent to a freshly built service instance. Because the state is static, it
 * carries over from one instance to the next. The helper that waits polls that shared state until
 * the expected value appears, so each test is a sequence of send-then-await pairs.
 */
package com.garberio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.Builder.class, DeviceShadows.Fd.class})
public class VpnTest {
    // Polls every 20 ms for at most 500 rounds, so the wait is about 10 seconds before it gives
    // up.
    static void await(String wanted) throws InterruptedException {
        for (int i = 0; i < 500 && !wanted.equals(SilverVpnService.state); i++) {
            Thread.sleep(20);
        }
        // The service's last error is the assertion message, so a timeout shows why the expected
        // state was not reached.
        assertEquals(SilverVpnService.lastError, wanted, SilverVpnService.state);
    }

    static ServiceController<SilverVpnService> send(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SilverVpnService.class)
                .setAction(action).putExtra(SilverVpnService.EXTRA_SUB_NAME, "sub1");
        // Each call builds a new service, runs onCreate, then delivers the intent as start id 1
        // with no flags.
        return Robolectric.buildService(SilverVpnService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startReloadStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cfg = MihomoCore.INSTANCE.activeConfigFile(app);
        cfg.getParentFile().mkdirs();
        // Writes a minimal active config so the start can succeed.
        Files.writeString(cfg.toPath(), "mixed-port: 7890\n");
        send(SilverVpnService.ACTION_START);
        await("connected");
        assertTrue(SilverVpnService.ctlAddr.startsWith("127.0.0.1:"));
        assertEquals(32, SilverVpnService.secret.length());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 2001 must have been posted while the service runs.
        assertNotNull(org.robolectric.Shadows.shadowOf(nm).getNotification(2001));
        send(SilverVpnService.ACTION_RELOAD);
        // The state is still connected from the start, so without this pause the await could
        // return before the reload is handled.
        Thread.sleep(200);
        await("connected");
        send(SilverVpnService.ACTION_STOP);
        await("disconnected");
    }

    @Test
    public void missingConfigEndsInError() throws Exception {
        ServiceController<SilverVpnService> service = send(SilverVpnService.ACTION_START);
        await("error");
        service.destroy();
        // The pause shows that destroying the service does not overwrite the error state.
        Thread.sleep(200);
        assertEquals("error", SilverVpnService.state);
        assertTrue(SilverVpnService.lastError.contains("订阅"));
    }
}
