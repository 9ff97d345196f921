/*
 * Lazily created singleton over the "pdd_volantis_upgrade_conf" key-value store, with typed
 * getters and setters for persisted upgrade state: download id, last alert time, app and
 * installing versions, internal numbers, sub type and picture path. Absent keys read as null for
 * strings and 0 for numbers.
 */
package com.valdanor.app_upgrade;

import com.valdanor.core.storage.KvStoreApi;
import com.valdanor.core.storage.KvStoreProvider;

public class UpgradeConfig {
    private static volatile UpgradeConfig instance;
    /**
     * The store is opened when the singleton is constructed, which happens on the first
     * getInstance call.
     */
    private KvStoreApi.KvStore preferences = KvStoreProvider.instance().getKvStore("pdd_volantis_upgrade_conf", true);

    /**
     * Double-checked locking on a volatile field, so exactly one instance is created even when
     * threads race.
     */
    public static UpgradeConfig getInstance() {
        if (instance == null) {
            synchronized (UpgradeConfig.class) {
                if (instance == null) {
                    instance = new UpgradeConfig();
                }
            }
        }
        return instance;
    }

    public String getDownloadId() {
        // Returns null until a download id has been saved.
        return preferences.getString("app_download_id", null);
    }

    public void setDownloadId(String downloadId) {
        preferences.putString("app_download_id", downloadId);
    }

    public long getLastAlertTime() {
        // Returns 0 until an alert time has been stored.
        return preferences.getLong("app_upgrade_last_alert_time", 0l);
    }

    public void setLastAlertTime(long time) {
        preferences.putLong("app_upgrade_last_alert_time", time);
    }

    public int getAppVersion() {
        return preferences.getInt("app_version", 0);
    }

    public void setAppVersion(int version) {
        preferences.putInt("app_version", version);
    }

    public long getInstallingAppVersion() {
        return preferences.getLong("installing_app_version", 0L);
    }

    public void setInstallingAppVersion(long version) {
        preferences.putLong("installing_app_version", version);
    }

    /**
     * Removing the key makes getInstallingAppVersion return 0 again.
     */
    public void clearInstallingAppVersion() {
        preferences.remove("installing_app_version");
    }

    public long getLastReqInternalNo(){
        return preferences.getLong("last_req_internal_no", 0L);
    }

    /**
     * The argument is stored under last_req_internal_no even though it is named appVersion.
     */
    public void setLastReqInternalNo(long appVersion){
        preferences.putLong("last_req_internal_no", appVersion);
    }

    /**
     * After removal, getLastReqInternalNo falls back to 0.
     */
    public void clearLastReqInternalNo(){
        preferences.remove("last_req_internal_no");
    }

    public long getUpgradeInternalNo(){
        return preferences.getLong("upgrade_internal_no", 0L);
    }

    public void setUpgradeInternalNo(long version){
        preferences.putLong("upgrade_internal_no", version);
    }

    public String getUpgradeSubType(){
        // Returns null when no sub type has been saved.
        return preferences.getString("upgrade_sub_type", null);
    }

    public void setUpgradeSubType(String subTtype){
        preferences.putString("upgrade_sub_type", subTtype);
    }

    public String getUpgradePicturePath(){
        return preferences.getString("app_upgrade_picture_path", null);
    }

    public void setUpgradePicturePath(String picturePath){
        preferences.putString("app_upgrade_picture_path", picturePath);
    }
}
