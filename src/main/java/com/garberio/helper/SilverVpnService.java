/*
 * Runs the VPN data plane: it builds a TUN interface through VpnService, hands its file descriptor
 * to the native mihomo core, and publishes the outcome in static volatile fields that other
 * classes such as the tile read. onStartCommand turns start, stop and reload intents into
 * ServiceTask jobs on a single worker thread, so queued jobs run one at a time. A start request
 * moves state from disconnected to connecting, then to connected or error, and each of these
 * changes is followed by VpnControl.refreshTile.
 */
package com.garberio.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.TileCompat;
import unnamed.ForegroundCompat;
import unnamed.ServiceTask;
import unnamed.UnderlyingNetworkCallback;
import unnamed.WorkerThreadFactory;
import unnamed.VpnControl;
import unnamed.ObjectUtils;
import unnamed.AppUtils;
import unnamed.OreoCompat;
import unnamed.Mapper;
import unnamed.Charsets;

/**
 * mihomo 分流数据面。
 * 使用系统 VpnService 建立 TUN，再把 fd 交给内置 mihomo 内核接管路由。
 */
public final class SilverVpnService extends VpnService {

    public static final String ACTION_START  = "com.garberio.helper.VPN_START";
    public static final String ACTION_STOP   = "com.garberio.helper.VPN_STOP";
    public static final String ACTION_RELOAD = "com.garberio.helper.VPN_RELOAD";
    public static final String EXTRA_SUB_NAME = "sub_name";

    private static final String CH_VPN = "vpn_tunnel";
    private static final int NOTIF_ID = 2001;
    private static final String TAG = "SilverVpnService";

    /**
     * Holds one of disconnected, connecting, connected or error, as assigned in this class. It is
     * written from both the main thread and the worker thread, hence volatile.
     */
    public static volatile String state = "disconnected";
    public static volatile String lastError = "";
    public static volatile String activeSubName = "";
    /**
     * ctlAddr and secret are set only after the core starts, and are reset to empty on stop or
     * failure, so a non-empty ctlAddr means a started controller.
     */
    public static volatile String ctlAddr = "";
    public static volatile String secret = "";
    public static volatile long startedAtMs;

    public static volatile Mapper onStateChanged;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread runs start, stop and reload jobs in submission order, so a stop queued after
     * a start runs only once that start finishes.
     */
    private final ExecutorService vpnExec = Executors.newSingleThreadExecutor(new WorkerThreadFactory());
    /**
     * Reset to null whenever the network callback is unregistered.
     */
    public Network lastPhysicalNet;
    private ConnectivityManager.NetworkCallback netCb;

    /**
     * Builds the named daemon worker thread; newWorkerThread exposes it.
     */
    private static final Thread buildWorkerThread(Runnable r) {
        Thread t = new Thread(r, "sm-vpn-worker");
        t.setDaemon(true);
        return t;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a START_STICKY service, gets the
        // default action and falls through to the start path; so does an intent with no action.
        String action = intent != null && intent.getAction() != null
            ? intent.getAction()
            : "android.net.VpnService";
        String subNameFromIntent = intent != null
            ? intent.getStringExtra(SilverVpnService.EXTRA_SUB_NAME)
            : null;

        // Only a missing extra falls back to the saved name; an extra that is explicitly empty
        // stays empty.
        if (subNameFromIntent == null) {
            SharedPreferences sp = getSharedPreferences("sm", MODE_PRIVATE);
            subNameFromIntent = sp.getString("vpn:subName", "");
            if (subNameFromIntent == null) subNameFromIntent = "";
        }
        if (action.equals(SilverVpnService.ACTION_STOP)) {
            vpnExec.execute(new ServiceTask(this, 2));
            return Service.START_NOT_STICKY;
        }
        // Reload is ignored unless state is connected, yet still returns START_STICKY. A non-empty
        // name replaces activeSubName but, unlike on start, is not saved to preferences.
        if (action.equals(SilverVpnService.ACTION_RELOAD)) {
            if (ObjectUtils.areEqual(state, "connected")) {
                if (subNameFromIntent.length() > 0) {
                    SilverVpnService.activeSubName = subNameFromIntent;
                }
                vpnExec.execute(new ServiceTask(this, 3));
            }
            return Service.START_STICKY;
        }

        // An empty name leaves activeSubName and the saved preference unchanged, so the
        // notification shows the previous name or the generic text.
        if (subNameFromIntent.length() > 0) {
            SilverVpnService.activeSubName = subNameFromIntent;
            getSharedPreferences("sm", MODE_PRIVATE).edit().putString("vpn:subName", subNameFromIntent).apply();
        }
        state = "connecting";
        lastError = "";
        // The service enters the foreground and refreshes the tile before the start job is queued,
        // so the connecting state is visible while the core loads.
        startForegroundCompat(buildNotification("正在连接…",
            SilverVpnService.activeSubName.length() == 0 ? "启动内置内核与加密隧道" : SilverVpnService.activeSubName));
        VpnControl.refreshTile(this);
        vpnExec.execute(new ServiceTask(this, 4));
        return Service.START_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.w(TAG, "VPN permission revoked by system or another VPN");
        vpnExec.execute(new ServiceTask(this, 1));
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // The job is queued before shutdown, and shutdown still runs jobs already queued, so this
        // final job executes after onDestroy returns.
        vpnExec.execute(new ServiceTask(this, 0));
        vpnExec.shutdown();
        super.onDestroy();
    }

    /**
     * The steps run in order: load the library, extract geodata, read the config, stop any
     * previous core, pick a controller port, build the TUN and start the core. Each early failure
     * goes through failStart, which sets state to error and stops the service.
     */
    private final void startInternal() {
        File geoDir = null;
        int tunFd = -1;
        try {
            MihomoCore core = MihomoCore.INSTANCE;
            if (!core.ensureLoaded()) {
                failStart("内核动态库加载失败：" + core.getLoadError());
                return;
            }
            geoDir = core.ensureGeodata(this);
            File cfg = core.activeConfigFile(this);
            if (!cfg.exists() || cfg.length() == 0L) {
                failStart("还没有可用订阅配置，请先在「分流」页添加或刷新订阅");
                return;
            }
            String yaml = ObjectUtils.readText(cfg, Charsets.UTF_8);

            // Any earlier core and network callback are torn down first, so a repeated start
            // replaces the running core instead of adding a second one.
            unregisterUnderlyingMonitor();
            MihomoCore.nativeStop();

            int controllerPort;
            try (ServerSocket probe = new ServerSocket(0)) {
                controllerPort = probe.getLocalPort();
            }

            String controller = "127.0.0.1:" + controllerPort;
            // Sixteen bytes from SecureRandom become the controller secret via
            // AppUtils.encodeBytes, and a fresh secret is made on each start.
            byte[] secretBytes = new byte[16];
            new SecureRandom().nextBytes(secretBytes);
            String controllerSecret = AppUtils.encodeBytes(secretBytes);

            VpnService.Builder b = new VpnService.Builder();
            b.setSession("Bridgeway")
                .setMtu(9000)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("172.19.0.2")
                .addAddress("fdfe:dcba:9876::1", 126)
                .addRoute("::", 0)
                .setConfigureIntent(openAppIntent());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TileCompat.setUnmetered(b);
            }

            // establish returns null when the app is not prepared for VPN or its permission was
            // revoked.
            ParcelFileDescriptor pfd = b.establish();
            if (pfd == null) {
                failStart("未获得系统 VPN 授权，请重新点击「启动」并允许建立连接");
                return;
            }

            // After detachFd the raw descriptor belongs to this method, so every failure path from
            // here on must close tunFd itself through safeCloseFd.
            tunFd = pfd.detachFd();
            // The core calls back through this to VpnService.protect, so its own outbound sockets
            // bypass the tunnel instead of looping back into it.
            MihomoCore.SocketProtector protector = new MihomoCore.SocketProtector() {
                @Override
                public boolean protect(int fd) {
                    return SilverVpnService.this.protect(fd);
                }
            };
            // An empty return means success; any other string is the core's error text.
            String startErr = MihomoCore.nativeStart(geoDir.getAbsolutePath(), yaml, tunFd, controller, controllerSecret, protector);
            if (startErr.length() > 0) {
                safeCloseFd(tunFd);
                failStart(startErr);
                return;
            }

            // Controller details are written before state becomes connected, so a reader that sees
            // connected also sees ctlAddr and secret set.
            ctlAddr = controller;
            secret = controllerSecret;
            startedAtMs = System.currentTimeMillis();
            lastError = "";
            state = "connected";
            registerUnderlyingMonitor();
            updateNotification("已保护 · 隧道运行中",
                SilverVpnService.activeSubName.length() == 0 ? "Bridgeway 内置代理" : SilverVpnService.activeSubName);
            VpnControl.refreshTile(this);
            Log.i(TAG, "VPN connected: ctl=" + ctlAddr);
        } catch (Throwable err) {
            // tunFd stays -1 until detachFd, so a failure before the TUN exists closes nothing.
            if (tunFd >= 0) safeCloseFd(tunFd);
            Log.e(TAG, "startInternal failed", err);
            String msg = err.getMessage();
            failStart(msg != null ? msg : err.toString());
        }
    }

    /**
     * Applies the active config to the running core in place. A missing file returns silently. A
     * reload error is stored in lastError while state stays connected.
     */
    private final void reloadInternal() {
        try {
            File cfg = MihomoCore.INSTANCE.activeConfigFile(this);
            if (!cfg.exists()) return;
            String yaml = ObjectUtils.readText(cfg, Charsets.UTF_8);
            String err = MihomoCore.nativeReload(yaml);
            if (err.length() > 0) {
                lastError = err;
                Log.e(TAG, "reload failed: " + err);
            } else {
                lastError = "";
                updateNotification("已保护 · 隧道运行中",
                    SilverVpnService.activeSubName.length() == 0 ? "Bridgeway 内置代理" : SilverVpnService.activeSubName);
            }
            VpnControl.refreshTile(this);
        } catch (Throwable err) {
            String msg = err.getMessage();
            lastError = msg != null ? msg : err.toString();
            VpnControl.refreshTile(this);
        }
    }

    /**
     * releaseFgResources is false only when called from stopInternalOnDestroy, where the service
     * is already being torn down.
     */
    private final void stopInternal(boolean releaseFgResources) {
        unregisterUnderlyingMonitor();
        try {
            // ensureLoaded guards nativeStop because calling a native method before the library
            // loads throws. If loading fails, no core was started through this class.
            if (MihomoCore.INSTANCE.ensureLoaded()) {
                MihomoCore.nativeStop();
            }
        } catch (Throwable err) {
            Log.w(TAG, "nativeStop err", err);
        }
        ctlAddr = "";
        secret = "";
        startedAtMs = 0L;
        lastError = "";
        state = "disconnected";
        VpnControl.refreshTile(this);
        if (releaseFgResources) {
            stopForegroundCompat();
            stopSelf();
        }
    }

    /**
     * Performs the same teardown as stopInternal, but keeps message in lastError, ends in state
     * error, and always drops the foreground and stops the service.
     */
    private final void failStart(String message) {
        unregisterUnderlyingMonitor();
        try {
            if (MihomoCore.INSTANCE.ensureLoaded()) {
                MihomoCore.nativeStop();
            }
        } catch (Throwable ignored) {
        }
        ctlAddr = "";
        secret = "";
        startedAtMs = 0L;
        lastError = message;
        state = "error";
        VpnControl.refreshTile(this);
        stopForegroundCompat();
        stopSelf();
    }

    /**
     * Unregisters first, so netCb holds at most one callback. A registration failure is only
     * logged, leaving netCb null and the VPN running.
     */
    private final void registerUnderlyingMonitor() {
        unregisterUnderlyingMonitor();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            UnderlyingNetworkCallback cb = new UnderlyingNetworkCallback(this, 2);
            cm.registerNetworkCallback(req, cb);
            netCb = cb;
        } catch (Throwable err) {
            Log.w(TAG, "registerUnderlyingMonitor failed", err);
        }
    }

    /**
     * netCb is cleared before unregistering, so a second call returns early. Errors from
     * unregistering are ignored.
     */
    private final void unregisterUnderlyingMonitor() {
        ConnectivityManager.NetworkCallback cb = netCb;
        if (cb == null) return;
        netCb = null;
        lastPhysicalNet = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(cb);
        } catch (Throwable ignored) {
        }
    }

    public static Thread newWorkerThread(Runnable runnable) {
        return buildWorkerThread(runnable);
    }

    /**
     * These static entry points reach the private methods from outside the class. The stop and
     * revoke variants also drop the foreground and stop the service; the destroy variant does not.
     */
    public static void stopInternalTask(SilverVpnService service) {
        service.stopInternal(true);
    }

    public static void reloadInternalTask(SilverVpnService service) {
        service.reloadInternal();
    }

    public static void startInternalTask(SilverVpnService service) {
        service.startInternal();
    }

    public static void stopInternalOnDestroy(SilverVpnService service) {
        // After failStart the core is already torn down; its error state and message stay shown.
        if (!ObjectUtils.areEqual(state, "error")) service.stopInternal(false);
    }

    public static void stopInternalOnRevoke(SilverVpnService service) {
        service.stopInternal(true);
    }

    /**
     * adoptFd wraps the raw descriptor in a ParcelFileDescriptor whose close releases it. Errors
     * are swallowed because the only callers are failure paths.
     */
    private final void safeCloseFd(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Request codes 201 here, 202 for the stop action and 301 in the tile keep these
     * PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
     */
    private final PendingIntent openAppIntent() {
        Intent open = new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        return PendingIntent.getActivity(
            this, 201, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Creates the channel only once, and only on API 26+. Earlier versions have no channels and
     * instead get a low priority in buildNotification.
     */
    private final void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel existing = nm.getNotificationChannel(CH_VPN);
            if (existing == null) {
                NotificationChannel ch = new NotificationChannel(
                    CH_VPN, "代理连接状态", NotificationManager.IMPORTANCE_LOW
                );
                ch.setDescription("显示 Bridgeway 内置加密隧道运行状态");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * The parameter state is the notification title and shadows the static state field inside this
     * method.
     */
    private final Notification buildNotification(String state, String sub) {
        Intent stopIntent = new Intent(this, SilverVpnService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
            this, 202, stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = OreoCompat.notificationBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(0xFF2F5B4C)
            .setContentTitle(state)
            .setContentText(sub)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent())
            .addAction(new Notification.Action.Builder(null, "断开连接", stopPi).build());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_LOW);
        }
        return b.build();
    }

    /**
     * Reposts under NOTIF_ID, replacing the foreground notification. Failures are ignored so a
     * notification error cannot abort start or reload.
     */
    private final void updateNotification(String state, String sub) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIF_ID, buildNotification(state, sub));
        } catch (Throwable ignored) {
        }
    }

    /**
     * API 34 and up go through ForegroundCompat; older versions call startForeground with NOTIF_ID
     * directly.
     */
    private final void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundCompat.startForeground(this, NOTIF_ID, notification);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    private final void stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
