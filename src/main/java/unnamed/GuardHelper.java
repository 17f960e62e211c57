/*
 * Runs the guard check and raises the notifications it produces, and provides the switch that
 * starts or stops the guard. checkGuardState sorts connectivity into one of four states. For the
 * current subscription, it then fetches server status to surface notices and reminders, and sends
 * a device report at most every six hours. All persistent data lives in the private "sm"
 * preferences under "guard:" keys and "device:id". storeGuardValue decides for each alert whether
 * it fires. showGuardNotification posts every alert, and setGuardEnabled records the on flag and
 * drives the service, periodic job and wake alarm.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.garberio.helper.GuardJob;
import com.garberio.helper.GuardService;
import com.garberio.helper.GuardWakeReceiver;
import com.garberio.helper.MainActivity;
import com.garberio.helper.R;
import com.garberio.helper.SilverVpnService;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keep-alive and health checks: connectivity probe, server notices, reminders and device report. */
public final class GuardHelper {

    /**
     * Store a server-pushed value and tell you whether it should alert the user. "Should alert" = the
     * value is non-empty AND different from what was last stored -- so a permanent notice fires once,
     * a changed one fires again, and a cleared one goes silent.
     */
    public static boolean storeGuardValue(SharedPreferences prefs, String key, String value) {
        // The key gets a "guard:" prefix, so "state" is stored as "guard:state", and a missing
        // entry reads as the empty string.
        String slot = "guard:" + key;
        String prev = prefs.getString(slot, "");
        if (prev == null) prev = "";
        // A value equal to the stored one writes nothing and returns false, e.g. a second "novpn"
        // in a row; value must be non-null because length() is called on it below.
        if (prev.equals(value)) return false;
        prefs.edit().putString(slot, value).apply();
        // A changed value is stored even when empty, so after a clear, the old value appearing
        // again alerts again; the empty case itself returns false.
        return value.length() > 0;
    }

    /**
     * Create the "掉线与服务器提醒" channel (disconnects, line problems, server notices and reminders)
     * if it does not exist yet.
     */
    public static void createGuardChannel(Context ctx) {
        // Channels exist only from API 26; on older releases nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is built only when none with id "guard" exists yet.
            if (nm.getNotificationChannel(GuardJob.CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(GuardJob.CHANNEL, "掉线与服务器提醒", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("代理断开、线路异常、服务器公告与流量提醒");
                nm.createNotificationChannel(ch);
            }
        }
    }

    /**
     * Runs one guard pass in order: classify connectivity, update the problem slot and the
     * "guard:last" record, then, only if a subscription URL parses and the network has internet,
     * fetch server status for notice and reminders and send the device report when due. Reminder
     * fields are read with getString outside any try, so a JSONException from them reaches the
     * caller.
     */
    public static void checkGuardState(Context ctx) throws JSONException {
        SharedPreferences prefs = ctx.getSharedPreferences("sm", Context.MODE_PRIVATE);

        // Connectivity: internet capability, and whether traffic goes through a VPN.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network or no capabilities for it, caps stays null, which counts as
        // neither internet nor VPN transport.
        Network net = cm.getActiveNetwork();
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        boolean internet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Tunnelled if the active network is a VPN, or our own VPN service reports connected.
        boolean vpnUp = (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                || ObjectUtils.areEqual(SilverVpnService.state, "connected");

        // Four outcomes: "offline" (no internet capability), "novpn" (internet but no tunnel), and
        // "ok" or "broken" from the probe.
        String state = "offline";
        if (!internet) {
            // Nothing to diagnose while fully offline.
        } else if (!vpnUp) {
            state = "novpn";
        } else {
            // Prove a real external path with up to two generate_204 probes.
            boolean probeOk = false;
            for (int i = 0; i < 2; i++) {
                try {
                    // The result object carries the HTTP "status", and 200 is accepted besides
                    // 204; a thrown error counts like a wrong status, so two failures give
                    // "broken".
                    int s = HttpClient.request("GET", "https://www.gstatic.com/generate_204", null, null, 8000, 1024).getInt("status");
                    if (s == 204 || s == 200) {
                        probeOk = true;
                        break;
                    }
                } catch (Throwable e) {
                    /* retry once, then diagnosed as broken */
                }
            }
            state = probeOk ? "ok" : "broken";
        }

        // One slot for the reported problem: "ok" and "offline" clear it, and only a new or changed
        // problem notifies.
        if (storeGuardValue(prefs, "state", !state.equals("ok") && !state.equals("offline") ? state : "")) {
            // Both problem states use notification id 1, so a later "broken" replaces an earlier
            // "novpn"; the "novpn" alert is skipped while GuardService.running is true, yet the
            // value is still stored, so that same episode will not alert later.
            if (state.equals("novpn")) {
                if (!GuardService.running) {
                    showGuardNotification(ctx, 1, "代理未连接", "当前上网未经过 Harbor Link 加密隧道，打开 App 点击中间圆环即可连接。");
                }
            } else {
                showGuardNotification(ctx, 1, "线路不通", "代理已开启但外网暂时不可达，打开 Harbor Link 到「体检」页点「线路诊断」查看。");
            }
        }

        // Record "<checkedAt秒>|<state>" in one key.
        prefs.edit()
            .putString("guard:last", System.currentTimeMillis() / 1000L + "|" + state)
            .apply();

        // Find the current subscription (or the first one) and take host and token from its URL.
        // sub stays null unless the chosen URL matches, and a null sub ends the pass after the
        // state has been recorded.
        NamedValue sub = null;
        String scheme = "http";
        try {
            String stored = prefs.getString("subs", "[]");
            JSONArray list = new JSONArray(stored != null ? stored : "[]");
            JSONObject cur = null;
            int i = 0;
            // The loop does not stop at the first match, so if several entries are marked current
            // the last one wins; with none marked, the first entry is used.
            while (i < list.length()) {
                JSONObject entry = list.getJSONObject(i);
                if (entry.optBoolean("current")) {
                    cur = entry;
                }
                i++;
            }
            if (cur == null && list.length() > 0) {
                cur = list.getJSONObject(0);
            }
            if (cur != null) {
                String str = cur.optString("url", "");
                if (str != null) {
                    String subUrl = StringUtils.trim(str).toString();
                    Matcher m = GuardJob.SUB.matcher(subUrl);
                    // The trimmed URL must match GuardJob.SUB in full, and its two groups become
                    // the host and token for the status and device URLs.
                    if (m.matches()) {
                        sub = new NamedValue(m.group(1), m.group(2));
                        scheme = subUrl.regionMatches(true, 0, "https://", 0, 8) ? "https" : "http";
                    }
                }
            }
        } catch (Throwable e) {
            // Malformed stored JSON or any other error is treated as having no subscription.
            sub = null;
        }

        if (sub == null) {
            return;
        }
        Object token = sub.second;
        Object host = sub.first;

        // Without internet the server calls are skipped, and the local state above has already
        // been saved.
        if (!internet) {
            return;
        }
        JSONObject status = null;
        try {
            JSONObject st = HttpClient.request("GET", scheme + "://" + host + "/app/status/" + token, null, null, 15000, 262144);
            // A non-200 status, an unparsable body or a request error ends the pass quietly, so
            // notice, reminders and device report all wait for the next run.
            if (st.getInt("status") != 200) {
                return;
            }
            status = new JSONObject(st.getString("body"));
        } catch (Throwable e) {
            return;
        }

        // notice: store it; notify only when its value actually changes.
        JSONObject nj = status.optJSONObject("notice");
        // A missing notice object or text becomes "", which clears the stored notice without
        // notifying.
        String notice = nj == null ? null : nj.optString("text", "");
        if (notice == null) {
            notice = "";
        }
        if (storeGuardValue(prefs, "notice", notice)) {
            showGuardNotification(ctx, 2, "服务器公告", notice);
        }

        // reminders: join the first fields into a change-detection key, and deliver the first
        // reminder's title + message.
        JSONArray rems = status.optJSONArray("reminders");
        StringBuilder stringBuilder = new StringBuilder();
        String rtitle = null;
        String rmsg = null;
        if (rems != null) {
            int i = 0;
            int len = rems.length();
            // Entries that are not arrays or have fewer than three items are skipped. Example:
            // [["a","T","M"],["b","U","N"]] gives the key "a,b," and a notification titled "T"
            // with text "M".
            while (i < len) {
                JSONArray reminder = rems.optJSONArray(i);
                if (reminder != null && reminder.length() >= 3) {
                    stringBuilder.append(reminder.getString(0));
                    stringBuilder.append(',');
                    if (rtitle == null) {
                        rtitle = reminder.getString(1);
                        rmsg = reminder.getString(2);
                    }
                }
                i++;
            }
        }
        String remind = stringBuilder.toString();
        // With no usable reminders the key is "" and the slot clears silently; title and text
        // always come from the first usable entry, even when a later entry is what changed the
        // key.
        if (storeGuardValue(prefs, "remind", remind) && rtitle != null && rmsg != null) {
            showGuardNotification(ctx, 3, rtitle, rmsg);
        }

        // device report at most every 6h (60*60*6 s), with the device's own stable random id.
        long now = System.currentTimeMillis() / 1000L;
        String reported = prefs.getString("guard:reported", "0");
        // A missing or unparsable timestamp counts as 0, so the first report goes out on the first
        // pass that gets this far.
        Long prev = reported == null ? null : StringExt.toLongOrNull(reported);
        long last = prev == null ? 0L : prev.longValue();
        // 360 * 60 = 21600 seconds, and the report runs only once more than that has passed since
        // the stored time.
        if (now - last > 360 * 60) {
            try {
                String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                if (version == null) {
                    version = "";
                }
                String did = getOrCreateDeviceId(prefs);
                // "core" carries this pass's vpnUp flag, and "id" is the stored random id, so
                // every report from this install has the same id.
                JSONObject payload = new JSONObject()
                    .put("id", did)
                    .put("name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("app", "安卓 " + version)
                    .put("clash", "内置 mihomo")
                    .put("core", vpnUp)
                    .put("os", "Android " + Build.VERSION.RELEASE);
                JSONObject headers = new JSONObject().put("Content-Type", "application/json");
                String url = scheme + "://" + host + "/app/device/" + token;
                HttpClient.request("POST", url, headers, payload.toString(), 15000, 4096);
            } catch (Throwable e) {
                /* report is best-effort */
            }
            // The time is written after the try, so a failed report also waits the full interval
            // before the next attempt.
            prefs.edit().putString("guard:reported", String.valueOf(now)).apply();
        }
    }

    /** Stable random device id, generated once and never derived from the hardware. */
    public static String getOrCreateDeviceId(SharedPreferences prefs) {
        String existing = prefs.getString("device:id", "");
        if (existing == null) {
            existing = "";
        }
        // A stored id is reused only if it is 8 to 40 letters, digits or hyphens; a UUID string is
        // 36 such characters, so a generated id passes on later calls.
        Pattern pattern = Pattern.compile("[A-Za-z0-9-]{8,40}");
        if (pattern.matcher(existing).matches()) {
            return existing;
        }
        // Anything else, including the empty default, is replaced by a fresh random UUID that is
        // saved for next time.
        String id = UUID.randomUUID().toString();
        prefs.edit().putString("device:id", id).apply();
        return id;
    }

    /** Post a guard notification. @param type 1=connection state, 2=notice, 3=reminder; also used as the
     *  notification id and the request code of its intent. */
    public static void showGuardNotification(Context ctx, int type, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is ensured on every post, so a notification never targets a channel that is
        // not there yet.
        createGuardChannel(ctx);
        Intent intent = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using type as the request code gives each of the three types its own PendingIntent
        // instead of one shared one.
        PendingIntent pi = PendingIntent.getActivity(ctx, type, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? OreoCompat.createBuilder(ctx)
            : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setColor(0xFFB23A24);
        // Posting with an id already shown replaces that earlier notification of the same type.
        nm.notify(type, b.build());
    }

    /** Turn the guard on or off: on starts the guard service and schedules the periodic guard job,
     *  off cancels the job and wake alarm, stops the service and clears its notification. */
    public static void setGuardEnabled(Context ctx, boolean on) {
        JobScheduler sched = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The flag is saved as "1" or "" before the job, alarm and service are changed.
        ctx.getSharedPreferences("sm", Context.MODE_PRIVATE).edit().putString("guard:on", on ? "1" : "").apply();
        if (!on) {
            sched.cancel(GuardJob.JOB_ID);
            try {
                // The PendingIntent is rebuilt with request code 7702 and the same receiver intent
                // so that it matches the alarm to cancel.
                ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(ctx, 7702,
                        new Intent(ctx, GuardWakeReceiver.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Throwable e) {
                /* cancelling the wake alarm is best-effort */
            }
            ctx.stopService(new Intent(ctx, GuardService.class));
            // Id 1 is the connection-state notification that checkGuardState posts.
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
            return;
        }
        // The service starts before the job is scheduled; the job runs GuardJob every 15 minutes
        // (900000 ms) and persists across reboots.
        GuardNotifications.startGuardService(ctx);
        sched.schedule(new JobInfo.Builder(GuardJob.JOB_ID, new ComponentName(ctx, GuardJob.class))
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build());
    }
}
