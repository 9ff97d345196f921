/*
 * Supplies the AB test API on top of RemoteConfig. ab() hands out a stateless ApolloAbTest, and
 * optional() returns a reader of experiment values. ApolloAbTest forwards flow-control checks,
 * experiment values, tag lookups and process-update checks to the RemoteConfig singleton. It wraps
 * global listeners in AbGlobalListenerAdapter before passing them on. Several tag, gray and
 * per-key listener methods return fixed null or false or do nothing. The try variants return null
 * until RemoteConfig reports that it has finished initialising.
 */
package com.valdanor.startup.core;

import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.ab.api.AbKeyChangeListener;
import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.GlobalListener;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.Map;

public class AbTestImpl implements AbTestProvider {
    private static final String TAG = "AbTestImpl";

    @Override
    public IAbTest ab() {
        return new ApolloAbTest();
    }

    @Override
    public AbOptional optional() {
        // Reads through the same RemoteConfig call as ApolloAbTest.getExpValue, so both give the
        // same value for a key.
        return new AbOptional() {
            @Override
            public String getValue(String key, String def) {
                return RemoteConfig.instance().getExpValue(key, def);
            }
        };
    }

    public static class ApolloAbTest implements IAbTest {

        @Override
        public String getTag(String expKey) {
            // Returns null for every experiment key.
            return null;
        }

        public boolean getGrayValue(String key, boolean def) {
            return false;
        }

        @Override
        public void staticRegisterExpKeyChangedListener(final String expKey, boolean checkUpdated,
                                                        final ExpKeyChangeListener listener) {

        }

        public void staticUnRegisterExpKeyChangeListener(String expKey, ExpKeyChangeListener listener) {

        }

        @Override
        public boolean staticRegisterABChangeListener(String abKey, boolean checkUpdated,
                                                      AbKeyChangeListener listener) {
            return false;
        }

        public boolean staticUnRegisterABChangeListener(String abKey, AbKeyChangeListener listener) {
            return false;
        }

        @Override
        public void staticRegisterGlobalListener(GlobalListener globalListener) {
            // Null is dropped here because the adapter forwards every callback to, and hashes and
            // compares on, the wrapped listener.
            if (null == globalListener) {
                return;
            }
            RemoteConfig.staticRegisterGlobalListener(new AbGlobalListenerAdapter(globalListener));
        }

        public void staticUnRegisterGlobalListener(GlobalListener globalListener) {
            if (null == globalListener) {
                return;
            }
            // A new adapter is built for removal; it equals the one built at registration because
            // adapter equality compares the wrapped listeners.
            RemoteConfig.staticUnRegisterGlobalListener(new AbGlobalListenerAdapter(globalListener));
        }

        public boolean isUpdatedCurrentProcess(int flag) {
            return RemoteConfig.instance().isUpdatedCurrentProcess(flag);
        }

        @Override
        public boolean isFlowControl(String key, boolean def) {
            return RemoteConfig.instance().isFlowControl(key, def);
        }

        @Override
        public String getExpValue(String key, String defValue) {
            return RemoteConfig.instance().getExpValue(key, defValue);
        }

        public String getExpTagByPageSn(String pageSn) {
            return RemoteConfig.instance().getExpTagByPageSn(pageSn);
        }

        public String getExpTagForTrack(Map<String, String> params) {
            return RemoteConfig.instance().getExpTagForTrack(params);
        }

        /**
         * Boxed Boolean so that null can mean the config SDK is not ready, apart from a real
         * false. Once init is done, the result is isFlowControl(key, def).
         */
        public Boolean tryGetAbValue(String key, boolean def) {
            if (RemoteConfig.hasFinishInit()) {
                return isFlowControl(key, def);
            }
            Logger2.d(TAG, "config sdk has not init, key is %s", key);
            return null;
        }

        /**
         * Same pattern as tryGetAbValue: null before init, otherwise getExpValue(key, def).
         */
        public String tryGetExpValue(String key, String def) {
            if (RemoteConfig.hasFinishInit()) {
                return getExpValue(key, def);
            }
            Logger2.d(TAG, "config sdk has not init, exp key is %s", key);
            return null;
        }

        @Override
        public void addAbChangeListener(AbChangeListener listener) {
        }

        public void removeAbChangeListener(AbChangeListener listener) {
        }
    }

}
