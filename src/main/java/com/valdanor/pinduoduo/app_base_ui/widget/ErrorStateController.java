package com.valdanor.pinduoduo.app_base_ui.widget;

/**
 * The state an ErrorStateView is in, as the view hands it out through getState.
 */
public interface ErrorStateController {
}
