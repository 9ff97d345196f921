/*
 * Implements the SharedPreferences contract over one JSON object per id, stored in a file named
 * after the id with an "_sp" suffix in the APM directory. getInstance caches one instance per id,
 * and load reads the file once when the instance is built. The getters and the single JsonEditor
 * share that same JSONObject and lock on it. Edits are visible to readers at once; commit writes
 * on the caller's thread, while apply posts one coalesced write to the APM work handler. Each
 * write first moves the old file to a .tmp copy and drops that copy only after success, so the
 * next load can restore from it.
 */
package com.valdanor.pinduoduo.apm.common;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonSharedPreferences implements SharedPreferences
{
    /**
     * Cache keyed by id, guarded by locking on the map itself; nothing ever removes an entry, so
     * each id maps to one object for the life of the process.
     */
    private static Map<String, JsonSharedPreferences> instances = new HashMap<>();
    /**
     * Live store shared by reference with the editor; every read and write locks on this object.
     */
    private JSONObject data;
    /**
     * The one editor handed out by edit(); all callers share it.
     */
    private JsonEditor editor;

    private JsonSharedPreferences(String name)
    {
        load(name);
    }

    static JsonSharedPreferences getDefault()
    {
        // Keyed by process name, so each process reads and writes its own file and processes never
        // share an instance.
        String id = DeviceUtil2.getProcessName();
        return getInstance(id);
    }

    static JsonSharedPreferences getInstance(String id)
    {
        synchronized (instances)
        {
            // Lookup and creation happen under one lock, so two threads asking for the same id get
            // the same instance and the file is loaded once.
            JsonSharedPreferences instance = SafeCollections.get(instances, id);
            if (instance == null)
            {
                instance = new JsonSharedPreferences(id);
                SafeCollections.put(instances, id, instance);
            }
            return instance;
        }
    }

    private void load(String name)
    {
        File file = new File(ApmContext.getInstance().getPapmDirectory(), name + "_sp");
        File tmpFile = new File(SafeCollections.getCanonicalPath(file) + ".tmp");

        // 存在.tmp备份说明上次写入未完成，用备份恢复
        if (SafeCollections.exists(tmpFile))
        {
            // The .tmp copy wins even if the main file looks complete, since its presence alone
            // marks the last write as unfinished.
            FileUtils.deleteFile(file);
            tmpFile.renameTo(file);
        }

        boolean fileExists = SafeCollections.exists(file);
        boolean fileCanRead = file.canRead();
        String contents = null;
        if (fileExists && fileCanRead)
        {
            contents = FileUtils.readStringFromFile(SafeCollections.getCanonicalPath(file));
        }
        else
        {
            ApmLogger.debug("Papm.Sp", "init file exists: " + fileExists + " file canRead: " + fileCanRead);
        }

        // A file that exists but gave no content, because it was unreadable or the read failed,
        // gets one more read after 500 ms; an interrupt only cuts the wait short.
        if (fileExists && contents == null)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            contents = FileUtils.readStringFromFile(SafeCollections.getCanonicalPath(file));
            ApmLogger.debug("Papm.Sp", "init retry.");
        }

        // Missing, empty or unreadable files all start an empty store bound to the same path, so a
        // later commit writes there.
        if (TextUtils.isEmpty(contents))
        {
            ApmLogger.debug("Papm.Sp", "init content is empty.");
            data = new JSONObject();
            editor = new JsonEditor(data, file);
            return;
        }

        try
        {
            data = new JSONObject(contents);
        }
        catch (JSONException e)
        {
            data = new JSONObject();
            ApmLogger.debug("Papm.Sp", "init error", e);
        }
        editor = new JsonEditor(data, file);
    }

    @Override
    public Map<String, ?> getAll()
    {
        // Copies each entry into a new map under the lock, so the result does not change with
        // later edits. Values keep their JSON types: a string set comes back as a JSONArray and a
        // float as a Double.
        synchronized (data)
        {
            Map<String, Object> all = new HashMap<>();
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                try
                {
                    all.put(key, data.get(key));
                }
                catch (Throwable e)
                {
                    ApmLogger.debug("Papm.Sp", "getAll error.", e);
                }
            }
            return all;
        }
    }

    @Override
    public String getString(String key, String defValue)
    {
        synchronized (data)
        {
            // optString coerces non-string values, so a stored int 5 reads back as "5".
            return data.optString(key, defValue);
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue)
    {
        synchronized (data)
        {
            // Only a JSONArray counts as a set; a missing key or any other type returns defValue.
            // Duplicates collapse in the HashSet, and elements that fail to read are logged and
            // skipped.
            JSONArray array = data.optJSONArray(key);
            if (array == null)
            {
                return defValue;
            }

            Set<String> set = new HashSet<>();
            int len = array.length();
            for (int i = 0; i < len; i++)
            {
                try
                {
                    set.add(array.getString(i));
                }
                catch (Throwable e)
                {
                    ApmLogger.debug("Papm.Sp", "getStringSet error.", e);
                }
            }
            return set;
        }
    }

    @Override
    public int getInt(String key, int defValue)
    {
        synchronized (data)
        {
            // optInt also converts doubles and numeric strings, so a stored 3.9 reads as 3.
            return data.optInt(key, defValue);
        }
    }

    @Override
    public long getLong(String key, long defValue)
    {
        synchronized (data)
        {
            return data.optLong(key, defValue);
        }
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        synchronized (data)
        {
            // Floats are stored as doubles, so the value is narrowed back here: 0.1f is stored as
            // 0.10000000149011612 and reads back as 0.1f.
            return (float) data.optDouble(key, defValue);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        synchronized (data)
        {
            return data.optBoolean(key, defValue);
        }
    }

    @Override
    public boolean contains(String key)
    {
        synchronized (data)
        {
            return data.has(key);
        }
    }

    @Override
    public Editor edit()
    {
        // Nothing is staged per call: puts change the live store at once, so a clear() by one
        // caller also empties what other callers have written.
        return editor;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
    }

    /**
     * Writes go straight into the JSONObject shared with the preferences; commit and apply only
     * persist a snapshot of it, and changes stay in memory even if neither is called.
     */
    static class JsonEditor implements Editor
    {

        private JSONObject json;
        private File file;
        private File tmpFile;
        private boolean writeResult;

        private JsonEditor(JSONObject data, File file)
        {
            json = data;
            this.file = file;
            // The same .tmp path that load checks when it restores a backup.
            this.tmpFile = new File(SafeCollections.getCanonicalPath(file) + ".tmp");
        }

        @Override
        public Editor putString(String key, String value)
        {
            // A null value removes any existing entry.
            if (value == null)
            {
                return remove(key);
            }

            synchronized (json)
            {
                try
                {
                    json.put(key, value);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putString error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values)
        {
            // Unlike putString, a null set leaves any existing entry as it is.
            if (values == null)
            {
                return this;
            }

            // The array is built outside the lock from the caller's set, and the set's iteration
            // order becomes the stored order.
            JSONArray array = new JSONArray();
            for (String v : values)
            {
                array.put(v);
            }

            synchronized (json)
            {
                try
                {
                    json.put(key, array);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putStringSet error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putInt(String key, int value)
        {
            synchronized (json)
            {
                try
                {
                    json.put(key, value);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putInt error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putLong(String key, long value)
        {
            synchronized (json)
            {
                try
                {
                    json.put(key, value);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putLong error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putFloat(String key, float value)
        {
            synchronized (json)
            {
                try
                {
                    // The float widens to double; JSONObject rejects NaN and infinities with
                    // JSONException, which is logged and leaves the key unchanged.
                    json.put(key, value);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putFloat error.", e);
                }
            }
            return this;
        }

        @Override
        public Editor putBoolean(String key, boolean value)
        {
            synchronized (json)
            {
                try
                {
                    json.put(key, value);
                }
                catch (JSONException e)
                {
                    ApmLogger.debug("Papm.Sp", "putBoolean error.", e);
                }
            }

            return this;
        }

        @Override
        public Editor remove(String key)
        {
            synchronized (json)
            {
                json.remove(key);
            }
            return this;
        }

        @Override
        public Editor clear()
        {
            synchronized (json)
            {
                // Empties the shared object in place through its key iterator rather than
                // replacing it, since the preferences hold the same reference.
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext())
                {
                    iterator.remove();
                }
            }
            return this;
        }

        @Override
        public boolean commit()
        {
            // Cancels any pending apply and writes on the caller's thread. Returns whether the
            // write succeeded.
            ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(commitTask);
            // Locks the task itself, the monitor that run() takes, so a write already running on
            // the worker finishes first and writeResult is the value this call's run produced.
            synchronized (commitTask)
            {
                commitTask.run();
                return writeResult;
            }
        }

        @Override
        public void apply()
        {
            // Removing before posting merges a burst of apply() calls into one pending write; the
            // task takes its snapshot when it runs, so it still holds every edit made before then.
            ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(commitTask);
            ApmThreadManager.getInstance().getWorkHandler().post("PapmSharedPreferences#write2File", commitTask);
        }

        /**
         * Shared by commit and apply; synchronized(this) inside refers to this Runnable, so two
         * writes never overlap.
         */
        private Runnable commitTask = new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (this)
                {
                    String json;
                    synchronized (JsonEditor.this.json)
                    {
                        // The snapshot is taken under the data lock so it is consistent, and the
                        // file I/O happens outside that lock so readers are not held up.
                        json = JsonEditor.this.json.toString();
                    }

                    // 写入前先把原文件备份为.tmp
                    if (!SafeCollections.exists(tmpFile) && SafeCollections.exists(file))
                    {
                        // A .tmp left by an earlier failed write is kept as the backup rather than
                        // overwritten with the current file.
                        file.renameTo(tmpFile);
                    }

                    boolean writeSuccess = FileUtils.writeStringToFile(json, file);
                    writeResult = writeSuccess;

                    // On success the backup is dropped; on failure the partial file is deleted, so
                    // the next load restores the .tmp copy, or starts empty if there was none.
                    if (writeSuccess)
                    {
                        FileUtils.deleteFile(tmpFile);
                    }
                    else
                    {
                        FileUtils.deleteFile(file);
                    }
                }
            }
        };
    }
}
