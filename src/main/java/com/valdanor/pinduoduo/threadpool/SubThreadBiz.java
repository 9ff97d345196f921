/*
 * Finer-grained tags for background work. Each constant pairs a parent ThreadBiz with a short name
 * that getName returns. Banner comments group the constants, but the parent comes only from the
 * constructor argument, so several constants sit under one banner while belonging to another
 * parent. Unlike ThreadBiz, this enum is not Parcelable, so reordering its constants changes no
 * serialized form in this code. Adding a constant needs only an existing ThreadBiz parent.
 */
package com.valdanor.pinduoduo.threadpool;

/**
 * 子线程如果需要细分到更具体的类型的话，就使用该类
 *
 */
public enum SubThreadBiz {


    //----------------------------------CS----------------------------------
    /**
     * 能耗测试组
     **/
    PowerStats(ThreadBiz.CS, "PwSt"),
    /**
     * 实现上报GPS数据时的独立线程池
     **/
    Location(ThreadBiz.HX, "Location"),
    /**
     * 自动清理下线人的非精简登录
     */
    AutoCleaner(ThreadBiz.HX, "AtClnr"),
    /**
     * 统计事件
     */
    Event(ThreadBiz.CS, "Event"),
    /**
     * 统计事件数据库
     */
    EventDB(ThreadBiz.CS, "EventDB"),


    //----------------------------------AV----------------------------------
    /**
     * 蜂窝网络
     */
    CellularNetwork(ThreadBiz.AVSDK, "CelluNW"),
    /**
     * 注册单例（FilterLoader）子线程来加载音频引擎，仅初始化一次
     */
    AudioEngine(ThreadBiz.AVSDK, "AudioEngine"),
    /**
     * getName returns the second argument, for example "RTCAdo" for RTCAudio, while the built-in
     * name() still returns "RTCAudio".
     */
    RTC(ThreadBiz.AVSDK, "RTC"),
    RTCAudio(ThreadBiz.AVSDK, "RTCAdo"),
    PlayerSdk(ThreadBiz.AVSDK, "PlySDK"),
    /**
     * 有关回收资源的操作可能会耗时，使用子线程完成上述任务
     */
    PlayerRelease(ThreadBiz.AVSDK, "PlyRelease"),
    /**
     * 拍摄磁贴处理引擎子线程
     */
    Paphos(ThreadBiz.AVSDK, "Paphos"),
    /**
     * The enum never checks short names for uniqueness, so nothing stops two constants from
     * sharing one.
     */
    VideoFilterLoader(ThreadBiz.AVSDK, "VFL"),
    AVCpu(ThreadBiz.AVSDK, "cpu"),
    CameraContext(ThreadBiz.AVSDK, "CameCtx"),
    AudioEncoderAndMuxerProcessor(ThreadBiz.AVSDK, "AEMP"),
    VideoEncodePreprocessor(ThreadBiz.AVSDK, "VEPP"),
    /**
     * VideoSoftEncoder further down has the name "VSEncoder", so it and this "SVEncoder" entry are
     * separate tags.
     */
    SoftVideoEncoder(ThreadBiz.AVSDK, "SVEncoder"),
    /**
     * 用于释放资源，不能做 OpenGL操作
     */
    GiftMediaCodecDecode(ThreadBiz.AVSDK, "GMCDecode"),
    Rdnotify(ThreadBiz.AVSDK, "Rdnotify"),
    BackGroundController(ThreadBiz.AVSDK, "BGController"),
    AACRecorderImpl(ThreadBiz.AVSDK, "AACRecorder"),
    ReportManager(ThreadBiz.AVSDK, "RepManager"),
    VideoSoftEncoder(ThreadBiz.AVSDK, "VSEncoder"),
    PlayerVideoRender(ThreadBiz.AVSDK, "PlayerVideo"),
    BaseMediaEncoder(ThreadBiz.AVSDK, "BMEncdr"),
    /**
     * Xplayer 的录屏功能，录屏写弹幕背景时的gl线程
     */
    RecoderGLRender(ThreadBiz.AVSDK, "RGLRdr"),
    /**
     * getParent returns AVSDK for these encoder and capture entries, just as it does for the
     * player entries above.
     */
    MediaCodecAudioEncoder(ThreadBiz.AVSDK, "MCAEdr"),
    MediaAudioEncoder(ThreadBiz.AVSDK, "MAEdr"),
    GLTextureView(ThreadBiz.AVSDK, "GLTV"),
    SystemAudioCapture(ThreadBiz.AVSDK, "SACptr"),
    AudioPlay(ThreadBiz.AVSDK, "APly"),
    LivePushHeartbeat(ThreadBiz.AVSDK, "LPHb"),
    LivePushHWEncoder(ThreadBiz.AVSDK, "LPHWE"),
    LivePushSoftEncoder(ThreadBiz.AVSDK, "LPSE"),
    /**
     * Last of the LivePush group; all four constants report AVSDK.
     */
    LivePushEncoderGLRender(ThreadBiz.AVSDK, "LPEGLR"),
    /**
     * 纯音频播放器下载服务
     */
    PlayerPreloader(ThreadBiz.AVSDK, "PlyPrl"),
    /**
     * 上报内存占用
     */
    CameraReporter(ThreadBiz.AVSDK, "CameRep"),

    //----------------------------------Sagera----------------------------------
    /**
     * 录屏
     */
    SageraEdit(ThreadBiz.Sagera, "SgEdit"),

    //----------------------------------Startup----------------------------------
    /**
     * 按照一个个Component来任务
     **/
    StartUpComponentComplete(ThreadBiz.Startup, "CompComplet"),
    /**
     * 按照一个个Component来任务
     **/
    StartUpSingle(ThreadBiz.Startup, "StartUpSingle"),
    /**
     * 普通任务使用这个子biz
     **/
    RocketTaskDispatcher(ThreadBiz.Startup, "RTDispatcher"),
    /**
     * 主线程分发器
     **/
    RocketCheckMainThreadDispatcher(ThreadBiz.Startup, "RCMTDispatcher"),

    //----------------------------------Effect----------------------------------
    Base(ThreadBiz.Effect, "Base"),
    /**
     * Base's name "Base" equals its identifier, so getName and name() agree for this constant only
     * by coincidence.
     */
    Face(ThreadBiz.Effect, "Face"),
    Segment(ThreadBiz.Effect, "Segment"),
    Gesture(ThreadBiz.Effect, "Gesture"),
    PhotoTag(ThreadBiz.Effect, "PhotoTag"),
    FaceSwap(ThreadBiz.Effect, "FaceSwap"),
    /**
     * Here getName returns "SgHead" while name() returns "SegmentHead", so the two are not
     * interchangeable.
     */
    SegmentHead(ThreadBiz.Effect, "SgHead"),
    SegmentBody(ThreadBiz.Effect, "SgBody"),
    /**
     * Like the rest of this block, its parent is Effect; adding a member to the block needs no
     * change elsewhere in this enum.
     */
    EffectDownload(ThreadBiz.Effect, "EfDld"),
    /**
     * 用于监控Native魔表
     */
    EffectNativeMonitor(ThreadBiz.Effect, "EfNM"),





    /*------------------------------------Bottom-------------------------------------*/
    IrisCall(ThreadBiz.Network, "IrisCall"),
    /**
     * These entries sit under the Bottom banner, but the banner has no effect on getParent.
     */
    IrisChain(ThreadBiz.Network, "IrisChain"),
    IrisDispatcher(ThreadBiz.Network, "IrisDisp"),
    IrisMultiPointOutputStream(ThreadBiz.Network, "IrisMPOS"),
    IrisRemit(ThreadBiz.Network, "IrisRemit"),
    /**
     * The six Iris constants share the Network parent and differ only in their name string.
     */
    IrisWorker(ThreadBiz.Network, "IrisWorker"),
    /**
     * 后台的HTTP连接服务器，会长时间占用
     */
    SimpleHTTPD(ThreadBiz.Network, "SimpleHTTPD"),
    /**
     * 通用异步请求队列
     */
    AsyncRunner(ThreadBiz.Network, "AsyncRunner"),

    NetBase(ThreadBiz.Network, "NetBase"),

    //----------------------------------Uno---------------------------------
    /**
     * js和native通信
     */
    HybridCallNative(ThreadBiz.Uno, "HybridCN"),

    /**
     * V8 runtime核心
     */
    V8Runtime(ThreadBiz.Uno, "V8Runtime"),

    /**
     * getParent returns ThreadBiz.Uno for these entries, and that parent's short name is also
     * "Uno".
     */
    JsApiWorker(ThreadBiz.Uno, "JsApi"),

    /**
     * getName returns this string exactly as written.
     */
    WebHWCapture(ThreadBiz.Uno, "HardwardCapture"),


    //----------------------------------Meco---------------------------------
    /**
     * Dex优化
     */
    MecoDexOptimizer(ThreadBiz.Meco, "DexOptimizer"),
    /**
     * 组件更新
     */
    MecoCompUpdate(ThreadBiz.Meco, "CompUpdate"),
    /**
     * 初始化
     */
    InitMeco(ThreadBiz.Meco, "InitMeco"),





    /**
     * 针对悬浮窗的后台检测
     */
    FloatWindow(ThreadBiz.CS, "FloatWindow"),

    /**
     * 针对免优更新的后台检测
     */
    HideStateChecker(ThreadBiz.CS, "HSC"),

    /**
     * vita更新管理
     */
    VitaManager(ThreadBiz.BS, "VitaManager"),

    /**
     * vita更新管理
     */
    VitaFetcher(ThreadBiz.BS, "VitaFetcher"),
    /**
     * 芒果
     */
    MangoFetcher(ThreadBiz.BS, "MangoFetcher"),
    /**
     * vita的文件系统操作
     */
    VitaFsOperation(ThreadBiz.BS, "VitaFsOpera"),


    /*------------------------------------Bottom-------------------------------------*/
    /**
     * 图片上传
     */
    GalerieUpload(ThreadBiz.Network, "GlrUpload"),
    /**
     * 图片分片上传
     */
    GaleriePartTask(ThreadBiz.Network, "GlrPartTask"),

    /**
     * 进程间调用。IPCInvokerS
     */
    IPCInvokerS(ThreadBiz.BS, "IPCIvS"),
    /**
     * - IPCInvokerC
     */
    IPCInvokerC(ThreadBiz.BS, "IPCIvC"),
    /**
     * - IPCInvokerBindService
     */
    IPCInvokerBindService(ThreadBiz.BS, "IPCBSr"),



    //----------------------------------PAPM----------------------------------
    /**
     * 心跳发送
     */
    PapmWorker(ThreadBiz.Papm, "Worker"),
    /**
     * 卡顿检测
     */
    PapmCaton(ThreadBiz.Papm, "Caton"),
    /**
     * 内存泄漏
     */
    PapmLeak(ThreadBiz.Papm, "Leak"),

    /**
     * Listed under the PAPM banner, yet the parent argument is Network, so getParent returns
     * Network.
     */
    Pquic(ThreadBiz.Network, "Pquic"),

    //----------------------------------Live----------------------------------
    /**
     * LiveAPM
     */
    LiveAPM(ThreadBiz.Live, "LiveAPM"),

    /**
     * PushManager
     */
    CsPush(ThreadBiz.CS, "Push"),

    /**
     * MarketPushManager
     */
    MarketPush(ThreadBiz.CS, "MPush"),

    /**
     * Oksp
     */
    Oksp(ThreadBiz.STG, "Oksp"),

    /**
     * QuickCall，QuickPostJSON
     */
    QuickCall(ThreadBiz.Network, "QuickCall"),

    /**
     * ImageSearch
     */
    ImageSearchCapture(ThreadBiz.Search, "capture"),

    /**
     * VideoDecoder
     */
    VideoDecoder(ThreadBiz.Sagera, "VideoDecoder"),

    /**
     * Chat lite
     */
    ChatTriggerSync(ThreadBiz.Chat, "TSync"),
    /**
     * Chat Sync Task Queue
     */
    ChatSyncTask(ThreadBiz.Chat, "SyncTask"),
    /**
     * Chat Sync Task Queue
     */
    ChatMSQueue(ThreadBiz.Chat, "MSQ"),
    /**
     * Chat async task prepare
     */
    ChatMSQPrepare(ThreadBiz.Chat, "MSQPrepare"),
    /**
     * Popup Detect and Action
     */
    PopupDetector(ThreadBiz.Popup, "Detect"),
    /**
     * Shares the Popup parent with PopupDetector above.
     */
    PopupOperation(ThreadBiz.Popup, "Opera"),
    /**
     * MediaDrm
     */
    MediaDrm(ThreadBiz.SECURE, "MediaDrm"),


    /**
     * xtest
     */
    Test(ThreadBiz.Test, "Test"),

    /**
     * AuAndroid
     */
    Au(ThreadBiz.CS, "Au"),
    /**
     * pnet 线程
     */
    Pnet(ThreadBiz.Network, "Pnet"),
    /**
     * pxq common
     */
    PxqCommon(ThreadBiz.PXQ, "PxqC"),

    /**
     * moore common
     */
    MooreCommon(ThreadBiz.Moore, "MorC"),
    /**
     * 偏好/feature
     */
    LivePref(ThreadBiz.Moore, "LivePref"),

    /**
     * 图片磁盘缓存
     */
    ImageDiskCache(ThreadBiz.Image, "ImgDkC"),
    /**
     * 图片源处理
     */
    ImageSource(ThreadBiz.Image, "ImgSrc"),
    /**
     * The parent is Image, not DNS, even though ThreadBiz also defines a DNS constant.
     */
    ImageLocalDns(ThreadBiz.Image, "ImgDns"),

    //----------------------------------IME---------------------------------
    /**
     * SKIN
     */
    SKIN(ThreadBiz.IME, "SKIN"),

    //---------------------------------Reserved-----------------------------
    Reserved(ThreadBiz.Reserved, "SubReserved"),
    /**
     * Names here are independent of the parent's short name: the Reserved parent reports "RV",
     * while these report "Io", "Compute" and "Sched".
     */
    ReservedIo(ThreadBiz.Reserved, "Io"),
    ReservedCompute(ThreadBiz.Reserved, "Compute"),
    ReservedSched(ThreadBiz.Reserved, "Sched"),

    /**
     * AlmightyEvent
     */
    AlmightySingleEvent(ThreadBiz.Almighty, "AlmightySE"),
    /**
     * 动态线程池
     */
    DynamicWP(ThreadBiz.CS, "DynamicWP"),
    /**
     * 画质评及动态码率
     */
    ImageQualityDetector(ThreadBiz.AVSDK, "IQDtr"),
    /**
     * Placed among AVSDK entries, but its parent is Sagera.
     */
    LiveVideoPublish(ThreadBiz.Sagera, "LiveVideoPublish"),

    /**
     * 多路 视频解码
     */
    GiftMediaCodecVDecode(ThreadBiz.AVSDK, "GMCVDecode"),

    /**
     * 多路 音频解码
     */
    GiftMediaCodecADecode(ThreadBiz.AVSDK, "GMCADecode"),

    //----------------------------------Lego-------------------------------
    /**
     * LegoCallNative
     */
    LegoCallNative(ThreadBiz.Lego, "LegoCN"),

    /**
     * 业务模块加载
     */
    LegoLoad(ThreadBiz.Lego, "LegoLoad"),

    /**
     * Xlog
     */
    Xlog(ThreadBiz.BC, "Xlog"),

    /**
     * PreLoad
     */
    PreLoad(ThreadBiz.BS, "Preload"),

    /**
     * Goods 桶
     */
    Goods(ThreadBiz.Goods, "Goods"),

    /**
     * 数据持久化
     */
    LocalReport(ThreadBiz.SECURE, "LocalReport");

    /**
     * Final and set once in the constructor, so a constant's parent and name never change at
     * runtime.
     */
    private final ThreadBiz parent;
    /**
     * Distinct from Enum.name(): this field holds the custom short string passed to the
     * constructor.
     */
    private final String name;

    /**
     * Enum constructors are implicitly private, so only the constants above create instances.
     */
    SubThreadBiz(ThreadBiz parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * Returns the ThreadBiz that this sub-tag refines, for example ThreadBiz.Network for Pquic.
     */
    public ThreadBiz getParent() {
        return parent;
    }

    /**
     * Returns the second constructor argument, for example "Pquic" for Pquic or "SubReserved" for
     * Reserved.
     */
    public String getName() {
        return name;
    }
}
