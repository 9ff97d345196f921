/*
 * Holds one scan screen's mutable state: the native library name and readiness, the scan source,
 * whether a result was found and the apply status. The constructor sets strings to empty and flags
 * to false.
 */
package com.valdanor.deliver.station;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;

public class ScanSession {
    public static PatchInvoker patchInfo;
    public String soName;
    public String lastResult;
    public boolean soLoaded;
    public boolean cameraActive;
    public String lastCode;
    public String applyStatus;
    public boolean resultFound;
    public String scanSource;

    public ScanSession() {
        if (PatchProxy.proxy(this, patchInfo, false, 2378).isSupported) {
            return;
        }
        this.soName = "";
        this.lastResult = "";
        this.soLoaded = false;
        this.cameraActive = false;
        this.lastCode = "";
        this.applyStatus = "";
        this.resultFound = false;
        this.scanSource = "";
    }
}
