/*
 * Wraps one of SilverVpnService's static stop, reload or start tasks as a Runnable for one service
 * instance, so a single class can carry any queued action.
 */
package unnamed;

import com.garberio.helper.SilverVpnService;

/** One queued job of SilverVpnService, picked by code. */
public final class ServiceTask implements Runnable {
    private final SilverVpnService service;
    private final int code;

    public ServiceTask(SilverVpnService service, int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public void run() {
        // Codes 0 and 1 are the stops on destroy and on revoke, 2 a plain stop, 3 a reload.
        switch (code) {
            case 0: SilverVpnService.stopInternalOnDestroy(service); break;
            case 1: SilverVpnService.stopInternalOnRevoke(service); break;
            case 2: SilverVpnService.stopInternalTask(service); break;
            case 3: SilverVpnService.reloadInternalTask(service); break;
            // Any other code, including negative ones, starts the service.
            default: SilverVpnService.startInternalTask(service); break;
        }
    }
}
