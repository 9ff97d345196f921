package com.valdanor.pinduoduo.arch.quickcall.cookie;

/**
 * Module a request belongs to; its name keys the module's cookie jar and the request extension
 * "extension_module_type".
 */
public enum ModuleType {
    WEB
}
