/*
 * Collects statistics for one playback into a string map and a float map, plus a map of start
 * timestamps, and sends them as a single report. Most setters go through runOnWorkThreadIfNeed, so
 * once a player thread is set, changes happen on that thread; before that they run on the caller.
 * Begin/end pairs turn timestamps into durations, SEI payloads supply latency and bitrate, and
 * reportBefore copies player properties and tracker-bundle values into the maps. report() merges
 * memory samples, derived ratios and counters, sends everything through DataReporter and sets
 * mHasReported, after which most setters are ignored. reset() clears the maps except
 * business_context and reseeds the defaults; memory samples are taken on the IO executor and
 * published to a static map on the UI thread, shared by every instance.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ConfigProvider;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.DataReporter;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JsonConverter;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MediaCoreContext;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MemoryApi;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MemoryMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberParser;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ServerTimeProvider;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiData;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SeiPusherInfoMessage;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.report.PlayerEventReporter;
import com.valdanor.pdd_av_fundation.pddplayer.report.PlayerTimerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.thread.IPlayerThread;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeString;
import com.valdanor.pinduoduo.aop_defensor.SafeUnboxing;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PlayerReporter {

    private static final String TAG = "PlayerReporter";
    /**
     * Group code passed to DataReporter by report(); LIVE_GROUP_ID is used instead when
     * play_scenario is 0 or 2.
     */
    public static final long GROUP_ID = 10029L;
    public static final long LIVE_GROUP_ID = 10225L;
    public static final int NO_ERROR = 777;
    /**
     * Identity hash of this instance, added to each log line so that logs from several players can
     * be told apart.
     */
    private String LOG_PREFIX = "" + SafeCalls.hashCode(this);
    /**
     * Shared by all instances; in this class it is only read, and report() copies its value into
     * player_ins_cnt.
     */
    public static AtomicInteger sPlayerInstanceCount = new AtomicInteger(0);
    /**
     * Held weakly so the reporter does not keep the Context alive; isExceptionTraffic reads stream
     * volume through it, and release() clears it.
     */
    private WeakReference<Context> mContextWeakReference;
    /**
     * Incremented by setStallCount(ADD_STALL_COUNT), zeroed by CLEAR_STALL_COUNT and reset(), and
     * sent as stall_count by reportTimingDataEnd.
     */
    private int periodStallCount = 0;
    /**
     * Concurrent maps because getFloatReportMap, getStringReportVal, isNotVideo and the mock
     * getters read them on the caller's thread while the setters write on the work thread.
     */
    private Map<String, String> mStrReportMap = new ConcurrentHashMap<>();
    private Map<String, Float> mFloatReportMap = new ConcurrentHashMap<>();
    /**
     * Pairs of (event key, time) for the first-video cold start; getFstVideoTimeLineReportStr
     * sorts and serialises them, and access is guarded by synchronized(this).
     */
    private ArrayList<Pair<String, Long>> mFstVideoTimeLineList = new ArrayList<>();
    /**
     * Set only after a send that did not throw; while it is true, the guarded setters and timers
     * drop their input until reset().
     */
    private volatile boolean mHasReported = false;
    /**
     * Start timestamps keyed by event name, from setTimeBegin (wall clock) and enterBackground
     * (server time), plus the enter_bg_duration value that reportEvent passes on.
     */
    private HashMap<String, Long> mTimeMap = new HashMap<>();
    /**
     * Bounded list, sized by live.remote_state_list_count (default 10), of bitrate/8 for each SEI
     * message whose net status is not negative.
     */
    private FixedLinkedList<Long> mBitrateList;
    private SeiPusherInfoMessage mLastSeiPusherInfoMessage;
    private long mTcpSpeedCount;
    private float mTcpSpeedSum;
    /**
     * Latest values taken from an SEI message by handleSeiPublisherInfo and copied into the timing
     * report.
     */
    private long mCurLatency;
    private long mCurSendDelay;
    private long mCurPlayDelay;
    /**
     * Milliseconds; defaults to 30000 and is replaced by the live.latency_limit setting when that
     * parses as a long.
     */
    private long latencyLimit = 30 * 1000;
    /**
     * Filled from a player property in reportBefore and sent as cur_audio_value.
     */
    private long mCurAudioValue = 0;
    /**
     * -1 means unknown; reportBefore sets it from the tracker bundle's playing_duration, and
     * resetPlayData restores -1.
     */
    private float playingDur = -1f;
    /**
     * Accumulated by addBackgroundDur; report() sends it once as background_stay_dur when its AB
     * flag is on, then zeroes it.
     */
    private long mBackgroudDur = 0;
    /**
     * Most recent memory sample, shared by all instances; MemReportTask replaces it on the UI
     * thread and report() copies its entries into the float map.
     */
    private static HashMap<String, Float> mMemDataMap = new HashMap<>();

    /**
     * Wall-clock milliseconds used by getPlayerInitTime; 0 means not recorded.
     */
    private volatile long mPlayerInitBeginTime = 0;
    private volatile long mPlayerInitEndTIme = 0;
    /**
     * Process-wide flags: the first report() sets is_cold_start, and the first video report adds
     * the first-video timeline; after that, addFstVideoTimeLineEvent ignores events.
     */
    private static volatile boolean fstVideoColdStart = true;
    private static boolean sColdStart = true;

    /**
     * Pending UI task that publishes a memory sample; guarded by synchronized(this) so that a
     * newer sample removes one that has not run yet.
     */
    private MemReportTask reportMemUiRunnable;

    private Future reportFuture;

    /**
     * Operation codes for setStallCount; any other value is ignored.
     */
    public static final int ADD_STALL_COUNT = 1;
    public static final int CLEAR_STALL_COUNT = 0;

    /**
     * Volumes from setVolume and the background flag, read by isExceptionTraffic to decide whether
     * traffic was spent while nothing could be heard.
     */
    private float mRightVolume;
    private float mLeftVolume;
    private volatile boolean mIsInBack;

    /**
     * Holds business_context during reset() so it can be put back after the maps are cleared.
     */
    private String mBusinessContext;

    /**
     * When null, every runOnWorkThreadIfNeed task runs inline; setPlayerThread sets it.
     */
    private IPlayerThread mPlayerThread;

    private PlayerTimerReporter mPlayerTimerReporter = new PlayerTimerReporter();

    private PlayerEventReporter mPlayerEventReporter = new PlayerEventReporter();


    /**
     * Posts r to the player work thread when one is set, otherwise runs it at once on the caller,
     * so nearly all map and counter changes go through one path.
     */
    private void runOnWorkThreadIfNeed(final Runnable r) {
        if (mPlayerThread != null) {
            mPlayerThread.runOnWorkThread(r);
        } else {
            r.run();
        }
    }


    /**
     * Records enter_fg_time and the time spent in background, e.g. background at 10000 and
     * foreground at 13500 give enter_bg_duration 3500. Without a prior enter_bg_time the duration
     * is 0. Removing the key makes a second foreground with no background in between report 0
     * again.
     */
    public void enterForeground() {
        runOnWorkThreadIfNeed(() -> {
            mIsInBack = false;
            long eventTime = ServerTimeProvider.getInstance().getServerTime();
            SafeCalls.put(mTimeMap, "enter_fg_time", eventTime);
            Long enterBgTime = (Long) SafeCalls.get(mTimeMap, "enter_bg_time");
            long enterBgDuration = 0;
            if (enterBgTime != null) {
                enterBgDuration = eventTime - IPlayerReporter.getLongValSafely(enterBgTime);
                mTimeMap.remove("enter_bg_time");
            }
            SafeCalls.put(mTimeMap, "enter_bg_duration", enterBgDuration);

            reportEvent(13);
        });
    }

    /**
     * Stores server time under enter_bg_time for enterForeground to consume; a second call before
     * foregrounding overwrites it, so only the latest background entry counts.
     */
    public void enterBackground() {
        runOnWorkThreadIfNeed(() -> {
            mIsInBack = true;
            long eventTime = ServerTimeProvider.getInstance().getServerTime();
            SafeCalls.put(mTimeMap, "enter_bg_time", eventTime);
            reportEvent(12);
        });
    }

    public void savePlayerInitBeginTime() {
        mPlayerInitBeginTime = System.currentTimeMillis();
    }

    public void savePlayerInitEndTime() {
        mPlayerInitEndTIme = System.currentTimeMillis();
    }

    /**
     * With no end time, returns the time elapsed since begin, or 0 if begin was never saved; e.g.
     * begin 1000, end unset, now 1250 gives 250, and end 1400 gives 400.
     */
    public long getPlayerInitTime() {
        return mPlayerInitEndTIme == 0 ?
                (mPlayerInitBeginTime == 0 ? 0 : System.currentTimeMillis() - mPlayerInitBeginTime) :
                (mPlayerInitEndTIme - mPlayerInitBeginTime);
    }

    /**
     * business_context is accepted even after the report has been sent. An empty or null key or
     * value is dropped, so a string field cannot be cleared through this method.
     */
    public void setStrReportData(final String key, final String value) {

        runOnWorkThreadIfNeed(() -> {

            boolean isBusinessContext = !TextUtils.isEmpty(key) &&
                    TextUtils.equals(key, "business_context");

            // Other keys are frozen once the report has been sent.
            if (mHasReported && !isBusinessContext) {
                return;
            }

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                SafeCalls.put(mStrReportMap, key, value);
            }
        });
    }

    /**
     * Wall-clock start for setTimeEnd; calling it again for the same key moves the start forward.
     */
    public void setTimeBegin(final String key) {
        runOnWorkThreadIfNeed(() -> {

            if (mHasReported) {
                return;
            }
            long eventTime = System.currentTimeMillis();
            SafeCalls.put(mTimeMap, key, eventTime);
        });
    }

    /**
     * Stores end minus begin in milliseconds under the same key in the float map, replacing any
     * earlier value, unlike setStallEnd, which adds. Removing the begin time makes a second end
     * call for the same key do nothing.
     */
    public void setTimeEnd(final String key) {

        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }
            Long eventBegin = (Long) SafeCalls.get(mTimeMap, key);
            if (eventBegin == null) {
                return;
            }

            long duration = System.currentTimeMillis() - SafeUnboxing.longValue(eventBegin);
            SafeCalls.put(mFloatReportMap, key, (float) duration);

            PlayerLogger.i(TAG, LOG_PREFIX, key + " time is " + duration);
            mTimeMap.remove(key);
        });
    }

    /**
     * The message must not be null. A negative net status skips the entry; the bitrate is divided
     * using long arithmetic, e.g. 2000 becomes 250, and the oldest entry is dropped once the list
     * is full.
     */
    public void updateRemoteStatus(SeiPusherInfoMessage message) {
        if (message.getNetStatus() >= 0) {
            this.mBitrateList.add(message.getBitrate() / 8L);
        }
    }

    /**
     * mPlayerThread is still null here, so every setter below runs inline and the defaults exist
     * before the constructor returns. A latency_limit that fails to parse is logged and 30000 is
     * kept.
     */
    public PlayerReporter() {
        try {
            String limit = ConfigProvider.getInstance().getConfiguration("live.latency_limit", "30000");
            latencyLimit = Long.parseLong(limit);
        } catch (Exception e) {
            PlayerLogger.i(TAG, LOG_PREFIX, Log.getStackTraceString(e));
        }

        final String count = ConfigProvider.getInstance().getConfiguration("live.remote_state_list_count", "10");
        this.mBitrateList = new FixedLinkedList<>(NumberParser.getInstance().parseInt(count, 10));
        setFloatReportData("play_scenario", 1.0f);

        Context context = MediaCoreContext.getInstance().getApplicationContext();
        // targetSdkVersion of the application, or -1 when no application context is available.
        int versionCode = context == null || context.getApplicationInfo() == null ? -1 : context.getApplicationInfo().targetSdkVersion;
        setFloatReportData("SDK_VERSION", versionCode);
        reInit();
    }

    public FixedLinkedList<Long> getBitrateList() {
        return mBitrateList;
    }


    /**
     * Bytes that do not parse into SeiData are ignored.
     */
    public void updateLatency(byte[] response, long currentTime) {
        SeiData seiData = SeiData.parseSeiData(response);
        if (seiData != null) {
            parseSeiMessage(seiData, currentTime);
        }
    }

    public SeiPusherInfoMessage getLastSeiPusherInfoMessage() {
        return mLastSeiPusherInfoMessage;
    }

    /**
     * Bitrate and source are recorded even when server time is unavailable. Latency is this
     * device's server time minus the pusher's, e.g. 10500 - 10000 gives 500; a server time of 0 or
     * less leaves all three latency fields unchanged.
     */
    private void handleSeiPublisherInfo(SeiPusherInfoMessage info, long playerCurrentTime) {
        if (info == null) {
            return;
        }

        updateRemoteStatus(info);

        setStrReportData("source", info.getSource());
        long currentTime = ServerTimeProvider.getInstance().getServerTime();
        if( currentTime <= 0 ) { return; }

        mCurLatency = currentTime - info.getServerTime();
        mCurPlayDelay = playerCurrentTime;
        PlayerLogger.d(TAG, LOG_PREFIX, "latency new is " + mCurLatency);
        mCurSendDelay = info.getLocalLastSendDelay();

        if (mCurLatency < 0) {
            return;
        } else {
            if (mCurLatency > latencyLimit) {
            }
        }
    }

    /**
     * Handles two sources: JSON messages of type 101, converted to SeiPusherInfoMessage, and a
     * top-level server time built in the older format. Both can occur in one SEI, and the later
     * one then overwrites mLastSeiPusherInfoMessage.
     */
    private void parseSeiMessage(SeiData seiData, long playerCurrentTime) {
        if (seiData.hasSeiMessage()) {
            Iterator<JsonObject> iterator = SafeCalls.iterator(seiData.getMessageList());
            while (iterator.hasNext()) {
                JsonObject object = iterator.next();
                try {
                    // Each JsonObject is re-parsed through its string form to get optInt with a
                    // default; a failure is caught per message so the remaining messages are still
                    // handled.
                    JSONObject jsonObject = new JSONObject(object.toString());
                    int type = jsonObject.optInt("type", -1);
                    PlayerLogger.e(TAG, LOG_PREFIX, "parseSeiMessage is " + type);
                    if (type == 101) {
                        SeiPusherInfoMessage info = JsonConverter.getInstance().fromJson(jsonObject, SeiPusherInfoMessage.class);
                        mLastSeiPusherInfoMessage = info;
                        handleSeiPublisherInfo(info, playerCurrentTime);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (seiData.getServerTime() > 0) {
            SeiPusherInfoMessage info = SeiPusherInfoMessage.buildOldSeiData(seiData);
            mLastSeiPusherInfoMessage = info;
            handleSeiPublisherInfo(info, playerCurrentTime);
        }
    }



    /**
     * Overwrites any earlier value for the key; ignored once reported or when the key is empty.
     */
    public void setFloatReportData(final String key, final float value) {
        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }

            if (!TextUtils.isEmpty(key)) {
                SafeCalls.put(mFloatReportMap, key, value);
            }
        });
    }

    /**
     * Stored both as a number and as its decimal string.
     */
    public void setErrorCode(int errorCode) {
        setFloatReportData("error_code", errorCode);
        setStrReportData("error_code_str", "" + errorCode);
    }

    /**
     * Reads on the caller's thread and returns 0 when the key is absent or holds null, so a value
     * still queued on the work thread is not seen yet.
     */
    public float getFloatReportMap(String key) {
        if (mFloatReportMap.containsKey(key)) {
            Float val = (Float) SafeCalls.get(mFloatReportMap, key);
            return val == null ? 0f : SafeUnboxing.floatValue(val);
        }
        return 0;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getStringReportVal(String key) {
        return (String) SafeCalls.get(mStrReportMap, key);
    }

    /**
     * CLEAR also drops a pending old_stall_duration start and resets the accumulated duration to
     * 0, so a stall in progress is not counted.
     */
    public void setStallCount(int stallCountOp) {
        runOnWorkThreadIfNeed(() -> {
            if (stallCountOp == CLEAR_STALL_COUNT) {
                periodStallCount = 0;
                mTimeMap.remove("old_stall_duration");
                setFloatReportData("old_stall_duration", 0.0f);
            } else if (stallCountOp == ADD_STALL_COUNT) {
                periodStallCount += 1;
            }
        });


    }

    /**
     * Adds this stall to the stored total, e.g. an earlier 300 plus a 200 ms stall gives 500; a
     * missing start time makes the call a no-op.
     */
    public void setStallEnd(final String key) {
        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }
            Long eventBegin = (Long) SafeCalls.get(mTimeMap, key);
            if (eventBegin == null) {
                return;
            }

            long duration = System.currentTimeMillis() - SafeUnboxing.longValue(eventBegin);

            PlayerLogger.i(TAG, LOG_PREFIX, key + " event duration is " + duration);
            mTimeMap.remove(key);
            float lastDuration = getFloatReportMap(key);
            setFloatReportData(key, duration + lastDuration);
            PlayerLogger.i(TAG, LOG_PREFIX, "setStallEnd lastDuration:" + lastDuration + "duration:" + duration);
        });

    }



    /**
     * A URL beginning with "file" marks is_download_from_cache as 1; anything else, including
     * null, gives 0, and a null or empty URL is not stored.
     */
    public void setPlayingUrl(String playingUrl) {
        if (!TextUtils.isEmpty(playingUrl) && playingUrl.startsWith("file")) {
            setFloatReportData("is_download_from_cache", 1.0f);
        } else {
            setFloatReportData("is_download_from_cache", 0.0f);
        }
        setStrReportData("playing_url", playingUrl);
    }

    /**
     * A null player makes this a no-op; traffic is refreshed before the timing report so the
     * report carries the latest delta.
     */
    public void reportTimingData(final TronMediaPlayer mediaPlayer) {
        runOnWorkThreadIfNeed(() -> {

            if (mediaPlayer != null) {
                saveForTraffic(mediaPlayer);
                reportTimingDataEnd(mediaPlayer);
            }
        });
    }



    /**
     * traffic_total holds the running total converted by transByteToMB, and each call hands only
     * the change to the timer reporter. E.g. stored 12.0 and now 12.5 pass 0.5. Only a positive
     * change that counts as exception traffic is added to exc_traffic_total.
     */
    private void saveForTraffic(TronMediaPlayer mediaPlayer) {
        long currentTraffic = mediaPlayer != null ?
                mediaPlayer.getPropertyLong(20204, 0) : 0;
        float lastTrafficVal = getFloatReportMap("traffic_total");
        float currentTrafficVal = IPlayerReporter.transByteToMB(currentTraffic);
        float deltaTrafficValue = currentTrafficVal - lastTrafficVal;
        if (deltaTrafficValue > 0 && isExceptionTraffic()) {
            float excTrafficVal = getFloatReportMap("exc_traffic_total");
            setFloatReportData("exc_traffic_total", excTrafficVal + deltaTrafficValue);
        }
        mPlayerTimerReporter.addTraffic(deltaTrafficValue);
        setFloatReportData("traffic_total", currentTrafficVal);
    }

    /**
     * True only in background and when both app volumes are 0 or less, or the music stream volume
     * is 0 or less. A context that was never set, was released or was collected gives false.
     */
    private boolean isExceptionTraffic() {
        boolean isException = false;
        if (mIsInBack) {
            if (mLeftVolume <= 0 && mRightVolume <= 0) {
                isException = true;
            } else {
                if (mContextWeakReference == null) {
                    return false;
                }
                Context context = mContextWeakReference.get();
                if (context != null) {
                    AudioManager manager = (AudioManager) SafeCalls.getSystemService(context, "audio");
                    if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                        isException = true;
                    }
                }
            }
        }
        return isException;
    }

    /**
     * Reads player properties into a Parameter first so the later steps work the same way with or
     * without a player. Tracker-bundle Long and Float values go to the float map, String values to
     * the string map, and other types are dropped.
     */
    public void reportBefore(final TronMediaPlayer metaPlayer) {
        runOnWorkThreadIfNeed(() -> {
            IParameter statistics = new Parameter();
            if (metaPlayer != null) {
                statistics.setInt64("int64_cur_audio_value", metaPlayer.getPropertyLong(12162, 0))
                        .setInt32("int32_video_decode", (int) metaPlayer.getPropertyLong(20003, 0))
                        .setFloat("float_avg_tcp_speed", metaPlayer.getPropertyFloat(12142, 0f))
                        .setObject("obj_track_bundle", metaPlayer.getTrackerBundle());
            }

            PlayerLogger.i(TAG, LOG_PREFIX, "FINAL_REPORT_VAL end");

            // TCP speed and traffic are only refreshed here for non-video scenarios; the speed is
            // divided by 1024 before storing.
            if(isNotVideo()) {
                setFloatReportData("avg_tcp_speed", statistics.getFloat("float_avg_tcp_speed")/ 1024.0f);

                saveForTraffic(metaPlayer);
            }

            mCurAudioValue = statistics.getInt64("int64_cur_audio_value");
            setFloatReportData("codec_type", statistics.getInt32("int32_video_decode"));

            Bundle trackerBundle = (Bundle) statistics.getObject("obj_track_bundle");
            if (trackerBundle != null) {
                PlayerLogger.i(TAG, LOG_PREFIX, "sumData end trackBundle size: " + trackerBundle.size());
                for (String key : trackerBundle.keySet()) {
                    Object val = trackerBundle.get(key);
                    if (val instanceof Long) {
                        setFloatReportData(key, SafeUnboxing.longValue((Long) val));
                    } else if (val instanceof Float) {
                        setFloatReportData(key, SafeUnboxing.floatValue((Float) val));
                        // playing_duration is also cached in playingDur so getPlayingDur can
                        // return it without a map lookup.
                        if (SafeCalls.equals("playing_duration", (Object) key)) {
                            playingDur = SafeUnboxing.floatValue((Float) val);
                        }
                    } else if (val instanceof String) {
                        setStrReportData(key, (String) val);
                    }
                }
            }
            PlayerLogger.i(TAG, LOG_PREFIX, "reportBefore end");
        });
    }

    /**
     * Runs on the calling thread without a hop; within this file it is called from work-thread
     * tasks in reportTimingData and report(). Common keys are copied into fresh maps through
     * IPlayerReporter.CommonKey, and the latency, stall and audio fields are added on top.
     */
    public void reportTimingDataEnd(TronMediaPlayer player) {

        if( mHasReported ) { return; }

        if (isNotVideo() || InnerPlayerGreyUtil.enableVideoEventReport) {
            HashMap<String, String> stringMap = new HashMap<>();
            HashMap<String, Float> floatMap = new HashMap<>();
            IPlayerReporter.CommonKey.passCommonStringParams(this.mStrReportMap, stringMap);
            IPlayerReporter.CommonKey.passCommonFloatParams(this.mFloatReportMap, floatMap);

            SafeCalls.put(floatMap, "send_delay", (float) mCurSendDelay);
            SafeCalls.put(floatMap, "latency", (float) mCurLatency);
            SafeCalls.put(floatMap, "play_delay", (float) mCurPlayDelay);

            SafeCalls.put(floatMap, "stall_count", (float) periodStallCount);
            SafeCalls.put(floatMap, "cur_audio_value", (float) mCurAudioValue);

            mPlayerTimerReporter.reportTiming(player, stringMap, floatMap);
        }
    }

    /**
     * False when play_scenario is absent or equals 1 or 3. The constructor seeds 1, but reset()
     * does not seed it again, so after reset the result is false until the field is set once more.
     */
    public boolean isNotVideo() {
        Float playCenario = (Float) SafeCalls.get(mFloatReportMap, "play_scenario");
        boolean isNotVideo = false;
        if (playCenario != null && SafeUnboxing.floatValue(playCenario) != 1.0f && SafeUnboxing.floatValue(playCenario) != 3.0f) {
            isNotVideo = true;
        }
        return isNotVideo;
    }

    /**
     * Non-video scenarios report every event code; video scenarios report only codes 16 and 18
     * unless the grey flag enables all. The live maps are passed, not copies.
     */
    public void reportEvent(final int eventCode) {
        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }
            if (isNotVideo()) {
                mPlayerEventReporter.reportEvent(
                        eventCode,
                        mStrReportMap,
                        mFloatReportMap,
                        mTimeMap
                );
            } else if (InnerPlayerGreyUtil.enableVideoEventReport || eventCode == 16 ||
                    eventCode == 18) {
                mPlayerEventReporter.reportEvent(
                        eventCode,
                        mStrReportMap,
                        mFloatReportMap,
                        mTimeMap
                );
            }
        });
    }

    /**
     * The order matters: memory data, the stall ratio, counters and event-reporter fields are
     * filled in, then the timing report and event 11 go out, and only then is the main report sent
     * and mHasReported set.
     */
    public void report() {
        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }

            if (mMemDataMap != null && mMemDataMap.size() > 0) {
                for (Map.Entry<String, Float> cpuDataEntry : mMemDataMap.entrySet()) {
                    setFloatReportData(cpuDataEntry.getKey(), SafeUnboxing.floatValue(cpuDataEntry.getValue()));
                }
            }

            // Ratio is stall_duration / playing_duration, e.g. 2.0 / 40.0 gives 0.05; 0 when
            // either field is missing, null or not positive.
            if (InnerPlayerGreyUtil.REPORTFIX) {
                if (mFloatReportMap.containsKey("playing_duration") &&
                        mFloatReportMap.containsKey("stall_duration") &&
                        mFloatReportMap.containsKey("stall_duration_ratio")) {
                    Float playingDuration = (Float) SafeCalls.get(mFloatReportMap, "playing_duration");
                    Float stallDuration = (Float) SafeCalls.get(mFloatReportMap, "stall_duration");
                    if (playingDuration == null || stallDuration == null) {
                        setFloatReportData("stall_duration_ratio", 0f);
                    } else {
                        setFloatReportData("stall_duration_ratio", SafeUnboxing.floatValue(stallDuration) > 0 && SafeUnboxing.floatValue(playingDuration) > 0 ?
                                SafeUnboxing.floatValue(stallDuration) / SafeUnboxing.floatValue(playingDuration) : 0f);
                    }
                } else {
                    setFloatReportData("stall_duration_ratio", 0f);
                }
            }

            Float playCenario = (Float) SafeCalls.get(mFloatReportMap, "play_scenario");

            setFloatReportData("cur_audio_value", mCurAudioValue);
            setFloatReportData("player_ins_cnt", sPlayerInstanceCount.get());
            setFloatReportData("playcontroller_count", mPlayerTimerReporter.getPlayControllerCount());
            mPlayerEventReporter.fillReportData(mFloatReportMap);

            // Closes the t_pc_stop and total_stay_dur timers if they were started, so their
            // durations are included in the report.
            setTimeEnd("t_pc_stop");

            if (InnerPlayerGreyUtil.isABWithMemCache("ab_report_play_dur_0697", false)) {
                setTimeEnd("total_stay_dur");
                if (mBackgroudDur != 0) {
                    setFloatReportData("background_stay_dur", mBackgroudDur);
                    mBackgroudDur = 0;
                }
            }

            try {
                // Written straight into the maps, which bypasses the mHasReported guard of the
                // setters; the static flags make these fields appear on only the first qualifying
                // report in the process.
                if (sColdStart) {
                    mFloatReportMap.put("is_cold_start", 1.0f);
                    sColdStart = false;
                }

                if (fstVideoColdStart && !isNotVideo()) {
                    mStrReportMap.put("first_video_cold_start", "1");
                    mStrReportMap.put("first_video_timeline", getFstVideoTimeLineReportStr());
                    fstVideoColdStart = false;
                }

                PlayerLogger.i(TAG, LOG_PREFIX, "float report map is " + mFloatReportMap);
                PlayerLogger.i(TAG, LOG_PREFIX, "string report map is " + mStrReportMap);

                long reportCode = GROUP_ID;
                if (playCenario != null && (playCenario.floatValue() == 0.0f || playCenario.floatValue() == 2.0f)) {
                    reportCode = LIVE_GROUP_ID;
                }

                reportTimingDataEnd(null);
                reportEvent(11);

                // With the AB flag on, business_id and sub_business_id are copied from the string
                // map as tags.
                if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_report_tag_6960", false)) {

                    HashMap tagParams = new HashMap<>();
                    IPlayerReporter.passParams("business_id", mStrReportMap, tagParams);
                    IPlayerReporter.passParams("sub_business_id", mStrReportMap, tagParams);

                    DataReporter.getInstance().reportWithTags(
                            reportCode,
                            tagParams,
                            mStrReportMap,
                            mFloatReportMap
                    );
                } else {
                    DataReporter.getInstance().report(
                            reportCode,
                            mStrReportMap,
                            mFloatReportMap
                    );
                }
                // Left false if anything above throws, so a later report() call can run the whole
                // sequence again.
                mHasReported = true;
            } catch (Throwable e) {
                PlayerLogger.e(TAG, LOG_PREFIX, e.toString());
            }
        });
    }

    /**
     * Seeds zeroed duration fields, a play id and the AB summary; called from the constructor and
     * from reset().
     */
    private void reInit() {
        setFloatReportData("playing_duration", 0.0f);
        setFloatReportData("old_stall_duration", 0.0f);
        setStrReportData("play_id", IPlayerReporter.getPlayId());
        setStrReportData("ab_test", getCareABValue());
    }

    /**
     * Builds one "id:0/1_" token per flag, e.g. IPv6 on Wi-Fi enabled and downgrade disabled give
     * "IVW:1_MDG:0_".
     */
    private String getCareABValue() {
        // 需要关注的AB拿出来
        StringBuilder sb = new StringBuilder();
        sb.append(getABPairValue("IVW", PlayerDNSProxy.isUseIPV6OnWifi()));
        sb.append(getABPairValue("MDG", "ab_player_downgrade_v4_5910", false));
        return sb.toString();
    }

    private String getABPairValue( String abIdentifier , String abName , boolean abDefault ) {
        return getABPairValue(abIdentifier, InnerPlayerGreyUtil.isAB(abName, abDefault));
    }

    private String getABPairValue(String abIdentifier, boolean ABResult) {
        return abIdentifier + ":" + (ABResult ? 1 : 0) + "_";

    }

    /**
     * Clears the maps, timers and counters but keeps business_context. playingDur, mBackgroudDur,
     * the bitrate list and the SEI latency fields are not touched here.
     */
    public void reset() {
        runOnWorkThreadIfNeed(() -> {
            mPlayerTimerReporter.reset();
            mHasReported = false;
            periodStallCount = 0;
            mBusinessContext = (String) SafeCalls.get(mStrReportMap, "business_context");
            mStrReportMap.clear();
            mFloatReportMap.clear();
            mTimeMap.clear();

            mTcpSpeedCount = 0;
            mTcpSpeedSum = 0f;
            mCurAudioValue = 0;
            if (!TextUtils.isEmpty(mBusinessContext)) {
                SafeCalls.put(mStrReportMap, "business_context", mBusinessContext);
            }
            reInit();
        });
    }

    /**
     * Only playingDur is reset; the report maps are left as they are.
     */
    public void resetPlayData() {
        playingDur = -1f;
    }

    public int getReportTimeInterval() {
        return mPlayerTimerReporter.getPeriodTime();
    }

    /**
     * Stored for isExceptionTraffic; a value of 0 or less on both channels counts as muted.
     */
    public void setVolume( float leftVolume , float rightVolume) {
        runOnWorkThreadIfNeed(() -> {
            mLeftVolume = leftVolume;
            mRightVolume = rightVolume;
        });
    }

    public void setContext(Context context) {
        mContextWeakReference = new WeakReference<>(context);
    }

    /**
     * Clearing the reference makes isExceptionTraffic treat an audible app in background as normal
     * traffic.
     */
    public void release() {
        runOnWorkThreadIfNeed(() -> {
            if (mContextWeakReference != null) {
                mContextWeakReference.clear();
            }
        });
    }


    public PlayerEventReporter getPlayerEventReporter() {
        return mPlayerEventReporter;
    }


    /**
     * Same accumulation as setStallEnd, fixed to old_stall_duration, so a stall still open when an
     * error occurs is added to the total.
     */
    public void checkStallWhenError() {

        runOnWorkThreadIfNeed(() -> {
            if (mHasReported) {
                return;
            }
            Long eventBegin = (Long) SafeCalls.get(mTimeMap, "old_stall_duration");
            if (eventBegin == null) {
                return;
            }
            long duration = System.currentTimeMillis() - SafeUnboxing.longValue(eventBegin);

            PlayerLogger.i(TAG, LOG_PREFIX, "checkStallWhenError: old_stall_duration event duration is " + duration);
            mTimeMap.remove("old_stall_duration");
            float lastDuration = getFloatReportMap("old_stall_duration");
            setFloatReportData("old_stall_duration", duration + lastDuration);
            PlayerLogger.i(TAG, LOG_PREFIX, "checkStallWhenError setStallEnd lastDuration:" + lastDuration + "duration:" + duration);
        });
    }


    /**
     * Keeps only the first time seen for each key; ignored for non-video scenarios and after the
     * first video cold-start report has been built.
     */
    public void addFstVideoTimeLineEvent(String key, long eventTime) {

        runOnWorkThreadIfNeed(() -> {
            if (!fstVideoColdStart || isNotVideo()) {
                return;
            }

            synchronized (PlayerReporter.this) {
                for (int i = 0; i < SafeCalls.size(mFstVideoTimeLineList); i++) {
                    String existKey = SafeCalls.get(mFstVideoTimeLineList, i).first;
                    if (TextUtils.equals(existKey, key)) {
                        return;
                    }
                }
                mFstVideoTimeLineList.add(new Pair<>(key, eventTime));
            }

        });
    }

    /**
     * Sorts by time, breaking ties by key hash; the first entry keeps its absolute time and the
     * rest become offsets from it. E.g. (b,1300), (a,1000), (c,1450) give "a_1000|b_300|c_450",
     * and an empty list gives "".
     */
    private String getFstVideoTimeLineReportStr() {
        String result = "";
        if (mFstVideoTimeLineList.isEmpty()) {
            return result;
        }

        synchronized (PlayerReporter.this) {
            // sort
            Collections.sort(mFstVideoTimeLineList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return comparePair((Pair<String, Long>) o1, (Pair<String, Long>) o2);
                }

                public int comparePair(Pair<String, Long> i1, Pair<String, Long> i2) {
                    if (!i1.second.equals(i2.second)) {
                        return (int) (SafeUnboxing.longValue(i1.second) - SafeUnboxing.longValue(i2.second));
                    }
                    return SafeString.hashCode(i1.first) - SafeString.hashCode(i2.first);
                }
            });

            StringBuilder sb = new StringBuilder();
            sb.append(SafeCalls.get(mFstVideoTimeLineList, 0).first);
            sb.append("_");
            sb.append(SafeCalls.get(mFstVideoTimeLineList, 0).second);

            for (int i = 1; i < SafeCalls.size(mFstVideoTimeLineList); i++) {
                sb.append("|");
                sb.append(SafeCalls.get(mFstVideoTimeLineList, i).first).append("_").append(SafeUnboxing.longValue(SafeCalls.get(mFstVideoTimeLineList, i).second) - SafeUnboxing.longValue(SafeCalls.get(mFstVideoTimeLineList, 0).second));
            }

            return sb.toString();

        }
    }

    public void increasePlayControllerCount() {
        mPlayerTimerReporter.increasePlayControllerCount();
    }

    public void decreasePlayControllerCount() {
        mPlayerTimerReporter.decreasePlayControllerCount();
    }

    /**
     * Cancels an earlier sampling task that is still in flight, then samples again on the IO
     * executor.
     */
    public void reportMem() {
        if (reportFuture != null) {
            reportFuture.cancel(true);
        }
        reportFuture = ThreadPool.getInstance().getIoExecutor().submit(ThreadBiz.AVSDK, "InnerPlayController#reportMem", reportMemRunnable);
    }


    /**
     * A null MemoryInfo publishes nothing. Otherwise the sample is handed to the UI thread, first
     * removing any publish task not yet run so that only the latest sample lands.
     */
    private Runnable reportMemRunnable =  new Runnable() {
        @Override
        public void run() {
            MemoryApi.MemoryInfo memInfo = MemoryMonitor.getInstance().getMemoryInfo();
            HashMap<String, Float> memDataMap = new HashMap<>();
            if (memInfo != null) {
                SafeCalls.put(memDataMap, "mem_java_heap", (float) memInfo.javaHeap);
                SafeCalls.put(memDataMap, "mem_native_heap", (float) memInfo.nativeHeap);
                SafeCalls.put(memDataMap, "mem_code", (float) memInfo.code);
                SafeCalls.put(memDataMap, "mem_stack", (float) memInfo.stack);
                SafeCalls.put(memDataMap, "mem_graphics", (float) memInfo.graphics);
                SafeCalls.put(memDataMap, "mem_private_other", (float) memInfo.privateOther);
                SafeCalls.put(memDataMap, "mem_system", (float) memInfo.system);
                SafeCalls.put(memDataMap, "mem_total_pss", (float) memInfo.totalPss);
                SafeCalls.put(memDataMap, "mem_total", (float) memInfo.total);
                synchronized (PlayerReporter.this) {
                    if (reportMemUiRunnable != null) {
                        ThreadPool.getInstance().removeUiTask(reportMemUiRunnable);
                    }
                    reportMemUiRunnable = new MemReportTask(memDataMap);
                    ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "InnerPlayController#reportMem", reportMemUiRunnable);
                }
            }
        }
    };

    /**
     * Replaces the static sample on the UI thread; this changes what the next report() of every
     * instance copies.
     */
    private class MemReportTask implements Runnable {

        private HashMap<String, Float> memDataMap;

        public MemReportTask(HashMap<String, Float> memDataMap) {
            this.memDataMap = memDataMap;
        }

        @Override
        public void run() {
            if (this.memDataMap != null) {
                PlayerReporter.mMemDataMap = this.memDataMap;
            }
        }
    }

    /**
     * Cancels the sampling task and any publish task not yet run; a sample already published stays
     * in the static map.
     */
    public void stopReportMem() {
        if (reportFuture != null) {
            reportFuture.cancel(true);
        }
        synchronized (PlayerReporter.this) {
            if (reportMemUiRunnable != null) {
                ThreadPool.getInstance().removeUiTask(reportMemUiRunnable);
                reportMemUiRunnable = null;
            }
        }
    }

    /**
     * -1 until reportBefore finds playing_duration in the tracker bundle.
     */
    public float getPlayingDur() {
        return playingDur;
    }

    /**
     * Return the live maps, not copies, so callers see, and can change, the data to be reported.
     */
    public Map<String, Float> mockGetFloatReportMap() {
        return mFloatReportMap;
    }

    public Map<String, String> mockGetStrReportMap() {
        return mStrReportMap;
    }

    /**
     * Adds to mBackgroudDur on the work thread; ignored once the report has been sent.
     */
    public void addBackgroundDur( long delay ){
        runOnWorkThreadIfNeed(() -> {
            if(mHasReported) { return; }

            mBackgroudDur += delay;
        });
    }

    /**
     * Setters called after this point post to the given thread; earlier calls have already run
     * inline.
     */
    public void setPlayerThread(IPlayerThread playerThread) {
        this.mPlayerThread = playerThread;
    }
}
