/*
 * Factory whose create method returns null rather than a PopupBuilder.
 */
package com.valdanor.pinduoduo.popup;

public class PopupFactory {

    public static com.valdanor.pinduoduo.popup.api.builder.PopupBuilder create() {
        return null;
    }

}
