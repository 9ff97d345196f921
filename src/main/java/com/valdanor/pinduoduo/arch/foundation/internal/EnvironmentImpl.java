/*
 * Decides whether the app runs in a test or production environment and allows an explicit
 * override. By default, debuggable builds are TEST and all others are PROD. Reads and overrides
 * share the instance lock, so current() sees the latest supplier.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.CachedSupplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

public class EnvironmentImpl implements Environment {

    private Supplier<Type> typeSupplier;


    public EnvironmentImpl(Application application) {
        this.typeSupplier = Functions.cache(() -> resolveType(application));
    }

    private static Type resolveType(Application application) {
        int flags = application.getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return Type.TEST;
        } else {
            return Type.PROD;
        }
    }

    @Override
    public synchronized Environment setEnv(Type env) {
        return setTypeSupplier(Functions.just(env));
    }


    @Override
    public boolean isProd() {
        return current().isProd();
    }

    private synchronized Environment setTypeSupplier(Supplier<Type> typeSupplier) {
        // A supplier that is already a CachedSupplier is kept as is; any other is wrapped with
        // Functions.cache first.
        if (!(typeSupplier instanceof CachedSupplier)) {
            typeSupplier = Functions.cache(typeSupplier);
        }
        this.typeSupplier = typeSupplier;
        return this;
    }

    @Override
    public synchronized Type current() {
        return typeSupplier.get();
    }
}
