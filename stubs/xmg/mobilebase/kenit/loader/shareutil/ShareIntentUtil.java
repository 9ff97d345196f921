// Stand-in for the maker's Kenit patch loader library, which no registry serves.
package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Intent;

/**
 * Reads the result intent the Kenit loader fills at startup.
 */
public class ShareIntentUtil {
    public static final String INTENT_RETURN_CODE = "intent_return_code";
    /**
     * Return code when the loader never ran.
     */
    public static final int CODE_UNKNOWN = -10000;

    public static int getIntentReturnCode(Intent intent) {
        if (intent == null) {
            return CODE_UNKNOWN;
        }
        return intent.getIntExtra(INTENT_RETURN_CODE, CODE_UNKNOWN);
    }
}
