package com.valdanor.basiccomponent.connectivity.autodetect;

import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.valdanor.core.log.Logger2;

/**
 * Watches the system's connectivity and tells its observer when the type or subtype of the
 * active network changes (from CONNECTIVITY_ACTION broadcasts) and when networks come and go
 * (from a network callback, on N and above).
 */
public class NetworkChangeNotifierAutoDetect extends BroadcastReceiver {
    private static final String TAG = "NetworkUtils.AutoDetect";

    private final Observer observer;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private int connectionType;
    private int connectionSubtype;

    public NetworkChangeNotifierAutoDetect(Observer observer) {
        this.observer = observer;
        this.context = PddActivityThread.getApplication();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkState state = getCurrentNetworkState();
        connectionType = state.getConnectionType();
        connectionSubtype = state.getConnectionSubtype();
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerNetworkCallback();
    }

    public NetworkState getCurrentNetworkState() {
        NetworkInfo info = null;
        NetworkCapabilities capabilities = null;
        try {
            info = connectivityManager.getActiveNetworkInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                capabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "getCurrentNetworkState throw " + e);
        }
        return new NetworkState(info, capabilities);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkState state = getCurrentNetworkState();
        int newType = state.getConnectionType();
        int newSubtype = state.getConnectionSubtype();
        if (newType != connectionType) {
            connectionType = newType;
            connectionSubtype = newSubtype;
            observer.onConnectionTypeChanged(newType, state);
        } else if (newSubtype != connectionSubtype) {
            connectionSubtype = newSubtype;
            observer.onConnectionSubtypeChanged(newSubtype);
        }
    }

    private void registerNetworkCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    observer.onNetworkConnect(network.getNetworkHandle(), getCurrentNetworkState().getConnectionType());
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    observer.onNetworkSoonToDisconnect(network.getNetworkHandle());
                }

                @Override
                public void onLost(Network network) {
                    observer.onNetworkDisconnect(network.getNetworkHandle());
                }
            });
            Network[] networks = connectivityManager.getAllNetworks();
            long[] netIds = new long[networks.length];
            for (int i = 0; i < networks.length; i++) {
                netIds[i] = networks[i].getNetworkHandle();
            }
            observer.purgeActiveNetworkList(netIds);
        } catch (Throwable e) {
            Logger2.error(TAG, "registerDefaultNetworkCallback throw " + e);
        }
    }

    /**
     * A snapshot of the active network; a null NetworkInfo means no network.
     */
    public static class NetworkState {
        private final NetworkInfo networkInfo;
        private final NetworkCapabilities capabilities;

        public NetworkState(NetworkInfo networkInfo, NetworkCapabilities capabilities) {
            this.networkInfo = networkInfo;
            this.capabilities = capabilities;
        }

        public NetworkInfo getNetworkInfo() {
            return networkInfo;
        }

        public NetworkCapabilities getCapabilities() {
            return capabilities;
        }

        public boolean isConnected() {
            return networkInfo != null && networkInfo.isConnected();
        }

        /**
         * A ConnectivityManager.TYPE_* value, -1 without a connected network.
         */
        public int getConnectionType() {
            return isConnected() ? networkInfo.getType() : -1;
        }

        public int getConnectionSubtype() {
            return isConnected() ? networkInfo.getSubtype() : -1;
        }

        @Override
        public String toString() {
            return "NetworkState{type=" + getConnectionType() + ", subtype=" + getConnectionSubtype() + "}";
        }
    }

    public interface Observer {
        void onConnectionTypeChanged(int newConnectionType, NetworkState networkState);

        void onConnectionSubtypeChanged(int newConnectionSubtype);

        void onNetworkConnect(long netId, int connectionType);

        void onNetworkSoonToDisconnect(long netId);

        void onNetworkDisconnect(long netId);

        void purgeActiveNetworkList(long[] activeNetIds);
    }
}
