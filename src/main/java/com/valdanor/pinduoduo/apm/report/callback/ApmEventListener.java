/*
 * Defines a listener in which every method has an empty default body, so an implementation
 * overrides only the events it handles and any other call is silently ignored. The methods are
 * named by the shape of their arguments. They fall into prefixed groups (on, record, mark, log and
 * warn), and several groups repeat the same argument shapes.
 */
package com.valdanor.pinduoduo.apm.report.callback;

import android.app.ActivityManager;

import com.valdanor.pinduoduo.apm.model.AnrInfo;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface ApmEventListener {
    default void onStringFlagEvent(String event, boolean value) {
    }

    default void onStringIntEvent(String event, int value) {
    }

    default void onThrowableEvent(Throwable e) {
    }

    default void onLongEvent(long event) {
    }

    /**
     * Two methods pair a bean with a background flag: this one takes an ANR info, and onCrashEvent
     * takes a crash exception bean.
     */
    default void onBeanEvent(AnrInfo bean, boolean isBackground) {
    }

    default void onStringPairEvent(String type, String reason) {
    }

    default void onCrashEvent(ExceptionBean crash, boolean isBackground) {
    }

    default void onLongPairEvent(long from, long to) {
    }

    default void onFlagsEvent(boolean main, boolean isService) {
    }

    /**
     * Takes the system's process error state from ActivityManager together with a long time value.
     */
    default void onAnrStateEvent(ActivityManager.ProcessErrorStateInfo state,long time){

    }

    default void onStringPairFlagEvent(String error,String thread,boolean isForeground,String processName){

    }

    default void onIntLongEvent(int size,long time){

    }

    default void onIntStringLongEvent(int type, String name, long time) {
    }

    default void onStringPairFlagsEvent(String processName,String name,boolean isForeground,boolean isPage){

    }

    default void onIntEvent(int level){

    }

    default void onLongIntLongEvent(long tag, int type, long duration) {
    }

    default void onLongStringEvent(long count, String pageName) {
    }

    /**
     * The record, mark, log and warn groups below repeat signatures from each other and from the
     * on group. An implementation must therefore override the exact method its caller invokes.
     */
    default void recordIntEvent(int tag){
    }

    default void recordLongEvent(long level){
    }

    default void recordThrowableEvent(Throwable e){
    }

    default void recordLongPairEvent(long count,long duration){
    }

    default void recordLongIntLongEvent(long time,int level,long interval){
    }

    default void recordStringFlagEvent(String name, boolean isMainThread){
    }

    default void recordStringPairEvent(String key,String value){
    }

    default void markStringFlagEvent(String name, boolean isMainThread){
    }

    default void markLongPairEvent(long count,long duration){
    }

    default void markStringPairEvent(String key,String value){
    }

    default void markLongEvent(long filesize){
    }

    default void markThrowableEvent(Throwable e) {
    }

    default void onLongIntLongLongEvent(long interval, int duration, long dur , long time) {

    }
    default void logLongPairEvent(long event,long total){

    }

    default void warnLongPairEvent(long event,long total){

    }
    default void logStringFlagEvent(String log,boolean highPriority){

    }

    default void warnThrowableEvent(Throwable e){

    }

    default void warnStringFlagEvent(String name, boolean critical){

    }

    default void logThrowableEvent(Throwable e){

    }
}
