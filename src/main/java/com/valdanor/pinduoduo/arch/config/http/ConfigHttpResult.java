package com.valdanor.pinduoduo.arch.config.http;

/**
 * A downloaded config file with the headers that come with it: the RSA-wrapped AES key (s), the
 * MD5 of the full config (m), the new cvv, the body's signature (ms) and the host that served it.
 */
public class ConfigHttpResult {
    private final byte[] data;
    private final String secretKey;
    private final String fullMD5;
    private final String newCvv;
    private final String sign64;
    private final String realUsedHost;

    public ConfigHttpResult(byte[] data, String secretKey, String fullMD5, String newCvv, String sign64, String realUsedHost) {
        this.data = data;
        this.secretKey = secretKey;
        this.fullMD5 = fullMD5;
        this.newCvv = newCvv;
        this.sign64 = sign64;
        this.realUsedHost = realUsedHost;
    }

    public byte[] getDate() {
        return data;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getFullMD5() {
        return fullMD5;
    }

    public String getNewCvv() {
        return newCvv;
    }

    public String getSign64() {
        return sign64;
    }

    public String getRealUsedHost() {
        return realUsedHost;
    }
}
