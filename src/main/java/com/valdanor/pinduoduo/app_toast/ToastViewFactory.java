package com.valdanor.pinduoduo.app_toast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * @description 提供 Toast 自定义视图
 */
public interface ToastViewFactory {
    /**
     * 创建 Toast 自定义视图
     *
     * @param context 应用上下文
     * @param parent  父级视图
     * @return 自定义 View
     */
    View createView(Context context, ViewGroup parent);
}
