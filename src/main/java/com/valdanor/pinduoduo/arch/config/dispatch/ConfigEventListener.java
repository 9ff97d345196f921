package com.valdanor.pinduoduo.arch.config.dispatch;

import com.valdanor.pinduoduo.arch.config.util.CvParser;

import java.util.Set;

/**
 * Callbacks raised by the config update flow. Dispatcher implements them by turning each into
 * events. localCv in onCvvChangeEvent may be null.
 */
public interface ConfigEventListener {

    /**
     * called when a configuration change event occur
     *
     * @param changeSet a set contains keys that changed
     */
    void onConfigChange(Set<String> changeSet);

    /**
     * called when config is changed
     *
     * @param newVer new version of the config
     */
    void onConfigVerChange(String newVer);

    /**
     * called when cvv is changed
     *
     * @param newlyCv latest cv
     * @param localCv local cv
     */
    void onCvvChangeEvent(CvParser newlyCv, CvParser localCv);

    /**
     * called after config update event occurs
     *
     * @param checkUpdate  log info of check update
     * @param updateResult log info of update result
     */
    void onConfigUpdateStatEvent(String checkUpdate, String updateResult);
}
