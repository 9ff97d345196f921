/*
 * Maps style names to the ProgressView classes that ProgressController instantiates.
 */
package com.valdanor.foundation.uikit.widgets.progress;

public enum ProgressStyle {

    /**
     * 半透明背景+loading
     */
    TRANSPARENT("transparent", DefaultProgressView.class),

    /**
     * 黑底+loading
     */
    BLACK("black", BlackProgressView.class),
    MESSAGE_OVERLAP("message_overlap", OverlapMessageProgressView.class),
    MESSAGE("message", MessageProgressView.class);
    /**
     * Key matched by fromValue; the TRANSPARENT name is also the default in
     * ProgressController.show.
     */
    public final String styleName;

    public final Class<? extends ProgressView> viewClass;

    ProgressStyle(String name, Class<? extends ProgressView> clazz) {
        this.styleName = name;
        this.viewClass = clazz;
    }

    /**
     * Returns the first style whose styleName equals name, and TRANSPARENT when none does.
     * Example: "black" gives BLACK, "grey" gives TRANSPARENT.
     */
    public static ProgressStyle fromValue(String name) {
        ProgressStyle fallback = TRANSPARENT;
        ProgressStyle[] array = values();
        for (ProgressStyle ps : array) {
            if (com.valdanor.pinduoduo.aop_defensor.SafeCollections.equals(ps.styleName, name)) {
                fallback = ps;
                break;
            }
        }
        return fallback;
    }

}
