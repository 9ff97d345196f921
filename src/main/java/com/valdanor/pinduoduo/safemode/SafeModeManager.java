package com.valdanor.pinduoduo.safemode;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Safe-mode state, kept in files/safe_mode/state.json so it outlives the crashing process:
 * "real_mode" is the mode safe mode was entered with, "crash_type" what made it start, "mode" the
 * fix last chosen.
 */
public class SafeModeManager {
    private static final String TAG = "App.SafeModeManager";
    private static volatile SafeModeManager instance;
    private final File stateFile;
    private JSONObject data;

    public static SafeModeManager getInstance() {
        if (instance == null) {
            synchronized (SafeModeManager.class) {
                if (instance == null) {
                    instance = new SafeModeManager(new File(PddActivityThread.getApplication().getFilesDir(), "safe_mode/state.json"));
                }
            }
        }
        return instance;
    }

    SafeModeManager(File stateFile) {
        this.stateFile = stateFile;
        this.data = read(stateFile);
    }

    private static JSONObject read(File file) {
        if (!file.isFile()) {
            return new JSONObject();
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return new JSONObject(new String(bytes, 0, off, "UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.e(TAG, "read state failed", e);
            return new JSONObject();
        }
    }

    private synchronized void save() {
        File dir = stateFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(stateFile)) {
            out.write(data.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.e(TAG, "save state failed", e);
        }
    }

    public synchronized JSONObject getData() {
        return data;
    }

    /**
     * The mode safe mode was entered with; the chosen mode when none was recorded.
     */
    public synchronized int getRealMode() {
        return data.optInt("real_mode", data.optInt("mode", 0));
    }

    public synchronized int getCrashType() {
        return data.optInt("crash_type", 0);
    }

    public synchronized void setMode(int mode) {
        try {
            data.put("mode", mode);
            data.put("mode_time", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        save();
    }

    /**
     * Leaves safe mode: the state is dropped.
     */
    public synchronized void clear() {
        data = new JSONObject();
        if (stateFile.exists() && !stateFile.delete()) {
            Logger.w(TAG, "delete %s failed", stateFile);
        }
    }
}
