/*
 * Quick Settings tile that mirrors and toggles the VPN. It reads the shared SilverVpnService.state
 * string to choose how the tile looks. A tap either disconnects or starts a connection through
 * VpnControl. When VPN permission is still needed or no active config exists, the tap opens
 * MainActivity with an autoConnect extra instead of connecting.
 */
package com.garberio.helper;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.io.File;

import unnamed.TileCompat;
import unnamed.VpnControl;
import unnamed.ObjectUtils;

/**
 * 快捷设置磁贴：磁贴活动状态表达「内核正在运行」。
 * 用户从通知栏下拉 → 点磁贴 = 启动/关闭内置内核。
 */
public final class SilverTileService extends TileService {

    /**
     * Both connected and connecting show the tile as active and differ only in the TileCompat call
     * made on API 29+. Any other state, including error, shows it inactive.
     */
    private final void syncTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        String st = SilverVpnService.state;
        if (ObjectUtils.areEqual(st, "connected")) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("Bridgeway");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TileCompat.setActive(tile);
            }
        } else if (ObjectUtils.areEqual(st, "connecting")) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("Bridgeway");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TileCompat.setBusy(tile);
            }
        } else {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("Bridgeway");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TileCompat.setIdle(tile);
            }
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        String st = SilverVpnService.state;
        // A tap while still connecting also counts as a stop request.
        if (ObjectUtils.areEqual(st, "connected") || ObjectUtils.areEqual(st, "connecting")) {
            VpnControl.disconnect(this);
            syncTile();
            return;
        }
        File cfg = MihomoCore.INSTANCE.activeConfigFile(this);
        // VpnService.prepare returns a non-null Intent while the user has not granted VPN
        // permission. That case, and a missing or empty config, both need the app's UI, so the
        // tile hands off to MainActivity.
        if (VpnService.prepare(this) != null || !cfg.exists() || cfg.length() == 0L) {
            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("autoConnect", true);
            // On API 34 and up the tile launches through the PendingIntent overload of
            // startActivityAndCollapse; older versions pass the Intent directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pi = PendingIntent.getActivity(
                    this,
                    301,
                    open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                startActivityAndCollapse(pi);
            } else {
                startActivityAndCollapse(open);
            }
            return;
        }
        // Reconnects with the subscription name SilverVpnService saved under vpn:subName, falling
        // back to an empty name.
        SharedPreferences sp = getSharedPreferences("sm", MODE_PRIVATE);
        String subName = sp.getString("vpn:subName", "");
        VpnControl.start(this, subName != null ? subName : "");
        syncTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        syncTile();
    }
}
