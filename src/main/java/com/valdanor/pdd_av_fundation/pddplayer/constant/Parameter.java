/*
 * Wraps an ICoreParameter and forwards every typed get and set to it under the same key. The types
 * covered are boolean, 32-bit int, 64-bit long, float, String and Object. Each setter returns this
 * same Parameter, so calls chain, as in new Parameter().setBoolean(k, true).setInt32(k2, 5).
 */
package com.valdanor.pdd_av_fundation.pddplayer.constant;

import com.media.tronplayer.property.CoreParameter;
import com.media.tronplayer.property.ICoreParameter;

public class Parameter implements IParameter {
    private static final String TAG = "player/Parameter";
    /**
     * The only store of values: nothing is copied or cached here, so a core object handed to the
     * second constructor sees every write made through this wrapper.
     */
    private ICoreParameter mCoreParameter;

    public Parameter() {
        this.mCoreParameter = new CoreParameter();
    }

    public Parameter(ICoreParameter coreParameter) {
        this.mCoreParameter = coreParameter;
    }

    @Override
    public Parameter setBoolean(String key, boolean value) {
        mCoreParameter.setBoolean(key, value);
        // Returning this rather than a new object keeps a chain of setters working on one
        // instance.
        return this;
    }

    @Override
    public boolean getBoolean(String key) {
        return mCoreParameter.getBoolean(key);
    }

    @Override
    public Parameter setInt32(String key, int value) {
        mCoreParameter.setInt32(key, value);
        return this;
    }

    @Override
    public int getInt32(String key) {
        return mCoreParameter.getInt32(key);
    }

    @Override
    public Parameter setInt64(String key, long value) {
        mCoreParameter.setInt64(key, value);
        return this;
    }

    @Override
    public long getInt64(String key) {
        return mCoreParameter.getInt64(key);
    }

    @Override
    public Parameter setFloat(String key, float value) {
        mCoreParameter.setFloat(key, value);
        return this;
    }

    @Override
    public float getFloat(String key) {
        return mCoreParameter.getFloat(key);
    }

    @Override
    public Parameter setString(String key, String str) {
        mCoreParameter.setString(key, str);
        return this;
    }

    @Override
    public String getString(String key) {
        return mCoreParameter.getString(key);
    }

    @Override
    public Parameter setObject(String key, Object obj) {
        mCoreParameter.setObject(key, obj);
        return this;
    }

    @Override
    public Object getObject(String key) {
        return mCoreParameter.getObject(key);
    }
}
