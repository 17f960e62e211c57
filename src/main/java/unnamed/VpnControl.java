/*
 * Builds intents for SilverVpnService: start carries ACTION_START and the subscription name,
 * disconnect carries ACTION_STOP. refreshTile asks the system to rebind the quick settings tile so
 * it can redraw.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

import com.garberio.helper.SilverTileService;
import com.garberio.helper.SilverVpnService;

/** Sends start and stop requests to SilverVpnService and asks the tile to refresh. */
public final class VpnControl {

    public static void start(Context ctx, String subName) {
        Intent intent = new Intent(ctx, SilverVpnService.class)
            .setAction(SilverVpnService.ACTION_START)
            .putExtra(SilverVpnService.EXTRA_SUB_NAME, subName);
        // From API 26 a start from the background must be a foreground-service start; older
        // releases use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static void disconnect(Context ctx) {
        // Stopping always goes through plain startService, whatever the API level.
        ctx.startService(new Intent(ctx, SilverVpnService.class).setAction(SilverVpnService.ACTION_STOP));
    }

    public static void refreshTile(Context ctx) {
        try {
            // Asks the system to bind the tile so it gets onStartListening and can redraw.
            TileService.requestListeningState(ctx, new ComponentName(ctx, SilverTileService.class));
        } catch (Throwable ignored) {
        }
    }
}
