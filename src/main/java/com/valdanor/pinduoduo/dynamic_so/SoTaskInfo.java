/*
 * Mutable holder for a native-library task's name, version, path and validity flag, filled through
 * setters.
 */
package com.valdanor.pinduoduo.dynamic_so;

public class SoTaskInfo {
    private String name;
    private String version;
    private String path;
    private boolean valid;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // The string getters return "" in place of null, so callers never get null from them.
        return name == null ? "" : name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path == null ? "" : path;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean getValid() {
        return valid;
    }
}
