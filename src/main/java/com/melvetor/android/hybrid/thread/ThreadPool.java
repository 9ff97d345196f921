package com.melvetor.android.hybrid.thread;

import android.os.Handler;
import android.os.Looper;

public class ThreadPool {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
