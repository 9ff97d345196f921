package com.valdanor.basiccomponent.connectivity;

/**
 * Told, on an IO thread, that the network state was refreshed after a connectivity change.
 */
public interface ConnectivityListener {
    void onNetworkChanged();
}
