/*
 * Applies the payment-number font to text views by loading it from the app assets. The last loaded
 * typeface is kept under a soft reference, so a repeat request for the same path can skip the
 * load. The public fontPath holds the last path that loaded and is the default path for the pay
 * number views.
 */
package com.valdanor.pinduoduo.widget.pay;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.valdanor.core.log.Logger2;

import java.lang.ref.SoftReference;

public class SafetyPayFontHelper {

    public static String fontPath = "fonts/safety_number_font.otf";

    // Last loaded typeface, reused while the font path is unchanged.
    private static SoftReference<Typeface> cachedTypeface;


    public static boolean restorePayFont(TextView tv) {
        Logger2.c("SafetyPayFontHelper", "[restorePayFont] called.");
        // Returns false when nothing has been loaded yet or the cached typeface has been
        // reclaimed, and the caller then reloads it.
        if (cachedTypeface != null) {
            Typeface typeface = cachedTypeface.get();
            if (typeface != null) {
                tv.setTypeface(typeface);
                return true;
            }
        }
        return false;
    }

    public static void setPayNumberTypeface(TextView tv, String path) {
        Logger2.c("SafetyPayFontHelper", "[setPayNumberTypeface] called with: " + path);
        if (TextUtils.equals(path, fontPath)) {
            if (restorePayFont(tv)) {
                return;
            }
        }

        // An empty path falls back to the default typeface and leaves both the cache and fontPath
        // untouched.
        if (TextUtils.isEmpty(path)) {
            Logger2.c("SafetyPayFontHelper", "[setPayNumberTypeface] disable safety pay number font.");
            tv.setTypeface(Typeface.DEFAULT);
            return;
        }

        try {
            Typeface typeface = Typeface.createFromAsset(tv.getContext().getAssets(), path);
            if (typeface != null) {
                tv.setTypeface(typeface);
                cachedTypeface = new SoftReference<>(typeface);
                fontPath = path;
            }
        } catch(Exception e){
            Logger2.c("SafetyPayFontHelper", e);
        }
    }
}
