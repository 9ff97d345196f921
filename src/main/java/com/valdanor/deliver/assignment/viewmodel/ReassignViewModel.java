/*
 * Holds one integer result in LiveData for observers; this class never sets it itself.
 */
package com.valdanor.deliver.assignment.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class ReassignViewModel extends ViewModel {
    public MutableLiveData<Integer> resultLiveData = new MutableLiveData<>();
}
