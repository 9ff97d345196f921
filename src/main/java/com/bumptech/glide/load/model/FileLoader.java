package com.bumptech.glide.load.model;

import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;

import java.io.File;

/**
 * Loads data for {@link java.io.File}s by using the given {@link ModelLoader} for loading
 * {@link Uri}s.
 */
public class FileLoader<T> implements ModelLoader<File, T> {
    private final ModelLoader<Uri, T> uriLoader;

    /**
     * uri ModelLoader。
     */
    public FileLoader(ModelLoader<Uri, T> uriLoader) {
        this.uriLoader = uriLoader;
    }

    /**
     * 从File构造data fetcher。
     */
    @Override
    public DataFetcher<T> getResourceFetcher(File model, int width, int height) {
        // The File is passed on as a file-scheme Uri with the same width and height, so the Uri
        // loader does all the fetching.
        return uriLoader.getResourceFetcher(Uri.fromFile(model), width, height);
    }
}
