/*
 * Rate-limits events by keeping the timestamps of recently accepted calls and refusing a call when
 * the window already holds the limit. check accepts while fewer than mLimitCount stamps are
 * stored. Once the list is full, it accepts only if the oldest stamp is more than mTimeSpan old,
 * trimming expired stamps before adding the new one.
 */
package com.valdanor.basiccomponent.titan.util;

import android.util.Log;

import com.tencent.mars.xlog.PLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrequencyLimiter {

    private static final String TAG = "FrequencyLimiter";
    private int mLimitCount;
    private long mTimeSpan;
    private CopyOnWriteArrayList<Long> mTouchTimeStamps;

    /**
     * 一段{@link #mTimeSpan}内，最多允许射{@link #mLimitCount}个
     * @param limitCount 允许最多射{@link #mLimitCount}个
     */
    public FrequencyLimiter(int limitCount, long timeSpan) {
        mLimitCount = limitCount;
        mTimeSpan = timeSpan;

        // Negative values are rejected; with limitCount 0, check never accepts because the list
        // stays empty.
        if (limitCount < 0 || timeSpan < 0) {
            throw new IllegalArgumentException("limitCount:" + limitCount
                    + ", timeSpanMs:" + timeSpan);
        }

        mTouchTimeStamps = new CopyOnWriteArrayList<Long>();
    }

    /**
     * 进行频率检查
     * 允许最多射{@link #mLimitCount}个
     */
    public synchronized boolean check(){
        long now = System.currentTimeMillis();

        if (mTouchTimeStamps.size() < mLimitCount) {
            mTouchTimeStamps.add(now);
            return true;
        } else {
            // Example with limit 3, span 1000 and stamps 0, 500, 900: at now 1000 the gap is
            // exactly 1000, not more, so it returns false; at now 1200 stamp 0 is dropped, 500 and
            // 900 stay and 1200 is added.
            if (!mTouchTimeStamps.isEmpty() && now - mTouchTimeStamps.get(0) > mTimeSpan) {
                delOlderTouchTime(now);
                mTouchTimeStamps.add(now);
                return true;
            } else {
                PLog.w(TAG, "freq limit, mLimitCount:%d, mTimeSpan:%d, mTouchTimeStamps.szie:%d",
                        mLimitCount, mTimeSpan, mTouchTimeStamps.size());
                return false;
            }
        }
    }

    private void delOlderTouchTime(final long now) {
        try {
            int delCount = -1;
            // Stamps are appended in call order, so counting stops at the first one still inside
            // the window and only leading expired stamps are removed.
            for (Long ts : mTouchTimeStamps) {
                if (now - ts >= mTimeSpan) {
                    if (delCount < 0) {
                        delCount = 1;
                    } else {
                        delCount = delCount + 1;
                    }
                } else {
                    break;
                }
            }
            int size = mTouchTimeStamps.size();
            List<Long> subList = mTouchTimeStamps.subList(delCount, size);
            mTouchTimeStamps = new CopyOnWriteArrayList<Long>(subList);
        } catch (Exception e) {
            PLog.e(TAG, "delOlderTouchTime e:%s", Log.getStackTraceString(e));
        }
    }

    @Override
    public String toString() {
        return "FrequencyLimiter{" +
                "mLimitCount=" + mLimitCount +
                ", mTimeSpan=" + mTimeSpan +
                ", mTouchTimeStamps=" + mTouchTimeStamps +
                '}';
    }
}
