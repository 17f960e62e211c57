/*
 * Robolectric shadows for platform parts the JVM lacks. The VPN builder accepts addresses, routes
 * and DNS servers without parsing them and establishes on a temp file; detachFd answers getFd's
 * number; and the tile records the PendingIntent it is asked to start.
 */
package com.garberio.helper;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowTileService;

/**
 * The device under the app: the JVM lacks Android's numeric address parser and TUN device, and
 * no system UI takes the tile's activity start.
 */
public final class DeviceShadows {
    @Implements(VpnService.Builder.class)
    public static class Builder {
        /**
         * The shadowed builder itself, returned so chained builder calls keep working.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            // The address is accepted without checking its text or prefix.
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A fresh temp file each call gives the VPN code a real descriptor to read and write.
            File tun = File.createTempFile("tun", null);
            // Opened read-write because the code under test uses the descriptor in both
            // directions.
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            // Answers the number getFd gives.
            return getFd();
        }
    }

    @Implements(android.service.quicksettings.TileService.class)
    public static class Tile extends ShadowTileService {
        /**
         * Static so a test can read the last PendingIntent after onClick; TileBootTest resets it
         * to null before each test.
         */
        public static PendingIntent started;

        @Implementation
        protected void startActivityAndCollapse(PendingIntent intent) {
            // Records the intent instead of starting anything, so the test can inspect it.
            started = intent;
        }
    }
}
