/*
 * Render thread that adds nothing to its superclass except setup: the constructor passes the
 * renderer, config and thread name up, then overrides inherited tuning fields from runtime config
 * and logs them. The fields are set during construction, so callers that start the thread
 * afterwards get these values from the first frame on.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl;

import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.b;
import com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core.c;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.aa;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.f;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GLRenderThread extends c {
    private final static String TAG = "GLRenderThreadV2";

    public GLRenderThread(IGLRender render, b config, String threadName) {
        super(render, config, threadName);
        // Thread logging is off unless the flag ab_enable_gl_thread_log is on.
        mEnableGLThreadLog = com.valdanor.pdd_av_foundation.pdd_media_core_api.c.a().a("ab_enable_gl_thread_log", false);
        // The wait time comes from key player_base.thread_wait_time, with "0" as the string
        // default and 0 as the int fallback.
        mWaitTime = aa.a().a(f.a().b("player_base.thread_wait_time", "0"), 0);
        // GL日志打印的帧间隔，默认300
        mGLLogFrameFreq = aa.a().a(f.a().b("gl_log_frame_freq_0627", "300"), 300);
        // 启用视图大小变化的修复
        mFixSizeChangeBug = true;

        PlayerLogger.i(TAG, LOG_PREFIX, "mEnableGLThreadLog=" + mEnableGLThreadLog +
                ", mWaitTime=" + mWaitTime + ", mGLLogFrameFreq=" + mGLLogFrameFreq);
    }
}
