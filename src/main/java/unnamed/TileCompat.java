/*
 * Sets a quick settings tile's subtitle to one of three fixed texts, for active, busy and idle,
 * and marks a VPN builder as not metered. Both calls need API 29.
 */
package unnamed;

import android.net.VpnService;
import android.service.quicksettings.Tile;

/** API 29 additions for the tile subtitle and the VPN builder. */
public final class TileCompat {

    public static void setActive(Tile tile) {
        tile.setSubtitle("已连接");
    }

    public static void setBusy(Tile tile) {
        tile.setSubtitle("连接中…");
    }

    public static void setIdle(Tile tile) {
        tile.setSubtitle("未连接");
    }

    public static void setUnmetered(VpnService.Builder builder) {
        // Passes false to the builder's setMetered.
        builder.setMetered(false);
    }
}
