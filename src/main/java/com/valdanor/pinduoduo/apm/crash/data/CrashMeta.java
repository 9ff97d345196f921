/*
 * Crash metadata for Gson: process name, type, app version and OS version, with note always
 * starting as "normal". The SerializedName keys fix the JSON names even if the fields are renamed.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import com.google.gson.annotations.SerializedName;

public class CrashMeta {

    @SerializedName("processName")
    public String processName;

    @SerializedName("type")
    public String type;

    @SerializedName("appVersion")
    public String appVersion;

    @SerializedName("osVersion")
    public String osVersion;

    @SerializedName("note")
    public String note;

    public CrashMeta(String processName, String type, String appVersion, String osVersion) {
        this.processName = processName;
        this.type = type;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.note = "normal";
    }

}
