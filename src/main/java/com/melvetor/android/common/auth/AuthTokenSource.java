/*
 * Supplies an authentication token string to whoever holds an implementation.
 */
package com.melvetor.android.common.auth;

public interface AuthTokenSource {
    String getAuthToken();
}
