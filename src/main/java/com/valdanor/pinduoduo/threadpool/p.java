package com.valdanor.pinduoduo.threadpool;

/**
 * Short entry to the thread pool: p.b().a(biz).a(name, runnable) runs the runnable on the biz's
 * executor.
 */
public final class p {
    private static final p INSTANCE = new p();

    public static p b() {
        return INSTANCE;
    }

    public BizRunner a(ThreadBiz biz) {
        return new BizRunner(biz, ThreadPool.getInstance().obtainExecutor(biz));
    }

    public static final class BizRunner {
        private final ThreadBiz biz;
        private final PddExecutor executor;

        BizRunner(ThreadBiz biz, PddExecutor executor) {
            this.biz = biz;
            this.executor = executor;
        }

        public void a(String name, Runnable runnable) {
            executor.execute(biz, name, runnable);
        }
    }
}
