/*
 * Wraps the private "setting" SharedPreferences with a first-launch flag and string get/put
 * helpers. The preferences handle is opened once when the class loads, so the application must
 * exist before first use. The static methods and the shared instance read the same file. The
 * "is_first" key defaults to true, so every launch counts as first until markNotFirstLaunch writes
 * false.
 */
package com.valdanor.foundation.uikit;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Key-value store backed by the "setting" shared preferences.
 */
public class KvStore {

    public static KvStore instance = new KvStore();
    static SharedPreferences prefs = PddActivityThread.getApplication()
            .getSharedPreferences("setting", Context.MODE_PRIVATE);


    public static boolean isFirstLaunch(Context context) {
        return prefs.getBoolean("is_first", true);
    }

    public static void markNotFirstLaunch(Context context) {
        // commit() writes synchronously before returning, whereas putString uses apply(), which
        // queues the write.
        prefs.edit().putBoolean("is_first", false).commit();
    }

    public boolean isNotFirstLaunch(){
        boolean isFirst =  prefs.getBoolean("is_first", true);
        PLog.i("KvStore","isFirst:" + isFirst);
        // Inverts the stored flag, so an absent key gives false.
        return !isFirst;
    }

    public boolean containsKey(String key){
        return prefs.contains(key);
    }

    public String getString(String key, String def){
        return SafeCollections.getString(prefs,key,def);
    }

    public void putString(String key, String value){
        prefs.edit().putString(key,value).apply();
    }
}
