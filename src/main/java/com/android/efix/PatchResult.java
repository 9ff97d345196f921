package com.android.efix;

/**
 * handled is true only when a patch invoker ran. Otherwise callers get PatchProxy.NO_RESULT, whose
 * handled stays false.
 */
public class PatchResult {

    public Object result;
    public boolean handled;
}
