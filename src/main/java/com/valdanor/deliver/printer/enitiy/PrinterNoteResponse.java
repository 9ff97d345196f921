/*
 * Wraps a server reply whose result carries a single tips string.
 */
package com.valdanor.deliver.printer.enitiy;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class PrinterNoteResponse extends BaseHttpEntity {
    public NoteResult result;

    public class NoteResult{
        public String tips;
    }
}
