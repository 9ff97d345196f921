package com.valdanor.pinduoduo.widget;

import com.valdanor.foundation.uikit.widgets.CountDownListener;

/**
 * CountDownListener under the name this package's CountDownTextView takes.
 */
public abstract class CountDownCallback extends CountDownListener {
}
