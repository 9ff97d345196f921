package com.valdanor.pdd_av_foundation.av_converter.surface;

import android.view.Surface;

/**
 * The surface the video decoder renders into; each decoded frame is then drawn onto the current
 * EGL surface (the encoder's input).
 */
public interface IOutPutSurface {
    Surface getSurface();

    /**
     * @param width      output width
     * @param height     output height
     * @param srcWidth   decoded frame width
     * @param srcHeight  decoded frame height
     * @param rotation   degrees the decoded frame is turned to stand upright
     */
    void setSize(int width, int height, int srcWidth, int srcHeight, int rotation);

    /** Waits for the decoder's next frame and latches it; throws RuntimeException on timeout. */
    void awaitNewImage();

    void drawImage(boolean invert);

    void release();
}
