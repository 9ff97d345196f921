package com.valdanor.foundation.basekit.account;

import com.valdanor.foundation.basekit.config.AppContext;

/**
 * The logged-in account as per-account features key it. The account data itself is the app's
 * account manager (AppContext.getAccountManager); this reads it at each call, so a login or logout
 * is seen at once.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public Account getAccount() {
        return new Account(AppContext.getInstance().getAccountManager().getAccountId());
    }

    public static class Account {
        private final String id;

        Account(String id) {
            this.id = id;
        }

        /**
         * The account id, empty when nobody is logged in.
         */
        public String getId() {
            return id;
        }
    }
}
