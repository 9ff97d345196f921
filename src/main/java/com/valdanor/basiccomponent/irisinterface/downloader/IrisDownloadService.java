/*
 * Gives process-wide access to download operations by forwarding each call to one CallerManager,
 * which it builds lazily by reflection from a class registered with setCallerManagerClass.
 * getInstance returns the single service. The class must be registered before the first forwarding
 * call, because once a manager exists a later registration is not used. When no manager can be
 * obtained, each forwarding method logs and then returns null or false, or does nothing, instead
 * of throwing.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class IrisDownloadService {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * service to other threads.
     */
    private static volatile IrisDownloadService instance;
    private volatile CallerManager<DownloadRequest, DownloadResponse> callerManager;
    private Class<? extends CallerManager<DownloadRequest, DownloadResponse>> callerManagerClass;
    private IrisDownloadService() {
    }

    /**
     * Returns the cached manager when present. Otherwise it needs a registered class, creates the
     * manager under the service lock, and rechecks inside the lock so two threads do not both
     * create one. The class needs a no-argument constructor that newInstance can call. A failed
     * creation is logged and leaves the field null, so the next call tries again rather than
     * caching the failure.
     */
    private CallerManager<DownloadRequest, DownloadResponse> getCallerManager() {
        if (callerManager == null){
            if(callerManagerClass == null){
                Logger.e("IrisDownloadService", "callerManagerClass is null!");
                return callerManager;
            }
            synchronized (this) {
                if (callerManager == null && callerManagerClass!= null) {
                    try {
                        callerManager = callerManagerClass.newInstance();
                    } catch (Exception e) {
                        Logger.i("IrisDownloadService", "reflect manager error：" + SafeCollections.getMessage(e));
                    }
                }
            }
        }
        return callerManager;
    }
    public static IrisDownloadService getInstance() {
        if (instance == null) {
            synchronized (IrisDownloadService.class) {
                if (instance == null) {
                    instance = new IrisDownloadService();
                }
            }
        }
        return instance;
    }
    /**
     * Only affects managers not yet created. After the first successful getCallerManager, the
     * cached manager is kept even if a different class is set here.
     */
    public void setCallerManagerClass(Class<? extends CallerManager<DownloadRequest, DownloadResponse>> callerManagerClass) {
        this.callerManagerClass = callerManagerClass;
    }
    /**
     * Returns null rather than throwing when no manager is available, so callers must check the
     * result before calling start on it.
     */
    public DownloadCaller<DownloadResponse> newCaller(DownloadRequest request) {
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "newCaller failed. CallerManager is null.");
            return null;
        }
        return callerManager.createCaller(request);
    }

    public boolean resume(final String irisId, DownloadCallback<DownloadResponse> callback) {
        Logger.i("IrisDownloadService", "resume be called! irisId:" + irisId);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "callerManager is null. resume failed.");
            return false;
        }
        return callerManager.resume(irisId, callback);
    }

    public void removeInfoById(final String irisId) {
        Logger.i("IrisDownloadService", "removeInfoById be called! irisId:" + irisId);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if(callerManager!= null) {
            callerManager.remove(irisId);
        } else {
            Logger.i("IrisDownloadService", "CallerManager is null, remove failed. irisId:" + irisId);
        }
    }

    public IrisCallerInfo getIrisCallerInfo(String irisId) {
        Logger.i("IrisDownloadService", "getIrisCallerInfo be called! irisId:" + irisId);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if(callerManager == null) {
            Logger.i("IrisDownloadService", "CallerManager is null, get info failed. irisId:" + irisId);
            return null;
        }
        return callerManager.getCallerInfo(irisId);
    }

    public boolean updatePriority(String irisId, int newIrisPriority) {
        Logger.i("IrisDownloadService", "updateIrisPriority be called! irsiId:" + irisId + " newIrisPriority:" + newIrisPriority);
        CallerManager<DownloadRequest, DownloadResponse> callerManager = getCallerManager();
        if (callerManager == null) {
            Logger.i("IrisDownloadService", "CallerManager is null, updateIrisPriority failed. irisId:" + irisId + " priority:" + newIrisPriority);
            return false;
        }
        return callerManager.updatePriority(irisId, newIrisPriority);
    }

}
