/*
 * Identifies the system ROM family and its version. It probes version system properties in a fixed
 * order and falls back to the build display and manufacturer strings. The first isRom call,
 * whatever its argument, fills romName and romVersion; later calls only compare against the cached
 * name. getName and getVersion start that probe with an empty string when nothing is cached yet.
 * Properties are read by reflection on the hidden SystemProperties class, and any failure counts
 * as an empty value.
 */
package com.valdanor.pinduoduo.oaid.rom;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.oaid.interfaces.IRomOsUtil;

import java.lang.reflect.Method;
import java.util.Locale;

public class RomOsUtilsImpl implements IRomOsUtil {

    private static final String ROM_EMUI = "EMUI";
    private static final String ROM_MIUI = "MIUI";
    private static final String ROM_VIVO = "VIVO";
    private static final String ROM_OPPO = "OPPO";
    private static final String ROM_FLYME = "FLYME";
    private static final String ROM_SMARTISAN = "SMARTISAN";
    private static final String ROM_VERSION_LABEL_EMUI = "ro.build.version.emui";
    private static final String ROM_VERSION_LABEL_MIUI = "ro.miui.ui.version.name";
    private static final String ROM_VERSION_LABEL_OPPO = "ro.build.version.opporom";
    private static final String ROM_VERSION_LABEL_OPLUS = "ro.build.version.oplusrom";
    private static final String ROM_VERSION_LABEL_VIVO = "ro.vivo.os.version";
    private static final String ROM_VERSION_LABEL_SMARTISAN = "ro.smartisan.version";

    /**
     * Detection results, set together by the first isRom probe and never reset, so each instance
     * detects only once.
     */
    private String romName;
    private String romVersion;

    @Override
    public boolean isEmui() {
        return isRom(ROM_EMUI);
    }

    @Override
    public boolean isMiui() {
        // Unlike the other checks, this reads its property on every call and ignores the cached
        // name, so it can be true even when another family was detected first.
        return !TextUtils.isEmpty(getSystemProperty(ROM_VERSION_LABEL_MIUI, ""));
    }

    @Override
    public boolean isVivo() {
        // Also accepts one alternate manufacturer name that the uppercase fallback branch can
        // store.
        return isRom(ROM_VIVO) || isRom("BBK");
    }

    @Override
    public boolean isOppo() {
        // Also accepts one alternate manufacturer name from the fallback branch.
        return isRom(ROM_OPPO) || isRom("REALME");
    }

    @Override
    public boolean isFlyme() {
        // Falls back to hasSmartBar when the cached name is not ROM_FLYME.
        return isRom(ROM_FLYME) || hasSmartBar();
    }

    @Override
    public String getName() {
        if (this.romName == null) {
            // Called only to fill the cache; its boolean result is ignored.
            isRom("");
        }
        return this.romName;
    }

    @Override
    public String getVersion() {
        if (this.romVersion == null) {
            isRom("");
        }
        return this.romVersion;
    }

    public boolean isRom(String rom) {
        // Once any probe has run, the answer is just a comparison with the stored name, and no
        // properties are read again.
        if (romName != null) {
            return SafeCollections.equals(romName, rom);
        }
        String prop;
        // Probe order settles conflicts, since the first non-empty property wins. For example, if
        // only ROM_VERSION_LABEL_EMUI is set to v, the first three reads return empty and the
        // fourth returns v, so romName becomes ROM_EMUI, romVersion becomes v, and isRom(ROM_EMUI)
        // returns true.
        prop = getSystemProperty(ROM_VERSION_LABEL_OPPO, "");
        boolean succ = false;
        if (!TextUtils.isEmpty(prop)) {
            succ = TextUtils.equals(ROM_OPPO, rom);
            romName = ROM_OPPO;
            romVersion = prop;
        } else {
            // ROM_VERSION_LABEL_OPPO and ROM_VERSION_LABEL_OPLUS both map to the same ROM_OPPO
            // name.
            prop = getSystemProperty(ROM_VERSION_LABEL_OPLUS, "");
            if (!TextUtils.isEmpty(prop)) {
                succ = TextUtils.equals(ROM_OPPO, rom);
                romName = ROM_OPPO;
                romVersion = prop;
            } else {
                prop = getSystemProperty(ROM_VERSION_LABEL_VIVO, "");
                if (!TextUtils.isEmpty(prop)) {
                    succ = TextUtils.equals(ROM_VIVO, rom);
                    romName = ROM_VIVO;
                    romVersion = prop;
                } else {
                    prop = getSystemProperty(ROM_VERSION_LABEL_EMUI, "");
                    if (!TextUtils.isEmpty(prop)) {
                        succ = TextUtils.equals(ROM_EMUI, rom);
                        romName = ROM_EMUI;
                        romVersion = prop;
                    } else {
                        prop = getSystemProperty(ROM_VERSION_LABEL_MIUI, "");
                        if (!TextUtils.isEmpty(prop)) {
                            succ = TextUtils.equals(ROM_MIUI, rom);
                            romName = ROM_MIUI;
                            romVersion = prop;
                        } else {
                            prop = getSystemProperty(ROM_VERSION_LABEL_SMARTISAN, "");
                            if (!TextUtils.isEmpty(prop)) {
                                succ = TextUtils.equals(ROM_SMARTISAN, rom);
                                romName = ROM_SMARTISAN;
                                romVersion = prop;
                            } else {
                                // When no known property is set, a display string containing
                                // ROM_FLYME selects that name; otherwise the uppercase
                                // manufacturer is stored, so romName can hold values outside the
                                // constants.
                                if (Build.DISPLAY != null && Build.DISPLAY.toUpperCase().contains(ROM_FLYME)) {
                                    romName = ROM_FLYME;
                                } else {
                                    // Locale.ROOT keeps the uppercase form independent of the
                                    // device locale.
                                    final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
                                    romName = manufacturer;
                                }
                                // Both fallback branches use Build.DISPLAY as the version. If it
                                // is null, getVersion keeps returning null, because the cached
                                // name stops a second probe.
                                romVersion = Build.DISPLAY;
                                succ = TextUtils.equals(romName, rom);
                            }
                        }
                    }
                }
            }
        }
        return succ;
    }

    /**
     * Looks up the hidden get(String) method by reflection on every call. An empty result or any
     * exception yields defaultVal, and every caller here passes an empty string for it.
     */
    private String getSystemProperty(String propName, String defaultVal) {
        try {
            final Class<?> cls = Class.forName("android.os.SystemProperties");
            final Method get = cls.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            final String value = (String) get.invoke(null, propName);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (final Exception ex) {
            Log.d("RomOsUtilsImpl", "Unable to read system properties");
        }

        return defaultVal;
    }

    /**
     * getMethod throws when Build has no public hasSmartBar method, so the catch branch supplies
     * the manufacturer check; when the method exists, the result is true.
     */
    private boolean hasSmartBar() {
        final boolean isMeizu = isMeizu();
        try {
            // 方法1
            final Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                return true;
            } else {
                // 方法2
                return isMeizu;
            }
        } catch (final Exception e) {
            return isMeizu();
        }
    }

    private boolean isMeizu() {
        // Case-insensitive comparison of Build.MANUFACTURER with a fixed name.
        return SafeCollections.equalsIgnoreCase("meizu", Build.MANUFACTURER);
    }
}
