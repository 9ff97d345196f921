/*
 * Tracks one camera instance's lifecycle state, geometry, timing, frame-quality and light
 * statistics, and forwards key changes (state, business ID, close and dispose flags) to
 * XcameraManager under xcameraId. Those forwarding calls use whatever xcameraId holds when they
 * run, which is 0 until setXcameraId, so the ID should be set first. Operations flow through
 * recordAction, which keys each call into callRecords; releaseCall removes it, and once the last
 * outstanding call is gone it checks cameraState against the state the last action should have
 * reached. The quality audit runs in order: shouldCaptureQuality gates frames, recordFrameQuality
 * accumulates results and reports once, getDetectResult picks the most frequent result, and
 * resetQualityDetect clears everything on closeSession or when the switch turns off. Low-light
 * classification combines the light sensor's lux with a frame's Y value against thresholds read
 * once at class load.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

import android.hardware.Camera;
import android.os.SystemClock;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraOptSettings;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.error.FpsCounter;
import com.valdanor.pdd_av_foundation.androidcamera.error.FrameStatsCollector;
import com.valdanor.pdd_av_foundation.androidcamera.error.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightSensorUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CapabilityShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 相机状态追踪器
 * <p>
 * 统一管理相机的状态信息，包括：
 * - 相机基本操作状态（打开/关闭/预览）
 * - 相机设备信息（ID、类型、配置）
 * - 数据埋点统计（延迟、帧计数、画质检测）
 * - 业务状态追踪（当前业务ID等）
 * - 光线与画质检测
 * </p>
 */
public class CameraStateTracker {

    /**
     * Log tag shared by every Logger2 call in this class.
     */
    private static final String TAG = "XCameraStats";

    /** 相机配置，用于获取相机相关的配置参数 */
    private CameraInnerConfig config;
    
    /** 供外部读写的标志位 */
    public boolean externalFlag = false;

    /** 供外部读写的选项标志 */
    public boolean externalOption = false;

    /** 供外部读写的开关标志 */
    public boolean externalSwitch = false;

    /** Set while a close is queued (CameraContext2), cleared when the close is delivered; open callbacks are held back meanwhile. */
    public volatile boolean inClosing = false;

    // ==================== 相机基本信息 ====================
    /** 相机ID，用于标识具体的相机设备 */
    private int cameraId = -1;
    
    /** 相机类型 */
    private int cameraType;

    /**
     * Counts how often setCameraType changed an already set, nonzero type to a different one;
     * getHasSwitchCameraImpl exposes it.
     */
    private int switchCameraImplCount;
    
    /** 相机业务ID，标识当前使用相机的业务类型 */
    private String businessId;
    
    /** 由 CapabilityShell 提供的版本信息 */
    private String deviceId;
    
    /** 输出目标 */
    private String outputTarget;
    
    /** 默认相机尺寸 */
    private Size defaultSize;
    
    // ==================== 相机预览和拍摄信息 ====================
    /** 相机预览尺寸，指定预览画面的分辨率 */
    private Size previewSize;
    
    /** 视频尺寸 */
    private Size videoSize;

    /** 缩略图尺寸 */
    private Size thumbnailSize;

    /** 第二路流尺寸 */
    private Size secondarySize;

    /** 是否镜像 */
    private boolean mirrored;

    /** 是否翻转 */
    private boolean flipped;
    
    /** 预览宽度 */
    private int previewWidth;
    
    /** 预览高度 */
    private int previewHeight;
    
    /** 相机标签，用于自定义相机标识 */
    private String cameraTag;
    
    // ==================== 性能和状态管理 ====================

    /** 分析尺寸，用于图像分析的目标尺寸 */
    private Size analysisSize;
    
    /** 缩放比例 X */
    private float scaleX;
    
    /** 缩放比例 Y，前置镜像时作为裁剪区域翻转的宽度 */
    private float scaleY;
    
    /** 裁剪矩形，表示相机预览的剪裁区域 */
    private android.graphics.Rect cropRect;
    
    /** 传感器方向，相机传感器的安装方向 */
    private int sensorOrientation;
    
    /** 旋转角度 */
    private int rotation;
    
    /** 相机模式，标识当前相机工作模式（preview/record等） */
    private String cameraMode;

    /** 自动对焦开关 */
    private boolean focusEnabled = true;

    /** 变焦索引 */
    private int zoomIndex = -1;
    
    // ==================== 审计画质 ====================
    /**
     * 判断当前帧是否需要画质审计，减少计算量
     */
    public boolean shouldCaptureQuality() {
        // The audit switch is read from options on every frame, so it can change at runtime. When
        // it goes off after having been on, the counters are cleared once, so a later re-enable
        // starts over with the 60-frame (minPassNumber) warm-up.
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            if (qualityDetectEnabled.get()) {
                qualityDetectEnabled.set(false);
                // 重置画质审计状态
                resetQualityDetect();
            }
            return false;
        }
        // Frame counting and the detect budget are guarded by detectLock because
        // recordFrameQuality and resetQualityDetect touch the same counters from other threads.
        qualityDetectEnabled.set(true);
        synchronized (detectLock) {
            frameCounter = frameCounter + 1;
            // The first minPassNumber frames are skipped so the preview can settle. With the
            // defaults (60, interval 1), frames 1 to 59 return false and frame 60 sets
            // minPassReached and falls through.
            if (!minPassReached) {
                if (frameCounter < minPassNumber) {
                    return false;
                }
                minPassReached = true;
            }

            // After the warm-up a frame is chosen every picDetectInterval frames. With interval 1
            // and maxDetectNumber 5, frames 60 to 64 return true and later frames return false,
            // because detectCount keeps growing past 5 until a reset.
            if (frameCounter >= picDetectInterval) {
                frameCounter = 0;
                detectCount = detectCount + 1;
                if (detectCount <= maxDetectNumber) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 记录画质检测结果
     *
     * @param detectResult 检测结果（3、4、5）
     * @param costTime     检测耗时
     */
    public void recordFrameQuality(int detectResult, int costTime) {
        // The result is dropped when the switch is off or a report has already gone out for this
        // round.
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            return;
        }
        if (detectDone) {
            return;
        }
        synchronized (detectLock) {
            // Only results 3, 4 and 5 are counted. Any other value still adds its cost to
            // sumDetectValue but not to the count, so it raises the reported average.
            switch (detectResult) {
                case 3:
                    count3 = count3 + 1;
                    break;
                case 4:
                    count4 = count4 + 1;
                    break;
                case 5:
                    count5 = count5 + 1;
                    break;
            }

            sumDetectValue = sumDetectValue + costTime;

            // The round is reported once the counted results reach maxDetectNumber. Example: five
            // results costing 10, 12, 14, 8 and 6 ms give 50 / 5 = 10 (integer division). Note the
            // argument order: count3, count5, count4.
            int count = count3 + count4 + count5;
            if (!detectDone && count >= maxDetectNumber && count > 0) {
                int avgDetectValue = sumDetectValue / count;
                CameraReporter.reportImageQualityEvent(count3, count5, count4, avgDetectValue);
                // Setting detectDone stops further accumulation and also keeps resetQualityDetect
                // from reporting the same round a second time.
                detectDone = true;
            }
        }
    }
    
    /**
     * 获取检测结果
     * 结果为maxDetectNumber次中数量最大者
     *
     * @return -1无结果；3,4,5结果图像质量
     */
    public int getDetectResult() {
        if (getConfigInt("opt_img_quality_detect", 0) == 0) {
            return -1;
        }
        synchronized (detectLock) {
            int detectResult = -1;
            int count = count3 + count4 + count5;
            // A result exists only after at least maxDetectNumber counted results; before that -1
            // is returned.
            if (count >= maxDetectNumber && count > 0) {
                int result = 0;
                // Strict comparisons settle ties in the order 3, then 5, then 4. Example:
                // count3=2, count5=2, count4=1 gives 3. count3=1, count5=2, count4=2 gives 5.
                if (count3 > 0) {
                    detectResult = 3;
                    result = count3;
                }
                if (count5 > result) {
                    detectResult = 5;
                    result = count5;
                }
                if (count4 > result) {
                    detectResult = 4;
                }
            }
            return detectResult;
        }
    }

    /**
     * 检测次数，当前已检测图片计数
     */
    private int detectCount;

    /**
     * 帧计数，两次检测间间隔帧数
     */
    private int frameCounter;

    /**
     * 检测结果为3的次数
     */
    private int count3;

    /**
     * 检测结果为5的次数
     */
    private int count5;

    /**
     * 检测结果为4的次数
     */
    private int count4;

    /**
     * 画质指标总计，用于计算平均值
     */
    private int sumDetectValue;

    /**
     * 是否已达到最小通过帧数
     */
    private boolean minPassReached;

    /**
     * 画质审计是否已上报，避免重复上报
     */
    private boolean detectDone;

    /**
     * 运行时画质监测开关
     */
    private AtomicBoolean qualityDetectEnabled = new AtomicBoolean(false);

    /**
     * 画质审计线程锁
     */
    private final Object detectLock = new Object();
    
    // ==================== 统计数据管理 ====================
    
    /** 关闭会话的时间戳 */
    private long openTime;
    
    /** 相机会话开始时间戳，记录相机会话开始的时间点 */
    private long startTime;
    
    /** 预览开始时间戳 */
    private long previewTime;
    
    /** 上次状态重置时间，最近一次重置相机状态的时间点 */
    private long resetTime;
    
    /** 上一帧时间 */
    private long lastFrameTime;
    
    /** 会话开始时清零的时间戳 */
    private long pendingCountTime;
    
    /** 会话开始时清零的时间戳 */
    private long openStartTime;
    
    /** 会话开始时清零的时间戳 */
    private long closeStartTime;
    
    /** 会话开始时清零的时间戳 */
    private long releaseTime;

    /** 待处理时间戳，用于暂存时间戳信息 */
    private long pendingTimestamp;
    
    /** 调用ID到调用记录的映射 */
    private HashMap<String, CallRecord> callRecords = new HashMap<>();
    
    /** 调用序列号，用于生成唯一的操作ID */
    private AtomicInteger callSequence = new AtomicInteger(0);
    
    /** 最后一次操作动作，记录最近执行的操作类型 */
    private String lastAction;

    // ==================== 功能开关和状态 ====================

    /** 线程锁对象，用于调用记录的同步控制 */
    private Object lock = new Object();
    
    /** 为 true 时不按前置摄像头处理 */
    private boolean frontFacingFlag;

    /** 是否已调用 finalDispose */
    private boolean disposeCalled;

    // ==================== 光照管理 ====================

    /** 画质检测间隔帧数 */
    private static int picDetectInterval = 1;

    /** 最大检测帧数 */
    private static int maxDetectNumber = 5;
    
    /** 最小通过帧数，用于检测预览状态是否稳定 */
    private static int minPassNumber = 60;

    /** 弱光环境照度阈值 **/
    private static int lightEnvLuxThresh = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.light_env_lux_thresh", "5"), 5); // 5

    /** 弱光环境下亮度阈值A **/
    private static int lightEnvYLaThresh = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.light_env_y_la_thresh", "80"), 80); // 80

    /** 弱光环境下亮度阈值B **/
    private static int lightEnvYLbThresh = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.light_env_y_lb_thresh", "110"), 110); // 110
    
    // ==================== 光照安全 ====================

    /** 公平锁 */
    private ReentrantLock detectReentrantLock;
    
    /** 当前状态 */
    private int detectStage;

    /** 相机状态 */
    private int cameraState;

    /** 帧回调开关 */
    private AtomicBoolean frameCallbackEnabled;

    /** 闪光灯是否开启 */
    private boolean flashOn;

    /** 待处理的补光标志 */
    private boolean pendingLightBoost;

    /** 弱光环境检测 */
    private boolean lightEnvEnabled;

    /** 录制模式下的Y值采样统计 */
    private int minY = -1;
    private int maxY = -1;
    private int sumY;
    private int sumCost;
    private int sampleCount;

    /**
     * 弱光环境状态：0 未检测到，1 达到阈值B，2 达到阈值A
     **/
    private int lightEnvState;

    /** 帧是否已上报 **/
    private volatile boolean frameReported;

    /** 帧计数 **/
    private volatile int frameCount;

    /** 第一帧延迟时间 */
    private AtomicLong firstFrameDelay;
    
    /** 第二帧延迟时间 */
    private AtomicLong secondFrameDelay;
    
    /** 总帧延迟时间 */
    private AtomicLong totalFrameDelay;
    
    /** 最大帧延迟时间 */
    private AtomicLong maxFrameDelay;
    
    /** 最小帧延迟时间 */
    private AtomicLong minFrameDelay;
    
    /** 数据就绪标志位，标记相机数据是否准备就绪 */
    private AtomicBoolean dataReady;

    /** 帧统计计数器，按模式区分 */
    private FpsCounter detector2;

    /** 闪光灯检测模式 */
    private int flashMode;

    /** 帧索引 */
    private int frameIndex;

    /** 相机请求标识，-1 表示无 **/
    private int cameraRequest = -1;

    /** 参数管理，存储相机配置参数 */
    private CameraOptSettings options;

    /** XcameraManager 中的相机实例ID */
    private int xcameraId;

    /** 待处理行为计数 */
    private AtomicInteger pendingCount;

    /** ByteBuffer 缓冲池使用标志 */
    private boolean useByteBufferPool;

    /** ByteBuffer 缓冲池大小 */
    private int byteBufferPoolSize;

    /** 处理模式 */
    private int processingMode;

    /**
     * 是否启用弱光环境检测
     */
    private boolean lightSensorEnabled;

    private FpsCounter detector1;

    private FpsCounter detector0;

    /**
     * 亮度缩放比例
     */
    private volatile float brightnessScale;

    private FpsCounter detector4;

    private FpsCounter detector3;

    private FpsCounter detector5;

    private FrameStatsCollector lightDetector;

    private RunningErrorAnalyzer exposureDetector;

    /** 亮度等级 */
    private int lightLevel;

    /** 统计时间戳 */
    private long statsStartTime;
    private long statsEndTime;

    public class CallRecord {
        public long timestamp;
        public int index;
    }

    /**
     * The three picture-detect settings are static, so each new tracker overwrites them from its
     * own config for every instance. The FpsCounters, analyzers and FlashFpsAnalyzer are created
     * here and then only handed out or fed through this class.
     */
    public CameraStateTracker(CameraInnerConfig config) {
        this.defaultSize = new Size(0, 0);
        this.cameraMode = "preview";
        this.firstFrameDelay = new AtomicLong(0);
        this.secondFrameDelay = new AtomicLong(0);
        this.totalFrameDelay = new AtomicLong(0);
        this.maxFrameDelay = new AtomicLong(0);
        this.minFrameDelay = new AtomicLong(0);
        this.dataReady = new AtomicBoolean(false);
        this.useByteBufferPool = false;
        this.byteBufferPoolSize = 1;
        this.processingMode = 0;
        this.brightnessScale = 1.0f;
        this.frameIndex = 0;
        this.options = new CameraOptSettings();
        this.outputTarget = "outter";
        this.pendingCount = new AtomicInteger(0);
        this.config = config;
        // These assignments replace the static defaults of 1, 5 and 60 for all trackers, including
        // ones that already exist.
        picDetectInterval = config.getPicDetectInterval();
        maxDetectNumber = this.config.getPicMaxDetectNumber();
        minPassNumber = this.config.getPicMinPassNumber();
        this.cameraTag = "";
        this.detector2 = new FpsCounter(2, this.config);
        this.detector1 = new FpsCounter(1, this.config);
        this.detector0 = new FpsCounter(0, this.config);
        this.detector4 = new FpsCounter(4, this.config);
        this.detector3 = new FpsCounter(3, this.config);
        this.detector5 = new FpsCounter(5, this.config);
        this.detectReentrantLock = new ReentrantLock(true);
        this.detectStage = -1;
        this.frameCallbackEnabled = new AtomicBoolean(true);
        this.exposureDetector = new RunningErrorAnalyzer();
        this.lightDetector = new FrameStatsCollector();
        this.flashOn = false;
        this.minY = -1;
        this.maxY = -1;
        this.sumY = 0;
        this.sumCost = 0;
        this.sampleCount = 0;
        this.flashMode = 0;
        this.statsStartTime = 0;
        this.statsEndTime = 0;
        this.lightStats = new FlashFpsAnalyzer();
        this.lightSensorEnabled = false;
        this.lightEnvState = 0;
        this.pendingLightBoost = false;
        // deviceId holds the version string from CapabilityShell, read once at construction.
        this.deviceId = CapabilityShell.getInstance().getVersion();
    }

    // ==================== Getter/Setter 方法 ====================

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Getters for the six FpsCounter instances built in the constructor with indices 0 to 5.
     * Callers share these instances instead of getting copies.
     */
    public FpsCounter getDetector2() {
        return detector2;
    }

    public FpsCounter getDetector1() {
        return detector1;
    }

    public FpsCounter getDetector0() {
        return detector0;
    }

    public FpsCounter getDetector4() {
        return detector4;
    }

    public FpsCounter getDetector3() {
        return detector3;
    }

    public FpsCounter getDetector5() {
        return detector5;
    }

    public FrameStatsCollector getLightDetector() {
        return lightDetector;
    }

    public RunningErrorAnalyzer getExposureDetector() {
        return exposureDetector;
    }

    public int getHasSwitchCameraImpl() {
        return switchCameraImplCount;
    }

    public int getCameraType() {
        return cameraType;
    }

    /**
     * A type of 0 is treated as not yet set. Going from 1 to 2 counts one implementation switch,
     * while setting 2 again does not. The type also sets the level on options, which changes what
     * getConfigInt returns.
     */
    public void setCameraType(int type) {
        Logger2.info(TAG, "setCameraType: " + type);
        // A change from an API already set is a switch of the camera implementation.
        if (this.cameraType != 0 && this.cameraType != type) {
            switchCameraImplCount++;
        }
        this.cameraType = type;
        options.setLevel(type);
    }

    public void setPendingTimestamp(long timestamp) {
        this.pendingTimestamp = timestamp;
    }

    /**
     * Returns the stored timestamp and leaves -1 behind, so a second call without a new
     * setPendingTimestamp returns -1. Before the first set the field is 0, not -1.
     */
    public long takePendingTimestamp() {
        long timestamp = this.pendingTimestamp;
        this.pendingTimestamp = -1;
        return timestamp;
    }

    // ==================== 调用记录管理方法 ====================

    /**
     * 记录当前操作
     * <p>
     * 为动作生成唯一的调用ID并记录
     * </p>
     * @param action 动作
     */
    public String recordAction(String action) {
        // The key has the form action_elapsedMillis_sequence, for example close_52310_7. The
        // atomic sequence keeps keys unique within the same millisecond. A null action gets the
        // prefix default, but lastAction is then stored as null.
        StringBuilder callKey = new StringBuilder();
        callKey.append(action != null ? action : "default").append("_").append(SystemClock.elapsedRealtime()).append("_").append(callSequence.getAndIncrement());
        String callId = callKey.toString();
        // The timestamp is read from elapsedRealtime a second time, so it can be slightly later
        // than the value in the key.
        recordCall(callId, SystemClock.elapsedRealtime(), action);
        return callId;
    }

    /**
     * 记录调用
     */
    private void recordCall(String callId, long timestamp, String action) {
        // callRecords, lastAction and disposeCalled change only under lock. releaseCall and the
        // lookups use the same lock.
        synchronized (lock) {
            // 记录最后一次动作，并将关闭/销毁状态同步到 XcameraManager
            this.lastAction = action;
            CallRecord record = new CallRecord();
            record.timestamp = timestamp;
            // The index is the number of calls still outstanding when this one is recorded, not a
            // running total. After calls are released the same index can appear again.
            record.index = callRecords.size();
            SafeCollections.put(callRecords, callId, record);

            // Once finalDispose has been recorded, disposeCalled stays true and later actions no
            // longer update XcameraManager's close flag. Before that, close sets the flag and any
            // other action clears it.
            if (!disposeCalled) {
                if (SafeCollections.safeEquals("finalDispose", lastAction)) {
                    XcameraManager.getInstance().setDisposeCalled(xcameraId, true);
                    disposeCalled = true;
                } else if (SafeCollections.safeEquals("close", lastAction)) {
                    XcameraManager.getInstance().setCloseCalled(xcameraId, true);
                } else {
                    XcameraManager.getInstance().setCloseCalled(xcameraId, false);
                }
            }
        }
    }
    
    /**
     * 最后一次动作是否为打开类操作
     */
    public boolean isReopenAction() {
        // True when the last recorded action is one of open, switch, changeSize or restart. null
        // and every other action give false.
        return SafeCollections.safeEquals("open", lastAction) || SafeCollections.safeEquals("switch", lastAction)
                || SafeCollections.safeEquals("changeSize", lastAction) || SafeCollections.safeEquals("restart", lastAction);
    }

    /**
     * 获取调用时间戳
     */
    public long getCallTimestamp(String callId) {
        // A null or unknown call ID gives -1, the same value used for a missing record.
        if (callId == null) {
            return -1;
        }
        synchronized (lock) {
            CallRecord record = SafeCollections.get(callRecords, callId);
            return record != null ? record.timestamp : -1;
        }
    }

    /**
     * 获取调用序号
     */
    public int getCallIndex(String callId) {
        if (callId == null) {
            return -1;
        }
        synchronized (lock) {
            CallRecord record = SafeCollections.get(callRecords, callId);
            return record != null ? record.index : -1;
        }
    }

    /**
     * 上报未完成的操作并释放调用
     */
    public void finishCall(String callId) {
        // Reports the operation as unfinished, using the current lastAction and cameraState,
        // before the call is released.
        CameraReporter.reportUnfinishedOperationEvent(businessId, lastAction, cameraState);
        releaseCall(callId);
    }

    /**
     * 释放调用，全部释放后检查相机最终状态
     */
    public void releaseCall(String callId) {
        if (callId == null) {
            return;
        }
        synchronized (lock) {
            // An empty map means there is nothing to release, so no close result or failure report
            // is produced.
            if (!callRecords.isEmpty()) {
                callRecords.remove(callId);
                // 上报关闭结果
                if (callId.startsWith("close")) {
                    XcameraManager.getInstance().setCloseResult(xcameraId, cameraState == 0);
                }
                // The final-state check runs only when the last outstanding call is released and
                // that call is not a finalDispose. It uses lastAction, which is the most recently
                // recorded action and not necessarily the one being released.
                if (callRecords.isEmpty() && !callId.startsWith("finalDispose")) {
                    // Expected end states are 0 after close or dispose, 2 after preload, and 4
                    // after any other non-null action. Example: releasing the only open call while
                    // cameraState is 3 reports a failure for open with state 3.
                    if (disposeCalled || SafeCollections.safeEquals("close", lastAction) || SafeCollections.safeEquals("finalDispose", lastAction)) {
                        if (cameraState != 0) {
                            CameraReporter.reportOperationFailEvent(businessId, lastAction, cameraState);
                        }
                    } else if (SafeCollections.safeEquals("preload", lastAction)) {
                        if (cameraState != 2) {
                            CameraReporter.reportOperationFailEvent(businessId, lastAction, cameraState);
                        }
                    } else if (lastAction != null) {
                        if (cameraState != 4) {
                            CameraReporter.reportOperationFailEvent(businessId, lastAction, cameraState);
                        }
                    }
                }
            }
        }
    }

    // ==================== 相机信息管理方法 ====================

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Size size) {
        this.previewSize = size;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewWidth(int width) {
        this.previewWidth = width;
    }

    public void setPreviewHeight(int height) {
        this.previewHeight = height;
    }

    public String getCameraMode() {
        return cameraMode;
    }

    public String getCameraTag() {
        return cameraTag;
    }

    public String getOutputTarget() {
        return outputTarget;
    }

    public void setOutputTarget(String target) {
        this.outputTarget = target;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Size getThumbnailSize() {
        return thumbnailSize;
    }

    public Size getSecondarySize() {
        return secondarySize;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setThumbnailSize(Size size) {
        this.thumbnailSize = size;
    }

    public void setSecondarySize(Size size) {
        this.secondarySize = size;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public boolean isFocusEnabled() {
        return focusEnabled;
    }

    public void setFocusEnabled(boolean enabled) {
        this.focusEnabled = enabled;
    }

    public void setZoomIndex(int index) {
        this.zoomIndex = index;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    public void setSensorOrientation(int orientation) {
        this.sensorOrientation = orientation;
    }

    public Size getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(Size size) {
        this.defaultSize = size;
    }

    // ==================== 时间和状态管理方法 ====================

    public long getStartTime() {
        return startTime;
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getPreviewTime() {
        return previewTime;
    }

    public long getLastFrameTime() {
        return lastFrameTime;
    }

    /**
     * 开始会话
     */
    public void startSession() {
        // Each session gets a new random sessionId and state 3, and its frame counters and
        // per-session timestamps are cleared. Quality counters are not cleared here.
        startTime = SystemClock.elapsedRealtime();
        sessionId = java.util.UUID.randomUUID().toString();
        frameReported = false;
        frameCount = 0;
        setCameraState(3);
        cameraRequest = -1;
        lastFrameTime = 0;
        pendingCountTime = 0;
        openStartTime = 0;
        closeStartTime = 0;
        releaseTime = 0;
    }

    /**
     * 关闭会话
     */
    public void closeSession() {
        // State 5 is what isStoppedState checks. Resetting the quality audit here reports any
        // counted results not yet reported, provided the switch is on.
        openTime = SystemClock.elapsedRealtime();
        frameReported = false;
        frameCount = 0;
        setCameraState(5);
        cameraRequest = -1;
        resetQualityDetect();
    }

    /**
     * 开始预览
     */
    public void beginPreview() {
        // cameraRequest 0 and state 4 mark preview as started, and isPausedState reports state 4
        // as true.
        cameraRequest = 0;
        previewTime = SystemClock.elapsedRealtime();
        setCameraState(4);
    }

    /**
     * 启动相机捕获
     */
    public void startCapture(int action) {
        // The caller's action code is kept in cameraRequest. Frame numbering restarts and the
        // state goes to 0.
        cameraRequest = action;
        previewTime = SystemClock.elapsedRealtime();
        frameIndex = 0;
        setCameraState(0);
    }

    /**
     * 标记为就绪状态
     */
    public void markReady() {
        setCameraState(1);
    }

    /**
     * 标记为关闭
     */
    public void markClosing() {
        // detectStage starts at -1 in the constructor. Only markClosing (0) and markReleased (1)
        // change it.
        setCameraState(2);
        detectStage = 0;
    }

    /**
     * 标记为释放状态
     */
    public void markReleased() {
        setCameraState(0);
        detectStage = 1;
    }

    /**
     * 重置相机状态
     */
    public void reset() {
        // Clears state, request, processing mode, frame-delay stats and the pending timestamp.
        // Frame count, the reported flag and the quality counters survive a reset.
        resetTime = SystemClock.elapsedRealtime();
        setCameraState(0);
        frameIndex = 0;
        cameraRequest = -1;
        processingMode = 0;
        dataReady.set(false);
        firstFrameDelay.set(0);
        secondFrameDelay.set(0);
        totalFrameDelay.set(0);
        maxFrameDelay.set(0);
        minFrameDelay.set(0);
        pendingTimestamp = -1;
    }

    private void resetQualityDetect() {
        // When the switch is off nothing is reported, but the counters are still cleared so the
        // next round starts fresh.
        boolean detectOn = getConfigInt("opt_img_quality_detect", 0) != 0;
        // 尚未上报时先上报已有的检测结果
        synchronized (detectLock) {
            // A round with counted results that has not been reported yet is reported with
            // integer-average cost before being cleared. Example: count3=1, count4=2,
            // sumDetectValue=30 gives an average of 10.
            int total = count3 + count4 + count5;
            if (detectOn && !detectDone && total > 0) {
                CameraReporter.reportImageQualityEvent(count3, count5, count4, sumDetectValue / total);
            }
            detectCount = 0;
            frameCounter = 0;
            count5 = 0;
            count3 = 0;
            count4 = 0;
            sumDetectValue = 0;
            detectDone = false;
            minPassReached = false;
        }
    }

    public void setLastFrameTime(long lastFrameTime) {
        this.lastFrameTime = lastFrameTime;
    }

    /**
     * Updates three places: the local field, the options scene (which affects getConfigInt), and
     * XcameraManager under the current xcameraId.
     */
    public void setBusinessId(String businessId) {
        Logger2.info(TAG, "setBusinessId:" + businessId);
        this.businessId = businessId;
        this.options.setScene(businessId);
        XcameraManager.getInstance().setBusinessId(xcameraId, businessId);
    }

    public String getBusinessId() {
        return businessId;
    }

    /**
     * 设置是否启用弱光环境检测
     */
    public void setLightSensorEnabled(boolean enabled) {
        this.lightSensorEnabled = enabled;
    }
    
    /**
     * 获取是否启用弱光环境检测
     */
    public boolean isLightSensorEnabled() {
        return lightSensorEnabled;
    }

    // ==================== 状态检查方法 ====================

    public boolean isPausedState() {
        return cameraState == 4;
    }

    public boolean isIdleState() {
        return cameraState == 0;
    }

    public boolean isStoppedState() {
        return cameraState == 5;
    }

    // ==================== 处理模式管理 ====================

    public int getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(int mode) {
        // The FlashFpsAnalyzer is told about the new mode before the field changes. A nonzero mode
        // also turns classifyLightEnv off.
        lightStats.setMode(mode);
        this.processingMode = mode;
    }

    /**
     * 设置亮度缩放比例
     **/
    public void setBrightnessScale(float scale) {
        this.brightnessScale = scale;
    }

    // ==================== 帧处理管理 ====================

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int index) {
        this.frameIndex = index;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public void setLightLevel(int level) {
        this.lightLevel = level;
    }

    // ==================== 图像分析管理 ====================

    public Size getAnalysisSize() {
        return analysisSize;
    }

    public void setAnalysisSize(Size size) {
        this.analysisSize = size;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public android.graphics.Rect getCropRect() {
        // A rectangle is returned only when cropRect is set and both scales are positive;
        // otherwise the result is null.
        if (cropRect != null && scaleX > 0 && scaleY > 0) {
            // For an active front camera the rectangle is mirrored horizontally across scaleY.
            // Example: scaleY 1080 with left 100 and right 400 gives left 680 and right 980, top
            // and bottom unchanged. This case returns a new Rect, while the other case returns the
            // stored instance.
            if (isFrontFacingActive()) {
                return new android.graphics.Rect((int) scaleY - cropRect.right, cropRect.top, (int) scaleY - cropRect.left, cropRect.bottom);
            } else {
                return cropRect;
            }
        }
        return null;
    }

    // ==================== 帧上报状态 ====================

    public boolean isFrameReported() {
        return frameReported;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameReported(boolean reported) {
        this.frameReported = reported;
    }

    public void incrementFrameCount() {
        this.frameCount++;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int id) {
        Logger2.info(TAG, "setCameraId: " + id);
        this.cameraId = id;
    }

    public int getCameraState() {
        return cameraState;
    }

    public void setCameraState(int state) {
        // Logs the transition, then mirrors the new state to XcameraManager, so every lifecycle
        // method above both updates the local state and publishes it.
        Logger2.info(TAG, "setCameraState: %d -> %d", this.cameraState, state);
        this.cameraState = state;
        XcameraManager.getInstance().setCameraState(xcameraId, state);
    }

    public void setOpenStage(int state) {
        // Forwarded only; the open stage is not kept in this object.
        XcameraManager.getInstance().setOpenStage(xcameraId, state);
    }

    // ==================== 帧处理方法 ====================

    public long getTotalFrameDelay() {
        return totalFrameDelay.get();
    }

    public void setTotalFrameDelay(long delay) {
        this.totalFrameDelay.set(delay);
    }

    public boolean isDataReady() {
        return dataReady.get();
    }

    public int getDetectStage() {
        return detectStage;
    }

    public boolean isUseByteBufferPool() {
        return useByteBufferPool;
    }

    public void setUseByteBufferPool(boolean use) {
        Logger2.info(TAG, "setUseByteBufferPool:" + use);
        this.useByteBufferPool = use;
    }

    public int getByteBufferPoolSize() {
        return byteBufferPoolSize;
    }

    public void setByteBufferPoolSize(int size) {
        Logger2.info(TAG, "setByteBufferPool freeBufferSize: " + size);
        this.byteBufferPoolSize = size;
    }

    // ==================== 状态操作封装 ====================

    /**
     * 安全地获取待处理计数并重置为0
     */
    public int takePendingCount() {
        // getAndSet reads and clears the count in one atomic step, so concurrent increments
        // between a read and a reset cannot be lost.
        return pendingCount.getAndSet(0);
    }

    /**
     * 设置待处理计数
     */
    public void setPendingCount(int count) {
        this.pendingCount.set(count);
    }

    /**
     * 设置帧回调启用状态
     */
    public void setFrameCallbackEnabled(boolean enabled) {
        this.frameCallbackEnabled.set(enabled);
    }

    /**
     * 获取帧回调启用状态
     */
    public boolean isFrameCallbackEnabled() {
        return frameCallbackEnabled.get();
    }

    public void setXcameraId(int id) {
        this.xcameraId = id;
    }

    public int getXcameraId() {
        return xcameraId;
    }

    /**
     * 获取是否启用弱光环境
     */
    public boolean isLightEnvEnabled() {
        return lightEnvEnabled;
    }
    
    /**
     * 检查前置摄像头是否处于活动状态
     */
    public boolean isFrontFacingActive() {
        // cameraId is compared with the front-facing constant, so it doubles as the facing value.
        // Setting frontFacingFlag turns off front-camera handling such as crop mirroring.
        return cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && !frontFacingFlag;
    }

    /**
     * 获取配置参数
     */
    public int getConfigInt(String key, int defaultValue) {
        // Values depend on the level and scene that setCameraType and setBusinessId pushed into
        // options.
        return options.getInt(key, defaultValue);
    }

    public boolean isCaptureBusiness() {
        // True only for one of three fixed business IDs combined with cameraType 2. Any other type
        // gives false even for those IDs.
        return (SafeCollections.safeEquals("pdd_capture", businessId) || SafeCollections.safeEquals("magic_video", businessId)
                || SafeCollections.safeEquals("pdd_live_publish", businessId))
                && cameraType == 2;
    }

    /**
     * 设置待处理的补光标志
     */
    public void setPendingLightBoost(boolean pending) {
        this.pendingLightBoost = pending;
    }

    /**
     * 获取待处理的补光标志
     */
    public boolean isPendingLightBoost() {
        return pendingLightBoost;
    }

    /**
     * 更新闪光灯状态
     */
    public void setFlashState(boolean on, int mode) {
        // Mode and on-state are kept together; getFlashMode and isFlashOn return them as last set.
        this.flashOn = on;
        this.flashMode = mode;
    }

    /**
     * 录制模式下记录Y值采样
     */
    public void recordPicSample(int yValue, int costTime) {
        // Negative Y values are ignored. Samples count only while cameraMode is record; the
        // constructor sets it to preview.
        if (yValue < 0) {
            return;
        }
        if (SafeCollections.safeEquals("record", cameraMode)) {
            // -1 marks min and max as empty, so the first sample sets both. Example: samples 90
            // then 70 give min 70 and max 90.
            if (minY == -1 || minY > yValue) {
                minY = yValue;
            }
            if (maxY == -1 || maxY < yValue) {
                maxY = yValue;
            }
            sumY += yValue;
            sumCost += costTime;
            sampleCount++;
        }
    }

    // ==================== 弱光环境检测 ====================

    /**
     * 根据照度和Y值判断弱光环境：0 非弱光，1 不高于阈值A，2 不高于阈值B
     */
    public int classifyLightEnv(int yValue) {
        // Returns 0 right away when the sensor check is disabled, the camera ID equals the
        // front-facing constant, or processingMode is nonzero.
        if (!lightSensorEnabled || cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || processingMode != 0) {
            return 0;
        }
        float lux = LightSensorUtils.getCurrentLux();

        // Lux must lie between 0 and lightEnvLuxThresh (default 5) inclusive. A negative reading
        // counts as not low light.
        if (!(lux >= 0 && lux <= lightEnvLuxThresh)) {
            return 0 ;
        }
        // With the default thresholds 80 and 110 and lux 3: Y=70 returns 1 and sets the state to
        // 2; Y=100 returns 2 and raises a state of 0 to 1; Y=120 returns 0. lightEnvState only
        // rises here, so 2 is never lowered back to 1.
        if (yValue <= lightEnvYLaThresh) {
            lightEnvState = 2;
            return 1;
        }

        if (yValue <= lightEnvYLbThresh) {
            if (lightEnvState == 0) {
                lightEnvState = 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * 获取Y值采样统计
     */
    public Map<String, Float> getPicStats() {
        // The fields are copied to locals first so every check and division uses the same
        // snapshot.
        Map<String, Float> stats = new HashMap<>();
        int minValue = minY;
        int maxValue = maxY;
        int sum = sumY;
        int cost = sumCost;
        int count = sampleCount;
        // With no samples (min or max still -1, or count 0) an empty map is returned rather than
        // zeros.
        if (minValue < 0 || maxValue < 0 || sum < 0 || count <= 0) {
            return stats;
        }
        SafeCollections.put(stats, "pic_min_y", (float) minValue);
        SafeCollections.put(stats, "pic_max_y", (float) maxValue);
        // Averages use integer division before the float cast. Example: sumY 250 over 3 samples
        // gives 83.0, not 83.33.
        SafeCollections.put(stats, "pic_avg_y", (float) (sum / count));
        SafeCollections.put(stats, "pic_detect_cost", (float) (cost / count));
        // The sticky low-light state from classifyLightEnv is reported together with the Y
        // statistics.
        SafeCollections.put(stats, "light_env_state", (float) lightEnvState);
        return stats;
    }

    /**
     * 获取闪光灯是否开启
     */
    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * 闪光灯帧统计
     */
    private FlashFpsAnalyzer lightStats;

    /**
     * 获取闪光灯检测模式
     */
    public int getFlashMode() {
        return flashMode;
    }

    /**
     * 添加闪光灯帧统计采样
     *
     * @param sample 采样值
     */
    public void addLightSample(float sample) {
        lightStats.addSample(sample);
    }

    /**
     * 获取采样统计数据
     */
    public Map<String, Float> getLightStats() {
        // The result comes from FlashFpsAnalyzer.takeResult; what that call does to the collected
        // samples is decided there.
        return this.lightStats.takeResult();
    }

    // ==================== Values the camera backends and the reporter set and read ====================

    private int physicalCameraId = -1;
    private Size pictureSize;
    private Size customPreviewSize;
    private android.graphics.Rect focusRect;
    private float viewWidth;
    private float viewHeight;
    private int previewFpsOverride;
    private int recordFpsOverride;
    private int deviceFps;
    private boolean autoFps;
    private int fixedFps;
    private int targetFps;
    private float captureFps;
    private long firstFrameTime;
    private boolean firstFrameReportDisabled;
    /**
     * Zoom starts at 1.0, while cameraIso and preloadResult start at -1; the getters return these
     * values until they are set.
     */
    private float zoom = 1.0f;
    private boolean blackPicture;
    private int blackDetectCost;
    /**
     * Empty until startSession assigns a random UUID.
     */
    private String sessionId = "";
    private int deviceState;
    private Size maxSize;
    private Size highResPreviewSize;
    private boolean highResPreviewUsed;
    private boolean highResPreviewEnabled;
    private int highResPreviewFps;
    private boolean renderPipelineEnabled;
    private boolean firstRenderFrame;
    private boolean previewInvisible;
    private int cameraDataType;
    private float cameraIso = -1;
    private float preloadResult = -1;
    private int captureStatus;
    public boolean singlePreview;
    public boolean singlePreview1080p;

    public void setPhysicalCameraId(int id) {
        this.physicalCameraId = id;
    }

    public int getPhysicalCameraId() {
        return physicalCameraId;
    }

    public int getOrientation() {
        return sensorOrientation;
    }

    /** The preview's shorter and longer side. */
    public void setPreviewSize(int width, int height) {
        // Writes the same fields as setPreviewWidth and setPreviewHeight and leaves the
        // previewSize object unchanged.
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(Size size) {
        this.pictureSize = size;
    }

    public Size getCustomPreviewSize() {
        return customPreviewSize;
    }

    public android.graphics.Rect getFocusRect() {
        return focusRect;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public int getPreviewFpsOverride() {
        return previewFpsOverride;
    }

    public int getRecordFpsOverride() {
        return recordFpsOverride;
    }

    public void setDeviceFps(int fps) {
        this.deviceFps = fps;
    }

    public void setAutoFps(boolean auto) {
        this.autoFps = auto;
    }

    public boolean isAutoFps() {
        return autoFps;
    }

    public void setFixedFps(int fps) {
        this.fixedFps = fps;
    }

    public void setTargetFps(int fps) {
        this.targetFps = fps;
    }

    public int getTargetFps() {
        return targetFps;
    }

    public void setCaptureFps(float fps) {
        this.captureFps = fps;
    }

    public long getFirstFrameTime() {
        return firstFrameTime;
    }

    public void setFirstFrameTime(long time) {
        this.firstFrameTime = time;
    }

    public boolean isFirstFrameReportDisabled() {
        return firstFrameReportDisabled;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void reportBlackFrame(boolean black, int costMs) {
        this.blackPicture = black;
        this.blackDetectCost = costMs;
    }

    public boolean isBlackPicture() {
        return blackPicture;
    }

    public int getBlackDetectCost() {
        return blackDetectCost;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean usesAlternatePreviewSize() {
        // True whenever a secondary stream size has been set to a non-null value.
        return secondarySize != null;
    }

    public String getSocName() {
        // SOC_MODEL exists only from API 31 (Android S), so older devices report Build.HARDWARE
        // instead.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? android.os.Build.SOC_MODEL : android.os.Build.HARDWARE;
    }

    /** State of the Camera2 device (0 closed, 1 opening, 2 opened, 3 previewing, 4 closing), apart from the session state. */
    public int getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(int state) {
        // Stored separately from cameraState and not forwarded to XcameraManager.
        this.deviceState = state;
    }

    public Size getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Size size) {
        this.maxSize = size;
    }

    public Size getHighResPreviewSize() {
        return highResPreviewSize;
    }

    public void setHighResPreviewSize(Size size) {
        this.highResPreviewSize = size;
    }

    public void setHighResPreviewUsed(boolean used) {
        this.highResPreviewUsed = used;
    }

    public boolean isHighResPreviewEnabled() {
        return highResPreviewEnabled;
    }

    public boolean isRenderPipelineEnabled() {
        return renderPipelineEnabled;
    }

    public boolean hasFirstRenderFrame() {
        return firstRenderFrame;
    }

    public boolean isPreviewInvisible() {
        return previewInvisible;
    }

    public int getCameraDataType() {
        return cameraDataType;
    }

    public void setCameraDataType(int type) {
        this.cameraDataType = type;
    }

    public float getCameraIso() {
        return cameraIso;
    }

    public float getPreloadResult() {
        return preloadResult;
    }

    public void setPreloadResult(float result) {
        this.preloadResult = result;
    }

    public int getHighResPreviewFps() {
        return highResPreviewFps;
    }

    public void setCaptureStatus(int status) {
        this.captureStatus = status;
    }

    public int getCaptureStatus() {
        return captureStatus;
    }
}
