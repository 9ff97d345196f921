/*
 * Wallet response whose data holds a single url.
 */
package com.valdanor.deliver.personal.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

/**
 * 我的钱包
 */
public class WalletReponse extends BaseHttpEntity {
    public WalletData data;

    /**
     * A non-static inner class, so building one by hand needs an enclosing WalletReponse instance.
     */
    public class WalletData {
        public String url;
    }
}
