/*
 * Serializable bean that Gson fills from front_show, front_style, back_show, back_style and
 * box_show keys, holding whether to show the foreground notice, the background notice and the
 * message box, and the style of the first two. Callers check a show flag, then compare its style
 * int against the constants.
 */
package com.valdanor.pinduoduo.push.refactor.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Keys missing from the JSON leave their field at false or 0, and 0 matches none of the style
 * constants; the constants are static, so neither Gson nor Java serialization writes them.
 */
public class PushShowControl implements Serializable {
    /**
     * 前台通知栏
     */
    @SerializedName("front_show")
    private boolean showForeground;

    /**
     * 前台通知栏样式
     */
    @SerializedName("front_style")
    private int frontStyle;

    /**
     * 后台通知栏
     */
    @SerializedName("back_show")
    private boolean showBackground;

    /**
     * 后台通知栏样式
     */
    @SerializedName("back_style")
    private int backStyle;

    /**
     * 全局消息盒子
     */
    @SerializedName("box_show")
    private boolean showBox;

    /**
     * 全局消息，通知
     */
    public static final transient int FRONT_STYLE_GLOBAL_NOTICE = 1;

    /**
     * 悬浮，消息，聊天界面累计消息
     */
    public static final transient int BACK_STYLE_NOTICE = 1;

    /**
     * 悬浮窗，消息推送
     */
    public static final transient int BACK_STYLE_FLOAT_WINDOW = 2;

    /**
     * 悬浮条，消息推送
     */
    public static final transient int BACK_STYLE_FLOAT_NOTICE = 3;


    public boolean isShowForeground() {
        return showForeground;
    }

    public int getFrontStyle() {
        return frontStyle;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    /**
     * Compare only against the BACK_STYLE constants: FRONT_STYLE_GLOBAL_NOTICE and
     * BACK_STYLE_NOTICE are both 1, so a style value means something only alongside the field it
     * came from.
     */
    public int getBackStyle() {
        return backStyle;
    }

    public boolean isShowBox() {
        return showBox;
    }

    public void setShowForeground(boolean showForeground) {
        this.showForeground = showForeground;
    }

    public void setFrontStyle(int frontStyle) {
        this.frontStyle = frontStyle;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    public void setBackStyle(int backStyle) {
        this.backStyle = backStyle;
    }

    public void setShowBox(boolean showBox) {
        this.showBox = showBox;
    }

    /**
     * Uses the Java field names rather than the JSON keys, so the output will not match the raw
     * payload.
     */
    @Override
    public String toString() {
        return "PushShowControl{" +
                "showForeground=" + showForeground +
                ", frontStyle=" + frontStyle +
                ", showBackground=" + showBackground +
                ", backStyle=" + backStyle +
                ", showBox=" + showBox +
                '}';
    }
}
