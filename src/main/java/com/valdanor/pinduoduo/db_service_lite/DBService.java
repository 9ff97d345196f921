package com.valdanor.pinduoduo.db_service_lite;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.db_base.IDAOService;
import com.valdanor.pinduoduo.db_server.DAOManager;

public class DBService implements IDAOService {
    private final static String TAG = "lite_DBService";

    /***
     * 打开数据库catch开关
     *
     * @param debug true打开
     */
    @Override
    public void setDebugCatch(boolean debug) {
        DAOManager.getInstance().setDebugCatch(debug);
    }

    /***
     * 初始化服务
     */
    @Override
    public void init(Context context) {

    }

    /***
     * 获取数据服务类
     *
     * @param cls 要获取的
     * @return 数据服务类
     */
    @Override
    public <T> T getDAO(Class<T> cls) {
        return getDAO(cls, "");
    }

    /***
     * 创建数据服务类
     *
     * @param cls  要创建的类
     * @param name 数据库名称
     * @return 数据服务类
     */
    @Override
    public <T> T getDAO(Class<T> cls, String name) {
        // Both flags default to false.
        return getDAO(cls, name, false, false);
    }

    /***
     * 创建数据服务类
     *
     * @param cls           要创建的类
     * @param name          数据库名称
     * @param clearDatabase 是否清空数据库
     * @param sureRemove    是否确认删除该库
     * @return 数据服务类
     */
    @Override
    public <T> T getDAO(Class<T> cls, String name, boolean clearDatabase, boolean sureRemove) {
        // A null class is logged at debug level and returns null, so callers of every overload
        // must check the result for null.
        if (cls == null) {
            Logger.d(TAG, "class is null");
            return null;
        } else if (name == null) {
            // A null name becomes the empty name, the same value the one-argument overload passes.
            name = "";
        }
        return DAOManager.getInstance().getDAO(cls, name, clearDatabase, sureRemove);
    }
}
