/*
 * Declares an empty interface with no methods, used as a field type in ToastUtil.
 */
package com.valdanor.foundation.basekit.toast;

public interface ToastMarker {
}
