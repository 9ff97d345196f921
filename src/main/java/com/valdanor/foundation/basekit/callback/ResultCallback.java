/*
 * Generic one-method callback that delivers a single result of type T.
 */
package com.valdanor.foundation.basekit.callback;

public interface ResultCallback<T> {

	void onCallback(T object);
}
