/*
 * Forwards ConnectivityManager network events to one GuardService. An instance built with kind 1
 * keeps the service's vpns collection in step with the networks it hears about. Every instance
 * then calls the service's later(500L) when a network appears or is lost.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.garberio.helper.GuardService;

/** GuardService's network callbacks: kind 1 tracks VPN networks, kind 0 the default network. */
public final class NetCallback extends ConnectivityManager.NetworkCallback {

    private final GuardService svc;
    private final int kind;

    public NetCallback(GuardService svc, int kind) {
        this.svc = svc;
        this.kind = kind;
    }

    @Override
    public void onAvailable(Network network) {
        // Only kind 1 changes vpns, and it does so before later runs, so the re-evaluation already
        // sees the new network.
        if (kind == 1) svc.vpns.add(network);
        svc.later(500L);
    }

    @Override
    public void onLost(Network network) {
        if (kind == 1) svc.vpns.remove(network);
        svc.later(500L);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Capability changes matter only to kind 0; a kind 1 instance ignores them.
        if (kind == 0) svc.later(500L);
    }
}
