/*
 * Reports whether a host Context turns off drag-to-close: a Switchable context answers with its
 * isEnabled value, and any other context gives false.
 */
package com.valdanor.pinduoduo.drag;

import android.content.Context;

import com.melvetor.android.common.interfaces.Switchable;

/**
 * Drag Context工具类，用于判断宿主是否禁止滑动关闭
 */
public class DragContextUtil {

    public static boolean isDragDisabled(Context context) {
        if (context instanceof Switchable) {
            return ((Switchable) context).isEnabled();
        }
        return false;
    }
}
