package com.valdanor.pinduoduo.apm.leak;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelStoreOwner;

import java.lang.ref.WeakReference;

/**
 * Lives in an owner's view-model store; when the store is cleared for good, the owner is done
 * and gets watched for leaks.
 */
class ViewModelWatcher extends ViewModel {
    private final WeakReference<ViewModelStoreOwner> owner;

    ViewModelWatcher(ViewModelStoreOwner owner) {
        this.owner = new WeakReference<>(owner);
    }

    @Override
    protected void onCleared() {
        ViewModelStoreOwner target = owner.get();
        if (target != null) {
            LeakDetector.getInstance().watch(target);
        }
    }
}
