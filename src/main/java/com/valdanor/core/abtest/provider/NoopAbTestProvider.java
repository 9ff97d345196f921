/*
 * Fallback provider used when no real provider can be created: every lookup returns the caller's
 * default, the tag is empty, and listener registrations are accepted but ignored. Each call to ab
 * or optional builds a new anonymous instance, which keeps no state.
 */
package com.valdanor.core.abtest.provider;

import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.ab.api.AbKeyChangeListener;
import com.valdanor.core.ab.api.AbTestApi;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.GlobalListener;
import com.valdanor.core.ab.api.OptionalAbTestApi;

public class NoopAbTestProvider implements AbTestProvider {

    @Override
    public AbTestApi ab() {
        return new AbTestApi() {
            @Override
            public boolean isFlowControl(String key, boolean defaultValue) {
                return defaultValue;
            }

            @Override
            public String getExpValue(String key, String defaultValue) {
                return defaultValue;
            }

            @Override
            public String getTag(String key) {
                // An empty string, not null, so callers can use the tag without a null check.
                return "";
            }

            // The listener is dropped and never called, even when notifyOnRegist is true.
            @Override
            public void staticRegisterExpKeyChangedListener(String key, boolean notifyOnRegist, ExpKeyChangeListener listener) {
            }

            @Override
            public void addAbChangeListener(AbChangeListener listener) {
            }

            @Override
            public boolean staticRegisterABChangeListener(String key, boolean notifyOnRegist, AbKeyChangeListener listener) {
                // Returns false so that callers checking the result can tell the listener was not
                // registered.
                return false;
            }

            @Override
            public void staticRegisterGlobalListener(GlobalListener globalListener) {

            }
        };
    }

    @Override
    public OptionalAbTestApi optional() {
        // The optional API likewise ignores the experiment name and returns the given default.
        return new OptionalAbTestApi() {
            @Override
            public String getValue(String expName, String defaultValue) {
                return defaultValue;
            }
        };
    }
}
