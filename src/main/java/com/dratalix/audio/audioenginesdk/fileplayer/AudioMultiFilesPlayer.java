/*
 * Plays and mixes audio files through an AudioPlayer that reads from an AudioFileMixDataProbe, and
 * can push each played buffer into AudioEngineSession as an RTC frame. Files are loaded into the
 * probe by id and started with startFileMix, while startAudioMix starts the player. stopAudioMix
 * tears down both and resets the position counters. Position comes from sample counters that the
 * play callback increments, plus a microsecond baseTime set by seekTo. Two config flags read in
 * the constructors choose tempo-scaled counting and a loop mode in which the player callback, not
 * the probe, restarts the last loaded file.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.nio.ByteBuffer;

public class AudioMultiFilesPlayer {
    /**
     * Status codes used by the start and load methods; startAudioMix can also return whatever
     * AudioPlayer.initPlay or startPlay reports.
     */
    public final static int AUDIO_MIX_OK = 0;
    public final static int AUDIO_MIX_INIT_PLAY_ERROR = 1;
    public final static int AUDIO_MIX_PLAY_ERROR = 2;
    public final static int AUDIO_MIX_ADD_FILE_ERROR = 3;
    public final static int AUDIO_MIX_START_MIX_ERROR = 4;
    /**
     * Returned by the load methods when the probe's loadFile reports -2.
     */
    public final static int AUDIO_MIX_ADD_FILE_NOT_EXIT = 5;
    public final static int AUDIO_MIX_FILE_ID_NOT_EXIST = 6;


    private final static float DEFAULT_VOLUME = 1.0f;


    private final String TAG = "audio_engine AMix";

    private AudioPlayer audioPlayer;

    //  混音数据音源
    private AudioFileMixDataProbe audioDataProbe;

    private IAudioMixEvent event;

    /**
     * Fixed mixing format of 44100 Hz mono; the probe and the player are built with it, and the
     * position math divides by sampleRate * channels.
     */
    private int sampleRate = 44100;
    private int channels = 1;
    /**
     * Samples counted by the play callback since the last seek or stop; with 16-bit PCM each
     * callback adds buffer bytes / 2.
     */
    private long playedSampleCount = 0;

    /**
     * Same count as playedSampleCount, but the new loop mode also resets it on each restart, so
     * getFilePlayerPositionNew goes back to zero per loop.
     */
    private long playedSampleCountNew = 0;

    /**
     * Offset in microseconds added to both positions; seekTo sets it from milliseconds times 1000.
     */
    private long baseTime = 0;
    private boolean isRunning = false;

    /**
     * When true, pause and play also pause and resume the probe, not only the player.
     */
    public boolean mIsAbPauseResume = true;

    /**
     * Last ratio passed to setPlayRatio; when mAbPlayerTempo is on it scales counted bytes, e.g.
     * ratio 1.5 turns a 4096-byte buffer into 6144, adding 3072 samples.
     */
    public float _playerTempo = 1.0f;

    /**
     * Read from config in the constructors, default true.
     */
    private boolean mAbPlayerTempo = true;

    /**
     * Read from config, default false; when true, onPlayDataFinished handles looping using mLoop
     * and mLoopFileId.
     */
    private boolean mAbPlayerNewLoop = true;

    private boolean mLoop = false;

    /**
     * Id of the file most recently loaded through the four-argument loadAudioFile while the new
     * loop mode is on; this is the file restarted on each loop.
     */
    private int mLoopFileId = 0;

    /**
     * Duration cached by getDuration and used as a modulo by getFilePlayerPositionNew.
     */
    private long mDuration = 0;

    public boolean usingPositionNew(){
        return mAbPlayerNewLoop;
    }



    /**
     * Builds the probe at the fixed format with no listener, then reads both flags; the
     * constructor that takes an event differs only in storing it.
     */
    public AudioMultiFilesPlayer() {
        audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        this.event = null;
        mAbPlayerTempo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_ration_6930", "true"));
        mAbPlayerNewLoop = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_loop_6940", "false"));
        Logger2.info(TAG, "ration_6930:" + mAbPlayerTempo + ",loopAb:" + mAbPlayerNewLoop);
    }

    public AudioMultiFilesPlayer(IAudioMixEvent event) {
        audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        this.event = event;
        mAbPlayerTempo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_ration_6930", "true"));
        mAbPlayerNewLoop = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_loop_6940", "false"));
        Logger2.info(TAG, "ration_6930:" + mAbPlayerTempo + ",loopAb:" + mAbPlayerNewLoop);
    }

    /**
     * 开启混音线程，该线程下依次读取多个音源文件中的数据进行混音
     */
    public synchronized int startAudioMix(boolean publish) {
        // A call while already running returns AUDIO_MIX_OK without changing publishing or the
        // player, so stopAudioMix must run first to switch publish.
        Logger2.info(TAG, "startAudioMix:" + publish);
        if (isRunning) {

            Logger2.info(TAG, "running");
            return AUDIO_MIX_OK;
        }
        if (audioDataProbe == null) {
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        }
        // The probe is recreated above if stopAudioMix cleared it, so a start after a stop still
        // has a data source.
        audioDataProbe.startMixer();

        //  如果混音数据需要推流出去则设置参数为true
        if (publish) {
            AudioEngineSession.shareInstance().startMixPlayerData(false);
        } else {
            AudioEngineSession.shareInstance().stopMixPlayerData(false);
        }

        // The earlier player is stopped before it is replaced, so its play thread does not keep
        // reading the probe.
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
        }

        ///1.创建player并进行初始化
        audioPlayer = new AudioPlayer(audioDataProbe, false);
        // On init failure the status is returned and isRunning stays false, so a later call tries
        // again.
        int status = audioPlayer.initPlay(sampleRate, channels);
        if (status != AUDIO_MIX_OK) {
            return status;
        }

        ///2.开启播放线程，从混音数据源中读取数据
        status = audioPlayer.startPlay(new PlayDataCallback() {
            @Override
            public void onPlayDataCallback(ByteBuffer byteBuffer) {
                // Capacity is taken as the byte count of 16-bit samples, so size / 2 is samples;
                // e.g. 88200 bytes add 44100 samples, one second at the fixed format.
                int size = byteBuffer.capacity();
                if (mAbPlayerTempo) {
                    size = (int) ((float) size * _playerTempo);
                }
                playedSampleCount += size / 2;
                playedSampleCountNew += size / 2;
                if (publish) {
                    // The unscaled buffer is pushed with 2 bytes per sample and an elapsedRealtime
                    // timestamp in milliseconds.
                    ImRtcBase.RtcAudioFrame audioFrame = new ImRtcBase.RtcAudioFrame(byteBuffer, byteBuffer.capacity(), sampleRate, channels, 2, SystemClock.elapsedRealtime());
                    AudioEngineSession.shareInstance().inputAudioFromOtherSource(audioFrame);
                }
            }

            @Override
            public void onPlayDataFinished() {
                // In the new loop mode, looping is done here rather than by the probe, because
                // files are loaded with loop=false. Playback is paused, the file loaded last is
                // restarted and seeked to 0, and the counters are reset before playback resumes.
                if (mAbPlayerNewLoop) {
                    if (mLoop) {
                        pause();
                        if (audioDataProbe != null) {
                            audioDataProbe.startFileMixer(mLoopFileId);
                            audioDataProbe.seekTo(mLoopFileId, 0);
                            baseTime = 0;
                            playedSampleCountNew = 0;
                        }
                        play();
                        Logger2.info(TAG, "onPlayDataFinished seek to 0");
                        if (event != null) {
                            event.onAudioMixLoop();
                        }
                    } else {
                        if (event != null) {
                            event.onAudioMixFinished();
                        }
                    }

                } else {
                    // Outside the new loop mode the listener is only told that playback finished;
                    // any looping is left to the probe, which got the loop flag at load time.
                    if (event != null) {
                        event.onAudioMixFinished();
                    }
                }
            }

            @Override
            public void onPlayDataError() {
                if (event != null) {
                    event.onAudioMixError();
                }
            }

            @Override
            public void onPlayerStart() {
                if (event != null) {
                    event.onAudioMixStart();
                }
            }
        });

        // isRunning is set only on success, which lets a failed start be retried.
        if (status == AUDIO_MIX_OK) {
            isRunning = true;
        }

        return status;

    }


    /**
     * 停止混音
     */
    public synchronized void stopAudioMix() {


        // The player stops before the mixer, then both references are dropped; the next start or
        // load builds a new probe, so files must be loaded again.
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }

        isRunning = false;

        if (audioDataProbe != null) {
            audioDataProbe.stopMixer();
            audioDataProbe = null;
        }

        this.baseTime = 0;
        this.playedSampleCount = 0;
        this.playedSampleCountNew = 0;

    }


    /**
     * 加载音频文件
     *
     * @param path      音频文件的完整文件名
     * @param fileId    用户指定的文件ID
     * @param useEffect
     * @return 加载状态，0 -成功，非0错误码
     */
    public synchronized int loadAudioFile(String path, int fileId, boolean useEffect) {

        if (audioDataProbe == null) {
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        }

        // This overload passes loop=false to the probe and leaves mLoop and mLoopFileId untouched.
        int status = audioDataProbe.loadFile(path, fileId, false, useEffect);

        //  status小于0时表示添加文件出错
        if (status < 0) {
            Logger2.info(TAG, "loadAudioFile status:" + status);
            // A loadFile result of -2 maps to AUDIO_MIX_ADD_FILE_NOT_EXIT, and any other negative
            // maps to AUDIO_MIX_ADD_FILE_ERROR; zero or more counts as success.
            if (status == -2){
                return AUDIO_MIX_ADD_FILE_NOT_EXIT;
            }
            return AUDIO_MIX_ADD_FILE_ERROR;
        }

        //  添加音频文件时默认设置音量为最大值
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);

        return AUDIO_MIX_OK;

    }

    public synchronized int loadAudioFile(String path, int fileId, boolean loop, boolean useEffect) {
        Logger2.info(TAG, "file path is：" + path);
        // A null path returns -1, which matches none of the status constants, before the probe is
        // touched.
        if (path == null) {
            return -1;
        }

        if (audioDataProbe == null) {
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        }

        boolean oldloop = loop;
        // In the new loop mode the requested loop is stored in mLoop and the probe gets false, so
        // the file ends and onPlayDataFinished restarts it; loading another file later moves the
        // loop target to that file.
        if (mAbPlayerNewLoop) {
            mLoop = oldloop;
            mLoopFileId = fileId;
            loop = false;
        }

        int status = audioDataProbe.loadFile(path, fileId, loop, useEffect);

        //  status小于0时表示添加文件出错
        if (status < 0) {
            Logger2.info(TAG, "loadAudioFile status:" + status);
            if (status == -2){
                return AUDIO_MIX_ADD_FILE_NOT_EXIT;
            }
            return AUDIO_MIX_ADD_FILE_ERROR;
        }

        //  添加音频文件时默认设置音量为最大值
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);
        return AUDIO_MIX_OK;
    }

    /**
     * 开始混音，加载完音频文件后请主动开启混音
     */
    public synchronized void startFileMix(int fileId) {
        // Loaded files are not mixed until they are started here; without a probe the call does
        // nothing.
        if (audioDataProbe != null) {
            audioDataProbe.startFileMixer(fileId);
        }
    }

    /**
     * 将成功添加的音频文件从混音列表中删除
     *
     * @param fileId 音频文件的fileID
     */
    public synchronized void removeFileId(int fileId) {
        if (audioDataProbe != null) {
            audioDataProbe.removeFile(fileId);
        }
    }

    /**
     * 设置指定音频文件混音音量
     *
     * @param fileId 音频文件的fileID
     * @param volume 设置音量
     */
    public synchronized void setVolume(int fileId, float volume) {
        if (audioDataProbe != null) {
            audioDataProbe.setVolume(fileId, volume);
        }
    }

    public long getFilePlayerPosition() {
        // Converts samples to microseconds, e.g. 44100 samples give 44100*1000000/44100 = 1000000
        // us, then adds baseTime.
        long time = playedSampleCount * 1000 * 1000 / (long) (sampleRate * channels);
        return time + baseTime;

    }

    public long getFilePlayerPositionNew() {
        // When the new loop mode is off, the count is wrapped by the cached duration, fetched
        // through getDuration(0) while it is still zero; a zero duration falls through to the
        // unwrapped formula.
        if (!mAbPlayerNewLoop) {
            if (mDuration ==0){
                mDuration = getDuration(0);
            }
            if (mDuration!=0){
                return playedSampleCountNew % mDuration * 1000 * 1000 / (long) (sampleRate * channels) + baseTime;
            }
        }
        return playedSampleCountNew * 1000 * 1000 / (long) (sampleRate * channels) + baseTime;
    }

    public synchronized long getCurrentPositionUs() {
        // Delegates to the player; returns 0 before startAudioMix or after stopAudioMix.
        if (audioPlayer != null) {
            return audioPlayer.getCurrentPositionUs();
        }
        return 0;
    }


    /**
     * 获取音频文件时长
     *
     * @param fileId 文件ID号
     * @return 音频文件时长，无混音数据源时返回0
     */
    public synchronized long getDuration(int fileId) {
        long duration = 0;
        if (audioDataProbe != null) {
            // The probe's getFileDuration is called without fileId, and its result is cached in
            // mDuration.
            duration = audioDataProbe.getFileDuration();
        }
        mDuration = duration;
        return duration;
    }

    /**
     * 跳转点播音频文件到指定位置
     *
     * @param fileId      文件号
     * @param timeStampMs 跳转指定位置
     */
    public synchronized void seekTo(int fileId, long timeStampMs) {

        if (audioDataProbe != null) {
            // In the new loop mode a seek to 0 first restarts the file with startFileMixer, as
            // onPlayDataFinished does.
            if (timeStampMs == 0 && mAbPlayerNewLoop) {
                audioDataProbe.startFileMixer(fileId);
                audioDataProbe.seekTo(fileId, timeStampMs);
            } else {
                audioDataProbe.seekTo(fileId, timeStampMs);
            }
            // Rebases the position only when a probe exists, e.g. seekTo(id, 2500) sets baseTime
            // to 2500000 us and zeroes both counters.
            baseTime = timeStampMs * 1000;
            playedSampleCount = 0;
            playedSampleCountNew = 0;
        }
    }

    /**
     * 设置播放文件的倍速比值
     *
     * @param fileId 文件号
     * @param ratio  倍速比值
     * @return true: 配置成功； false:配置失败
     */
    public synchronized boolean setPlayRatio(int fileId, float ratio) {
        if (audioDataProbe == null) {
            return false;
        }
        // The ratio is stored before the probe call and is kept even if the probe returns false.
        _playerTempo = ratio;
        return audioDataProbe.setPlayRatio(fileId, ratio);
    }


    public synchronized void pause() {
        if (audioPlayer == null) {
            return;
        }
        // The player is always paused; the probe is paused only when mIsAbPauseResume is set.
        audioPlayer.pause();

        if (mIsAbPauseResume) {
            if (audioDataProbe != null) {
                audioDataProbe.pause();
            }
        }


    }

    public synchronized void play() {
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.play();

        if (mIsAbPauseResume) {
            if (audioDataProbe != null) {
                audioDataProbe.resume();
            }
        }
    }


    /**
     * Not synchronized; only onPlayDataFinished reads it, and only when the new loop mode is on.
     */
    public void setLoop(boolean loop) {
        this.mLoop = loop;
        Logger2.info(TAG, "setLoop:" + loop);
    }

    public synchronized void pauseThread() {
        if (audioPlayer == null) {
            return;
        }

        // Unlike pause, this always pauses the probe, whatever mIsAbPauseResume holds.
        audioPlayer.pauseThread();
        if (audioDataProbe != null) {
            audioDataProbe.pause();
        }

    }

    public synchronized void resumeThread() {
        if (audioPlayer == null) {
            return;
        }
        // Mirrors pauseThread: the probe is always resumed after the player thread.
        audioPlayer.resumeThread();
        if (audioDataProbe != null) {
            audioDataProbe.resume();
        }
    }

    //  移除所有已加载的音频文件
    public synchronized void removeAllFiles() {
        // Removes files only; the player and isRunning are left as they are.
        if (audioDataProbe != null) {
            audioDataProbe.removeAllFiles();
        }
    }
}
