package com.tencent.mmkv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for MMKV (a fork with a 5-argument mmkvWithID), which needs native code that the JVM
 * host can't load. A key-value store kept in one file per id under the root directory given to
 * initialize: every write rewrites the file, and a store opened in MULTI_PROCESS_MODE reads the
 * file again when another process changed it.
 */
public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final int mode;
    private HashMap<String, Object> data;
    private long loadedModified;
    private long loadedLength;

    private MMKV(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public static String initialize(Context context) {
        return initialize(context.getFilesDir().getAbsolutePath() + "/mmkv", null);
    }

    /**
     * Nothing native is loaded, so the loader is not called.
     */
    public static synchronized String initialize(String root, LibLoader loader) {
        File dir = new File(root);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("can't create MMKV root " + root);
        }
        rootDir = root;
        return root;
    }

    /**
     * One instance per file. subName, when given, is a folder under the root. cryptKey is not
     * applied: the files stay in the app's private files dir.
     */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String subName, boolean lazy) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File dir = subName == null ? new File(rootDir) : new File(rootDir, subName);
        File f = new File(dir, mmapID);
        MMKV kv = instances.get(f.getAbsolutePath());
        if (kv == null) {
            kv = new MMKV(f, mode);
            instances.put(f.getAbsolutePath(), kv);
        }
        if (!lazy) {
            kv.load();
        }
        return kv;
    }

    @SuppressWarnings("unchecked")
    private synchronized HashMap<String, Object> load() {
        boolean changed = file.lastModified() != loadedModified || file.length() != loadedLength;
        if (data == null || (mode == MULTI_PROCESS_MODE && changed)) {
            HashMap<String, Object> read = new HashMap<>();
            if (file.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    read = (HashMap<String, Object>) in.readObject();
                } catch (Exception e) {
                    // A damaged file reads as empty; the next write replaces it.
                }
            }
            data = read;
            loadedModified = file.lastModified();
            loadedLength = file.length();
        }
        return data;
    }

    private synchronized boolean save() {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(data);
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        loadedModified = file.lastModified();
        loadedLength = file.length();
        return true;
    }

    private synchronized boolean put(String key, Object value) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            load().remove(key);
        } else {
            load().put(key, value);
        }
        return save();
    }

    private synchronized Object get(String key) {
        return key == null ? null : load().get(key);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public int decodeInt(String key, int defaultValue) {
        Object v = get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public long decodeLong(String key, long defaultValue) {
        Object v = get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public float decodeFloat(String key, float defaultValue) {
        Object v = get(key);
        return v instanceof Float ? (Float) v : defaultValue;
    }

    public String decodeString(String key, String defaultValue) {
        Object v = get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object v = get(key);
        return v instanceof Set ? new HashSet<>((Set<String>) v) : defaultValue;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public void removeValueForKey(String key) {
        put(key, null);
    }

    public synchronized String[] allKeys() {
        return load().keySet().toArray(new String[0]);
    }

    public synchronized void clearAll() {
        load().clear();
        save();
    }

    public long totalSize() {
        return file.length();
    }

    /**
     * Bytes the value takes: UTF-8 length for strings (summed for sets), the primitive width
     * otherwise, 0 when absent.
     */
    public int getValueSize(String key) {
        Object v = get(key);
        if (v instanceof String) {
            return ((String) v).getBytes(Charset.forName("UTF-8")).length;
        }
        if (v instanceof Set) {
            int size = 0;
            for (Object s : (Set<?>) v) {
                size += String.valueOf(s).getBytes(Charset.forName("UTF-8")).length;
            }
            return size;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Long) {
            return 8;
        }
        return v == null ? 0 : 4;
    }
}
