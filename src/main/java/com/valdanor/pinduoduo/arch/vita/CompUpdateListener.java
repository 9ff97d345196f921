/*
 * Adapts repository component events into four optional hooks that subclasses override, handing
 * each hook to ThreadPool's ioTask under ThreadBiz.BS instead of running it inside the reporting
 * call. The event methods are final, so every subclass gets the same scheduling and only chooses
 * which empty hooks to fill in. Replacement events reach subclasses as rollbacks, and the
 * newDirComp flag is passed through unchanged to every hook.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public abstract class CompUpdateListener implements LocalComponentRepo.ComponentListener {
    @Override
    public final void onComponentAdded(LocalComponentInfo info,boolean newDirComp) {
        // The lambda captures info and calls its getters only when the task runs, so the id and
        // version passed on are whatever the object holds at that moment, not at the time of this
        // call.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompUpdateListener#onCompInstall",
                () -> onCompInstall(info.getCompId(), info.getCompVersion(),newDirComp));
    }

    @Override
    public final void onComponentRemoved(LocalComponentInfo info,boolean newDirComp) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompUpdateListener#onCompInstall",
                () -> onCompRemoved(info.getCompId(), info.getCompVersion(),newDirComp));
    }

    @Override
    public final void onComponentUpdated(LocalComponentInfo pre, LocalComponentInfo current,boolean newDirComp) {
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompUpdateListener#onCompInstall",
                () -> onCompUpdated(pre.getCompId(), pre.getCompVersion(), current.getCompVersion(),newDirComp));
    }

    @Override
    public final void onComponentReplaced(LocalComponentInfo pre, LocalComponentInfo current,boolean newDirComp) {
        // A replacement of one local version by another is delivered as onCompRolledBack, using
        // pre's id together with both the previous and the current version.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompUpdateListener#onCompInstall",
                () -> onCompRolledBack(pre.getCompId(), pre.getCompVersion(), current.getCompVersion(),newDirComp));
    }

    /**
     * 组件更新后回调
     *
     * @param compId         组件id
     * @param prevVersion    旧版本号
     * @param currentVersion 当前版本号
     */
    public void onCompUpdated(String compId, String prevVersion, String currentVersion,boolean newDirComp) {
    }

    /**
     * 组件版本回退时回调
     *
     * @param compId         组件id
     * @param prevVersion    旧组件版本号
     * @param currentVersion 回退之后的组件版本号
     */
    public void onCompRolledBack(String compId, String prevVersion, String currentVersion,boolean newDirComp) {
    }

    /**
     * 在新安装组件时调用
     *
     * @param compId  组件id
     * @param version 组件版本号
     */
    public void onCompInstall(String compId, String version,boolean newDirComp) {
    }

    /**
     * 在移除组件时调用
     *
     * @param compId  组件id
     * @param version 组件版本号
     */
    public void onCompRemoved(String compId, String version,boolean newDirComp) {
    }
}
