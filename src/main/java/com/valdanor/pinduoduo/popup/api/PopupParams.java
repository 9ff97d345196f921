/*
 * Empty parameter type passed to PopupBuilder.setParams; it declares no fields.
 */
package com.valdanor.pinduoduo.popup.api;

public class PopupParams {
}
