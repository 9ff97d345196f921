/*
 * Keeps process-wide registries of configuration and experiment listeners. Three maps hold per-key
 * listeners (content, AB change, experiment key change), each paired with the Boolean the caller
 * passes as onMainThread, and five flat lists hold listeners for global events. The dispatch side
 * reads through getters that return copies, so it can iterate without holding a lock while
 * registration goes on. For per-key access, the map lock is held only to find or create a key's
 * list, and that list's own lock covers the edit. The flat lists share the manager's monitor
 * through synchronized methods.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.Defensor;
import com.valdanor.pinduoduo.aop_defensor.SafeUnbox;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ListenerManager {
    private static final String TAG = "PinRC.ListenerManager";

    /**
     * Outcomes of the scan in the register methods. Absent means no equal listener was found, so
     * one is appended. Unchanged means one was found with the same flag. Changed means one was
     * found with a different flag, which was overwritten.
     */
    private static final int RESULT_ABSENT = 0;
    private static final int RESULT_UNCHANGED = 1;
    private static final int RESULT_CHANGED = 2;
    /**
     * Volatile so the double-checked getInstance never hands out a reference before the
     * constructor's writes are visible.
     */
    private static volatile ListenerManager instance;

    /**
     * Maps each key to listeners paired with their onMainThread flag. A list is created on first
     * register and stays in the map even after unregister empties it; each list is guarded by its
     * own monitor.
     */
    final Map<String, List<Pair<Boolean, ContentListener>>> contentListeners = new HashMap<>();
    final Map<String, List<Pair<Boolean, AbChangedListener>>> abChangeListenersByKey = new HashMap<>();
    final Map<String, List<Pair<Boolean, ExpKeyChangeListener>>> expKeyChangeListenersByKey = new HashMap<>();
    /**
     * The flat lists are guarded by the instance monitor through the synchronized methods below.
     * They accept duplicates.
     */
    private final List<GlobalListener> globalListeners = new ArrayList<>();
    private final List<AbChangedListener> abChangedListeners = new ArrayList<>();
    private final List<ConfigStatListener> configStatListeners = new ArrayList<>();
    private final List<ConfigCvvListener> configCvvListeners = new ArrayList<>();
    private final List<AbVersionListener> abVersionListeners = new ArrayList<>();

    private ListenerManager() {
    }

    /**
     * Double-checked locking: the unlocked check skips synchronization after the first call, and
     * the locked check stops two racing threads from each building an instance.
     */
    public static ListenerManager getInstance() {
        if (null == instance) {
            synchronized (ListenerManager.class) {
                if (null == instance) {
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the listener is newly added for key or its flag is changed, and false when
     * it is null or already registered with the same flag. Example: registering L with true adds
     * it and returns true; registering it again with false replaces the pair and returns true; a
     * third call with false returns false.
     */
    public boolean registerExpKeyChangeListener(String key, boolean onMainThread, ExpKeyChangeListener listener) {
        if (null == listener) {
            Logger.w(TAG, "registerExpKeyChangeListener listener is null");
            return false;
        }
        List<Pair<Boolean, ExpKeyChangeListener>> listenerItems;
        // The map lock covers only lookup and creation, so register calls on different keys
        // contend only briefly. The list itself is edited afterwards under its own lock.
        synchronized (expKeyChangeListenersByKey) {
            listenerItems = Defensor.get(expKeyChangeListenersByKey, key);
            if (null == listenerItems) {
                listenerItems = new ArrayList<>();
                Defensor.put(expKeyChangeListenersByKey, key, listenerItems);
            }
        }
        int state = RESULT_ABSENT;
        synchronized (listenerItems) {
            // Matching uses equals, so a listener overriding equals counts as the same
            // registration. The scan continues after a match, so every equal entry gets the new
            // flag.
            ListIterator<Pair<Boolean, ExpKeyChangeListener>> iterator = listenerItems.listIterator();
            while (iterator.hasNext()) {
                Pair<Boolean, ExpKeyChangeListener> item = iterator.next();
                if (item.second.equals(listener)) {
                    boolean oldValue = SafeUnbox.booleanValue(item.first);
                    if (onMainThread == oldValue) {
                        //重复注册
                        state = RESULT_UNCHANGED;
                    } else {
                        //覆盖参数
                        state = RESULT_CHANGED;
                        iterator.set(new Pair<>(onMainThread, listener));
                    }
                }
            }
            // Appends only when no equal listener exists, so a listener registered through this
            // method holds at most one entry per key.
            if (state == RESULT_ABSENT) {
                listenerItems.add(new Pair<>(onMainThread, listener));
            }
        }
        if (state != RESULT_UNCHANGED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null listener clears every listener of key and returns true if any existed. Otherwise all
     * equal entries are removed and the result tells whether any were. An unknown key returns
     * false and, unlike register, creates no list.
     */
    public boolean unregisterExpKeyChangeListener(String key, ExpKeyChangeListener listener) {
        boolean result = false;
        List<Pair<Boolean, ExpKeyChangeListener>> listenerItems;
        synchronized (expKeyChangeListenersByKey) {
            listenerItems = Defensor.get(expKeyChangeListenersByKey, key);
        }
        if (null != listenerItems) {
            synchronized (listenerItems) {
                if (null == listener) {
                    if (!listenerItems.isEmpty()) {
                        result = true;
                    }
                    listenerItems.clear();
                } else {
                    boolean changed = false;
                    for (Iterator<Pair<Boolean, ExpKeyChangeListener>> itr = Defensor.iterator(listenerItems); itr.hasNext(); ) {
                        Pair<Boolean, ExpKeyChangeListener> pair = itr.next();
                        if (pair.second.equals(listener)) {
                            itr.remove();
                            changed = true;
                        }
                    }
                    if (changed) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a copy taken under the list lock, or an immutable empty list for an unknown key, so
     * callers may iterate while others register. The Boolean in each pair is the flag given at
     * register time.
     */
    public List<Pair<Boolean, ExpKeyChangeListener>> getExpKeyChangeListeners(String key) {
        List<Pair<Boolean, ExpKeyChangeListener>> listenerItems = null;
        synchronized (expKeyChangeListenersByKey) {
            listenerItems = Defensor.get(expKeyChangeListenersByKey, key);
        }
        List<Pair<Boolean, ExpKeyChangeListener>> output = Collections.emptyList();
        if (null != listenerItems) {
            synchronized (listenerItems) {
                output = new ArrayList<>(listenerItems);
            }
        }
        return output;
    }

    /**
     * Same rules as registerExpKeyChangeListener, applied to the per-key AB change map: true when
     * the listener is added or its flag changes, false when it is null or an unchanged duplicate.
     */
    public boolean registerAbChangedListener(String key, boolean onMainThread, AbChangedListener listener) {
        if (null == listener) {
            Logger.w(TAG, "registerAbChangeListener listener is null");
            return false;
        }
        List<Pair<Boolean, AbChangedListener>> listenerItems;
        synchronized (abChangeListenersByKey) {
            listenerItems = Defensor.get(abChangeListenersByKey, key);
            if (null == listenerItems) {
                listenerItems = new ArrayList<>();
                Defensor.put(abChangeListenersByKey, key, listenerItems);
            }
        }
        int state = RESULT_ABSENT;
        synchronized (listenerItems) {
            ListIterator<Pair<Boolean, AbChangedListener>> iterator = listenerItems.listIterator();
            while (iterator.hasNext()) {
                Pair<Boolean, AbChangedListener> item = iterator.next();
                if (item.second.equals(listener)) {
                    boolean oldValue = SafeUnbox.booleanValue(item.first);
                    if (onMainThread == oldValue) {
                        //重复注册
                        state = RESULT_UNCHANGED;
                    } else {
                        state = RESULT_CHANGED;
                        iterator.set(new Pair<>(onMainThread, listener));
                    }
                }
            }
            if (state == RESULT_ABSENT) {
                listenerItems.add(new Pair<>(onMainThread, listener));
            }
        }
        if (state != RESULT_UNCHANGED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same semantics as unregisterExpKeyChangeListener: a null listener empties the key's list,
     * otherwise equal entries are removed.
     */
    public boolean unregisterAbChangedListener(String key, AbChangedListener listener) {
        boolean result = false;
        List<Pair<Boolean, AbChangedListener>> listenerItems;
        synchronized (abChangeListenersByKey) {
            listenerItems = Defensor.get(abChangeListenersByKey, key);
        }
        if (null != listenerItems) {
            synchronized (listenerItems) {
                if (null == listener) {
                    if (!listenerItems.isEmpty()) {
                        result = true;
                    }
                    listenerItems.clear();
                } else {
                    boolean changed = false;
                    for (Iterator<Pair<Boolean, AbChangedListener>> itr = Defensor.iterator(listenerItems); itr.hasNext(); ) {
                        Pair<Boolean, AbChangedListener> pair = itr.next();
                        if (pair.second.equals(listener)) {
                            itr.remove();
                            changed = true;
                        }
                    }
                    if (changed) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a snapshot copy, or an immutable empty list if the key was never registered.
     */
    public List<Pair<Boolean, AbChangedListener>> getAbChangeListenersByKey(String key) {
        List<Pair<Boolean, AbChangedListener>> listenerItems = null;
        synchronized (abChangeListenersByKey) {
            listenerItems = Defensor.get(abChangeListenersByKey, key);
        }
        List<Pair<Boolean, AbChangedListener>> output = Collections.emptyList();
        if (null != listenerItems) {
            synchronized (listenerItems) {
                output = new ArrayList<>(listenerItems);
            }
        }
        return output;
    }

    /**
     * Same register rules for content listeners. The returned boolean reports only whether the
     * stored state changed, not whether the listener was known before.
     */
    public boolean registerContentListener(String key, boolean onMainThread, ContentListener listener) {
        if (null == listener) {
            Logger.w(TAG, "registerListener listener is null");
            return false;
        }
        List<Pair<Boolean, ContentListener>> listenerItems;
        synchronized (contentListeners) {
            listenerItems = Defensor.get(contentListeners, key);
            if (null == listenerItems) {
                listenerItems = new ArrayList<>();
                Defensor.put(contentListeners, key, listenerItems);
            }
        }
        int state = RESULT_ABSENT;
        synchronized (listenerItems) {
            ListIterator<Pair<Boolean, ContentListener>> iterator = listenerItems.listIterator();
            while (iterator.hasNext()) {
                Pair<Boolean, ContentListener> item = iterator.next();
                if (item.second.equals(listener)) {
                    boolean oldValue = SafeUnbox.booleanValue(item.first);
                    if (onMainThread == oldValue) {
                        //重复注册
                        state = RESULT_UNCHANGED;
                    } else {
                        //覆盖参数
                        state = RESULT_CHANGED;
                        iterator.set(new Pair<>(onMainThread, listener));
                    }
                }
            }
            if (state == RESULT_ABSENT) {
                listenerItems.add(new Pair<>(onMainThread, listener));
            }
        }
        if (state != RESULT_UNCHANGED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These AB listeners are separate from the per-key map above. Null is ignored but duplicates
     * are not, so a listener added twice is stored twice.
     */
    public synchronized void addAbChangedListener(AbChangedListener listener) {
        if (listener != null) {
            abChangedListeners.add(listener);
        }
    }

    public synchronized void removeAbChangedListener(AbChangedListener listener) {
        // ArrayList.remove drops only the first equal occurrence, so a listener added twice needs
        // two removals.
        abChangedListeners.remove(listener);
    }

    public synchronized void addConfigStatListener(ConfigStatListener listener) {
        if (listener != null) {
            configStatListeners.add(listener);
        }
    }

    public synchronized void removeConfigStatListener(ConfigStatListener listener) {
        configStatListeners.remove(listener);
    }

    /**
     * Returns a copy so dispatch can iterate without holding the monitor.
     */
    public synchronized List<ConfigStatListener> getConfigStatListeners() {
        return new ArrayList<>(configStatListeners);
    }

    public synchronized void addConfigCvvListener(ConfigCvvListener listener) {
        if (listener != null) {
            configCvvListeners.add(listener);
        }
    }

    public synchronized void removeConfigCvvListener(ConfigCvvListener listener) {
        configCvvListeners.remove(listener);
    }

    public synchronized List<ConfigCvvListener> getConfigCvvListeners() {
        return new ArrayList<>(configCvvListeners);
    }

    public synchronized List<AbVersionListener> getAbVersionListeners() {
        return new ArrayList<>(abVersionListeners);
    }

    public synchronized void addAbVersionListener(AbVersionListener listener) {
        if (listener != null) {
            abVersionListeners.add(listener);
        }
    }

    public synchronized void removeAbVersionListener(AbVersionListener listener) {
        abVersionListeners.remove(listener);
    }

    /**
     * Uses the same monitor as the other flat lists; remove drops only the first equal entry.
     */
    public synchronized void addGlobalListener(GlobalListener listener) {
        globalListeners.add(listener);
    }

    public synchronized void removeGlobalListener(GlobalListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Same semantics as the other unregister methods: a null listener clears all content listeners
     * of key; an unknown key returns false.
     */
    public boolean unregisterContentListener(String key, ContentListener listener) {
        boolean result = false;
        List<Pair<Boolean, ContentListener>> listenerItems;
        synchronized (contentListeners) {
            listenerItems = Defensor.get(contentListeners, key);
        }
        if (null != listenerItems) {
            synchronized (listenerItems) {
                if (null == listener) {
                    if (!listenerItems.isEmpty()) {
                        result = true;
                    }
                    listenerItems.clear();
                } else {
                    boolean changed = false;
                    for (Iterator<Pair<Boolean, ContentListener>> itr = Defensor.iterator(listenerItems); itr.hasNext(); ) {
                        Pair<Boolean, ContentListener> pair = itr.next();
                        if (pair.second.equals(listener)) {
                            itr.remove();
                            changed = true;
                        }
                    }
                    if (changed) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies under the list lock; an unknown key yields an immutable empty list.
     */
    public List<Pair<Boolean, ContentListener>> getContentListeners(String key) {
        List<Pair<Boolean, ContentListener>> listenerItems = null;
        synchronized (contentListeners) {
            listenerItems = Defensor.get(contentListeners, key);
        }
        List<Pair<Boolean, ContentListener>> output = Collections.emptyList();
        if (null != listenerItems) {
            synchronized (listenerItems) {
                output = new ArrayList<>(listenerItems);
            }
        }
        return output;
    }


    /**
     * Each flat-list getter returns a fresh copy, so later adds or removes do not affect a list
     * already handed out.
     */
    public synchronized List<GlobalListener> getGlobalListeners() {
        return new ArrayList<>(globalListeners);
    }

    public synchronized List<AbChangedListener> getAbChangedListeners() {
        return new ArrayList<>(abChangedListeners);
    }

}
