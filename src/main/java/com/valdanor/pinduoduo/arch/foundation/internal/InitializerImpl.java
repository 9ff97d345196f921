/*
 * Implements Initializer by passing submitted callables to Valuable.call and scheduling plain
 * runnables on the io scheduler from Schedulers.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import com.valdanor.pinduoduo.arch.foundation.Initializer;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

import java.util.concurrent.Callable;

public class InitializerImpl implements Initializer {

    @Override
    public <T> Valuable<T> submit(Callable<T> task) {
        return Valuable.call(task);
    }

    @Override
    public void execute(Runnable task) {
        Schedulers.io().schedule(task);
    }

}
