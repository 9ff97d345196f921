package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;

import java.io.File;
import java.util.List;

/**
 * Per enable(), call enable(true) before relying on any other method here.
 */
public interface IVitaDebugger {
    interface IScanListener {
        void onPrepared();
    }

    interface IClearListener {
        void onCleared(boolean success);
    }

    interface IDownloadingListener {
        void onDownloading();
    }

    interface InterceptCompChangedListener {
        void onChanged();
    }

    /**
     * 执行IVitaDebugger逻辑前，必须调用此方法，开启vita调试功能
     *
     * @param enable 开启调试功能.
     */
    void enable(boolean enable);

    /**
     * 是否允许IVitaDebugger相关功能
     *
     * 允许 - 可以进行intercept，scan等操作.
     */
    boolean isEnable();

    /**
     * 指定intercept comp所在目录.
     *
     * 配合后台{@link #setScanResult(String, IScanListener,
     * IDownloadingListener)}之后，该值非空到缓存comp主目录拉取comp；
     * 为空时，调用{@link #clear(String, IClearListener)}直接从相应生产环境拉取comp.
     *
     * @param compId           需要拦截的 comp id.
     * @param interceptedIndex IVitaDebugger锁需要拦截的 comp root dir.
     *
     * @return debugger缓存中组件目录path, 为空时，表示未拦截.
     */
    String intercept(String compId, String interceptedIndex);

    /**
     * 获取{@link IVitaDebugger} 目录file对象.
     *
     * @return 文件对象，需要检查 {@link File#exists()}.
     */
    File getDebuggerDir();

    /**
     * 后台扫描comp完成告知前端进入下载状态.
     *
     * @param compId             当前被后台扫描并请求下载的组件.
     * @param scanListener       扫描状态改变listener.
     * @param downloadingListener 下载状态改变listener.
     */
    void setScanResult(
            String compId,
            IScanListener scanListener,
            IDownloadingListener downloadingListener
    );

    /**
     * 从生产环境拉取comp代码.
     * 清除debug下comp目录文件和版本信息.
     *
     * @param compId           需要清除的 comp id.
     * @param clearListener    清除comp文件listener.
     */
    void clear(String compId, IClearListener clearListener);

    /**
     * 获取拦截的组件信息.
     */
    List<ScanCompInfo> getAllInterceptedComps();

    /**
     * 获取指定组件拦截安装时间.
     * Intercepted Component 安装完成之后记录的时间
     *
     * @param compId 指定组件id
     * @return long 未安装返回0
     */
    long getCompInstallTime(final String compId);
    /**
     * VitaManager.getComponentVersion treats a non-empty value as "this comp is intercepted". It
     * then takes getVersion over the installed version.
     */
    String getComponentDir(String compId);

    String getVersion(String compId);

    /**
     * Implementations are expected to fire the InterceptCompChangedListener instances registered
     * below.
     */
    void notifyInterceptChanged();

    void addInterceptCompChangedListener(final InterceptCompChangedListener interceptCompChangedListener);

    void removeInterceptCompChangedListener(final InterceptCompChangedListener interceptCompChangedListener);
}
