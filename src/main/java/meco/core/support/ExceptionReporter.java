package meco.core.support;

import com.android.a.a.a.a_2;

import meco.core.MecoCoreManager;

/**
 * The host's AB/config values and handled-exception sink, as the kernel layer reaches them.
 */
public class ExceptionReporter {

    public static a_2 get() {
        return MecoCoreManager.getInstance().getAbConfig();
    }
}
