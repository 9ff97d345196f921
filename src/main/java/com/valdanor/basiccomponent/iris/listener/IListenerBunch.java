package com.valdanor.basiccomponent.iris.listener;

/**
 * The engine listener of one download, which hands its callbacks to the listeners added to it.
 */
public interface IListenerBunch extends am_okdownload.a {
    void addListener(DownloadListener2 listener);

    void removeListener(DownloadListener2 listener);
}
