/*
 * Points the VPN at the most recently available physical network and clears that link when that
 * same network is lost.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.garberio.helper.SilverVpnService;

/** Keeps the service's lastPhysicalNet and the VPN's underlying network on the current physical one. */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final SilverVpnService service;

    public UnderlyingNetworkCallback(SilverVpnService service, int kind) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.lastPhysicalNet = network;
        // A one-element array makes this network the VPN's only underlying network.
        service.setUnderlyingNetworks(new Network[] {network});
    }

    @Override
    public void onLost(Network network) {
        // The loss of any other network is ignored, so losing an older network never clears a
        // newer one.
        if (!network.equals(service.lastPhysicalNet)) return;
        service.lastPhysicalNet = null;
        // Null hands the choice back to the system, which then uses the default network.
        service.setUnderlyingNetworks(null);
    }
}
