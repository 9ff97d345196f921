/*
 * Callback reporting a configuration file's name and checksum;
 * ConfigService.registerConfigStatListener accepts it.
 */
package com.valdanor.core.config;

/**
 * Configuration statistics listener.
 */
public interface ConfigStatListener2 {

    void onConfigStatChange(String fileName, String checkSum);

}
