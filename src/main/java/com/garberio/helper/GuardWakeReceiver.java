/*
 * Handles wake broadcasts for the guard. A snooze action stores a 30-minute snoozeUntil, cancels
 * the alarm and nudges GuardService, even when the guard is off. Otherwise, with guard:on set to
 * "1", it hands off to a running or startable GuardService. Only when the service cannot be
 * started does it check the active network itself, posting the alarm if there is internet, no VPN
 * and no active snooze.
 */
package com.garberio.helper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import unnamed.GuardNotifications;
import unnamed.ObjectUtils;

/**
 * 守护唤醒接收器。
 * <ul>
 *   <li>「暂静 30 分钟」广播：记下暂静截止时间、清掉告警并通知守护服务；</li>
 *   <li>守护开启但守护服务未在跑：能拉起就交给它；</li>
 *   <li>拉不起时：有网、代理未开且不在暂静期内，就弹出告警通知。</li>
 * </ul>
 */
public final class GuardWakeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        var p = context.getSharedPreferences("sm", Context.MODE_PRIVATE);
        var action = intent != null ? intent.getAction() : null;

        // 暂静 30 分钟：记下暂静截止时间、清掉告警，再通知守护服务。
        if (ObjectUtils.areEqual(action, GuardService.ACTION_SNOOZE_30M)) {
            var until = System.currentTimeMillis() + 30 * 60 * 1000L;
            p.edit().putLong("guard:snoozeUntil", until).apply();
            var nmSnooze = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Stops the ringing alarm.
            nmSnooze.cancel(GuardService.N_ALARM);
            GuardNotifications.nudgeGuardService(context);
            return;
        }

        if (!ObjectUtils.areEqual(p.getString("guard:on", ""), "1")) return;

        // 守护服务在跑，或能被拉起 → 交给守护服务处理。
        if (GuardService.running || GuardNotifications.startGuardService(context)) return;

        // 守护服务拉不起：检查当前网络，有网且代理未开才告警。
        var hasInternet = false;
        NetworkCapabilities nc = null;
        var cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is inspected, unlike GuardService, which scans all networks. A
        // VPN counts if the active network has VPN transport or SilverVpnService reports
        // "connected".
        var an = cm.getActiveNetwork();
        if (an != null) {
            nc = cm.getNetworkCapabilities(an);
            hasInternet = nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        var vpnUp = (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                || ObjectUtils.areEqual(SilverVpnService.state, "connected");
        // 暂静期内不弹
        var snoozed = System.currentTimeMillis() < p.getLong("guard:snoozeUntil", 0L);
        if (hasInternet && !vpnUp && !snoozed) {
            GuardNotifications.showAlarmNotification(context, false);
        }
    }
}
