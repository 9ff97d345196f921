/*
 * Callback contract through which a single FrameBuffer2 is handed to a listener.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;

public interface FrameListener {
    void onFrame(FrameBuffer2 buffer);
}
