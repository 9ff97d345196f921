/*
 * Works out whether a support Fragment is really on screen and passes each change to the inherited
 * visibility state through setVisibility. The constructor registers the host as a lifecycle
 * observer, so resume and pause events arrive automatically. The owning fragment must forward its
 * setUserVisibleHint and onHiddenChanged calls by hand.
 */
package com.valdanor.pinduoduo.hybrid.host;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.Fragment;

import com.melvetor.android.hybrid.host.BaseHybridHost;

public class FragmentHybridHost extends BaseHybridHost implements LifecycleObserver {
    private final Fragment fragment;

    public FragmentHybridHost(Fragment fragment) {
        this.fragment = fragment;
        // Registering here means the resume and pause callbacks fire for the whole lifetime of
        // this host, with no extra setup by the caller.
        fragment.getLifecycle().addObserver(this);
    }

    /**
     * The argument is ignored and the fragment's own hint is read back, so this must be called
     * after the fragment has stored the new hint.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        checkIfVisibleChange();
    }

    public void onHiddenChanged(boolean hidden) {
        checkIfVisibleChange();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onFragmentResume() {
        checkIfVisibleChange();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onFragmentPause() {
        checkIfVisibleChange();
    }

    private void checkIfVisibleChange() {
        boolean isFragmentVisible = isFragmentVisible();
        // Comparing first means repeated events, such as a resume followed by a hint call, notify
        // at most once per real change.
        if (isFragmentVisible != this.visibility) {
            setVisibility(isFragmentVisible);
        }
    }

    // Visible only when added, not hidden, at least resumed and marked visible to the user.
    private boolean isFragmentVisible() {
        return this.fragment.isAdded() && !this.fragment.isHidden() && this.fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && this.fragment.getUserVisibleHint();
    }
}
