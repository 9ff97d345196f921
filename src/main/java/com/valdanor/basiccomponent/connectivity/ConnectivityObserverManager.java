/*
 * Fans connectivity events out from one auto-detector to a process-wide set of observers.
 * getInstance lazily creates the single manager, callers register through addObserver and
 * removeObserver, and startDetection builds a private observer that a new
 * NetworkChangeNotifierAutoDetect reports to. That observer logs each event and passes it to every
 * registered non-null observer in list order. Only a connection type change first goes to the
 * NetworkChangeListener, so the listener's report and debounced refresh start before any observer
 * hears of it. startDetection ends with listener.start(), which queues the initial network read.
 */
package com.valdanor.basiccomponent.connectivity;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.basiccomponent.connectivity.network.NetworkChangeListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectivityObserverManager {

    /**
     * Volatile so the double-checked lock in getInstance cannot hand another thread a reference
     * published before the constructor finished.
     */
    private static volatile ConnectivityObserverManager instance;

    /**
     * Each add or remove copies the backing array, so registration from any thread needs no extra
     * lock. The list also accepts null entries, which dispatch skips.
     */
    private final List<NetworkChangeNotifierAutoDetect.Observer> observers = new CopyOnWriteArrayList<>();

    /**
     * Replaced on every startDetection call. It keeps the current detector, and through it the
     * relaying observer, referenced by the manager.
     */
    private NetworkChangeNotifierAutoDetect autoDetector;

    public static ConnectivityObserverManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two racing threads from each building a manager.
        if (instance == null) {
            synchronized (ConnectivityObserverManager.class) {
                if (instance == null) {
                    instance = new ConnectivityObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private ConnectivityObserverManager() {}

    public void addObserver(NetworkChangeNotifierAutoDetect.Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(NetworkChangeNotifierAutoDetect.Observer observer) {
        observers.remove(observer);
    }

    public void startDetection(final NetworkChangeListener listener) {
        // Inside this anonymous class, this is the observer object and not the manager. The
        // synchronized blocks below therefore serialize the six callbacks with one another, but
        // not with addObserver or removeObserver.
        NetworkChangeNotifierAutoDetect.Observer autoDetectObserver = new NetworkChangeNotifierAutoDetect.Observer() {

            @Override
            public void onConnectionTypeChanged(int newConnectionType, NetworkChangeNotifierAutoDetect.NetworkState capabilities) {
                Logger2.info("NetworkUtils.ObserverManager", "onConnectionTypeChanged, newConnectionType:" + newConnectionType);
                // Runs before the relay, so the listener reports the change and reschedules its
                // refresh ahead of any registered observer.
                listener.handleConnectionChange(capabilities);
                synchronized (this) {
                    // With no registered observers, no iterator is created at all.
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            // Null entries can sit in the list because addObserver stores whatever
                            // it is given.
                            if (observer != null) {
                                observer.onConnectionTypeChanged(newConnectionType, capabilities);
                            }
                        }
                    }
                }
            }

            @Override
            public void onConnectionSubtypeChanged(int newConnectionSubtype) {
                Logger2.info("NetworkUtils.ObserverManager", "onConnectionSubtypeChanged, newConnectionSubtype:" + newConnectionSubtype);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            if (observer != null) {
                                observer.onConnectionSubtypeChanged(newConnectionSubtype);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNetworkConnect(long netId, int connectionType) {
                Logger2.info("NetworkUtils.ObserverManager", "onNetworkConnect, netId:" + netId + ", connectionType:" + connectionType);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            if (observer != null) {
                                observer.onNetworkConnect(netId, connectionType);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNetworkSoonToDisconnect(long netId) {
                Logger2.info("NetworkUtils.ObserverManager", "onNetworkSoonToDisconnect, netId:" + netId);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            if (observer != null) {
                                observer.onNetworkSoonToDisconnect(netId);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNetworkDisconnect(long netId) {
                Logger2.info("NetworkUtils.ObserverManager", "onNetworkDisconnect, netId:" + netId);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            if (observer != null) {
                                observer.onNetworkDisconnect(netId);
                            }
                        }
                    }
                }
            }

            @Override
            public void purgeActiveNetworkList(long[] activeNetIds) {
                // Arrays.toString prints the ids in brackets, or the text "null" when the array
                // itself is null.
                Logger2.info("NetworkUtils.ObserverManager", "purgeActiveNetworkList, activeNetIds:" + Arrays.toString(activeNetIds));
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator iterator = SafeCollections.iterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.Observer observer = (NetworkChangeNotifierAutoDetect.Observer) iterator.next();
                            if (observer != null) {
                                observer.purgeActiveNetworkList(activeNetIds);
                            }
                        }
                    }
                }
            }
        };

        // The detector receives the relaying observer. A second startDetection call creates
        // another detector and drops the manager's reference to the previous one.
        autoDetector = new NetworkChangeNotifierAutoDetect(autoDetectObserver);

        // start only queues the initial read on an io thread. An event delivered by the detector
        // before that read runs reaches the listener while its connected and networkType fields
        // are still null.
        listener.start();
    }
}
