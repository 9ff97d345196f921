/*
 * Static display helpers: density from the context's resources, screen size from the window
 * manager service fetched through the guard helper, and status bar height from system resources.
 */
package com.valdanor.pinduoduo.amui.abtest;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valdanor.foundation.uikit.SensitiveApiGuard;

@SuppressWarnings("deprecation")
public class ScreenUtils
{
	private static DisplayMetrics getDisplayMetrics(Context context)
	{
		return context.getResources().getDisplayMetrics();
	}


	public static float getDensity(Context context)
	{
		DisplayMetrics metrics = getDisplayMetrics(context);
		return metrics.density;
	}

	public static int getScreenWidth(Context context)
	{
		// Uses the deprecated Display size getters, which the class-level warning suppression
		// covers. The same window service lookup is repeated on every call.
		return ((WindowManager)SensitiveApiGuard.getSystemService(context, "window")).getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {
		return ((WindowManager)SensitiveApiGuard.getSystemService(context, "window")).getDefaultDisplay().getHeight();
	}

	/**
	 * Looks up the platform dimension by name. If the name is not found, the id is 0 and
	 * getDimensionPixelSize throws Resources.NotFoundException.
	 */
	public static int getStatusBarHeight() {
		Resources r = Resources.getSystem();
		int dimenId = r.getIdentifier("status_bar_height", "dimen", "android");
		return r.getDimensionPixelSize(dimenId);
	}
}
