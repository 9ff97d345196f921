/*
 * Base class for console test fragments. Each one receives the SDK instance through setAlmighty
 * right after it is created reflectively.
 */
package com.valdanor.almighty.console.ui;

import android.support.v4.app.Fragment;

import com.valdanor.almighty.sdk.AlmightySdk;

public abstract class AlmightyTestBaseFragment extends Fragment {

    protected AlmightySdk almighty;

    public void setAlmighty(AlmightySdk almighty) {
        this.almighty = almighty;
    }
}
