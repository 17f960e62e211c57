/*
 * Limits screen broadcasts to GuardService's unlock check. It reads and updates the service's
 * lastUnlockCheck timestamp and posts the service's unlockEvalRunnable through svc.h.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garberio.helper.GuardService;

/** Unlock and screen-on: runs GuardService's unlock check, at most once per UNLOCK_COOLDOWN. */
public final class ScreenReceiver extends BroadcastReceiver {

    /**
     * This shared timestamp lives on the service, not the receiver, so the limit holds across
     * receiver instances.
     */
    private final GuardService svc;

    public ScreenReceiver(GuardService svc) {
        this.svc = svc;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long now = System.currentTimeMillis();
        // A broadcast inside the cooldown is dropped, not deferred; e.g. with a cooldown of 2000
        // and a last check at 10000, an event at 11500 returns here and one at 12000 runs.
        if (now - svc.lastUnlockCheck < GuardService.UNLOCK_COOLDOWN) return;
        // The stamp is set before posting, so a burst of unlock and screen-on events posts the
        // runnable only once.
        svc.lastUnlockCheck = now;
        svc.h.post(svc.unlockEvalRunnable);
    }
}
