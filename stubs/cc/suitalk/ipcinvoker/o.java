package cc.suitalk.ipcinvoker;

import android.os.Handler;
import android.os.Looper;

import cc.suitalk.ipcinvoker.annotation.Singleton;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for IPCInvoker's task builder (IPCTask), which no registry serves: target process,
 * timeout, task class, default result, data, then a(sync, callback) and a() to run it. The task
 * runs in this process, on the caller's thread when sync, else on a thread of its own. When it
 * has not answered within the timeout the callback gets the default result; it is called once.
 */
public class o<ResultType> {
    private static final Map<Class<?>, d_2> singletons = new HashMap<>();
    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private long timeoutMs;
    private Class<?> taskClass;
    private Object data;
    private ResultType defaultResult;
    private boolean sync;
    private g_2<ResultType> callback;

    public static o<Object> a(String process) {
        return new o<>();
    }

    public o<ResultType> a(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public o<ResultType> a(Class<?> taskClass) {
        this.taskClass = taskClass;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R> o<R> a(R defaultResult) {
        o<R> self = (o<R>) this;
        self.defaultResult = defaultResult;
        return self;
    }

    public o<ResultType> b(Object data) {
        this.data = data;
        return this;
    }

    public o<ResultType> a(boolean sync, g_2<ResultType> callback) {
        this.sync = sync;
        this.callback = callback;
        return this;
    }

    public void a() {
        final AtomicBoolean answered = new AtomicBoolean();
        final g_2<ResultType> once = new g_2<ResultType>() {
            @Override
            public void onCallback(ResultType result) {
                if (answered.compareAndSet(false, true) && callback != null) {
                    callback.onCallback(result);
                }
            }
        };
        if (timeoutMs > 0) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    once.onCallback(defaultResult);
                }
            }, timeoutMs);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    task().invoke(data, once);
                } catch (Exception e) {
                    once.onCallback(defaultResult);
                }
            }
        };
        if (sync) {
            run.run();
        } else {
            new Thread(run, "IPCInvoker#" + taskClass.getSimpleName()).start();
        }
    }

    private d_2 task() throws Exception {
        synchronized (singletons) {
            d_2 task = singletons.get(taskClass);
            if (task == null) {
                Constructor<?> constructor = taskClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                task = (d_2) constructor.newInstance();
                if (taskClass.isAnnotationPresent(Singleton.class)) {
                    singletons.put(taskClass, task);
                }
            }
            return task;
        }
    }
}
