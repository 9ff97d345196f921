/*
 * Contract for a beauty, filter and sticker engine: callers set sticker paths, beauty levels, LUT
 * filters and listeners, and read back SEI and live-report maps. The default methods turn optional
 * features into no-ops or fixed return values, so an implementation overrides only what it
 * supports and callers otherwise get those fallbacks.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.valdanor.pdd_av_foundation.androidcamera.callback.IEffectCallback;
import com.valdanor.pdd_av_foundation.androidcamera.callback.StyleEffectCallback;
import com.valdanor.pdd_av_foundation.androidcamera.event.EffectEventCallback;
import com.valdanor.pdd_av_foundation.androidcamera.event.InitResultCallback;
import com.valdanor.pdd_av_foundation.androidcamera.filter.listener.FilterStatusListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterEffect;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter.FilterModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 美颜滤镜Interface
 */
public interface IEffectManager {

    boolean checkEffectRequireFace();

    void setStickerPath(String path, IEffectCallback iEffectCallback, boolean specialLiveNoFaceTrigger);

    void setStickerPath(String path, IEffectCallback iEffectCallback);

    /**
     * Same as the three-argument form plus a showTips flag; the boolean result reports whether the
     * sticker was added.
     */
    boolean addStickerPath(String path, String alias, IEffectCallback callback, boolean showTips);

    /**
     * @param path     道具路径
     * @param callback 添加道具回调
     * @return 是否添加成功
     */
    boolean addStickerPath(String path, String alias, IEffectCallback callback);

    boolean removeStickerPath(String path);

    void setRealTriggerDetectCallback(RealTriggerDetectCallback callback);

    void setRealFaceDetectCallback(IRealFaceDetect callback);

    /**
     * @param smoothLevel 美肤等级
     */
    void setSkinGrindLevel(float smoothLevel);

    /**
     * @param whiteningLevel color或者美白等级
     */
    void setWhiteLevel(float whiteningLevel);

    /**
     * @param faceLiftIntensity 美型等级
     */
    void setFaceLiftIntensity(float faceLiftIntensity);

    void setEnableBeauty(boolean open);

    void setCurFilter(String name);

    void enableSticker(boolean enable);

    /**
     * The default ignores both arguments and does not fall back to enableSticker(boolean).
     */
    default void enableSticker(boolean visible, EffectObserver materialEffectInfo) {
    }

    void setOnFilterChangeListener(FilterEffect.FilterCallback aiEffectCallback);

    /**
     * 获取SDK版本
     */
    int getEffectSDKVersion();

    @Deprecated
    void stopEffect();

    @Deprecated
    void releaseEffect();

    Map<String, String> getStringSeiInfo();

    Map<String, Float> getFloatSeiInfo();

    /**
     * 设置Filter Mode
     */
    void setFilterMode(int mode);

    void setFilterStatusListener(FilterStatusListener listener);

    Map<String, Float> getFloatLiveReportInfo();

    Map<String, String> getStringLiveReportInfo();

    int getEffectNeedTrigger();

    /**
     * The default never invokes initResultCallback, so a caller waiting on it hears nothing unless
     * the implementation overrides this.
     */
    default void setTimeoutThreshold(Integer integer, InitResultCallback initResultCallback) {
    }

    void enableBackgroundVideo(boolean backgroundVideo);

    default void postEffectEventMessage(String messageId, String message) {
    }

    /**
     * By default the callback is dropped and no effect events are delivered.
     */
    default void registerEffectEvent(EffectEventCallback iEffectMessageManager) {
    }

    void setLutModels(List<FilterModel> filterModels);

    void setGeneralFilter(FilterModel filterModel);

    void setLutImage(Bitmap bitmap);

    void setBigEyeIntensity(float intensity);


    void setFilterIntensity(float intensity);

    default int getNoEffectCount() {
        return 0;
    }

    /**
     * 获取上一次设置的道具路径
     */
    default String getLastStickerPath() {
        // Returns an empty string, not null, when not overridden, so callers can call string
        // methods on the result.
        return "";
    }

    default void onEffectTouch(MotionEvent event, float viewWidth, float viewHeight) {

    }

    default boolean onTouchEvent(MotionEvent event) {
        // The default reports the event as handled without doing anything with it.
        return true;
    }

    default boolean isEnableMultiEffectEngine() {
        return false;
    }

    default void setBusinessId(String businessId) {
    }

    void handleSlideEvent(MotionEvent event);

    void setScene(boolean isLivingScene);

    default void notifyStartRecord(boolean support) {
    }

    default void notifyStopRecord() {

    }

    default void supportPreviewInteract(boolean isSupport) {

    }

    default void notifyStartLive(String porterId) {
    }

    default void notifyStartLive() {
    }

    default void notifyStopLive() {

    }

    void openFaceLandmark(boolean supportFaceLift);

    void openFaceLift(boolean supportFaceLift);

    default List<?> getSupportedBodyBeautyItems(String color) {
        // Returns a new mutable list on each call, so callers can add to it without touching
        // shared state; the color argument is ignored.
        return new LinkedList<>();
    }

    default String getSupportedBeautyItemJson(String color) {
        // Both JSON getters return null by default, not an empty string, so callers need a null
        // check.
        return null;
    }

    default String getSupportedBeautyItemJson() {
        return null;
    }

    default void notifyVisibility(boolean ping) {

    }

    /**
     * Empty marker interface; the default enableSticker overload accepts it but never uses it.
     */
    interface EffectObserver {
    }

    default void setBeautyIntensity(int effectId, float intensity) {

    }

    default float getBeautyIntensity(int effectId) {
        // setBeautyIntensity stores nothing by default, so this returns 0 for every effectId.
        return 0f;

    }

    default void setStyleEffectIntensity(double intensity) {
    }

    default boolean setStyleEffectPath(String path, StyleEffectCallback callback) {
        // Returns false without calling the callback, so by default the style effect path is never
        // applied.
        return false;
    }

    default float getFilterIntensity() {
        // The fallback filter intensity is 1, while the other default getters here that return
        // numbers give 0.
        return 1.f;
    }

    default void setUseSkinSegStatus(int type, int value) {

    }

    default int getUseSkinSegStatus(int type) {
        // Pairs with setUseSkinSegStatus, which stores nothing by default, so 0 comes back for
        // every type.
        return 0;
    }

}
