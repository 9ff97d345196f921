/*
 * Writes encoded video and audio samples into an MPEG-4 file through one MediaMuxer. The muxer
 * starts only after both track indices are set, either by addTrack for each stream or by
 * handleNoAudioTrack for video-only output. Writers can block in awaitMuxerStart until that start
 * happens. stopAndRelease stops a started muxer and always releases it.
 */
package com.valdanor.pdd_av_foundation.av_converter.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.valdanor.core.log.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoMuxer {
    private MediaMuxer muxer;
    /**
     * A value of -1 means the track has not been added; the start check needs both indices to
     * differ from -1.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private AtomicBoolean muxerStarted = new AtomicBoolean(false);
    private AtomicBoolean audioFinished = new AtomicBoolean(false);
    private final Object muxerLock = new Object();

    public VideoMuxer(String savePath, int videoOrientation) throws IOException {
        // The orientation hint must be set before start.
        this.muxer = new MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.muxer.setOrientationHint(videoOrientation);
    }

    public boolean isMuxerStarted() {
        return this.muxerStarted.get();
    }

    public boolean isAudioFinished() {
        return this.audioFinished.get();
    }

    public void setAudioFinished(boolean isFinished) {
        this.audioFinished.set(isFinished);
        // A writer waiting for the start is woken, so one failed side does not hold the other.
        synchronized (this.muxerLock) {
            this.muxerLock.notifyAll();
        }
    }

    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) throws IllegalArgumentException, IllegalStateException {
        // Passes straight to MediaMuxer with no start check, so callers wait until isMuxerStarted
        // is true, because MediaMuxer throws IllegalStateException when written before start.
        this.muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    public void awaitMuxerStart() throws InterruptedException {
        // This fast path skips the lock once the muxer has started. The check is repeated under
        // the lock, so a start that lands in between is not waited for.
        if (this.muxerStarted.get()) {
            return;
        }
        synchronized (this.muxerLock) {
            if (!this.muxerStarted.get() && !this.audioFinished.get()) {
                // Waits at most 60 seconds, or until setAudioFinished, and returns silently, so
                // callers should check isMuxerStarted afterwards.
                this.muxerLock.wait(60000L);
            }
        }
    }

    public int addTrack(MediaFormat trackFormat, boolean isAudio) throws IllegalArgumentException, IllegalStateException {
        Logger2.info("PDDVideoMuxer", "addTrack, media format = " + trackFormat);
        // The track is added outside the lock, and the check inside the lock lets whichever stream
        // arrives second start the muxer. For example, if video comes first it gets index 0 while
        // audio is still -1, so nothing starts until audio is added.
        if (!isAudio) {
            this.videoTrackIndex = this.muxer.addTrack(trackFormat);
        } else {
            this.audioTrackIndex = this.muxer.addTrack(trackFormat);
        }
        synchronized (this.muxerLock) {
            if (this.audioTrackIndex != -1 && this.videoTrackIndex != -1 && !this.muxerStarted.get()) {
                Logger2.info("PDDVideoMuxer", "start muxer");
                this.muxer.start();
                this.muxerStarted.set(true);
                this.muxerLock.notify();
            }
        }
        if (isAudio) {
            return this.audioTrackIndex;
        }
        return this.videoTrackIndex;
    }

    public void handleNoAudioTrack() {
        // Setting the index to 0 meets the start condition without adding an audio track, so only
        // video is written. If video has not been added yet, its later addTrack call starts the
        // muxer.
        this.audioTrackIndex = 0;
        synchronized (this.muxerLock) {
            if (this.audioTrackIndex != -1 && this.videoTrackIndex != -1 && !this.muxerStarted.get()) {
                Logger2.info("PDDVideoMuxer", "handleNoAudioTrack: start muxer");
                this.muxer.start();
                this.muxerStarted.set(true);
                this.muxerLock.notify();
            }
        }
    }

    /**
     * Stop is skipped unless the muxer started, because MediaMuxer.stop throws on an unstarted
     * muxer. The release in finally runs even when stop throws, and that exception still reaches
     * the caller.
     */
    public void stopAndRelease() throws IllegalStateException {
        try {
            if (this.muxerStarted.get()) {
                Logger2.info("PDDVideoMuxer", "muxer stop ");
                this.muxer.stop();
            }
        } finally {
            Logger2.info("PDDVideoMuxer", "muxer release ");
            this.muxer.release();
        }
    }
}
