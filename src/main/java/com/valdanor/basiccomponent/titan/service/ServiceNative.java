/*
 * An Android Service whose binder is the ServiceStub built by the TitanNative singleton. onCreate
 * tries to start the native layer once. On failure it keeps stub null and schedules an error
 * report 10 seconds later on the Network thread pool. onBind, when stub is still null and an A/B
 * flag is on, retries creation on each such bind and reports the result. It returns stub either
 * way, which may still be null.
 */
package com.valdanor.basiccomponent.titan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class ServiceNative extends Service {
    private static final String AB_TITAN_NATIVE_CREATE_RETRY_ENABLE = "ab_titan_native_create_retry_enable_6270";
    private static final String TAG = "Titan.ServiceNative";
    /**
     * Module id for this service's error reports. The shown codes are 1 for a failed create in
     * onCreate, 2 for a failed retry in onBind and 3 for a successful retry.
     */
    private static final int TITAN_SERVICE_ERROR_MODULE = 100222;
    private ServiceStub stub;

    @Override
    public void onCreate() {
        long onCreateTime = System.currentTimeMillis();
        super.onCreate();
        // create returns true right away if the singleton is already set up, so a recreated
        // service reuses the existing stub.
        if (TitanNative.getInstance().create(getApplicationContext())) {
            this.stub = TitanNative.getInstance().getStub();
        } else {
            Logger2.warn(TAG, "TitanNative onCreate error");
            ThreadPool.getInstance().delayTask(ThreadBiz.Network, "ServiceNative#onCreateReport", new Runnable() {
                @Override
                public void run() {
                    Logger2.warn(ServiceNative.TAG, "TitanNative onCreate error delay report");
                    ErrorReportParams errorReportParams = new ErrorReportParams.Builder().setModule(ServiceNative.TITAN_SERVICE_ERROR_MODULE).setErrorCode(1).build();
                    EventTracker.getInstance().reportError(errorReportParams);
                }
            }, 10000L);
        }
        Logger2.info(TAG, "titan service created, cost:%d", Long.valueOf(System.currentTimeMillis() - onCreateTime));
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "titan service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        long onBindTime = System.currentTimeMillis();
        Logger2.info(TAG, "titan service onBind, stub:%s", this.stub);
        // The flag defaults to false, so with no remote setting there is no retry and a null stub
        // is returned as is.
        if (this.stub == null && AbTestManager.getAbTest().isFlowControl(AB_TITAN_NATIVE_CREATE_RETRY_ENABLE, false)) {
            if (TitanNative.getInstance().create(getApplicationContext())) {
                this.stub = TitanNative.getInstance().getStub();
            } else {
                Logger2.warn(TAG, "TitanNative onCreate retry error");
            }
            // The report is sent after every retry, successful or not, and the code tells the two
            // cases apart.
            ErrorReportParams errorReportParams = new ErrorReportParams.Builder().setModule(TITAN_SERVICE_ERROR_MODULE).setErrorCode(this.stub == null ? 2 : 3).build();
            EventTracker.getInstance().reportError(errorReportParams);
            Logger2.info(TAG, "titan service create retry, cost:%d, stub:%s", Long.valueOf(System.currentTimeMillis() - onBindTime), this.stub);
        }
        // A null return here means the binding client gets no binder.
        return this.stub;
    }
}
