/*
 * Wraps a ConfigChangeListener so it can be registered where a ContentListener is expected,
 * passing each key, old value and new value straight through. Hash code and equality both follow
 * the wrapped delegate, so two adapters around equal delegates compare equal and hash alike.
 */
package com.valdanor.startup.core.config;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.ContentListener;

public class ContentListenerAdapter implements ContentListener {
    public ConfigChangeListener delegate;

    public ContentListenerAdapter(ConfigChangeListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onContentChanged(String key, String oldValue, String newValue) {
        delegate.onConfigChanged(key, oldValue, newValue);
    }

    @Override
    public int hashCode() {
        return SafeCollections.safeHashCode(delegate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContentListenerAdapter))
            return false;
        ContentListenerAdapter other = (ContentListenerAdapter) obj;
        return delegate.equals(other.delegate);
    }
}
