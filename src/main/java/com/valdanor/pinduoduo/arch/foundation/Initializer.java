package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

import java.util.concurrent.Callable;

public interface Initializer {

    <T> Valuable<T> submit(Callable<T> task);

    void execute(Runnable task);
}
