package com.valdanor.pinduoduo.basekit.b;

import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

public class e {
    /** NumberParser.parseInt with a default. */
    public static int a(String value, int defValue) {
        return NumberParser.parseInt(value, defValue);
    }
}
