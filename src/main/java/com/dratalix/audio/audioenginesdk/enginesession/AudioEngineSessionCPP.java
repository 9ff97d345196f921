/*
 * Gives Java callers the addresses of native audio-engine objects as long values, loading the
 * needed shared libraries first and returning 0 when they could not be loaded. The base engine
 * library is loaded through AudioEngineAPI.loadLibrariesOnce. Four extension libraries are loaded
 * lazily by loadExtLib, which is gated by an experiment flag, runs under a class-wide lock and
 * caches success in loadSoSuccessed_. triggerExtDownloadLib only requests a download of those same
 * libraries, and initAENeteqPnn separately requests an AI model registered to AENeteqJitterPNNJNI.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import android.content.Context;

import com.dratalix.audio.audioenginesdk.AENeteqJitterPNNJNI;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.service.ai.AlmightyAiDetector;
import com.valdanor.almighty.service.ai.bean.SessionInitParam;
import com.valdanor.almighty.service.ai.config.AiMode;
import com.valdanor.core.log.Logger2;
import com.valdanor.fdkaac.FdkAAC;
import com.valdanor.foundation.basekit.utils.SoLoaderUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioEngineSessionCPP
{
    private static String TAG = "audio_engine_aeCpp";

    /**
     * Only makes sure the base library is loaded; the instance holds no state, since every handler
     * getter is static.
     */
    public AudioEngineSessionCPP()
    {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger2.i(TAG, "audio engine session create");
    }

    public static void loadAudioEngineSo()
    {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger2.i(TAG, "loadLibrariesOnce");
    }

    /*
     *  返回AudioEngineSessionHandler, AudioEngine未加载成功时返回0
     *
     * @return  AudioEngineSessionHandler  native handler 地址
     */
    public static long getAESessionHandler()
    {
        // Zero is the "not available" result, so callers can tell a failed load from a real
        // handle.
        long ret = 0;
        Logger2.i(TAG, "getAESessionHandler mABLoadSo");
        // The load is attempted before the check, so a caller does not need to have loaded the
        // engine beforehand.
        AudioEngineAPI.loadLibrariesOnce(null);
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return ret;
        }
        return JNIGetAEHandler();
    }

    public static long getAEResampleHandler()
    {
        long ret = 0;
        Logger2.i(TAG, "getAEResampleHandler");
        AudioEngineAPI.loadLibrariesOnce(null);
        if (!AudioEngineAPI.isAudioEngineSoLoaded()) {
            return ret;
        }
        return JNIGetAEResampleHandler();
    }

    private static native long JNIGetAEHandler();
    private static native long JNIGetAEResampleHandler();

    /*
     * AB开关，决定是否加载编解码模块
     */
    private static boolean mABLoadExtSo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_audio_engine_ab_load_ext_so", "true"));
    /**
     * Caches whether all four extension libraries loaded; once it is true, loadExtLib and
     * triggerExtDownloadLib return without doing any work.
     */
    private static boolean loadSoSuccessed_ = false;
    /**
     * One shared fetch-info object is passed to every dynamic fetch request.
     */
    private static AudioEngineFetchInfo soFetchInfo = new AudioEngineFetchInfo();

    private static final String SO_NAME_ext = "audio_engine_ext";
    private static final String SO_NAME_opus_pdd = "opus_pdd";
    private static final String SO_NAME_fdk = "fdk_aac";
    private static final String SO_NAME_pnn = "pnn";

    /**
     * Loads the four libraries one after another. Any Throwable, for example an
     * UnsatisfiedLinkError for an absent library, marks the whole set as not loaded, even when the
     * earlier libraries in the sequence succeeded.
     */
    private static void loadSo() {
        try {
            SoLoaderUtil.loadSo(SO_NAME_opus_pdd);
            SoLoaderUtil.loadSo(SO_NAME_pnn);
            SoLoaderUtil.loadSo(SO_NAME_fdk);
            SoLoaderUtil.loadSo(SO_NAME_ext);
            loadSoSuccessed_ = true;
        }catch (Throwable e){
            Logger2.e(TAG, "load" + " lib" + SO_NAME_ext + ".so " + SO_NAME_fdk + " failed,error=" + e);
            e.printStackTrace();
            loadSoSuccessed_ = false;
        }

        if(loadSoSuccessed_) {
            Logger2.i(TAG, "lib" + SO_NAME_ext+ ".so " + SO_NAME_fdk + " load success");
        }
    }
    /**
     * Returns at once if the libraries are already loaded. Otherwise it asks the dynamic library
     * fetcher for all four and then lets FdkAAC trigger its own download. Nothing is loaded here;
     * loadExtLib does that on a later call.
     */
    public static void triggerExtDownloadLib()
    {
        if(loadSoSuccessed_) {
            return;
        }
        Logger2.i(TAG, "start donwload " + "lib" + SO_NAME_ext + ".so");
        List<String> soList = new ArrayList<>();
        soList.add(SO_NAME_opus_pdd);
        soList.add(SO_NAME_pnn);
        soList.add(SO_NAME_ext);
        soList.add(SO_NAME_fdk);
        DynamicSoUtil.fetchSo(soList, soFetchInfo);
        Logger2.i(TAG, "end donwload " + "lib" + SO_NAME_ext + ".so " + "pnn so download");
        FdkAAC.triggerDownloadLib();
    }

    /**
     * Returns false without loading when the ab_audio_engine_ab_load_ext_so flag is off; the flag
     * is read once at class initialization and defaults to true. Otherwise the base engine is
     * loaded first. The unlocked check then returns quickly once loading has succeeded, and the
     * second check inside the lock stops two threads from both running loadSo.
     */
    public static boolean loadExtLib()
    {
        if(!mABLoadExtSo) {
            return false;
        }
        loadAudioEngineSo();
        if(loadSoSuccessed_) {
            return true;
        }
        synchronized (AudioEngineSessionCPP.class) {
            if(!loadSoSuccessed_) {
                Logger2.i(TAG, "loadExtLib");
                loadSo();
            }
        }
        return loadSoSuccessed_;
    }

    /**
     * Each extension getter follows one pattern: it returns 0 when loadExtLib fails, and the
     * native handle otherwise.
     */
    public static long getAECodecControlHandler(){
        long ret = 0;
        if(!loadExtLib())
        {
            return ret;
        }
        return JNIGetAECodecHandler();
    }
    public static long getACMHandler(){
        long ret = 0;
        if(!loadExtLib())
        {
            return ret;
        }
        // The AAC decoder handle for argument 1 is passed straight to native code whatever its
        // value, including 0.
        long aachandler = FdkAAC.getDecoderHandle(1);
        long acmHandler = JNIGetACMHandler(aachandler);
        Logger2.i(TAG, "aachandler:" + aachandler + " acmHandler:" + acmHandler);
        return acmHandler;
    }

    public static long getNeteqPnnHandler(){
        long ret = 0;
        if(!loadExtLib())
        {
            return ret;
        }
        ret = JNIGetPnnDelayMgrHandler();
        Logger2.i(TAG, "getNeteqPnnHandler:" + ret);
        return ret;
    }

    public static long getAacPlayerDecisionHandler(){
        long ret = 0;
        if(!loadExtLib())
        {
            return ret;
        }
        ret = JNIGetAacPlayerDecisHandler();
        Logger2.i(TAG, "JNIGetAacPlayerDecisHandler:" + ret);
        return ret;
    }

    public static long getAacPlayerPcmProHandler(){
        long ret = 0;
        if(!loadExtLib())
        {
            return ret;
        }
        ret = JNIGetAacPlayerPcmProHandler();
        Logger2.i(TAG, "JNIGetAacPlayerPcmProHandler:" + ret);
        return ret;
    }

    private static native long JNIGetAECodecHandler();
    private static native long JNIGetACMHandler(long aachandler);

    private static native long JNIGetPnnDelayMgrHandler();
    private static native long JNIGetAacPlayerDecisHandler();
    private static native long JNIGetAacPlayerPcmProHandler();

    public static void initAENeteqPnn(Context context)
    {
        // Nothing happens unless ab_ae_net_eq_pnn_open_6830 is "true"; a second flag then switches
        // the model ID to the v2 variant.
        boolean ABOpenPnnInit = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_net_eq_pnn_open_6830", "false"));
        Logger2.i(TAG, "initAENeteqPnn:" + context + ", abOpenPnnInit:" + ABOpenPnnInit);
        if(!ABOpenPnnInit) {
            return;
        }

        String modeID = "aeneteqjitter";
        if(Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_use_pnn_jitter_v2_model_6910", "false"))){
            modeID = "aeneteqjittervtwo";
        }
        // Copied into a final local so the anonymous callback can capture it.
        final String finalModeID = modeID;
        AlmightyAiDetector detector = AlmightyAiDetector.create();
        if(null == detector){
            Logger2.i(TAG, "AlmightyAiDetector create fail detector null");
            return;
        }
        // Registers AENeteqJitterPNNJNI under the model ID before the download is requested.
        AlmightyAiDetector.bindContext(finalModeID, AENeteqJitterPNNJNI.class);
        // The result comes back only through the callback and is only logged, so the caller never
        // learns whether the model arrived.
        detector.download(context, SessionInitParam.createByModelId(finalModeID, 0, null, null, 0,
                AiMode.REALTIME, null, "audio_engine"), new AlmightyCallback<AlmightyAiStatus>() {
            @Override
            public void callback(AlmightyAiStatus status) {
                // A null status is replaced by UNKNOWN_ERROR, so the failure branch can log it
                // without a null check.
                if(status == null) {
                    status = new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR);
                }
                if(status.code == AlmightyAiCode.SUCCESS){
                    Logger2.i(TAG, "init success modeID:" + finalModeID);
                }else{
                    Logger2.i(TAG, "init failed:" + status.toString());
                }
            }
        });
    }
}
