/*
 * Empty interface returned by PopupBuilder.attachTo; it declares no members.
 */
package com.valdanor.pinduoduo.popup.api;

public interface PopupHost {
}
