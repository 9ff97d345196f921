/*
 * Links remote experiment keys to device conditions. For each key whose condition fits the current
 * device, it reads the experiment's JSON value from RemoteConfig and writes its fields into option
 * maps owned by the caller. DeviceProfile captures the scene and level chosen by the caller,
 * together with the device brand, the device model and the CapabilityShell version string.
 * ExpCondition checks that profile against its optional lists. Keys are tried in the order they
 * were added, and values from later keys overwrite earlier ones for the same option name.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CapabilityShell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class RemoteOptTable {
    /**
     * A LinkedHashMap iterates keys in insertion order, which fixes the order in which experiments
     * overwrite each other's values.
     */
    private HashMap<String, ExpCondition> rules;

    /**
     * Each list is optional: a null or empty list accepts any profile, and a profile must pass all
     * five checks to match.
     */
    public static class ExpCondition {
        public List<String> scenes;
        public List<Integer> levels;
        public List<String> brands;
        public List<String> models;
        public List<String> deviceIds;

        private boolean matchesScene(DeviceProfile profile) {
            if (this.scenes != null && !this.scenes.isEmpty()) {
                boolean contain = false;
                Iterator iterator = SafeCollections.iterator(this.scenes);

                while (iterator.hasNext()) {
                    String scene = (String) iterator.next();
                    // Scenes and levels compare exactly, while brand, model and device id below
                    // compare after lowercasing both sides.
                    if (SafeCollections.equals(scene, (Object) profile.scene)) {
                        contain = true;
                        break;
                    }
                }

                return contain;
            }

            return true;
        }

        private boolean matchesLevel(DeviceProfile profile) {
            if (this.levels != null && !this.levels.isEmpty()) {
                boolean contain = false;
                Iterator iterator = SafeCollections.iterator(this.levels);

                while (iterator.hasNext()) {
                    Integer level = (Integer) iterator.next();
                    if (NullUnboxGuard.unboxInteger(level) == profile.level) {
                        contain = true;
                        break;
                    }
                }

                return contain;
            }

            return true;
        }

        private boolean matchesBrand(DeviceProfile profile) {
            if (this.brands != null && !this.brands.isEmpty()) {
                // A brand list with no brand on the device means no match; with brands [abc], a
                // null brand is rejected and brand ABC is accepted.
                if (profile.brand == null) {
                    return false;
                } else {
                    boolean contain = false;
                    Iterator iterator = SafeCollections.iterator(this.brands);

                    while (iterator.hasNext()) {
                        String brand = (String) iterator.next();
                        if (SafeCollections.equals(brand.toLowerCase(), (Object) profile.brand.toLowerCase())) {
                            contain = true;
                            break;
                        }
                    }

                    return contain;
                }
            } else {
                return true;
            }
        }

        private boolean matchesModel(DeviceProfile profile) {
            if (this.models != null && !this.models.isEmpty()) {
                if (profile.model == null) {
                    return false;
                } else {
                    boolean contain = false;
                    Iterator iterator = SafeCollections.iterator(this.models);

                    while (iterator.hasNext()) {
                        String model = (String) iterator.next();
                        if (SafeCollections.equals(model.toLowerCase(), (Object) profile.model.toLowerCase())) {
                            contain = true;
                            break;
                        }
                    }

                    return contain;
                }
            } else {
                return true;
            }
        }

        private boolean matchesDeviceId(DeviceProfile profile) {
            if (this.deviceIds != null && !this.deviceIds.isEmpty()) {
                if (profile.deviceId == null) {
                    return false;
                } else {
                    boolean contain = false;
                    Iterator iterator = SafeCollections.iterator(this.deviceIds);

                    while (iterator.hasNext()) {
                        String deviceId = (String) iterator.next();
                        if (SafeCollections.equals(deviceId.toLowerCase(), (Object) profile.deviceId.toLowerCase())) {
                            contain = true;
                            break;
                        }
                    }

                    return contain;
                }
            } else {
                return true;
            }
        }

        public boolean matches(DeviceProfile profile) {
            return matchesScene(profile) && matchesLevel(profile) && matchesBrand(profile) && matchesModel(profile) && matchesDeviceId(profile);
        }
    }

    /**
     * Adding the same prefix again replaces its condition.
     */
    public void addRule(String keyPrefix, ExpCondition condition) {
        SafeCollections.put(rules, keyPrefix, condition);
    }

    private boolean matchesRule(String keyPrefix, DeviceProfile profile) {
        if (keyPrefix != null && profile != null) {
            // A key with no stored condition counts as matching; a null key or profile matches
            // nothing.
            return rules.containsKey(keyPrefix) ? SafeCollections.get(rules, keyPrefix).matches(profile) : true;
        } else {
            return false;
        }
    }

    public RemoteOptTable() {
        rules = new LinkedHashMap<>();
    }

    /**
     * Writes straight into the maps passed in; CameraOptSettings passes its own option maps, after
     * local rules have already been applied.
     */
    public void applyRemoteConfig(DeviceProfile profile,
                                  HashMap<String, Integer> intOpts, HashMap<String, String> stringOpts) {
        try {
            Iterator keyIterator = rules.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key_prefix = (String) keyIterator.next();
                if (matchesRule(key_prefix, profile)) {
                    String prefix = "[" + key_prefix + "]";
                    // An unset experiment yields the empty default and is only logged as empty
                    // json.
                    String json = RemoteConfig.instance().getExpValue(key_prefix, "");
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject configNode = new JSONObject(json);
                            Iterator<String> configIterator = configNode.keys();

                            while (configIterator.hasNext()) {
                                String key = configIterator.next();
                                if (!TextUtils.isEmpty(key) && configNode.has(key)) {
                                    // Integer.MIN_VALUE marks a value that cannot be read as an
                                    // int; optInt also converts numbers and numeric strings, so
                                    // 2.9 or "3" are stored as the ints 2 and 3.
                                    int intConfig = configNode.optInt(key, Integer.MIN_VALUE);
                                    if (intConfig != Integer.MIN_VALUE) {
                                        intOpts.put(key, intConfig);
                                        Logger2.log("CameraExpConfig", prefix + key + ": " + intConfig);
                                    } else {
                                        // Other values are kept in string form, so
                                        // {"a":1,"b":"hd","c":true} puts a=1 in intOpts and b=hd,
                                        // c=true in stringOpts; an empty string is only logged. A
                                        // value equal to Integer.MIN_VALUE also lands here, as its
                                        // decimal string.
                                        String strConfig = configNode.optString(key);
                                        if (!TextUtils.isEmpty(strConfig)) {
                                            stringOpts.put(key, strConfig);
                                            Logger2.log("CameraExpConfig", prefix + key + ": " + strConfig);
                                        } else {
                                            Logger2.log("CameraExpConfig", prefix + key + " : wrong opt");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Bad JSON stops only this key's remaining fields, and fields already
                            // written stay in the maps; the loop moves on to the next experiment
                            // key.
                            Logger2.log("CameraExpConfig", prefix + "wrong json 2" + ":" + json);
                        }
                    } else {
                        Logger2.log("CameraExpConfig", prefix + "empty json");
                    }
                }
            }

        } catch (Exception e) {
            // Any other failure ends the whole loop and leaves in place the values from keys
            // already processed.
            Logger2.log("CameraExpConfig", "updateOptTableWithRemoteConfig error");
        }
    }

    public static class DeviceProfile {
        public String scene;
        public int level;
        public String brand;
        public String model;
        public String deviceId;

        /**
         * Brand, model and deviceId are read at construction; deviceId holds the CapabilityShell
         * version string, which is what deviceIds lists are compared against. Scene and level are
         * taken as given.
         */
        public DeviceProfile(String scene, int level) {
            this.brand = Build.BRAND;
            this.model = Build.MODEL;
            this.deviceId = CapabilityShell.getInstance().getVersion();
            this.scene = scene;
            this.level = level;
        }
    }
}
