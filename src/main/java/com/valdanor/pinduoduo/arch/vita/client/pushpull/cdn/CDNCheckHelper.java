/*
 * Asks the server in one POST which candidate component packages may be downloaded from the CDN,
 * and returns the downloadable components through CDNCheckCallback. buildCheckInfos expands each
 * component into several request items (diff or full, BR or 7z, flat or not). The asynchronous
 * response is matched back to the caller's RemoteComponentInfo objects by component id and build
 * number. Rejections with CODE_MODE_5 then mark the BR diff or BR full package of a kept component
 * as deprecated. When no usable response arrives, the callback gets only the components whose
 * releaseStatus is 2.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CDNCheckResultReporter;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

import xmg.mobilebase.net.request.body.RequestBodyFactory;

public class CDNCheckHelper {
    private static final String TAG = "Vita.PullPush.CDNCheckHelper";

    /**
     * Negative codes come from this helper when there is no usable server answer. Each of those
     * paths returns the released subset of the input.
     */
    public static final int CODE_RESPONSE_ERROR = -3;
    public static final int CODE_FAILURE = -2;
    public static final int CODE_NO_URL = -1;

    /**
     * Codes from 0 up can also arrive in CDNCheckCompResult.code. Of these, only CODE_MODE_5
     * changes what is returned.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_PARTIAL = 1;
    public static final int CODE_MODE_2 = 2;
    public static final int CODE_MODE_3 = 3;
    public static final int CODE_MODE_4 = 4;
    public static final int CODE_MODE_5 = 5;
    public static final int CODE_MODE_6 = 6;
    public static final int CODE_MODE_7 = 7;

    /**
     * 构建 cdn check 请求地址
     *
     * @return 请求地址, 无法解析时为 null
     */
    private static HttpUrl buildCheckUrl() {
        // Appends the fixed gateway path to the provider host. HttpUrl.parse returns null when the
        // combined string is not a valid http or https URL.
        String host = VitaContext.getVitaProvider().providerHost() + "/api/one-gateway-client/zone/v1/component/cdn/check";
        return HttpUrl.parse(host);
    }

    /**
     * 检查组件能否从 cdn 下载
     */
    public static void checkComponents(final List<RemoteComponentInfo> list, final boolean forceOneByOneUpdate,
                                       final CDNCheckCallback callback) {
        // A null or empty list short-circuits with CODE_OK and passes back the same reference,
        // without sending a request.
        if (EmptyCheck.isEmpty(list)) {
            callback.onCallback(CODE_OK, list);
            return;
        }

        HttpUrl httpUrl = buildCheckUrl();
        if (httpUrl == null) {
            Logger2.e(TAG, "empty url");
            callback.onCallback(CODE_NO_URL, filterReleased(list));
            return;
        }


        // forceOneByOneUpdate maps to upgrade level 0, otherwise to 1. For example, force=true
        // sends every item with 0, except v64/v7a components with oldVersionAutoUpgrade, which
        // buildCheckInfos raises to 1.
        RequestBody requestBody = RequestBodyFactory.Builder.create()
                .add("components", buildCheckInfos(list, forceOneByOneUpdate ? 0 : 1))
                .build();

        // callbackOnMain(false) asks QuickCall not to deliver onResponse and onFailure on the main
        // thread. CDNCheckCallback implementations should not assume they run there.
        QuickCall
                .ofBusiness(httpUrl.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .callbackOnMain(false)
                .post(requestBody)
                .build()
                .enqueue(new QuickCall.Callback<CDNCheckResp>() {
                    @Override
                    public void onResponse(Response<CDNCheckResp> response) {
                        // An unsuccessful response and an empty body are handled the same way:
                        // CODE_RESPONSE_ERROR with the released subset.
                        if (response == null || !response.isSuccessful()) {
                            Logger2.i(TAG, "response error");
                            callback.onCallback(CODE_RESPONSE_ERROR, filterReleased(list));
                            return;
                        }

                        CDNCheckResp cdnCheckResp = response.body();
                        if (cdnCheckResp == null) {
                            Logger2.i(TAG, "empty check response");
                            callback.onCallback(CODE_RESPONSE_ERROR, filterReleased(list));
                            return;
                        }

                        // result holds the caller's own RemoteComponentInfo objects, so the flatSo
                        // and deprecation changes made below are visible to the caller.
                        List<RemoteComponentInfo> result = new ArrayList<>();

                        List<CDNCheckResp.CDNCheckCompResult> canNotDownloadList = new ArrayList<>();

                        Iterator<CDNCheckResp.CDNCheckCompResult> respIterator = SafeCollections.iterator(cdnCheckResp.objectList);
                        while (respIterator.hasNext()) {
                            CDNCheckResp.CDNCheckCompResult compResp = respIterator.next();
                            // For each allowed item, the first input component with the same id
                            // and build number is added. A component with several allowed items,
                            // such as both a diff and a full BR, is added once per item. A
                            // component with no allowed item is left out of result.
                            if (compResp.allowDownload) {
                                Iterator<RemoteComponentInfo> remoteIterator = SafeCollections.iterator(list);
                                while (remoteIterator.hasNext()) {
                                    RemoteComponentInfo remoteInfo = remoteIterator.next();
                                    if (isSameComponent(compResp, remoteInfo)) {
                                        // Only v64/v7a packages take the server's flatSo choice,
                                        // and assembleV3Info runs after that value is set.
                                        if (VitaUtils.isV64OrV7aPackage(remoteInfo.uniqueName)) {
                                            remoteInfo.flatSo = compResp.flatSo;
                                            remoteInfo.assembleV3Info();
                                        }
                                        result.add(remoteInfo);
                                        break;
                                    }
                                }

                            } else {
                                // Only CODE_MODE_5 rejections are kept for the deprecation pass.
                                // Other codes are just logged.
                                if (compResp.code == CODE_MODE_5) {
                                    canNotDownloadList.add(compResp);
                                }
                                Logger2.i(TAG, "comp : %s, buildNo : %s, is not allowed download, errorCode = %s",
                                        compResp.compId, compResp.buildNo, compResp.code);
                            }
                        }

                        // br 包不可下载时, 废弃对应组件的 br 差量包或全量包
                        Iterator<CDNCheckResp.CDNCheckCompResult> errorIterator = SafeCollections.iterator(canNotDownloadList);
                        // Runs after the matching loop so it sees the final result list. A
                        // rejection for a component that is not in result does nothing. Example:
                        // result holds comp A build 7, and a code-5 rejection for A build 7 with
                        // compressType 0 and diff true calls deprecateBrDiff on A. A stays in
                        // result.
                        while (errorIterator.hasNext()) {
                            CDNCheckResp.CDNCheckCompResult errorResp = errorIterator.next();
                            String errorCompIdName = errorResp.compId;
                            Iterator<RemoteComponentInfo> resultIterator = SafeCollections.iterator(result);
                            while (resultIterator.hasNext()) {
                                RemoteComponentInfo remoteComponentInfo = resultIterator.next();
                                if (TextUtils.equals(remoteComponentInfo.uniqueName, errorCompIdName)) {
                                    if (TextUtils.equals(remoteComponentInfo.buildNumber, errorResp.buildNo)) {
                                        // Rejected 7z items never deprecate anything here, because
                                        // only compressType 0 (TYPE_BR) is checked.
                                        if (errorResp.compressType == CDNCheckCompInfo.CompressType.TYPE_BR) {
                                            if (errorResp.diff) {
                                                remoteComponentInfo.deprecateBrDiff();
                                            } else {
                                                remoteComponentInfo.deprecateBrDFull();
                                            }
                                        }

                                    }
                                }

                            }
                        }

                        // The logged size is the size of the input list, not of result.
                        Logger2.i(TAG, "cdn check success, download info size : %s", SafeCollections.size((List) list));
                        // The reporter receives the whole parsed response, including rejected
                        // items, before the callback runs.
                        CDNCheckResultReporter.reportCDNCheckResults(cdnCheckResp, forceOneByOneUpdate);
                        callback.onCallback(CODE_OK, result);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger2.e(TAG, "onFailure, exception : ", e);
                        // Network failures also fall back to the released subset, with
                        // CODE_FAILURE.
                        callback.onCallback(CODE_FAILURE, filterReleased(list));
                    }
                });
    }

    /**
     * Returns a new list in input order, so callers can change it without touching the input.
     */
    private static List<RemoteComponentInfo> filterReleased(List<RemoteComponentInfo> list) {
        List<RemoteComponentInfo> result = new ArrayList<>();
        Iterator<RemoteComponentInfo> iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            RemoteComponentInfo info = iterator.next();
            // 2: 已发布
            if (info.releaseStatus == 2) {
                result.add(info);
            }
        }

        return result;
    }

    /**
     * Both id and build number must match. TextUtils.equals treats two nulls as equal.
     */
    private static boolean isSameComponent(CDNCheckResp.CDNCheckCompResult cdnCheckCompResult, RemoteComponentInfo remoteInfo) {
        return TextUtils.equals(remoteInfo.buildNumber, cdnCheckCompResult.buildNo) &&
                TextUtils.equals(remoteInfo.uniqueName, cdnCheckCompResult.compId);
    }

    /**
     * Null or empty input gives an empty list, and null elements are skipped. Example: a v64/v7a
     * component with supportDiff gives five items (diff BR, flat full BR, flat full 7z, full BR,
     * full 7z). An ordinary component without diff support gives two.
     */
    public static List<CDNCheckCompInfo> buildCheckInfos(final Collection<RemoteComponentInfo> remoteList, int upgradeLevel) {
        if (remoteList == null || remoteList.size() <= 0) {
            return new ArrayList<>();
        }

        List<CDNCheckCompInfo> list = new ArrayList<>();
        // upgradeLevel is reassigned inside the loop, so the caller's value is saved here first.
        final int baseLevel = upgradeLevel;
        for (RemoteComponentInfo remote : remoteList) {
            if (remote == null) {
                continue;
            }

            // upgradeLevel starts from the caller's level for each component, and only a v64/v7a
            // component with oldVersionAutoUpgrade is sent with 1.
            upgradeLevel = baseLevel;
            if (VitaUtils.isV64OrV7aPackage(remote.uniqueName) && remote.oldVersionAutoUpgrade) {
                upgradeLevel = 1;
            }

            // The diff item's flatSo follows the package type and is true only for v64/v7a.
            if (remote.supportDiff) {
                list.add(CDNCheckCompInfo.buildDiffBr(remote, upgradeLevel, VitaUtils.isV64OrV7aPackage(remote.uniqueName)));
            }

            // v64/v7a components get flat full variants on top of the non-flat ones added next.
            if (VitaUtils.isV64OrV7aPackage(remote.uniqueName)) {
                list.add(CDNCheckCompInfo.buildFullBr(remote, upgradeLevel, true));
                list.add(CDNCheckCompInfo.buildFull7z(remote, upgradeLevel, true));
            }

            list.add(CDNCheckCompInfo.buildFullBr(remote, upgradeLevel, false));
            list.add(CDNCheckCompInfo.buildFull7z(remote, upgradeLevel,false));

        }
        return list;
    }


    /**
     * code is one of the CODE_ constants. On CODE_OK, result may be the input reference itself
     * when that input was empty or null.
     */
    public interface CDNCheckCallback {
        void onCallback(int code, List<RemoteComponentInfo> result);
    }

}
