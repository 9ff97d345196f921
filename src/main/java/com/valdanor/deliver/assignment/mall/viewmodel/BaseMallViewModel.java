/*
 * Base ViewModel exposing one public integer LiveData, created at construction so subclasses can
 * observe it at once.
 */
package com.valdanor.deliver.assignment.mall.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class BaseMallViewModel extends ViewModel {

    public BaseMallViewModel() {
        countLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<Integer> countLiveData;
}
