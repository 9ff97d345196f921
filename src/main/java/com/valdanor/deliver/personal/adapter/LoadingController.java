/*
 * Contract for switching a loading state on or off, or hiding it.
 */
package com.valdanor.deliver.personal.adapter;

public interface LoadingController {
    void setLoading(boolean isLoading);

    void hideLoading();
}
