package com.android.efix;

/**
 * Short name of PatchResult in some instrumented code: a is handled, b is result.
 */
public class i {
    public boolean a;
    public Object b;
}
