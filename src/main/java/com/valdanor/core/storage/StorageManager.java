package com.valdanor.core.storage;

import com.valdanor.core.experiment.ExperimentConfig;
import com.valdanor.core.kv.KeyValue;
import com.valdanor.core.kv.KvStore;
import com.valdanor.core.log.Logger;

/**
 * The key-value storage facade: opens named stores through the StorageFactory set by
 * StorageInitializer. The store names used across the app (open, getStore, getKvStore, create,
 * getKv, getConfig, getStorage) all lead here.
 */
public class StorageManager {

    private static volatile StorageManager instance;

    private volatile Class<? extends StorageFactory> providerClass;

    private volatile StorageFactory factory;

    private StorageManager() {
    }

    public static StorageManager getInstance() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();
                }
            }
        }
        return instance;
    }

    public static StorageManager instance() {
        return getInstance();
    }

    void setProviderClass(Class<? extends StorageFactory> clazz) {
        providerClass = clazz;
        factory = null;
    }

    private StorageFactory.PreferenceStorage openStorage(String name, boolean multiProcess) {
        StorageFactory current = factory;
        if (current == null && providerClass != null) {
            try {
                current = providerClass.newInstance();
                factory = current;
            } catch (Exception e) {
                Logger.w("Pdd.Storage", e);
            }
        }
        return current == null ? null : current.getStorage(name, multiProcess);
    }

    public LazyStore open(String name, boolean multiProcess) {
        return new LazyStore(name, multiProcess);
    }

    public LazyStore getStore(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    public LazyStore getKvStore(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    public LazyStore create(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    public LazyStore getKv(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    public LazyStore getConfig(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    public LazyStore getStorage(String name, boolean multiProcess) {
        return open(name, multiProcess);
    }

    /**
     * Opens the underlying store on first use, so a store handed out before the provider is set
     * still reaches it later. Until then reads give the default and writes are dropped.
     */
    public static final class LazyStore implements StorageApi.Store, KeyValue.Store, KvStore.IKV,
            ExperimentConfig.Values, com.valdanor.core.kvstore.KvStore.Storage {
        private final String name;
        private final boolean multiProcess;
        private volatile StorageFactory.PreferenceStorage storage;

        private LazyStore(String name, boolean multiProcess) {
            this.name = name;
            this.multiProcess = multiProcess;
        }

        private StorageFactory.PreferenceStorage storage() {
            if (storage == null) {
                storage = getInstance().openStorage(name, multiProcess);
            }
            return storage;
        }

        @Override
        public void putString(String key, String value) {
            StorageFactory.PreferenceStorage s = storage();
            if (s != null) {
                s.putString(key, value);
            }
        }

        @Override
        public String getString(String key, String def) {
            StorageFactory.PreferenceStorage s = storage();
            return s == null ? def : s.getString(key, def);
        }

        @Override
        public int getInt(String key, int def) {
            StorageFactory.PreferenceStorage s = storage();
            return s == null ? def : s.getInt(key, def);
        }

        @Override
        public boolean getBoolean(String key, boolean def) {
            StorageFactory.PreferenceStorage s = storage();
            return s == null ? def : s.getBoolean(key, def);
        }

        @Override
        public long getLong(String key, long def) {
            StorageFactory.PreferenceStorage s = storage();
            return s == null ? def : s.getLong(key, def);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            StorageFactory.PreferenceStorage s = storage();
            if (s != null) {
                s.putBoolean(key, value);
            }
        }

        @Override
        public void putInt(String key, int value) {
            StorageFactory.PreferenceStorage s = storage();
            if (s != null) {
                s.putInt(key, value);
            }
        }

        @Override
        public void putLong(String key, long value) {
            StorageFactory.PreferenceStorage s = storage();
            if (s != null) {
                s.putLong(key, value);
            }
        }

        @Override
        public void remove(String key) {
            StorageFactory.PreferenceStorage s = storage();
            if (s != null) {
                s.remove(key);
            }
        }

        @Override
        public String[] allKeys() {
            StorageFactory.PreferenceStorage s = storage();
            return s == null ? new String[0] : s.allKeys();
        }
    }
}
