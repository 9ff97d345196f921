package com.valdanor.pinduoduo.arch.config.internal.config;

import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.pair.GeneralArbitraryPairs;

/**
 * The type Config pairs.
 */
public class ConfigPairs extends GeneralArbitraryPairs<String> {

    /**
     * Instantiates a new Config pairs.
     *
     * @param primaryName the primary name
     */
    public ConfigPairs(String primaryName) {
        // 2097152 is 2 × 1024 × 1024, four times the value ABPairs passes.
        super(primaryName, 2097152);
    }

    @Override
    protected String onParse(String value) {
        // Stored values are base64 and encrypted. If decryption fails, the value reads as null.
        byte[] plain = Util.decryptFrom64(value);
        if (plain == null) {
            return null;
        }
        return new String(plain);
    }
}
