/*
 * A fluent holder for two optional integers that the upgrade dialog reads. The initial value, -1,
 * means "unset" and leaves the dialog's default.
 */
package com.valdanor.app_upgrade;

/**
 * 用于设置弹窗的样式
 */
public class DialogStyle {
    private int width = -1;
    private int height = -1;

    public DialogStyle setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public DialogStyle setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getHeight() {
        return height;
    }
}
