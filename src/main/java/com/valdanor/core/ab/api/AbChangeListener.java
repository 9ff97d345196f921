package com.valdanor.core.ab.api;

public interface AbChangeListener extends AbKeyChangeListener {
}
