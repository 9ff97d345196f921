/*
 * Wraps one private SharedPreferences file per process tag and reads and writes int values in it.
 */
package com.android.efix.load;

import android.content.Context;
import android.content.SharedPreferences;

class PatchPrefs {
    private final SharedPreferences prefs;

    PatchPrefs(Context context) {
        this(context, EfixUtils.getProcessTag(context));
    }

    PatchPrefs(Context context, String processTag) {
        // e.g. tag "main" gives "efix_sp_main".
        this.prefs = context.getSharedPreferences("efix_sp_" + processTag, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // commit writes synchronously, so the value is stored before a crashing process goes on.
        this.prefs.edit().putInt(key, value).commit();
    }
}
