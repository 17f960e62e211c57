/*
 * Runs as a foreground service that decides whether the proxy tunnel is up and whether the phone
 * has internet. From that it rewrites an ongoing status notification and raises a repeating alarm
 * while there is internet but no VPN. Evaluations run on a main-looper Handler. They are triggered
 * by network callbacks, screen broadcasts and start commands, and by the service's own
 * rescheduling through later(), which keeps at most one evaluation pending. The static running
 * flag tells GuardJob and GuardWakeReceiver whether to start the service. Shared state lives in
 * the "sm" preferences under guard:snoozeUntil, guard:vpn, guard:alarmed and guard:onUnlock.
 */
package com.garberio.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import unnamed.ForegroundCompat;
import unnamed.GuardNotifications;
import unnamed.LineRunnable;
import unnamed.NamedValue;
import unnamed.NetCallback;
import unnamed.ObjectUtils;
import unnamed.OreoCompat;
import unnamed.ScreenReceiver;
import unnamed.StringUtils;
import unnamed.WidgetRefresher;

/**
 * 常驻前台 Service：监控代理断开、解锁与断网，并在托盘常驻状态通知。
 */
public final class GuardService extends Service {
    public static final String CH_ALARM = "alarm";
    public static final String CH_ALARM_STRONG = "alarm_strong_v2";
    public static final String CH_STATUS = "status";
    public static final int N_ALARM = 1;
    public static final int N_STATUS = 10;

    public static final String ACTION_NUDGE = "com.garberio.helper.GUARD_NUDGE";
    public static final String ACTION_SNOOZE_30M = "com.garberio.helper.GUARD_SNOOZE_30M";
    public static final String ACTION_CANCEL_SNOOZE = "com.garberio.helper.GUARD_CANCEL_SNOOZE";

    public static final long LINE = 15L * 60 * 1000;
    public static final long UNLOCK_COOLDOWN = 15 * 1000;        // 解锁即时触发的节流
    public static final long GRACE = 8 * 1000;

    /** 守护进程是否存活（供 JobScheduler 判断要不要拉起）。 */
    public volatile static boolean running = false;

    /**
     * Handler on the main looper; every evaluation is posted here, so evaluate runs on the main
     * thread alongside the lifecycle callbacks.
     */
    public Handler h;
    private ConnectivityManager cm;
    /**
     * Time of the last alarm in ms, where 0 means none is outstanding. An offline check right
     * after a reset alarms at once, because now - 0 exceeds any interval.
     */
    private long lastAlarm = 0;
    // 状态栏常驻通知的"最近一次显示内容" key
    private String shown = "";

    private ConnectivityManager.NetworkCallback vpnNetCallback;
    private ConnectivityManager.NetworkCallback defaultNetCallback;
    private BroadcastReceiver screenReceiver;
    // 已登记的 VPN 网络集合，非空即视为代理在线
    public final HashSet<Network> vpns = new HashSet<>();

    /**
     * These two runnables differ only in the fromUnlock flag, and later() reschedules only
     * evalRunnable.
     */
    private final Runnable evalRunnable = () -> evaluateNow(this);
    private final LineRunnable lineRunnable = new LineRunnable(this);
    public final Runnable unlockEvalRunnable = () -> unlockEvaluateNow(this);
    // 最近一次解锁核验的时间（节流）
    public long lastUnlockCheck = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before setup finishes, so a job run or wake broadcast arriving meanwhile does not
        // try to start the service again.
        running = true;
        GuardNotifications.ensureChannels(this);
        h = new Handler(Looper.getMainLooper());
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // 启动即亮一条常驻托盘通知并进入前台；内容随后由 evaluate 改写。
        var bootNotif = statusNotif("守护中", "未开代理时解锁或断线将立即告警");
        // The foreground start happens before any evaluation. evaluate later replaces this
        // notification by posting to the same N_STATUS id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForeground(this, N_STATUS, bootNotif);
        } else {
            startForeground(N_STATUS, bootNotif);
        }

        // 事件驱动：VPN/默认网络变化即刻核验。去掉 NOT_VPN 能力，让 VPN 网络可匹配。
        var vpnReq = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        vpnNetCallback = new NetCallback(this, 1);
        // Registration failures are swallowed; the service keeps running and still evaluates from
        // timers, screen events and start commands.
        try {
            cm.registerNetworkCallback(vpnReq, vpnNetCallback);
        } catch (Throwable ignored) {
        }

        defaultNetCallback = new NetCallback(this, 0);
        try {
            cm.registerDefaultNetworkCallback(defaultNetCallback);
        } catch (Throwable ignored) {
        }

        // 解锁/亮屏事件监听。
        screenReceiver = new ScreenReceiver(this);
        var f = new IntentFilter();
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OreoCompat.registerReceiverCompat(this, screenReceiver, f);
        } else {
            registerReceiver(screenReceiver, f);
        }

        later(3000L);                    // 起服后稍等再首次核验
        // lineRunnable is posted separately from evalRunnable, so later() never cancels it.
        h.postDelayed(lineRunnable, 90000L);
    }

    @Override
    public void onDestroy() {
        running = false;
        // Passing null clears every pending runnable (evaluation, unlock and lineRunnable), so
        // none of them fires after destruction.
        h.removeCallbacksAndMessages(null);
        try {
            if (vpnNetCallback != null) cm.unregisterNetworkCallback(vpnNetCallback);
            if (defaultNetCallback != null) cm.unregisterNetworkCallback(defaultNetCallback);
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        } catch (Throwable ignored) {
        }
        // 守护仍开启时被销毁 → 预约一个唤醒闹钟，稍后重新拉起守护。
        var p = getSharedPreferences("sm", MODE_PRIVATE);
        if (ObjectUtils.areEqual(p.getString("guard:on", ""), "1")) {
            GuardNotifications.scheduleWakeAlarm(getApplicationContext(), 8000L);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        var p = getSharedPreferences("sm", MODE_PRIVATE);
        // A START_STICKY restart can deliver a null intent, which is treated as no action.
        var action = intent != null ? intent.getAction() : null;
        if (action != null)
            switch (action) {
                case ACTION_SNOOZE_30M:
                    // Snoozes for 30 minutes from now; later(200) reruns evaluate shortly so the
                    // status switches to the snoozed text.
                    var until = System.currentTimeMillis() + 30 * 60 * 1000L;
                    p.edit().putLong("guard:snoozeUntil", until).apply();
                    var nmSnooze = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nmSnooze.cancel(N_ALARM); // 立刻停掉正在响的告警
                    shown = "";                // 下次 evaluate 刷新状态栏
                    later(200L);
                    break;
                case ACTION_CANCEL_SNOOZE:
                    p.edit().remove("guard:snoozeUntil").apply();
                    shown = "";
                    later(200L);
                    break;
                case ACTION_NUDGE:
                    later(250L);
                    break;
            }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        var p = getSharedPreferences("sm", MODE_PRIVATE);
        if (ObjectUtils.areEqual(p.getString("guard:on", ""), "1"))
            GuardNotifications.scheduleWakeAlarm(getApplicationContext(), 4000L);
        super.onTaskRemoved(rootIntent);
    }

    private static void evaluateNow(GuardService svc) {
        svc.evaluate(false);
    }

    private static void unlockEvaluateNow(GuardService svc) {
        svc.evaluate(true);
    }

    /** @param fromUnlock 是否由"解锁/亮屏"事件触发（开关开启则不等重复间隔、立即告警，受 15 秒冷却限制） */
    private void evaluate(boolean fromUnlock) {
        // The VPN counts as up if a VPN network has been registered, if SilverVpnService reports
        // "connected", or if any current network has VPN transport.
        boolean vpnUp = !vpns.isEmpty();
        if (!vpnUp) { // 没有登记到 VPN 网络时，用服务自身连接态作为兜底判据。
            vpnUp = ObjectUtils.areEqual(SilverVpnService.state, "connected");
        }
        boolean hasInternet = false;

        // hasInternet comes only from non-VPN networks with NET_CAPABILITY_INTERNET, so a VPN
        // network alone never makes it true.
        var allNets = cm.getAllNetworks();
        for (var n : allNets) {
            var nc = cm.getNetworkCapabilities(n);
            if (nc == null) continue;
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnUp = true;
            } else if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                hasInternet = true;
            }
        }

        var p = getSharedPreferences("sm", MODE_PRIVATE);
        var nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        var now = System.currentTimeMillis();
        var snoozeUntil = p.getLong("guard:snoozeUntil", 0L);
        var snoozed = snoozeUntil > now;

        // ── 状态栏常驻通知：随状态实时改写 ──
        if (vpnUp) {
            // VPN 在线：停告警、顺手清掉旧暂停戳。
            if (snoozeUntil > 0) p.edit().remove("guard:snoozeUntil").apply();
            // Resetting lastAlarm makes a later VPN drop alarm immediately instead of waiting out
            // the interval.
            nm.cancel(N_ALARM);
            lastAlarm = 0;
        }
        // The order of checks is ok, then offline, then snoozed, then novpn. For example, VPN
        // down, Wi-Fi up and snoozeUntil ten minutes ahead gives "snoozed"; the same with no
        // network gives "offline" even during a snooze.
        var st = vpnUp ? "ok"
                : !hasInternet ? "offline"
                : snoozed ? "snoozed"
                : "novpn";
        // The notification, guard:vpn and the widget refresh only when the state key changes.
        // Resetting shown to "" forces a rewrite on the next evaluation.
        if (!st.equals(shown)) {
            shown = st;
            NamedValue texts;
            switch (st) {
                case "ok":
                    texts = new NamedValue("守护中 · 代理已保护", "隧道运行正常，断开将立即告警");
                    break;
                case "offline":
                    texts = new NamedValue("守护中 · 手机离线", "连上网后会继续监控代理状态");
                    break;
                case "snoozed": {
                    // The snooze end is formatted as hours and minutes in the device locale.
                    var fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    var hhmm = fmt.format(new Date(snoozeUntil));
                    texts = new NamedValue("守护已暂静至 " + hhmm,
                            "代理未开启 · 点此可立即恢复连接");
                    break;
                }
                default:
                    texts = new NamedValue("警告：代理未开启！", "正在使用真实网络上网，点此一键连接");
                    break;
            }
            nm.notify(N_STATUS, statusNotif((String) texts.first, (String) texts.second));
            p.edit().putString("guard:vpn", st).apply(); // 记录当前状态
            // 刷新桌面小组件
            WidgetRefresher.refresh(this);
        }

        // ── 告警判定（VPN 离线 + 有网 + 未暂静 才告警）──
        if (!vpnUp && hasInternet) {
            if (snoozed) { // 暂静：只压住响铃，到期自动复活
                nm.cancel(N_ALARM);
                // Rechecks when the snooze ends, but never sooner than 5 s: 2 s left gives 5000
                // ms, and 12 minutes left gives 720000 ms.
                later(Math.max(5000L, snoozeUntil - now));
                return;
            }
            // The repeat interval in ms; a 5-minute setting gives a due of 300000.
            var due = GuardNotifications.readRepeatMinutes(p) * 60 * 1000L;
            // Unlock alarms stay on unless guard:onUnlock is exactly "0"; a missing key counts as
            // on.
            var onUnlock = !ObjectUtils.areEqual(p.getString("guard:onUnlock", "1"), "0");
            // An unlock-triggered evaluation skips the repeat interval but still waits 15 s after
            // the last alarm.
            var unlockHit = fromUnlock && onUnlock && now - lastAlarm >= UNLOCK_COOLDOWN;
            // The 1 s slack lets a timer tick that lands just short of the interval still alarm;
            // with due 300000, an elapsed 299500 ms counts.
            var normalHit = now - lastAlarm >= due - 1000;
            if (unlockHit || normalHit) {
                lastAlarm = now;
                GuardNotifications.showAlarmNotification(this, false);
                // Stores the alarm time as seconds since the epoch, written as a string.
                p.edit().putString("guard:alarmed", String.valueOf(now / 1000)).apply();
            }
            later(due); // 按间隔安排下一次核验
        } else {
            // With the VPN up or no internet, nothing reschedules here; the next evaluation has to
            // be triggered from outside this method.
            nm.cancel(N_ALARM);
            lastAlarm = 0;
        }
    }

    public final void later(long ms) {
        // Removing before posting coalesces calls: later(3000) followed by later(200) leaves a
        // single run 200 ms out.
        h.removeCallbacks(evalRunnable);
        h.postDelayed(evalRunnable, ms);
    }

    /** 托盘通知点击回到主界面。 */
    private PendingIntent openApp(int reqCode) {
        // SINGLE_TOP reuses MainActivity when it is already on top rather than stacking another
        // copy.
        var intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 常驻托盘状态通知：ongoing；标题含"警告"时用红色，否则用绿色。 */
    @SuppressWarnings("deprecation")
    private Notification statusNotif(String title, String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = OreoCompat.createStatusBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        // Only the novpn title contains the 警告 marker, so it alone gets the first colour; the
        // boot, ok, offline and snoozed texts get the second.
        b.setSmallIcon(R.drawable.ic_stat)
                .setColor(StringUtils.contains(title, "警告") ? 0xFFB23A24 : 0xFF2F5B4C)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)               // 不可被左滑消除，常驻托盘
                .setShowWhen(false)
                .setContentIntent(openApp(102));
        // Priority matters only below API 26; from 26 the channel's importance applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW);
        return b.build();
    }
}
