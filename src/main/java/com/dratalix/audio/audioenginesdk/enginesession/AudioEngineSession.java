/*
 * Singleton that links Android audio capture and playback to native code through JNI, and keeps a
 * far-end reference stream for echo cancelling. On each render callback, the native side fills the
 * playback buffer. The same bytes are then pushed through inputAudioFromOtherSource into a
 * circular buffer, resampled to the capture format when the rate or channel count differs. The
 * echo-cancelling side drains that buffer with getOtherSourceAudioData. Captured audio goes to a
 * listener if one is set, otherwise to JNICaptureData. The mode flags (mIsVoIp, _openAec,
 * _mixedData) and the first-data flags are shared state set by the start/stop methods, and most
 * mode or format changes flush the circular buffer.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.SystemClock;

import com.dratalix.audio.audio_engine_interface.PDDAudioClassMgr;
import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AEAudioResampler;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.fileplayer.AESoundPool;
import com.dratalix.audio.audioenginesdk.recorder.AEAudioCaptureHelper;
import com.dratalix.audio.audioenginesdk.recorder.AudioAECProcess;
import com.dratalix.audio.audioenginesdk.recorder.AudioConfiguration;
import com.dratalix.audio.audioenginesdk.recorder.AudioDeviceManager;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AbTestConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExperimentConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PmmReporter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * android mutliple call、aec、ns、audiocapture etc.
 */

public class AudioEngineSession implements IAEAudioRender{
    private static final String TAG = "audio_engine_ses_";
    private static AudioEngineSession _instance = null;
    /**
     * Read once when the singleton is built; it decides whether switchToSilentCapture also sets
     * mSilentCapture, which makes getReportInfo skip reporting.
     */
    private boolean mABSilentDataReport = AbTestConfig.getInstance().isFlagOn("ab_audio_engine_silent_data_report_6290", true);
    private Context mContext;
    private IAudioEngineSessionCallback mCaptureListener;
    private IAEEventCallback mEventCallback;
    /**
     * Volatile so putOutputAudioFrame sees the listener last set by setFrameListener; that method
     * rereads the field right before the call.
     */
    private volatile ImRtcBase.INativeFrameListener mNativeFrameListener;
    /**
     * Raised only through setAeCapScene (never lowered there), overwritten by
     * setAeCapturingSceneForce, and reset to 0 by stopCapture.
     */
    private int aeCapturingScene = 0;

// CircularBytes
    private AECircularBuffer _circularBuffer;
    /**
     * Capacity in bytes of the far-end cache; at 44100 Hz stereo with 2-byte samples (176400
     * bytes/s) that is about 232 ms of audio.
     */
    private final int _circularBufferSize = 40960;
    /**
     * Caps both how many old bytes are dropped when the cache is full and the size of the
     * resampler output buffer, so one resampled frame yields at most 10240 bytes.
     */
    private final int _clearBufferSize = 10240;
    private byte[] _clearBuffer = new byte[_clearBufferSize];
    private byte[] _resampleBuffer = new byte[_clearBufferSize];

    // AudioCaptureSession
    private int _captureSampleRate = 44100;
    private int _captureChannel = 2;

    // AudioPlayerSession
    private int _playerSampleRate = 44100;
    private int _playerChannel = 2;
    /**
     * Converts other-source frames to the capture format; it is rebuilt whenever its source or
     * target rate or channel count differs from the current frame and capture settings.
     */
    private AEAudioResampler mReSampler = null;
    private boolean mIsVoIp = false;
    private boolean _mixedData = false;
    private boolean _openAec = false;
    private AudioAECProcess mAudioAECProcess = null;

    private AEAudioCaptureHelper _capture = null;
    private AEAudioRender _render = null;
    private boolean mRenderMixed = false;
    private boolean mMuteRender = false;
    /**
     * The first-data flags only gate one-time logs, except firstGetFarData, which makes the first
     * successful far read be discarded.
     */
    private boolean firstFarData = true;
    private boolean firstGetFarData = true;
    private boolean firstRecordData = true;
    /**
     * -2 means no device status is pending; getReportInfo reports any other value once, then
     * resets it to -2.
     */
    private int mDeviceStatus = -2;
    /**
     * Milliseconds of far-end audio received since the last report in VoIP mode.
     */
    private int mRenderDuration = 0;
    private int mRenderCount = 0;
    private boolean mSilentCapture = false;

    /**
     * Creates the instance lazily; the whole check runs under the class lock, so every call takes
     * that lock.
     */
    static public AudioEngineSession shareInstance()
    {
        synchronized(AudioEngineSession.class) {
            if(_instance == null) {
                    synchronized(AudioEngineSession.class) {
                        //在同步代码中执行
                    if (_instance == null) {
				        _instance = new AudioEngineSession();
                        Logger.i(TAG, "AudioEngineSession shareInstance new");
				    }
                }
            }
            return _instance;
        }
    }

    /**
     * Appends one far-end frame to the circular cache, creating the cache on first use; when full,
     * the oldest bytes are dropped instead of rejecting the new frame.
     */
    public void inputAudioFromOtherSource(ImRtcBase.RtcAudioFrame theAudioFrame){
        // Logs frame size and cache fill every 300 frames, counted before the increment, so the
        // very first frame is logged too.
        if (mRenderCount % 300 == 0) {
            Logger.i(TAG, "RtcAudioFrame:" + theAudioFrame.size_ + "," + mRenderCount);
            if (_circularBuffer != null) {
                Logger.i(TAG, "_circularBuffer used size:" + _circularBuffer.GetUsedSize());
            }
        }
        mRenderCount++;
        if(_circularBuffer == null) {
            _circularBuffer = new AECircularBuffer(_circularBufferSize);
        }
        if(theAudioFrame.sampleRate_ != 0 && theAudioFrame.channels_ != 0) {
            // Bytes to ms assuming 2-byte samples: 1764 bytes at 44100 Hz stereo gives
            // 1764*1000/2.0/44100/2 = 10 ms; the compound assignment truncates the double into the
            // int total.
            mRenderDuration += theAudioFrame.size_ * 1000 / 2.0 / theAudioFrame.sampleRate_ / theAudioFrame.channels_;
        }
        if(_captureSampleRate == theAudioFrame.sampleRate_
                && _captureChannel == theAudioFrame.channels_) {
            // Makes room by discarding up to min(frame size, 10240) of the oldest bytes into a
            // scratch array.
            if(_circularBuffer.GetFreeSize() < theAudioFrame.size_) {
                int read_size = (_clearBufferSize > theAudioFrame.size_ ? theAudioFrame.size_ : _clearBufferSize);
                _circularBuffer.Read(_clearBuffer, read_size);
                Logger.i(TAG, "circular buffer full" + read_size);

            }
            // A byte array takes precedence over the ByteBuffer; data_.array() needs a buffer
            // backed by an accessible array, or ByteBuffer throws.
            if(theAudioFrame.bytes != null) {
                _circularBuffer.Write(theAudioFrame.bytes, theAudioFrame.size_);
            }
            else if (theAudioFrame.data_ != null)
            {
                _circularBuffer.Write(theAudioFrame.data_.array(), theAudioFrame.size_);
            }
        }
        else {
            // Flushing on a new or rebuilt resampler drops audio buffered before the format
            // switch, so the two streams are not joined.
            if (mReSampler == null) {
                mReSampler = new AEAudioResampler(theAudioFrame.sampleRate_,
                        theAudioFrame.channels_, _captureSampleRate, _captureChannel);
                _circularBuffer.Flush();
            } else if (mReSampler._orgChannel != theAudioFrame.channels_
                    || mReSampler._orgSamplerate != theAudioFrame.sampleRate_
                    || mReSampler._tarSampleRate != _captureSampleRate
                    || mReSampler._tarChannel != _captureChannel) {
                mReSampler.releaseResampler();

                mReSampler = new AEAudioResampler(theAudioFrame.sampleRate_,
                        theAudioFrame.channels_, _captureSampleRate, _captureChannel);
                _circularBuffer.Flush();
            }
            // Stays 0 when the frame carries neither bytes nor data_, so nothing is written.
            int out_size = 0;
            if (theAudioFrame.bytes != null) {
                out_size = mReSampler.process(ByteBuffer.wrap(theAudioFrame.bytes), theAudioFrame.size_,
                        ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            }
            else if(theAudioFrame.data_ != null)
            {
                out_size = mReSampler.process(theAudioFrame.data_, theAudioFrame.size_, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            }

            if (_circularBuffer.GetFreeSize() < out_size) {
                int read_size = (_clearBufferSize > out_size ? out_size : _clearBufferSize);
                _circularBuffer.Read(_clearBuffer, read_size);
                Logger.i(TAG, "circular buffer full" + read_size);

            }
            _circularBuffer.Write(_resampleBuffer, out_size);
        }
    }



    /**
     * Reads only when at least dataLen bytes are buffered, otherwise returns false and leaves the
     * cache alone; the first successful read after a reset is thrown away, returns false and
     * flushes, so later reads start from fresh data.
     */
    public boolean getOtherSourceAudioData(byte[] dataBuffer, int dataLen){
        boolean ret = false;
        if (_circularBuffer!=null && _circularBuffer.GetUsedSize() >= dataLen) {
            ret = _circularBuffer.Read(dataBuffer, dataLen);
            if (firstGetFarData) {
                firstGetFarData = false;
                ret = false;
                Logger.i(TAG, "aec_ first get far data");
                _circularBuffer.Flush();
            }
        }
        return ret;
    }

    public void farCacheDataFlus(){
        if(_circularBuffer!=null){
            _circularBuffer.Flush();
            Logger.i(TAG, "farCacheDataFlus");
        }
    }

    /**
     * Changes the target format for the far-end cache; buffered bytes are in the old format, so
     * they are flushed, and the next mismatched frame rebuilds the resampler.
     */
    public void setAudioConfig(int sampleRate, int channel){
        _captureSampleRate = sampleRate;
        _captureChannel = channel;
        if (_circularBuffer != null){
            _circularBuffer.Flush();
        }

        Logger.i(TAG, "set audio config sr:" + sampleRate + " ch:" + channel);
    }

    /**
     * Hands a playback frame to the native frame listener only in VoIP mode; the channel value is
     * normalised by convertChannel first.
     */
    public void putOutputAudioFrame(ByteBuffer buffer, int bufferSize, int sampleRate, int channel, int bitsPerSample){
        if(mNativeFrameListener != null && mIsVoIp){
            int ch = convertChannel(channel);
            ImRtcBase.RtcAudioFrame theAudioFrame = new ImRtcBase.RtcAudioFrame(buffer, bufferSize, sampleRate, ch, bitsPerSample, getPTSUs());
            if (mNativeFrameListener!=null) {
                mNativeFrameListener.onNativeAudioFrame(theAudioFrame);
            }
        }
    }

    public void setFrameListener(ImRtcBase.INativeFrameListener frameListener) {
        Logger.i(TAG, "setFrameListener");
        this.mNativeFrameListener = frameListener;
    }

    /**
     * SystemClock.elapsedRealtime returns milliseconds since boot, so despite the name these
     * timestamps are in ms.
     */
    protected long getPTSUs() {
        return SystemClock.elapsedRealtime();
    }

    public boolean getNeedMixRenderData(){
        return _mixedData;
    }

    public boolean getOpenAEC(){
        return _openAec;
    }

    public boolean getLinkLiveMode(){
        return mIsVoIp;
    }

    /**
     * Turns on VoIP, AEC and mixing together, clears the cache and rearms the first-read discard
     * so the far stream restarts cleanly.
     */
    public void startLinkLive() {
        Logger.i(TAG, "star link live");
        if(_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        mIsVoIp = true;
        _openAec = true;
        _mixedData = true;
        firstGetFarData = true;
        firstFarData = true;
        mRenderDuration = 0;
    }

    /**
     * Unlike startLinkLive, this leaves the cache and firstFarData as they are; only
     * firstGetFarData is rearmed.
     */
    public void stopLinkLive() {
        Logger.i(TAG, "stopLinkLive");
        mIsVoIp = false;
        _openAec = false;
        _mixedData = false;
        mRenderDuration = 0;
        firstGetFarData = true;
    }

    /**
     * The aec argument is only logged; the method just flushes the cache and enables mixing.
     */
    public void startMixPlayerData(boolean aec){
        Logger.i(TAG, "start mix player data aec:" + aec);
        if(_circularBuffer != null) {
            _circularBuffer.Flush();
        }

        _mixedData = true;
    }

    public void stopMixPlayerData(boolean aec){
        Logger.i(TAG, "stop mix player data aec:" + aec);

        _mixedData = false;
    }

    /**
     * Keeps the application context, so the singleton does not hold the caller's context; a null
     * argument throws.
     */
    public void setEngineContext(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public Context getEngineContext() {
        return this.mContext;
    }

    public void setAecProcess(AudioAECProcess aecProcess){
        this.mAudioAECProcess = aecProcess;
    }

    /**
     * Returns -1 and adds nothing when there is no AEC process or silent capture is on; otherwise
     * it fills the map from the AEC process and adds the pending device status and, in VoIP mode,
     * the render duration, each reset after it is read.
     */
    public int getReportInfo(HashMap<String,Float> stringMap) {
        int ret = -1;
        if(mAudioAECProcess != null && !mSilentCapture) {
            ret = mAudioAECProcess.getReportInfo(stringMap);
            if (mDeviceStatus != -2) {
                stringMap.put("adm_capture_state", new Float(mDeviceStatus));
                mDeviceStatus = -2;
            }
            if (mIsVoIp) {
                stringMap.put("render_duration", new Float(mRenderDuration));
                mRenderDuration = 0;
            }
            Logger.i(TAG, "reportInfo stringMap: " + stringMap);
        }else{
            Logger.i(TAG, "mAudioAECProcess is null");
        }
        return ret;
    }

    public void setupAEEventCallback(IAEEventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so any other experiment value
     * reads as false.
     */
    public boolean getAbKeyValue(String key, boolean defaultValue) {
     String rawValue = ExperimentConfig.getInstance().getExpValue(key, "" + defaultValue);
     boolean value = Boolean.parseBoolean(rawValue);
     Logger.i(TAG, "getAbKeyValue key:" + key + ",value:" + value);
     return value;
    }

    /**
     * Double.parseDouble throws NumberFormatException if the experiment value is not numeric.
     */
    public double getAbDoubleKeyValue(String key, double defaultValue){
        String rawValue = ExperimentConfig.getInstance().getExpValue(key, ""+defaultValue);
        double value = Double.parseDouble(rawValue);
        Logger.i(TAG, "getAbDoubleKeyValue key:"+key+",value:"+ value);

        return value;
    }

    public String getExperimentKeyValue(String key, String defaultValue) {
        return ExperimentConfig.getInstance().getExpValue(key, defaultValue);
    }

    /**
     * Does nothing without a callback; otherwise it sends the map even when getReportInfo added
     * nothing.
     */
    public void sendReportInfo() {
        if (mEventCallback == null) {
            return;
        }

        HashMap<String,Float> stringMap = new HashMap<String,Float>(10);

        getReportInfo(stringMap);
        mEventCallback.ae_reportInfo(null, null, stringMap);
    }

    /**
     * Switches speakerphone only when neither a wired headset nor Bluetooth is available, so
     * external routes are not overridden; without a context it does nothing.
     */
    public void enableSpeaker(boolean enable) {
        if(mContext == null) {
            return;
        }

        boolean pluged = AEAudioCaptureHelper.isWiredHeadsetPluged(mContext);
        boolean bt = AEAudioCaptureHelper.isBluetoothAvailable();

        if(!pluged && !bt) {
            AudioDeviceManager audioDeviceManager = new AudioDeviceManager(mContext);
            audioDeviceManager.setSpeakerphoneOn(enable);
        }
    }

    /**
     * Sets the communication or normal mode and returns true only if getMode reads back the
     * requested mode; returns false when no context is set.
     */
    public boolean openDeviceMgr(boolean open, boolean enable) {
        boolean r = false;

        if(open) {
            if(mContext != null) {
                AudioManager audioManager = (AudioManager)SensitiveApiGuard.getSystemService(mContext, "audio");
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int mode = audioManager.getMode();
                if (AudioManager.MODE_IN_COMMUNICATION == mode) r = true;
                Logger.i(TAG, "open audio manager mode:" + mode + ", setMode:" + AudioManager.MODE_IN_COMMUNICATION);
            }
        }else {
            if(mContext != null) {
                AudioManager audioManager = (AudioManager)SensitiveApiGuard.getSystemService(mContext, "audio");
                audioManager.setMode(AudioManager.MODE_NORMAL);
                int mode = audioManager.getMode();
                if (AudioManager.MODE_NORMAL == mode) r = true;
                Logger.i(TAG, "close audio manager mode:" + mode + "," + "setMode:" + AudioManager.MODE_NORMAL);
            }
        }

        Logger.i(TAG, "");

        return r;
    }

    public void setCaptureListener(IAudioEngineSessionCallback listener) {
        Logger.i(TAG, "setCaptureListener:" + listener);
        mCaptureListener = listener;
    }

    /**
     * Records the VoIP/AEC mode on every call, but creates and starts capture only once; later
     * calls ignore the new rate and channel until stopCapture. Channels are clamped: 1 gives mono,
     * and 6 gives stereo with channel set to 2.
     */
    public int startCapture(int sampleRate, int channel, boolean voipMode) {
        Logger.i(TAG, "start capture sm:" + sampleRate + ",ch:" + channel + ",is voIp:" + voipMode);

        mIsVoIp = voipMode;

        _openAec = voipMode;
        firstGetFarData = true;
        firstFarData = true;

        int audioChannel = AudioFormat.CHANNEL_IN_STEREO;
        if(channel < 2) {
            audioChannel = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channel = 2;
        }

        if(_capture == null) {
            AudioConfiguration.Builder cdBuilder = new AudioConfiguration.Builder();
            cdBuilder.setFrequency(sampleRate);
            cdBuilder.setChannelCount(channel);
            cdBuilder.setAudioChannel(audioChannel);
            cdBuilder.setAec(mIsVoIp);

            _capture = new AEAudioCaptureHelper(cdBuilder.build(), null);
            // Passes a second configuration built from the same builder, so the start settings
            // match those used to construct the helper.
            _capture.start(cdBuilder.build(), mIsVoIp);
            _captureSampleRate = sampleRate;
            _captureChannel = channel;
        }

        return 0;
    }

    /**
     * Restarts with the current _openAec value, which startCapture, startLinkLive or stopLinkLive
     * last set.
     */
    public int restartCapture() {
        if(_capture != null){
            _capture.reStartAudio(_openAec);
        }

        return 0;
    }

    /**
     * Stops and releases the helper, then clears it so a later startCapture builds a new one; the
     * capture scene is reset as well.
     */
    public int stopCapture() {
        if(_capture!= null) {
            _capture.stop();
            _capture.release();
            _capture = null;
        }

        aeCapturingScene = 0;
        Logger.i(TAG, "stopCapture");
        return 0;
    }

    /**
     * The renderer and its recorded player format are set only on the first call; the aec argument
     * on every call chooses whether far data is mixed.
     */
    public int startRender(int sampleRate, int channel, boolean aec, boolean farData) {
        mRenderMixed = aec;

        if(_render == null) {
            _render = new AEAudioRender(sampleRate, channel, farData);
            _render.setUpDataCallback(this);
            _render.starPlay();

            _playerSampleRate = sampleRate;
            _playerChannel = channel;
        }

        if(mRenderMixed) {
            this.startMixPlayerData(true);
        }
        else {
            this.stopMixPlayerData(true);
        }

        return 0;
    }

    public void mutePlayer(boolean mute) {
        mMuteRender = mute;
    }

    /**
     * Rearms both first-data flags and disables mixing, so a new render session starts clean.
     */
    public int stopRender() {
        if(_render != null) {
            _render.stopPlay();
            _render = null;
        }
        firstGetFarData = true;
        firstFarData = true;
        mRenderMixed = false;

        stopMixPlayerData(true);

        return 0;
    }

    /**
     * Forwards mixed capture data to native code with the current capture format.
     */
    public void onDataMixed(ByteBuffer data, int length, long presentationTimeUs) {
        JNICaptureDataMixed(data, length, presentationTimeUs, _captureSampleRate, _captureChannel);
    }

    /**
     * A capture listener, when set, takes the data instead of the native path; the two are never
     * both called.
     */
    public void onDataOri(ByteBuffer data, int length, long presentationTimeUs) {
        if (mCaptureListener != null) {
            mCaptureListener.onData(data, length, presentationTimeUs);
        } else {
            JNICaptureData(data, length, presentationTimeUs, _captureSampleRate, _captureChannel);
        }

        if (firstRecordData)
        {
            firstRecordData = false;
            Logger.i(TAG, "aec_ first record data");
        }
    }

    public long getEngineImpl() {
        if(mAudioAECProcess != null) {
            return mAudioAECProcess.getAudioEngineImpl();
        }
        return 0;
    }

    /**
     * Native code fills the whole buffer first; while capture exists, that audio is copied into
     * the far-end cache before muting, so the echo reference keeps the real signal even when
     * playback is silenced. The returned size is always the full capacity.
     */
    @Override
    public int onAudioRenderData(ByteBuffer data) {

         JNIGetRenderData(data.array(), data.capacity(), _playerSampleRate, _playerChannel);

        if (_capture != null) {
            ImRtcBase.RtcAudioFrame frame = new ImRtcBase.RtcAudioFrame(data, data.capacity(), _playerSampleRate, _playerChannel, 2, getPTSUs());
            inputAudioFromOtherSource(frame);
        }

        if (mMuteRender) {
            Arrays.fill(data.array(), (byte)0);
        }

        if (firstFarData)
        {
            Logger.i(TAG, "aec_ first far data");
            firstFarData = false;
        }

        return data.capacity();
    }

    /**
     * Does nothing without an active capture; the report suppression flag follows the toggle only
     * when the experiment flag is on.
     */
    public void switchToSilentCapture(boolean enable) {
        Logger.i(TAG, "switchToSilentCapture:" + enable);

        if (_capture == null) return;

        _capture.enableMuteAudioMorkCapture(enable);

        if(mABSilentDataReport){
            mSilentCapture = enable;
        }

    }

    public int getAeCapScene(){
        Logger.i(TAG, "oriscene:" + aeCapturingScene);
        return aeCapturingScene;
    }

    /**
     * Accepts only a scene equal to or higher than the current one: with the current scene at 2,
     * scene 1 returns false and scene 3 returns true.
     */
    public boolean setAeCapScene(int scene){
        Logger.i(TAG, "scene:" + scene + "，" + "oriscene:" +aeCapturingScene);
        if (scene >= aeCapturingScene){
            aeCapturingScene = scene;
            return true;
        }
        return false;
    }

    public void setAeCapturingSceneForce(int scene) {
        Logger.i(TAG, "setAeCapturingSceneForce:" + scene);
        aeCapturingScene = scene;
    }

    /**
     * Stores the code for the next report; the listener is told only when the experiment value
     * parses as true.
     */
    public void deviceError(int errorCode) {
        Logger.i(TAG, "aec_ errorCode:" + errorCode);
        mDeviceStatus = errorCode;
        boolean abTest = Boolean.parseBoolean(ExperimentConfig.getInstance().getExpValue("ab_audio_engine_device_error_6710", "false"));
        if (mCaptureListener != null && abTest) {
            Logger.i(TAG, "device error for listener:" + mDeviceStatus);
            mCaptureListener.onDeviceError(mDeviceStatus);
        }
    }

    public void log(String text) {
        Logger.i("audio_engine_native", text);
    }

    public void reportPMMInfo(long groupID, Map<String, String> stringMap, Map<String, Long> longMap, Map<String, Float> floatMap) {
        Logger.i(TAG, "report groupID:" + groupID + ",stringMap:" + stringMap
                + ",longMap:" + longMap + ",floatMap:" + floatMap);
        PmmReporter.getInstance().report(groupID, stringMap, longMap, floatMap);
    }

    public long getAECodecControl() {
        return AudioEngineSessionCPP.getAECodecControlHandler();
    }

    public long getAEResampleAPICtl() {
        return AudioEngineSessionCPP.getAEResampleHandler();
    }

    /**
     * Channels 1 and 2 pass through, 16 maps to 1, and any other value (for example 4) maps to 2.
     */
    private int convertChannel(int ch) {
        if (ch != 1 && ch != 2) {
            if (ch == 16) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return ch;
        }
    }


    /**
     * Implemented in native code, which receives capture data together with the current capture
     * rate and channel count.
     */
    private native void JNICaptureData(ByteBuffer data, int length, long presentationTimeUs, int sampleRate, int channel);

    private native void JNICaptureDataMixed(ByteBuffer data, int length, long presentationTimeUs, int sampleRate, int channel);

    private native void JNIGetRenderData(byte[] data, int length, int sampleRate, int channel);

    /**
     * Package-private, so outside code gets the session through shareInstance; it also registers
     * AESoundPool as the sound pool class.
     */
    AudioEngineSession() {
        PDDAudioClassMgr.iPDDSoundPoolClass = AESoundPool.class;
        Logger.i(TAG, "mIsABLoadSo");
    }
}
