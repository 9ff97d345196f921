/*
 * Writes plain text to the system clipboard through the application-wide clipboard service.
 * copyText wraps the string in a ClipData and passes it to setClipData, which reports through its
 * boolean result whether the write went through.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.PddActivityThread;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

public class ClipboardUtils {
	/**
	 * A null string is stored as an empty clip rather than being rejected. The logged text
	 * includes the full clipboard content.
	 */
	public static boolean copyText(String clipboardText) {
		Logger2.info("ClipboardUtil", "setClipboardData text" + clipboardText);
		ClipData data = ClipData.newPlainText("text", clipboardText == null ? "" : clipboardText);
		return setClipData(data);
	}

	/**
	 * Returns false when clipData is null, when no clipboard service is available, or when setting
	 * the clip throws. Any exception is logged rather than thrown.
	 */
	public static boolean setClipData(ClipData clipData) {
		if (clipData != null) {
			ClipboardManager clipboardManager = getClipboardManager();
			if (clipboardManager != null) {
				try {
					SensitiveApiGuard.setPrimaryClip(clipboardManager, clipData);
					return true;
				} catch (Exception e) {
					Logger2.error("DefaultPddClipboardService", "failed to call setPrimaryClip", e);
				}
			}
		}
		return false;
	}

	/**
	 * Uses the application rather than an activity, so the result does not depend on any screen
	 * being alive.
	 */
	public static ClipboardManager getClipboardManager() {
		return (ClipboardManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.CLIPBOARD_SERVICE);
	}
}
