/*
 * Mutable holder for player settings with preset defaults, string constants naming option keys,
 * and a list of extra PlayerOption entries. Extra options are appended in call order with no
 * duplicate check. This differs from BusinessConfig.coverOptions, which replaces equal entries.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import java.util.ArrayList;
import java.util.List;

public class PlayerProtocolBuilder {

    public final static String MEDIA_CODEC = "mediacodec";
    public final static String MEDIA_CODEC_MPEG4 = "mediacodec_mpeg4";

    public final static String OPENSLES = "opensles";
    public final static String SKIP_LOOP_FILTER = "skip_loop_filter";
    public final static String FRAME_DROP = "framedrop";
    public final static String MAX_FPS = "max-fps";
    public final static String START_ON_PREPARED = "start-on-prepared";
    public final static String TIME_OUT = "timeout";
    public final static String RECONNECT = "reconnect";
    public static final String DNS_CACHE_CLEAR = "dns_cache_clear";
    public static final String ANALYZE_DURATION = "analyzeduration";
    public static final String ANALYZE_MAX_DURATION = "analyzemaxduration";
    public static final String PLAY_BACK_MAX_TOLERANCE_LANTENCY = "max_tolreance_lantency";
    public static final String PLAY_BACK_MIN_RATE = "adjust_playback_rate_min_rate";
    public static final String PLAY_BACK_MAX_RATE = "adjust_playback_rate_max_rate";
    public static final String PLAY_BACK_RATE_INTERVAL = "adjust_playback_rate_interval";

    /**
     * These defaults apply to every new builder, including both static factories; getLiveConfig
     * changes only timeout.
     */
    private int logLevel = 8;
    private int mediaCodec = 0;
    private int opensles = 0;
    private int frameDrop = 5;
    private int maxFPS = 32;

    /**
     * 10*1000*1000L equals 10000000; getLiveConfig halves it to 5000000.
     */
    private long timeout = 10*1000*1000L;
    private int reconnect = 1;

    private int skipLoopFilter = 1;

    private int dnsCacheClear = 1;

    private long analyzeDuration = 1;
    private long analyzeMaxDuration = 100;
    /**
     * These four have no initializer, so they start at 0 and 0.0f until their setters run.
     */
    private int PlayBackMaxToleranceLantency;
    private int PlayBackRateInterval;
    private float playBackMaxRate;

    private float playBackMinRate;

    private int startOnPrepared = 0;

    /**
     * Starts at -1, unlike every other int setting here, which starts at 0 or above.
     */
    private int mediaCodecMpeg4 = -1;

    /**
     * Created lazily by the add methods, so it stays null until one of them adds something;
     * addAllOpt(null) leaves it null.
     */
    private List<PlayerOption> mExtraOptionList;

    /**
     * Same as new PlayerProtocolBuilder(): all field defaults, no extra options.
     */
    public static PlayerProtocolBuilder getDefaultTronConfig(){
        return new PlayerProtocolBuilder();
    }

    public static PlayerProtocolBuilder getLiveConfig() {
        PlayerProtocolBuilder builder = new PlayerProtocolBuilder();
        builder.setTimeout(5000000L);
        return  builder;
    }

    public int getMediaCodec() {
        return mediaCodec;
    }

    public PlayerProtocolBuilder setMediaCodec(int mediaCodec) {
        this.mediaCodec = mediaCodec;
        return this;
    }

    public int getOpensles() {
        return opensles;
    }

    public PlayerProtocolBuilder setOpensles(int opensles) {
        this.opensles = opensles;
        return this;
    }

    public int getFrameDrop() {
        return frameDrop;
    }

    public PlayerProtocolBuilder setFrameDrop(int frameDrop) {
        this.frameDrop = frameDrop;
        return this;
    }

    public int getMaxFPS() {
        return maxFPS;
    }

    public PlayerProtocolBuilder setMaxFPS(int maxFPS) {
        this.maxFPS = maxFPS;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public PlayerProtocolBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getReconnect() {
        return reconnect;
    }

    public PlayerProtocolBuilder setReconnect(int reconnect) {
        this.reconnect = reconnect;
        return this;
    }

    public int getSkipLoopFilter() {
        return skipLoopFilter;
    }

    /**
     * From here the setters return void and cannot be chained. setLogLevel, setMediaCodec,
     * setOpensles, setFrameDrop, setMaxFPS, setTimeout and setReconnect return this.
     */
    public void setSkipLoopFilter(int skipLoopFilter) {
        this.skipLoopFilter = skipLoopFilter;
    }

    public int getDnsCacheClear() {
        return dnsCacheClear;
    }

    public void setDnsCacheClear(int dnsCacheClear) {
        this.dnsCacheClear = dnsCacheClear;
    }

    public long getAnalyzeDuration() {
        return analyzeDuration;
    }

    public void setAnalyzeDuration(long analyzeDuration) {
        this.analyzeDuration = analyzeDuration;
    }

    public long getAnalyzeMaxDuration() {
        return analyzeMaxDuration;
    }

    public void setAnalyzeMaxDuration(long analyzeMaxDuration) {
        this.analyzeMaxDuration = analyzeMaxDuration;
    }

    public int getStartOnPrepared() {
        return startOnPrepared;
    }

    public void setStartOnPrepared(int startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
    }

    public int getMediaCodecMpeg4() {
        return mediaCodecMpeg4;
    }

    public void setMediaCodecMpeg4(int mediaCodecMpeg4) {
        this.mediaCodecMpeg4 = mediaCodecMpeg4;
    }

    /**
     * The long value is boxed to Long, which selects PlayerOption's Long constructor, so only
     * longVal is set. An option already listed with the same key and category stays, and the new
     * one is appended after it.
     */
    public PlayerProtocolBuilder addLongValOpt(int category, String key, long value) {
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.add(new PlayerOption(key, category, value));
        return this;
    }

    /**
     * Same as addLongValOpt but sets stringVal; there is no adder for Float values.
     */
    public PlayerProtocolBuilder addStringValOpt(int category, String key, String value) {
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.add(new PlayerOption(key, category, value));
        return this;
    }

    /**
     * Adds the caller's option objects themselves in their order, not copies; a null list returns
     * at once without creating the internal list.
     */
    public PlayerProtocolBuilder addAllOpt(List<PlayerOption> playerOptionList) {
        if (playerOptionList == null) {
            return this;
        }
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.addAll(playerOptionList);
        return this;
    }

    /**
     * Returns the internal list itself, or null, so changes a caller makes to it change this
     * builder.
     */
    public List<PlayerOption> getExtraOptionList() {

        return mExtraOptionList;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public PlayerProtocolBuilder setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * Stored as given; nothing here requires the min rate to be below the max rate.
     */
    public void setPlayBackMaxRate(float playBackMaxRate) {
        this.playBackMaxRate = playBackMaxRate;
    }

    public void setPlayBackMinRate(float playBackMinRate) {
        this.playBackMinRate = playBackMinRate;
    }

    public void setPlayBackMaxToleranceLantency(int playBackMaxToleranceLantency) {
        PlayBackMaxToleranceLantency = playBackMaxToleranceLantency;
    }

    public void setPlayBackRateInterval(int playBackRateInterval) {
        PlayBackRateInterval = playBackRateInterval;
    }

    public float getPlayBackMinRate() {
        return playBackMinRate;
    }

    public float getPlayBackMaxRate() {
        return playBackMaxRate;
    }

    public int getPlayBackMaxToleranceLantency() {
        return PlayBackMaxToleranceLantency;
    }

    public int getPlayBackRateInterval() {
        return PlayBackRateInterval;
    }
}
