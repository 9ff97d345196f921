package com.valdanor.pinduoduo.db_base;

import android.content.Context;

import com.valdanor.router.ModuleService;

/*** 数据库服务接口 */
public interface IDAOService extends ModuleService {

    /**
     * Route path string for this service. Implementations and callers must use the same value, or
     * lookups by the old string stop matching.
     */
    String ROUTE_PATH = "pdd_room_db_service";

    /***
     * 打开数据库catch开关
     * @param debug true打开
     */
    void setDebugCatch(boolean debug);

    /***
     * 初始化服务
     */
    void init(Context context);

    /***
     * 获取数据服务类
     * @param cls 要获取的
     * @param <T>
     * @return 数据服务类
     */
    <T> T getDAO(Class<T> cls);

    /***
     * 创建数据服务类
     * @param cls 要创建的类
     * @param name 数据库名称
     * @return 数据服务类
     */
    <T> T getDAO(Class<T> cls, String name);

    <T> T getDAO(Class<T> cls, String name, boolean clearDatabase, boolean sureRemove);
}
