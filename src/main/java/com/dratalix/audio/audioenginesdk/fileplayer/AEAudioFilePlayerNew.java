/*
 * Plays one audio file through a producer/consumer pipeline. initWithFilePath opens the file with
 * AEAudioFileDemurer and sizes a circular PCM buffer and a tempo processor from its sample rate
 * and channel count. start launches a pooled producer that decodes into that buffer, plus an
 * AEAudioRender callback that reads fixed 1024-frame chunks, passes them through tempo_ and hands
 * them to the renderer. The two sides signal each other on the buffer's monitor with 200 ms timed
 * waits, while decodeLock_ orders decoding against seeks and producer restarts. initWithFilePath
 * must succeed before start, seekTo or getDuration, since those use the objects it creates.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.dratalix.audio.audioenginesdk.AEAudioFileDemurer;
import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.effect.AudioTempo;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;

public class AEAudioFilePlayerNew {

    /**
     * Negative codes sent through onAudioError: initWithFilePath maps demuxer status -1 and -2 to
     * FILE_ERROR and FILE_NOT_EXIT, and onAudioMixError sends RUNNING_ERROR.
     */
    public static class AEAudioFilePlayerStatus{
        static final int AUDIO_PLAYER_INIT_PLAY_ERROR = -1;
        static final int AUDIO_PLAYER_PLAY_ERROR = -2;
        static final int AUDIO_PLAYER_FILE_ERROR = -3;
        static final int AUDIO_PLAYER_START_ERROR = -4;
        static final int AUDIO_PLAYER_FILE_NOT_EXIT = -5;
        static final int AUDIO_PLAYER_RUNNING_ERROR = -6;
    }

    private static final String TAG = "audio_engine_playerNew";

    /**
     * Result of the native library load; when false, most public methods return at once without
     * touching the demuxer or renderer.
     */
    private boolean isSoLoad_ = false;
    private AEAudioFileDemurer demurer_;
    private AECircularBuffer pcmBuffer_;
    private IAEAudioFilePlayerEven even_;
    private AudioTempo tempo_;
    private AEAudioRender render_;
    private int channel_;
    private int sampleRate_;
    private DemurerThread demurerThread_;
    private static final long THREAD_JOIN_TIMEOUT_MS = 2000L;
    private boolean playing_ = false;
    /**
     * Set by the producer when a non-looping file ends, so the render callback can tell end of
     * stream from a plain underrun; startProducerLocked clears it.
     */
    boolean isFinish = false;

    public AEAudioFilePlayerNew(){
        isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if(!isSoLoad_) {return;}
        even_ = null;
    }

    public AEAudioFilePlayerNew(IAEAudioFilePlayerEven even){
        isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if(!isSoLoad_) {return;}
        even_ = even;
    }

    ByteBuffer inputs_ = null;
    /**
     * Microsecond offset of the last seek; start seeks the demuxer here, so a restart resumes from
     * it, and looping resets it to 0.
     */
    private long position_ = 0;
    /**
     * Lets onAudioStart fire only on the first callback that runs while playing; nothing here sets
     * it back to true.
     */
    boolean isFirstFrame_ = true;
    boolean loop_ = false;

    /**
     * Returns the demuxer status unchanged; on a negative status this call creates no buffer or
     * tempo, so start must not follow.
     */
    public int initWithFilePath(String path,boolean loop) throws InterruptedException {
        if(!isSoLoad_) {return -1;}
        int status;
        demurer_ = null;
        demurer_ = new AEAudioFileDemurer();
        status = demurer_.initWithFilePath(path);
        if(status < 0){
            if(status == -1){
                if(even_ != null){
                    even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_FILE_ERROR);
                }
            }else if(status == -2){
                if(even_ != null){
                    even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_FILE_NOT_EXIT);
                }
            }
        }else {
            sampleRate_ = demurer_.getSampleRate();
            channel_ = demurer_.getChannel();
            // Two seconds of 16-bit PCM, e.g. 44100 Hz stereo gives 2*44100*2*2 = 352800 bytes.
            pcmBuffer_ = new AECircularBuffer(2*sampleRate_*channel_*2);//2 second

            tempo_ = new AudioTempo(sampleRate_, channel_);
            this.loop_ = loop;

            Log.i(TAG, "samplerate:"+sampleRate_+",channel:"+channel_);
        }

        return status;
    }

    private class DemurerThread extends Thread {
        public DemurerThread(String name) {
            super(name);
        }
        @Override
        public void run() {
            threadRunnable.run();
        }
    }

    private long playedSampleCount = 0;
    /**
     * Volatile because stopThread and seekTo write it on caller threads while the producer loop
     * reads it.
     */
    private volatile boolean keepAlive = true;
    private final Object decodeLock_ = new Object();
    /**
     * Guarded by decodeLock_ so startProducerLocked never submits a second producer while one is
     * still looping.
     */
    private boolean producerRunning_ = false;
    private Runnable threadRunnable = new Runnable() {
        @Override public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (true) {
                // Decodes only while free space exceeds ten render chunks (stereo: 2*1024*2*10 =
                // 40960 bytes), so the producer stays ahead of the renderer without overfilling.
                while(keepAlive && pcmBuffer_.GetFreeSize() > channel_*1024*2*10) {
                    synchronized (decodeLock_) {
                        byte[]pcm = demurer_.readData();
                        if (pcmBuffer_.Write(pcm, pcm.length) != pcm.length) {
                            Logger2.i(TAG, "pcmBuffer write error");
                        }
                        // At end of file, looping rewinds the demuxer and the position and reports
                        // onAudioFinished once per pass; otherwise the producer stops and isFinish
                        // marks the next empty read as the end.
                        if(demurer_.isFinish()){
                            if(loop_){
                                Logger2.i(TAG, "loop");
                                position_ = 0;
                                demurer_.seekToPosition(0);
                                playedSampleCount = 0;
                                if (even_ != null) {
                                    even_.onAudioFinished();
                                }
                            }else{
                                keepAlive = false;
                                isFinish = true;
                            }
                        }
                    }
                }
                // Checked under decodeLock_ so the exit is atomic with startProducerLocked: if
                // seekTo sets keepAlive again first, this thread keeps running, because the
                // restart saw producerRunning_ still true and launched nothing.
                synchronized (decodeLock_) {
                    if (!keepAlive) {
                        producerRunning_ = false;
                        return;
                    }
                }
                // The notify releases start() from its prefill wait; the timed wait then sleeps
                // until the render callback consumes data or 200 ms pass, and an interrupt is only
                // printed.
                try {
                    synchronized (pcmBuffer_) {
                        pcmBuffer_.notify();
                    }
                    synchronized (pcmBuffer_) {
                        pcmBuffer_.wait(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Relaunches the producer if needed, seeks to position_, replaces any existing renderer with a
     * new one, then blocks up to 200 ms so the producer can prefill.
     */
    public void start() throws InterruptedException {
        if(!isSoLoad_) {return;}

        int dataCapacity = 0;

        synchronized (decodeLock_) {
            startProducerLocked();
            Logger2.i(TAG, "thread pool");

            demurer_.seekToPosition(position_);
        }
        if(render_ != null)render_.stopPlay();

        int frameNum = 1024;
        // Renderer capacity of ten 1024-frame chunks of 16-bit PCM.
        dataCapacity = channel_ * frameNum * 2 * 10;
        render_ = new AEAudioRender(sampleRate_, channel_, false, dataCapacity);
        Logger2.i(TAG, "sampleRate:"+sampleRate_+",channel:"+channel_);
        render_.setUpDataCallback(new IAEAudioRender() {
            @Override
            public int onAudioRenderData(ByteBuffer data) {
                // While paused, no bytes are consumed, so the producer stops once the buffer is
                // full.
                if(!playing_) return 0;
                int pcmSize = 0;
                if(isFirstFrame_){
                    isFirstFrame_ = false;
                    if (even_ != null) {
                        even_.onAudioStart();
                    }
                }

                // One chunk is 1024 frames of 16-bit samples, e.g. 4096 bytes for stereo.
                int size = frameNum * channel_ * 2;
                if(inputs_ == null || inputs_.capacity() != size){
                    inputs_ = ByteBuffer.allocate(size);
                }
                if(pcmBuffer_.Read(inputs_.array(), inputs_.capacity())) {
                    // Counts 16-bit samples across all channels as they are taken for output;
                    // getCurrentPosition divides by sampleRate_*channel_ to turn this into time.
                    playedSampleCount += inputs_.capacity() /2;
                    ByteBuffer bf = tempo_.process(inputs_);
                    // The returned size is bf.limit(), the tempo output's length, which can differ
                    // from the bytes read when the play ratio is not 1.
                    data.rewind();
                    data.put(bf);
                    pcmSize = bf.limit();

                    // Wakes the producer from its timed wait so it refills right after data is
                    // taken.
                    synchronized (pcmBuffer_) {
                        pcmBuffer_.notify();
                    }

                }else{
                    // Returns -1 only when a listener exists; without one an ended stream keeps
                    // returning 0.
                    if(isFinish){
                        if (even_ != null) {
                            even_.onAudioFinished();
                            return -1;
                        }
                    }else{
                        Logger2.i(TAG, "pcmBuffer read fail");
                    }
                }

                return pcmSize;
            }
        });
        render_.starPlay();
        // Set after starPlay, so callbacks arriving before this line return 0 bytes.
        playing_ = true;
        synchronized(pcmBuffer_) {
            pcmBuffer_.wait(200);
        }
    }

    /**
     * Clears keepAlive so the producer exits at its next check, then stops and drops the renderer;
     * position_ is kept.
     */
    public void stop(){
        if(!isSoLoad_) {return;}

        stopThread();

        if (demurerThread_ != null) {
            if (!joinUninterruptibly(demurerThread_, THREAD_JOIN_TIMEOUT_MS)) {
                Logger2.e(TAG, "Join of AudioTrackThread timed out.");
            }
            demurerThread_ = null;
        }

        if(render_ != null){
            render_.stopPlay();
            render_ = null;
        }
    }

    /**
     * Keeps waiting despite interrupts by recomputing the time left, e.g. interrupted at 500 ms of
     * 2000 it joins for 1500 more, then restores the interrupt flag and reports whether the thread
     * ended.
     */
    private boolean joinUninterruptibly(final Thread thread,  long timeoutMillis) {
        final long startTimeMillis = SystemClock.elapsedRealtime();
        long timeRemainingMillis = timeoutMillis;
        boolean wasInterrupted = false;
        while (timeRemainingMillis > 0) {
            try {
                thread.join(timeRemainingMillis);
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel this operation,
                // but we should preserve the information and pass it along.
                wasInterrupted = true;
                final long elapsedTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                timeRemainingMillis = timeoutMillis - elapsedTimeMillis;
            }
        }

        if (wasInterrupted) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }

    /**
     * Only gates the render callback; the renderer keeps calling it and gets 0 bytes.
     */
    public void pause(){
        if(!isSoLoad_) {return;}
        playing_ = false;
        Logger2.i(TAG, "pause");

    }

    public void play(){
        if(!isSoLoad_) {return;}
        playing_ = true;
        Logger2.i(TAG, "play");

    }

    /**
     * Does not wake the producer; it notices within its 200 ms wait.
     */
    public void stopThread() {
        keepAlive = false;
    }

    /**
     * Caller must hold decodeLock_; the flags are reset before the running check so a live
     * producer simply continues.
     */
    private void startProducerLocked() {
        keepAlive = true;
        isFinish = false;
        if (!producerRunning_) {
            producerRunning_ = true;
            ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine, threadRunnable);
        }
    }


    public long getDuration(){
        if(!isSoLoad_) {return 0;}

        return demurer_.getFileDuration();
    }

    public long getCurrentPosition(){
        if(!isSoLoad_) {return 0;}
        // Samples count all channels, so 44100 Hz stereo after 88200 samples gives
        // 88200*1000000/88200 = 1000000 us past position_.
        return position_ + playedSampleCount *1000*1000/(sampleRate_*channel_);//us
    }

    /**
     * Flushes buffered PCM so audio from before the seek is not played, and restarts the producer
     * if the file had ended while a renderer exists.
     */
    public void seekTo(long timeUs){
        synchronized (decodeLock_) {
            position_ = timeUs;
            demurer_.seekToPosition(timeUs);
            pcmBuffer_.Flush();
            playedSampleCount = 0;
            if (isFinish && render_ != null) {
                startProducerLocked();
            }
        }
    }

    /**
     * Returns whatever the tempo processor reports for the new ratio.
     */
    public boolean setPlayRatio(float ratio){
        if(!tempo_.setTempo(ratio)){
            return false;
        }
        return true;
    }

    public void setVolume(float volume){
        if(!isSoLoad_) {return;}

    }
    public void onAudioMixFinished() {
        if (even_ != null) {
            even_.onAudioFinished();
        }
    }

    public void onAudioMixError() {
        if (even_ != null) {
            even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
        }
    }
}
