package com.valdanor.core.ab.api;

public interface OptionalAbTestApi {
    String getValue(String expName, String defaultValue);
}
