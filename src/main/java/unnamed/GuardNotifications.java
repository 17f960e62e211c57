/*
 * Builds and posts the guard's alert notifications and keeps the guard service going.
 * showAlarmNotification calls ensureChannels first, so the channel it posts to exists before
 * notify. The "guard:strong" value in the "sm" preferences picks between the normal channel and
 * the alarm-stream channel, and in strong mode the phone is also vibrated directly. The other
 * helpers do four things: nudge GuardService only while its running flag is set, read the repeat
 * interval, schedule a wake broadcast to GuardWakeReceiver, and start GuardService as a foreground
 * service from Android O on.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.garberio.helper.GuardService;
import com.garberio.helper.GuardWakeReceiver;
import com.garberio.helper.MainActivity;
import com.garberio.helper.R;

// 通知构建集中工具：守护断线告警 / 重复提醒 / 唤醒闹钟 / 前台服务拉起
public final class GuardNotifications {

    /**
     * Each channel is created only when it does not exist yet. After creation the system keeps the
     * user's settings, and the sound, vibration and importance set in code no longer apply to that
     * channel.
     */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26. Below that, showAlarmNotification sets priority and
        // defaults on the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(GuardService.CH_ALARM) == null) {
            NotificationChannel c = new NotificationChannel(GuardService.CH_ALARM, "代理断开警报", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("未开代理或隧道断开、正在用真实 IP 上网时立刻提醒");
            c.enableVibration(true);
            // The pattern alternates wait and buzz times in milliseconds: 0 wait, 400 buzz, 200
            // pause, 400 buzz.
            c.setVibrationPattern(new long[]{0, 400, 200, 400});
            nm.createNotificationChannel(c);
        }

        // 强力模式通道：闹钟声道响铃，可越过勿扰
        if (nm.getNotificationChannel(GuardService.CH_ALARM_STRONG) == null) {
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default notification sound when no default alarm sound is set, so
            // the channel still gets a sound.
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // USAGE_ALARM plays the channel sound on the alarm stream, so it follows the alarm
            // volume instead of the notification volume.
            AudioAttributes alarmAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            NotificationChannel sc = new NotificationChannel(GuardService.CH_ALARM_STRONG, "强力防漏警报（闹钟声道）", NotificationManager.IMPORTANCE_HIGH);
            sc.setDescription("强力模式：使用闹钟声道响铃与强震动，确保不错过未开代理提醒");
            sc.setSound(alarmUri, alarmAttrs);
            sc.enableVibration(true);
            sc.setVibrationPattern(new long[]{0, 500, 180, 500, 180, 700});
            sc.setBypassDnd(true);
            nm.createNotificationChannel(sc);
        }

        if (nm.getNotificationChannel(GuardService.CH_STATUS) == null) {
            // Low importance keeps the persistent status notification silent and without a
            // heads-up banner.
            NotificationChannel c = new NotificationChannel(GuardService.CH_STATUS, "守护状态（常驻）", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("守护运行标志。可设为静默，不建议关掉");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
    }

    // 仅在 GuardService 已运行时发送 nudge
    public static void nudgeGuardService(Context ctx) {
        // The running check means a nudge never starts a stopped service. A failing startService,
        // such as a background-start refusal on newer Android, is swallowed.
        if (!GuardService.running) return;
        try {
            ctx.startService(new Intent(ctx, GuardService.class)
                    .setAction(GuardService.ACTION_NUDGE));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A test posts under id 90, a real alert under id 1. Each new real alert therefore replaces
     * the previous one instead of stacking, and a test does not replace it.
     */
    public static void showAlarmNotification(Context ctx, boolean isTest) {
        ensureChannels(ctx);
        SharedPreferences sp = ctx.getSharedPreferences("sm", Context.MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Strong mode is on only when the stored string is exactly "1". A missing key reads as "",
        // which selects the normal "alarm" channel.
        boolean strongMode = ObjectUtils.areEqual(sp.getString("guard:strong", ""), "1");
        String channelId = strongMode ? GuardService.CH_ALARM_STRONG : GuardService.CH_ALARM;

        Intent openMain = new Intent(ctx, MainActivity.class);
        openMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // openMain and toMain differ only in this extra. Extras do not count when PendingIntents
        // are matched, so the distinct request codes (101 and 100) are what keep them from
        // collapsing into one under FLAG_UPDATE_CURRENT.
        openMain.putExtra("autoConnect", true);
        PendingIntent piConnect = PendingIntent.getActivity(ctx, 101, openMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent toMain = new Intent(ctx, MainActivity.class);
        toMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent piOpen = PendingIntent.getActivity(ctx, 100, toMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 暂静 30 分钟：仅真实提醒带此按钮
        Intent snooze = new Intent(ctx, GuardWakeReceiver.class);
        snooze.setAction(GuardService.ACTION_SNOOZE_30M);
        PendingIntent piSnooze = PendingIntent.getBroadcast(ctx, 103, snooze, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title = isTest
                ? (strongMode ? "【强警报测试】代理未开警报生效" : "Bright Harbor 提醒测试")
                : "代理未开启，正在用真实 IP 上网！";
        String text;
        if (isTest) {
            text = strongMode
                    ? "已按闹钟声道响铃 + 强震动，解锁或断线未开代理时都会如此告警。"
                    : "看到这条横幅，说明未开代理与断线提醒通道已完全打通。";
        } else {
            text = "当前网络未走 Bright Harbor 加密隧道。点「立即连接」一键开启，或暂静 30 分钟。";
        }

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, the builder is bound to the chosen channel, which supplies sound,
            // vibration and importance.
            nb = OreoCompat.createBuilder(ctx, channelId);
        } else {
            nb = new Notification.Builder(ctx);
        }
        nb.setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFFB23A24).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(piOpen)
                .addAction(new Notification.Action.Builder(null, "立即连接", piConnect).build())
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM);
        // The snooze action is added only to real alerts, so a test notification shows just
        // "connect now".
        if (!isTest) {
            nb.addAction(new Notification.Action.Builder(null, "暂静 30 分钟", piSnooze).build());
        }
        // Without channels, max priority plus DEFAULT_ALL (sound, vibration, lights) gives the
        // heads-up and sound on old versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            nb.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);
        }

        nm.notify(isTest ? 90 : GuardService.N_ALARM, nb.build());

        // Strong mode vibrates with its own pattern on top of the channel's vibration. Any failure
        // here is ignored, because the notification is already posted.
        if (strongMode) {
            try {
                long[] pattern = new long[]{0, 420, 160, 420, 160, 600};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator v = vm.getDefaultVibrator();
                    v.vibrate(OreoCompat.createWaveform(pattern));
                } else {
                    Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(OreoCompat.createWaveform(pattern));
                    } else {
                        // A repeat index of -1 plays the pattern once.
                        v.vibrate(pattern, -1);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only 2, 5 or 10 minutes are accepted. Any other stored value, such as 7, becomes 5, and so
     * does a missing key.
     */
    public static int readRepeatMinutes(SharedPreferences sp) {
        int m = sp.getInt("guard:repeatMin", 5);
        if (!ArrayUtil.asList(new Integer[]{2, 5, 10}).contains(m)) m = 5;
        return m;
    }

    public static void scheduleWakeAlarm(Context ctx, long delayMs) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent wake = new Intent(ctx, GuardWakeReceiver.class);
            // The fixed request code 7702 gives the same PendingIntent on every call. Setting it
            // replaces the earlier alarm, so only the latest delay is pending.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 7702, wake, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device. The
            // allow-while-idle variant may fire in Doze, though the system can throttle how often
            // it does.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true once the start request is accepted and false if it throws. A service started
     * with startForegroundService must call startForeground soon afterwards, or the system stops
     * it.
     */
    public static boolean startGuardService(Context ctx) {
        Intent svc = new Intent(ctx, GuardService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OreoCompat.startForegroundService(ctx, svc);
            } else {
                ctx.startService(svc);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
