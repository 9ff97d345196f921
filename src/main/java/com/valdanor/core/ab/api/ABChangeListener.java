package com.valdanor.core.ab.api;

public interface ABChangeListener extends AbKeyChangeListener {
}
