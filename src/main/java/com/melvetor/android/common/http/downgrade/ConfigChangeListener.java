package com.melvetor.android.common.http.downgrade;

interface ConfigChangeListener {
    void onConfigChange();
}
