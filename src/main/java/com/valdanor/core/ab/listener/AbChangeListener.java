package com.valdanor.core.ab.listener;

public interface AbChangeListener extends com.valdanor.core.ab.api.AbChangeListener {
}
