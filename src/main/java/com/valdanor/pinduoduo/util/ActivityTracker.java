/*
 * Keeps an ordered list of soft references to activities, appending one on each create callback
 * and removing it on destroy, and forwards every lifecycle callback to an optional delegate. A
 * lazily built singleton holds the list, a created-activity count that only grows, and a started
 * counter that rises on start and falls on stop. Listener notifications fire after the list
 * changes, so the counts they receive already include the new activity or exclude the removed one.
 * Readers work on a copy of the list, so its last element is the most recently created activity
 * still tracked.
 */
package com.valdanor.pinduoduo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.activity_lifecycle.ActivityCallbackBase;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker extends ActivityCallbackBase {
	private static volatile ActivityTracker instance;
	/**
	 * Built lazily by getActivityRefs as a CopyOnWriteArrayList, so lifecycle callbacks and
	 * readers on other threads can iterate it without holding a lock.
	 */
	private volatile List<SoftReference<Activity>> activities;
	private ActivityTrackerListener activityListener;
	private int createdCount = 0;
	private int startedCount = 0;

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

	/**
	 * Null and finishing activities count as dead everywhere. The destroyed check runs only on API
	 * 17 and later, where isDestroyed exists, so on older releases only the finishing flag is
	 * tested.
	 */
	public static boolean isActivityDead(Activity activity) {
		return activity == null || (activity.isFinishing()
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
	}

	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
	 * built instance.
	 */
	public static ActivityTracker getInstance() {
		if (instance == null) {
			synchronized (ActivityTracker.class) {
				if (instance == null) {
					instance = new ActivityTracker();
				}
			}
		}
		return instance;
	}

	@Override
	public String getName() {
		return "ActivityManager";
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The logged count is the value from before this activity, because createdCount is
		// incremented only after trackActivity.
		Logger.info("ActivityTracker", "activity " + activity.getClass().getName() + " getLaunchedActivityCount: "
				+ getCreatedCount());
		trackActivity(activity);
		createdCount++;
		if (activityListener != null) {
			activityListener.onActivityCountChanged(getActivityCount(), getCreatedCount());
			activityListener.onActivityTracked(activity, getActivityCount(), getCreatedCount());
		}

		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;

		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityStarted(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityStopped(activity);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The activity is removed before the listener calls, so getActivityCount already excludes
		// it. createdCount is never lowered, so launchedActivityCount keeps counting destroyed
		// activities too.
		removeActivity(activity);
		if (activityListener != null) {
			activityListener.onActivityCountChanged(getActivityCount(), getCreatedCount());
			activityListener.onActivityRemoved(activity, getActivityCount(), getCreatedCount());
		}

		if (lifecycleCallbacks != null) {
			lifecycleCallbacks.onActivityDestroyed(activity);
		}
	}

	private void trackActivity(Activity activity) {
		getActivityRefs().add(new SoftReference<>(activity));
	}

	private void removeActivity(Activity activity) {
		// Iterate over a snapshot so removal does not disturb the walk
		Iterator<SoftReference<Activity>> iterator = SafeCollections.iterator(copyActivityRefs());
		while (iterator.hasNext()) {
			SoftReference<Activity> ref = iterator.next();
			// Matching is by identity, and only the first match is removed. A reference whose
			// activity has been cleared returns null, so it never matches a live activity and
			// stays in the list.
			if (ref.get() == activity) {
				getActivityRefs().remove(ref);
				break;
			}
		}
	}

	public Activity getTopActivity() {
		List<SoftReference<Activity>> refs = copyActivityRefs();
		int size = SafeCollections.size(refs);
		if (size == 0) {
			return null;
		}
		// A cleared soft reference yields null here even though size is nonzero. With refs [A, B,
		// C], size is 3 and index 2 returns C.
		return SafeCollections.get(refs, size - 1).get();
	}

	public Activity getPreviousActivity() {
		List<SoftReference<Activity>> refs = copyActivityRefs();
		int size = SafeCollections.size(refs);
		if (size < 2) {
			return null;
		}
		// With refs [A, B, C], index 3 - 2 = 1 returns B. With fewer than two refs the result is
		// null.
		return SafeCollections.get(refs, size - 2).get();
	}

	public int getActivityCount() {
		return SafeCollections.size(getActivityRefs());
	}

	public List<SoftReference<Activity>> getActivityRefs() {
		if (activities == null) {
			// Locks on the class, the same monitor that getInstance uses.
			synchronized (ActivityTracker.class) {
				if (activities == null) {
					activities = new CopyOnWriteArrayList<>();
				}
			}
		}
		return activities;
	}

	/**
	 * Readers index into this copy, so a concurrent add or remove cannot shift the size they just
	 * read.
	 */
	private List<SoftReference<Activity>> copyActivityRefs() {
		return new CopyOnWriteArrayList<>(getActivityRefs());
	}

	public int getCreatedCount() {
		return createdCount;
	}

	/**
	 * The two counts passed are the number of tracked references and createdCount. Only
	 * onActivityCountChanged must be implemented; the other two methods default to doing nothing.
	 */
	public interface ActivityTrackerListener {

		void onActivityCountChanged(int activityCount, int launchedActivityCount);

		default void onActivityTracked(Activity activity, int activityCount, int launchedActivityCount) {
		}

		default void onActivityRemoved(Activity activity, int activityCount, int launchedActivityCount) {
		}
	}
}
