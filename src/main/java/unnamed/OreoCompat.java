/*
 * Wraps platform calls that need API 26 or later, plus one that needs API 33, so callers can keep
 * them behind their own version checks. The short builder methods differ only in the channel id
 * they pass to createBuilder(ctx, channelId).
 */
package unnamed;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.garberio.helper.GuardJob;
import com.garberio.helper.GuardService;

/** API 26+ notification, vibration and service calls, and the API 33 receiver registration. */
public final class OreoCompat {

    /**
     * Builder for the channel named by GuardJob.CHANNEL.
     */
    public static Notification.Builder createBuilder(Context ctx) {
        return createBuilder(ctx, GuardJob.CHANNEL);
    }

    /**
     * Builder for the service's status channel, GuardService.CH_STATUS.
     */
    public static Notification.Builder createStatusBuilder(Context ctx) {
        return createBuilder(ctx, GuardService.CH_STATUS);
    }

    public static Notification.Builder notificationBuilder(Context ctx) {
        // The channel id here is a literal, not a shared constant, so it must match the id used
        // when that channel is created.
        return createBuilder(ctx, "vpn_tunnel");
    }

    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        // On API 26 and later a notification is shown only if this channel id has been created.
        return new Notification.Builder(ctx, channelId);
    }

    public static VibrationEffect createWaveform(long[] pattern) {
        // The timings alternate off and on durations, starting with a delay; the repeat index -1
        // plays the pattern once instead of looping.
        return VibrationEffect.createWaveform(pattern, -1);
    }

    public static void registerReceiverCompat(Context ctx, BroadcastReceiver r, IntentFilter filter) {
        // The flags argument needs API 33; RECEIVER_NOT_EXPORTED keeps broadcasts sent by other
        // apps from reaching this receiver.
        ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundService(Context ctx, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // stops it.
        ctx.startForegroundService(intent);
    }
}
