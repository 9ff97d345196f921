package com.valdanor.pinduoduo.arch.config.debugger;

public interface IDebuggerPrepareListener {
    void onPrepared();
}
