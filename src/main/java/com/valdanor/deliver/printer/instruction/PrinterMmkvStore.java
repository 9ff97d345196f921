/*
 * Gives lazily created, process-wide access to a key-value store named printerMmkvModule and reads
 * string notes from it. getInstance builds the single instance on its first call, and the
 * constructor opens the store. getSavedValue maps each key to its note key before reading.
 */
package com.valdanor.deliver.printer.instruction;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.kv.KeyValue;
import com.valdanor.core.kv.KeyValueProvider;

public class PrinterMmkvStore {
    public static PatchInvoker patchRedirect;
    private static PrinterMmkvStore instance;
    private KeyValue.Store store;

    private PrinterMmkvStore() {
        if (PatchProxy.proxy(this, patchRedirect, false, 1930).intercepted)
            return;
        this.store = KeyValueProvider.getInstance().getStore("printerMmkvModule", false);
    }

    public static PrinterMmkvStore getInstance() {
        PatchResult result = PatchProxy.proxy(null, patchRedirect, true, 1931);
        if (result.intercepted) {
            return (PrinterMmkvStore) result.result;
        } else {
            // Created on the first call; later calls return the same object.
            if (instance == null) {
                instance = new PrinterMmkvStore();
            }
            return instance;
        }
    }

    public String getSavedValue(String key) {
        PatchResult result = PatchProxy.proxy(new Object[]{key}, this, patchRedirect, false, 1934);
        if (result.intercepted) {
            return (java.lang.String) result.result;
        } else {
            // A missing entry gives the default empty string.
            return this.store.getString(this.toNoteKey(key), "");
        }
    }

    private String toNoteKey(String key) {
        PatchResult result = PatchProxy.proxy(new Object[] {key}, this, patchRedirect, false, 1951);
        if (result.intercepted) {
            return (String) result.result;
        } else {
            // Example: key "P1" is read from "P1_note_name".
            return key + "_note_name";
        }
    }

}
