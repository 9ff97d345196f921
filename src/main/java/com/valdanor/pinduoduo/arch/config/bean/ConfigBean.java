package com.valdanor.pinduoduo.arch.config.bean;

import java.util.Map;

/**
 * A decoded config file: the entries by key.
 */
public class ConfigBean {
    public Map<String, FullValue> configs;
}
