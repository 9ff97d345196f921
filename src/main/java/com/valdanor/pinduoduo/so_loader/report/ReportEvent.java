/*
 * A mutable, chainable holder for one report: library name, numeric result type, string/long/error
 * key-value maps, a timestamp and a dynamic flag. stringParams is created in the constructor,
 * while longParams and errorParams are created on first put. Their getters can therefore return
 * null. Every setter and put returns this so calls can be chained.
 */
package com.valdanor.pinduoduo.so_loader.report;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class ReportEvent {

    private String soName;
    private int resultType;

    private HashMap<String, String> stringParams;

    private HashMap<String, Long> longParams;

    private HashMap<String, String> errorParams;

    private long elapsedTime;

    private boolean isDynamic;

    public ReportEvent(String soName, int resultType) {
        this.stringParams = new HashMap<>();
        this.soName = soName;
        this.resultType = resultType;
    }

    public String getSoName() {
        return soName;
    }

    public int getResultType() {
        return resultType;
    }

    /**
     * stringParams is never null because the constructor creates it, so putString needs no lazy
     * creation.
     */
    public ReportEvent putString(String key, String value) {
        SafeCollections.put(stringParams, key, value);
        return this;
    }

    /**
     * Creates longParams on first use. The long value is boxed when it is stored.
     */
    public ReportEvent putLong(String key, long value) {
        if (longParams == null) {
            longParams = new HashMap<>();
        }
        SafeCollections.put(longParams, key, value);

        return this;
    }

    public ReportEvent putError(String key, String value) {
        if (errorParams == null) {
            errorParams = new HashMap<>();
        }
        SafeCollections.put(errorParams, key, value);
        return this;
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller change the event.
     */
    public HashMap<String, String> getStringParams() {
        return stringParams;
    }


    public HashMap<String, Long> getLongParams() {
        return longParams;
    }


    public HashMap<String, String> getErrorParams() {
        return errorParams;
    }

    /**
     * A null argument is ignored and keeps any existing map. A non-null map replaces the field
     * with that same object, discarding earlier putError entries.
     */
    public ReportEvent setErrorParams(HashMap<String, String> errorParams) {
        if (errorParams != null) {
            this.errorParams = errorParams;
        }
        return this;
    }

    public ReportEvent setDynamic(boolean dynamic) {
        isDynamic = dynamic;
        return this;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public ReportEvent setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }
}
