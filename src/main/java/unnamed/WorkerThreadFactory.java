/*
 * Makes a ThreadFactory that creates every thread through SilverVpnService.newWorkerThread.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

import com.garberio.helper.SilverVpnService;

/** Hands thread creation to SilverVpnService.newWorkerThread. */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return SilverVpnService.newWorkerThread(r);
    }
}
