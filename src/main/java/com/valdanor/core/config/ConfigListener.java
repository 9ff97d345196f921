package com.valdanor.core.config;

public interface ConfigListener extends ConfigChangeListener {
}
