package com.android.efix.load;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Backed by one preferences file per process tag.
 */
class PatchPrefs {
    private final SharedPreferences prefs;

    PatchPrefs(Context context) {
        this(context, EfixUtils.getProcessTag(context));
    }

    PatchPrefs(Context context, String str) {
        // e.g. tag "main" gives "efix_sp_main"; mode 0 is private.
        this.prefs = context.getSharedPreferences("efix_sp_" + str, Context.MODE_PRIVATE);
    }

    public int getInt(String str, int i) {
        return this.prefs.getInt(str, i);
    }

    public void putInt(String str, int i) {
        // commit() writes synchronously, so a count survives the process dying right after.
        this.prefs.edit().putInt(str, i).commit();
    }
}
