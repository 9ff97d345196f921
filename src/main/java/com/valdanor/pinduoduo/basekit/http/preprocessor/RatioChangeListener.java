package com.valdanor.pinduoduo.basekit.http.preprocessor;

public interface RatioChangeListener {
    /** The new shares (per cent) of requests redirected to the local and the cdn route. */
    void onRatioChanged(int localRatio, int cdnRatio);
}
