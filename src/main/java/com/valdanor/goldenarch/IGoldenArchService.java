package com.valdanor.goldenarch;

import android.content.Context;

import com.valdanor.router.ModuleService;

import java.util.HashMap;

/**
 * 金刚架构服务
 */
public interface IGoldenArchService extends ModuleService {
    /**
     * Route name for this module service. Both body hooks take the HTTP headers, the body and a
     * traceId, and return the processed body as a String.
     */
    String ROUTE_MODULE_GOLDEN_ARCH_SERVICE = "route_module_golden_arch_service";

    /**
     * 初始化金刚架构
     *
     * @param context 上下文
     * @param isInMainProcess 是否是主进程
     */
    void onCreate(Context context, boolean isInMainProcess);

    /**
     * 用户登陆之后调用此方法
     *
     * @param userId 登陆用户的uid
     */
    void onUserLogin(String userId);

    /**
     * 用户登出时候调用此方法
     */
    void onUserLogout();

    /**
     * 对于外面要往内传输的数据进行处理
     *
     * @param headers httpHeaders
     * @param body 原始消息
     */
    String processReqBody(HashMap<String, String> headers, String body, long traceId);

    /**
     * 对于头内的数据进行安全处理
     *
     * @param headers httpHeaders
     * @param body 安全处理之后的消息
     */
    String processRespBody(HashMap<String, String> headers, String body, long traceId);

}
