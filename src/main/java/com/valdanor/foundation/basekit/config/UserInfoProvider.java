package com.valdanor.foundation.basekit.config;

import com.melvetor.android.common.auth.AuthTokenSource;

/**
 * Provider interface for current auth token.
 */
public interface UserInfoProvider extends AuthTokenSource {
}
