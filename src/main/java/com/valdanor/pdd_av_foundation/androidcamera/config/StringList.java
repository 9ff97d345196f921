/*
 * Wraps a string list, returning the same reference it was given.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import java.util.List;

public class StringList {

    private List<String> items;

    public StringList(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

}
