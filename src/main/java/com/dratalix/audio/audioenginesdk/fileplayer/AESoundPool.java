/*
 * Implements IPDDSoundPool on top of AudioMultiFilesPlayer. load gives each sound an increasing id
 * and either loads it into the mixer at once or, in lazy mode, only records its path until play.
 * play starts mixing that id and, with the pause-thread flag on, resumes the mixer thread that the
 * mix-finished callback pauses. mapFileId keeps id-to-path so stop and lazy play can reload a
 * sound. createSoundPool must run first, since it creates the mixer and the map, and the
 * load-complete listener must be set before load, which calls it directly.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import com.dratalix.audio.audio_engine_interface.IPDDSoundPool;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.AudioFileMixer;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

public class AESoundPool implements IPDDSoundPool {
    private static String TAG = "audio_engine_sound_pool";

    private AudioMultiFilesPlayer audioFileMixer_;
    private Map<Integer, String> mapFileId;
    private OnLoadCompleteListener loadCompleteCallback;

    /**
     * Flags read once per instance from config, defaulting to true, false and false.
     */
    private boolean mAbPauseThread = BoolConfigShell.getInstance().getFlag("ab_sound_pool_pause_thread_6300", true);
    private boolean mAbLazyLoad = BoolConfigShell.getInstance().getFlag("ab_sound_pool_lazy_load_6300", false);
    private boolean mabLoadTronAvX = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_audio_engine_load_tronavx_6710", "false"));
    /**
     * Stays true once set, so a later isTronAVReady call returns true even if its checks then
     * fail.
     */
    private boolean isTronSoLoad_ = false;

    /**
     * Ids are pre-incremented, so the first sound gets 10001.
     */
    private int fileIndexCounter = 10000;
    private IAudioMixEvent audioMixEvent = null;
    private Object objectLock = new Object();
    private boolean isSoLoad_ = false;

    public AESoundPool() {
        isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        Logger2.i(TAG, "is audio_engine.so load:" + isSoLoad_ + this);
    }

    @Override
    public boolean isTronAVReady() {
        // Ready needs TronAV loaded, the TronAVX fetch succeeding when that flag is on, and the
        // soft decoder ready.
        if (AudioEngineAPI.isTronAVSoLoaded()) {
            Logger2.i(TAG, "mIsABUseAESoundPool isTronAVSoLoaded");
            if (mabLoadTronAvX) {
                boolean loadTronAVXOnce = TronAvLoader.fetchAndLoadSo();
                Logger2.i(TAG, "loadTronAVXOnce:" + loadTronAVXOnce);
                if (!loadTronAVXOnce) { //加载新的 tronAv so 失败
                    return false;
                }
            }
            if (AudioFileMixer.isSoftDecoderReady()) { //检查一下业务方是否初始化成功
                isTronSoLoad_ = true;
                Logger2.i(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady true");
            } else {
                Logger2.i(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady false");
            }
        } else {
            Logger2.i(TAG, "isTronAVSoLoaded false");
        }

        return isTronSoLoad_;
    }

    @Override
    public void createSoundPool(int maxStreams, int srcQuality, int volumeType) {
        if (mAbPauseThread) { // 播放完就删掉，然后暂停线程
            Logger2.i(TAG, "smAbPauseThread");
            // When every file finishes, the mixer thread is paused, and in lazy mode all files are
            // dropped so the next play reloads them.
            audioMixEvent = new IAudioMixEvent() {
                @Override
                public void onAudioMixStart() {

                }

                @Override
                public void onAudioMixFinished() {
                    Logger2.i(TAG, "soundPool all file finish");
                    audioFileMixer_.pauseThread();
                    if (mAbLazyLoad) {
                        audioFileMixer_.removeAllFiles();
                    }
                }

                @Override
                public void onAudioMixError() {

                }

                @Override
                public void onAudioMixLoop() {

                }
            };
        }
        // With the pause-thread flag off, the mixer gets a null event.
        audioFileMixer_ = new AudioMultiFilesPlayer(audioMixEvent);
        audioFileMixer_.startAudioMix(false);


        mapFileId = new HashMap<>();
    }

    @Override
    public void autoPause() {
        Logger2.i(TAG, "auto pause" + this);
        if (audioFileMixer_ != null) {
            audioFileMixer_.pause();
        }
    }

    @Override
    public void autoResume() {
        Logger2.i(TAG, "auto resume" + this);
        if (audioFileMixer_ != null) {
            audioFileMixer_.play();
        }
    }

    @Override
    public void release() {
        Logger2.i(TAG, "release" + this);
        if (audioFileMixer_ != null) {
            audioFileMixer_.stopAudioMix();
        }
    }

    @Override
    public void stop(int soundID) {
        Logger2.i(TAG, "stop fileId:" + soundID);
        if (audioFileMixer_ != null) {
            audioFileMixer_.removeFileId(soundID);
            String pathUrl = mapFileId.get(soundID);
            if (!mAbLazyLoad && pathUrl != null) {
                audioFileMixer_.loadAudioFile(pathUrl, soundID, false, true);
            }
        }
    }

    @Override
    public void unload(int soundID) {
    }


    @Override
    public int load(String url, int priority) {
        // Lazy mode reports success with status 0 without opening the file.
        int fileId = ++fileIndexCounter;
        if (mAbLazyLoad) { // 下候直接调play时，在load
            mapFileId.put(fileId, url);
            loadCompleteCallback.onLoadComplete(this, fileId, 0);
            return fileId;
        }

        int status;
        // A failed load still returns the id but records no path and sends no callback.
        status = audioFileMixer_.loadAudioFile(url, fileId, false, true);
        if (status == 0) { // 成功
            mapFileId.put(fileId, url);
            loadCompleteCallback.onLoadComplete(this, fileId, 0);
        }
        Logger2.i(TAG, "load path:" + url + ",fileId:" + fileId);
        return fileId;
    }

    @Override
    public int load(FileDescriptor fd, String url,
                    long offset, long length, int priority) {
        Logger2.i(TAG, "load path:" + url + ",fd:" + fd);
        // Loads by url like the other overload; it alone returns -1 when the library failed to
        // load.
        if (!isSoLoad_) {
            return -1;
        }
        int fileId = ++fileIndexCounter;
        if (mAbLazyLoad) { // 下候直接调play时，在load
            mapFileId.put(fileId, url);
            loadCompleteCallback.onLoadComplete(this, fileId, 0);
            return fileId;
        }
        int status;
        status = audioFileMixer_.loadAudioFile(url, fileId, false, true);
        if (status == 0) { // 成功
            if (url != null) {
                mapFileId.put(fileId, url);
                loadCompleteCallback.onLoadComplete(this, fileId, 0);
            }
        }

        return fileId;
    }


    @Override
    public int play(int soundID,
                    float leftVolume, float rightVolume,
                    int priority, int loop, float rate) {
        Logger2.i(TAG, "play soundId:" + soundID + ",ab:");

        // An id never loaded gives a null path here; a non-zero status is only logged and mixing
        // is still started.
        if (mAbLazyLoad) { // 下候直接调play时，在load
            String pathUrl = mapFileId.get(soundID);
            int status = audioFileMixer_.loadAudioFile(pathUrl, soundID, false, true);
            if (status != 0) {
                Logger2.i(TAG, "status != 0 play soundId:" + soundID + ",path:" + pathUrl);
            }
        }

        audioFileMixer_.startFileMix(soundID);
        Logger2.i(TAG, "play status:" + soundID);
        // Resumes the thread that the finished callback paused.
        if (mAbPauseThread) {
            audioFileMixer_.resumeThread();
        }
        return soundID;
    }

    @Override
    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        Logger2.i(TAG, "setOnLoadCompleteListener");
        loadCompleteCallback = listener;
    }
}
