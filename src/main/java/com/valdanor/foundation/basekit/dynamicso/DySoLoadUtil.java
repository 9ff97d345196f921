/*
 * Starts the download of dynamic native libraries and wraps the caller's callback so that each
 * result is reported. Behind a switch, the wrapper also loads a library once it is ready.
 * checkAndFetchSo picks the thread, fetchSoList hands the wrapping callback to DynamicSOTask, and
 * isSoLoaded checks whether PddSoLoader knows a loaded path for a name.
 */
package com.valdanor.foundation.basekit.dynamicso;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.functional.Safe;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoErrorCode;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.List;

public class DySoLoadUtil {

    public static void checkAndFetchSo(List<String> soList, DynamicSOTask.SoFetchCallback callback) {
        PLog.i("DySoLoadUtil", "checkAndFetchSo soList: " + soList);
        // The switch defaults to true, so the fetch runs on the Tool thread pool; when the switch
        // is off, the fetch runs on the caller's thread.
        if (AbTestManager.getBoolean("ab_check_and_fetch_so_in_workth_14800", true)) {
            ThreadPool.getInstance().computeTask(ThreadBiz.Tool, "", new Runnable() {
                @Override
                public void run() {
                    fetchSoList(soList, callback);
                }
            });
        } else {
            fetchSoList(soList, callback);
        }
    }

    private static void fetchSoList(List<String> soList, DynamicSOTask.SoFetchCallback callback) {
        DynamicSOTask.checkAndFetchSo(soList, new DynamicSOTask.SoFetchCallback() {
            @Override
            public void onSoReady(String name) {
                // The caller hears first, so it learns a library is ready before the success
                // report and the optional load below run.
                Safe.ifPresent(callback, cb -> cb.onSoReady(name));

                PLog.i("DynamicSOTask", "onReady:" + name);
                DySoReportUtil.reportFetchSuccess(name);

                // 写一个开关，控制是否开启自行加载 SO
                if (AbTestManager.getBoolean("ab_apply_cs_so_load_14800", false)) {
                    try {
                        PddSoLoader.loadLibrary(PddActivityThread.getApplication(), name);
                    } catch (Throwable tr) {
                        PLog.e("DySoLoadUtil", "onReadyError:" + name, tr);
                        DySoReportUtil.reportApplyFailure(name, SafeCollections.getMessage(tr), 10);
                    }
                }
            }

            @Override
            public void onSoFail(String name, String reason) {
                // Only forwarded here; failures are reported in onSoFailWithCode.
                Safe.ifPresent(callback, cb -> cb.onSoFail(name, reason));
            }

            @Override
            public void onSoFailWithCode(String name, String errorMessage, DynamicSoErrorCode code) {
                // Runs the interface's default handling before reporting; a null code skips both
                // the report and the log.
                DynamicSOTask.SoFetchCallback.super.onSoFailWithCode(name, errorMessage, code);
                if (code != null) {
                    DySoReportUtil.reportFetchFailure(name, errorMessage, code.getCode(), code.getMessage());
                    PLog.i("DySoLoadUtil",
                            "onFailed:name=%s,msg=%s,dySOErrorCode=%d,dySoErrorMsg=%s",
                            name,
                            errorMessage,
                            code.getCode(),
                            code.getMessage()
                    );
                }
            }
        });
    }

    /**
     * 判断SO文件是否成功加载
     * @param soName：so库名称
     * 如：jsapi_rn85110.so的soName为：jsapi_rn85110
     * @return true, 表示加载成功
     */
    public static boolean isSoLoaded(String soName) {
        // True when PddSoLoader returns a non-empty loaded path; null or empty means not loaded.
        return !TextUtils.isEmpty(PddSoLoader.getLoadedPath(soName));
    }
}
