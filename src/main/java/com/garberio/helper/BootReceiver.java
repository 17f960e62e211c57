/*
 * Restores two features from the "sm" preferences when a broadcast arrives. If guard:on is "1", it
 * reschedules the guard. If vpn:autoBoot is "1", it starts the tunnel through VpnControl with the
 * saved subscription name, but only when VPN consent is already held and the active config file is
 * non-empty. If that start throws, it posts a notification instead, and both its tap and its
 * action open MainActivity with autoConnect set.
 */
package com.garberio.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import unnamed.GuardHelper;
import unnamed.ObjectUtils;
import unnamed.OreoCompat;
import unnamed.VpnControl;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        var p = context.getSharedPreferences("sm", Context.MODE_PRIVATE);
        if (ObjectUtils.areEqual(p.getString("guard:on", ""), "1")) {
            GuardHelper.setGuardEnabled(context, true);
        }
        // 开机自启：本机已授权过 VPN 且有可用配置时，开机直接连。
        if (ObjectUtils.areEqual(p.getString("vpn:autoBoot", ""), "1")) {
            var cfg = MihomoCore.INSTANCE.activeConfigFile(context);
            // VpnService.prepare returns null only when this app already holds VPN consent, so
            // auto-start is skipped when a consent dialog would be needed, and also when the
            // config is missing or zero-length.
            if ((VpnService.prepare(context) == null) && cfg.exists() && cfg.length() > 0) {
                var sub = p.getString("vpn:subName", "");
                // Keeps VpnControl.start from ever receiving a null subscription name; an empty
                // name is passed instead.
                if (sub == null) sub = "";
                try {
                    VpnControl.start(context, sub);
                } catch (Throwable t) {
                    // 拉不起服务时兜底：弹一条"一键重连"通知。
                    // 点它唤起主界面并带上 autoConnect。
                    var nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Makes sure the guard channel exists before the fallback notification is
                    // built and posted.
                    GuardHelper.createGuardChannel(context);
                    var launch = new Intent(context, MainActivity.class);
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launch.putExtra("autoConnect", true);
                    // Request code 91 matches the notification id below. FLAG_UPDATE_CURRENT
                    // replaces the extras of an existing PendingIntent with the same code, so
                    // autoConnect is always carried.
                    var pi = PendingIntent.getActivity(context, 91, launch,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Builder b;
                    // Below API 26 the plain builder is used, because notification channels exist
                    // only from 26.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        b = OreoCompat.createBuilder(context);
                    } else {
                        b = new Notification.Builder(context);
                    }
                    b.setSmallIcon(R.drawable.ic_stat)
                            .setContentTitle("开机提醒 · 隧道待恢复")
                            .setContentText("点此一键重新连接 Acme 加密隧道。")
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText("点此一键重新连接 Acme 加密隧道。"))
                            .setContentIntent(pi)
                            .addAction(new Notification.Action.Builder(null,
                                    "一键重连", pi).build())
                            .setAutoCancel(true)
                            .setColor(0xFFB23A24);
                    // Reusing id 91 replaces any earlier reminder instead of stacking a second
                    // one; setAutoCancel removes it once tapped.
                    nm.notify(91, b.build());
                }
            }
        }
    }
}
