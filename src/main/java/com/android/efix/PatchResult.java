package com.android.efix;

/**
 * handled is true only when a patch invoker ran. Otherwise callers get PatchProxy.NO_RESULT, whose
 * handled stays false. Instrumented code reads handled under several names (and a / b through the
 * short type i); all of them are set together here.
 */
public class PatchResult extends i {

    public Object result;
    public boolean handled;
    public boolean isSupported;
    public boolean intercepted;
    public boolean accepted;
    public boolean isConsumed;

    PatchResult(boolean handled, Object result) {
        this.handled = isSupported = intercepted = accepted = isConsumed = a = handled;
        this.result = b = result;
    }
}
