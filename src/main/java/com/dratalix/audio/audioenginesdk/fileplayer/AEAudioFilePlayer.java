/*
 * Presents one file-player API over two back ends: AEAudioFilePlayerNew when the
 * ab_ae_new_file_player_6940 flag is on, otherwise an AudioMultiFilesPlayer used at file index 0.
 * Each instance reads its flags when it is constructed. Every public method first checks isSoLoad_
 * and returns -1, 0, false or nothing if the engine library did not load. The class implements
 * both event interfaces its back ends report to, and relays each event to the optional listener
 * even_.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.Build;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

public class AEAudioFilePlayer implements IAEAudioFilePlayerEven, IAudioMixEvent {
    private static String TAG = "audio_engine_aep";
    /**
     * Optional listener; it stays null with the no-argument constructor, which is why every relay
     * method checks it.
     */
    private IAEAudioFilePlayerEven even_;
    /**
     * Only one of these two fields is created, chosen by mIsABUseNewFilePlayer, and the other
     * stays null. That is why every method branches on the flag.
     */
    private AudioMultiFilesPlayer audioFileMixer_;
    private AEAudioFilePlayerNew filePlayerNew;
    private boolean mIsABUseNewFilePlayer = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_new_file_player_6940", "false"));
    /**
     * Default decoder choice for the two-argument initWithFilePath; the three-argument overload
     * takes it as a parameter instead.
     */
    private boolean mIsABUseSoftDecoder = BoolConfigShell.getInstance().getFlag("ab_js_audio_using_soft_decoder_6330", false);
    /**
     * False when loadLibrariesOnce fails; in that case neither back end exists and every method
     * returns early.
     */
    private boolean isSoLoad_ = false;

    public static class AEAudioFilePlayerStatus {
        // 运行错误
        final static int AUDIO_PLAYER_RUNNING_ERROR = -6;
    }
    public AEAudioFilePlayer() {

        boolean loadV7A = AudioEngineAPI.loadLibrariesOnce(null);
        if (!loadV7A)
            return;
        isSoLoad_ = true;
        if(mIsABUseNewFilePlayer){
            // The new player reports its events to this object, which would relay them to even_;
            // even_ is still null here.
            filePlayerNew = new AEAudioFilePlayerNew(this);
        }else {
            audioFileMixer_ = new AudioMultiFilesPlayer();
            // even_ is explicitly null, so no listener receives events from an instance built this
            // way.
            even_ = null;
        }
    }

    public AEAudioFilePlayer(IAEAudioFilePlayerEven even) {

        boolean loadV7A = AudioEngineAPI.loadLibrariesOnce(null);
        if (!loadV7A)
            return;
        isSoLoad_ = true;
        even_ = even;
        if(mIsABUseNewFilePlayer){
            filePlayerNew = new AEAudioFilePlayerNew(this);
        }else {
            // This object becomes the mixer's event listener, so IAudioMixEvent callbacks are
            // relayed to even_.
            audioFileMixer_ = new AudioMultiFilesPlayer(this);
        }
    }

    public boolean usingPositionNew(){
        // Only the mixer back end makes this distinction; with the new player the method always
        // returns false.
        if (!isSoLoad_ || mIsABUseNewFilePlayer) return false;
        return audioFileMixer_.usingPositionNew();
    }

    /*
     * 初始化文件地址
     */
    public int initWithFilePath(String filePath, boolean loop) {
        if (!isSoLoad_) return -1;
        Logger2.i(TAG, "filepath:" + filePath + ",loop:" + loop + ",new:" + mIsABUseNewFilePlayer);
        if(mIsABUseNewFilePlayer){
            // Below JELLY_BEAN nothing is initialised, yet 0 is still returned. An interruption
            // returns -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    filePlayerNew.initWithFilePath(filePath, loop);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }else {
            // Loads into index 0 and starts the file mix before the load result is checked. A
            // nonzero load code is negated and sent to the listener, and the method returns -1.
            int errine = audioFileMixer_.loadAudioFile(filePath, 0, loop, mIsABUseSoftDecoder);
            audioFileMixer_.startFileMix(0);
            if (0 != errine) {
                if (null != even_) {
                    even_.onAudioError(errine * (-1));
                }
                return -1;
            }
        }
        return 0;
    }

    public int initWithFilePath(String filePath, boolean loop, boolean softDecoder) {
        if (!isSoLoad_) return -1;
        Logger2.i(TAG, "filepath:" + filePath + ",loop:" + loop + ",softDecoder:" + softDecoder + ",new:" + mIsABUseNewFilePlayer);
        // Same flow as the two-argument form, except that softDecoder reaches only the mixer; the
        // new player ignores it.
        if(mIsABUseNewFilePlayer){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    filePlayerNew.initWithFilePath(filePath, loop);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }else {
            int errine = audioFileMixer_.loadAudioFile(filePath, 0, loop, softDecoder);
            audioFileMixer_.startFileMix(0);
            if (0 != errine) {
                if (null != even_) {
                    even_.onAudioError(errine * (-1));
                }
                return -1;
            }
        }
        return 0;
    }

    /*
     * 设置是否循环播放
     */
    public void setLoop(boolean loop) {
        // Only the mixer supports changing loop mode later; with the new player the loop setting
        // from initWithFilePath stays in effect.
        if (!isSoLoad_ || mIsABUseNewFilePlayer) return;
        audioFileMixer_.setLoop(loop);
    }

    public void start() {
        if (!isSoLoad_) return;
        Logger2.i(TAG, "start");
        if(mIsABUseNewFilePlayer){
            // The new player starts only on LOLLIPOP or later. Here an InterruptedException is
            // printed and swallowed, whereas initWithFilePath restores the interrupt flag and
            // returns -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    filePlayerNew.start();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else {
            // A start error reaches the listener negated, as in initWithFilePath, but the method
            // has no return value to report it.
            int errine = audioFileMixer_.startAudioMix(false);
            if (0 != errine) {
                if (null != even_) {
                    even_.onAudioError(errine * (-1));
                }
            }
        }
    }

    public void stop() {
        if (!isSoLoad_) return;
        Logger2.i(TAG, "stop");
        if(mIsABUseNewFilePlayer){
            filePlayerNew.stop();
        }else {
            audioFileMixer_.stopAudioMix();
        }
    }

    public void pause() {
        if (!isSoLoad_) return;
        Logger2.i(TAG, "pause");
        if(mIsABUseNewFilePlayer){
            filePlayerNew.pause();
        }else {
            audioFileMixer_.pause();
        }
    }

    public void play()
    {
        if (!isSoLoad_) return;
        Logger2.i(TAG, "play");
        if(mIsABUseNewFilePlayer){
            filePlayerNew.play();
        }else {
            audioFileMixer_.play();
        }
    }

    /*
    * 返回音频文件长度
     */
    public long getDuration()
    {
        if (!isSoLoad_) return 0;
        long duration = 0;
        if(mIsABUseNewFilePlayer){
            duration = filePlayerNew.getDuration();
            Logger2.i(TAG, "duration:" + duration);
        }else {
            // The mixer reports the duration of the file at index 0.
            duration = audioFileMixer_.getDuration(0);
            Logger2.i(TAG, "duration:" + duration);
        }
        return duration;
    }

    /*
     * 返回播放当前位置
     */
    public long getCurrentPosition()
    {
        if (!isSoLoad_) return 0;
        long curPosi = 0;
        if(mIsABUseNewFilePlayer){
            curPosi = filePlayerNew.getCurrentPosition();
        }else {
            // The new player returns the same value from both position methods. Only the mixer has
            // separate old and new position calls; usingPositionNew tells which one it favours.
            curPosi = audioFileMixer_.getFilePlayerPosition();
            Logger2.i(TAG, "curPosi:" + curPosi);
        }
        return curPosi;
    }

    public long getCurrentPositionNew()
    {
        if (!isSoLoad_) return 0;
        long curPosi = 0;
        if(mIsABUseNewFilePlayer){
            curPosi = filePlayerNew.getCurrentPosition();
        }else {
            curPosi = audioFileMixer_.getFilePlayerPositionNew();
            Logger2.i(TAG, "curPosiNew:" + curPosi);
        }
        return curPosi;
    }

    /*
     * 跳到指定位置
     */
    public void seekTo(long ms)
    {
        if (!isSoLoad_) return;
        Logger2.i(TAG, "seek to:" + ms);
        if(mIsABUseNewFilePlayer){
            // Below JELLY_BEAN, a seek on the new player is silently skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                filePlayerNew.seekTo(ms);
            }
        }else {
            audioFileMixer_.seekTo(0, ms);
        }
    }

    /**
     * 设置播放位置的百分比
     */
    public boolean setPlayRatio(float fPercent) {
        // Returns false if the library is not loaded; otherwise true, whatever the player does with the ratio.
        if (!isSoLoad_) return false;
        Logger2.i(TAG, "ration:" + fPercent);
        if(mIsABUseNewFilePlayer){
            // The ratio goes unchanged to the chosen back end; the mixer applies it to index 0.
            filePlayerNew.setPlayRatio(fPercent);
        }else {
            audioFileMixer_.setPlayRatio(0, fPercent);
        }
        return true;
    }

    /*
     * 设置播放音量
     */
    public void setVolume(float position) {
        // The parameter named position carries the volume level.
        if (!isSoLoad_) return;
        if(mIsABUseNewFilePlayer){
            filePlayerNew.setVolume(position);
        }else {
            audioFileMixer_.setVolume(0, position);
        }
    }

    @Override
    public void onAudioMixLoop() {
        if (null != even_) {
            even_.onAudioMixLoop();
        }
    }

    /**
     * Mixer events are translated into listener calls: finished becomes onAudioFinished, error
     * becomes onAudioError with -6, and start becomes onAudioStart.
     */
    @Override
    public void onAudioMixFinished() {
        if (null != even_) {
            even_.onAudioFinished();
        }
    }

    @Override
    public void onAudioMixError() {
        if (null != even_) {
            even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
        }
    }

    @Override
    public void onAudioMixStart() {
        if (null != even_) {
            even_.onAudioStart();
        }
    }

    /**
     * Events from the new player arrive through IAEAudioFilePlayerEven and are passed on
     * unchanged.
     */
    @Override
    public void onAudioStart() {
        if (null != even_) {
            even_.onAudioStart();
        }
    }

    @Override
    public void onAudioFinished() {
        if (null != even_) {
            even_.onAudioFinished();
        }
    }

    @Override
    public void onAudioError(int errcd) {
        if (null != even_) {
            even_.onAudioError(errcd);
        }
    }
}
