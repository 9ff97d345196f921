/*
 * Lets a typed mapper that produces a collection be passed wherever the raw Function is expected,
 * using an unchecked cast in apply.
 */
package com.valdanor.foundation.basekit.functional;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import java.util.Collection;

@FunctionalInterface
public interface CollectionMapper<T, R> extends Function {
    Collection<R> map(T from);

    @Override
    default Object apply(Object from) {
        return map((T) from);
    }

}
