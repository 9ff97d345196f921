package com.melvetor.android.hybrid.host;

/**
 * The host (page, fragment) of a hybrid view, which tracks whether the host is visible.
 */
public class BaseHybridHost {
    protected boolean visibility;

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }
}
