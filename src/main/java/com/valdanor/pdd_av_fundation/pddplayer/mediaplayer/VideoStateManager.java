/*
 * Tracks a player's life cycle in two newest-first lists of int codes, one for target states and
 * one for player states. Every accepted push also sets mState. The boolean queries combine the
 * head of the target list with whether particular codes appear anywhere in either list. Pushing
 * -20002 as a target clears both lists first, so each such push starts a fresh history.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.f;
import com.valdanor.pinduoduo.aop_defensor.g;

import java.util.LinkedList;

/**
 * 维护播放器的状态队列: targetState 记录外部调用的意图状态, playerState 记录播放器回调的状态。
 * 新状态总是插入队首, 队首即最近一次状态。
 */
public class VideoStateManager {
    private static final String TAG = "VideoStateManager";
    private volatile String LOG_PREFIX = "";
    //核心状态队列
    private LinkedList<Integer> mTargetStates = new LinkedList<>();
    private LinkedList<Integer> mPlayerStates = new LinkedList<>();

    /**
     * Holds the last value accepted by either push method. It is volatile, so getState reads it
     * without the lock, and clearStates leaves it unchanged.
     */
    private volatile int mState;

    public VideoStateManager() {
        LOG_PREFIX += f.a(this);
    }

    public synchronized void pushTargetState(int state) {
        if (mTargetStates.isEmpty()) {
            mTargetStates.addFirst(state);
            mState = state;
        } else if (g.a(mTargetStates.getFirst()) != -20005) {
            // Pushing 20001 removes every 20003 entry from the player list, so an earlier 20003 no
            // longer blocks isPlaying or isExternalStarted. Any -20003 entries stay.
            if (state == 20001) {
                LinkedList<Integer> tempStates = new LinkedList<>();
                tempStates.addFirst(20003);
                mPlayerStates.removeAll(tempStates);
            }
            if (state == -20002) {
                // 进入Prepare时清空之前的所有状态
                clearStates();
            }

            mTargetStates.addFirst(state);
            mState = state;
        }
        PlayerLogger.i(TAG, LOG_PREFIX, "pushTargetState: " + state);
    }

    public synchronized void pushPlayerState(int state) {
        mPlayerStates.addFirst(state);
        mState = state;
        PlayerLogger.i(TAG, LOG_PREFIX, "pushPlayerState: " + state);
    }

    /**
     * 返回当前播放器表象状态
     */
    public synchronized boolean isPlaying() {
        // Example: targets [20001, -20002] with an empty player list give true. A later
        // pushPlayerState(20003) or pushPlayerState(-20003) makes it false, and only the 20003
        // case is undone by the next target push of 20001.
        boolean externalStart = f.a(mTargetStates) > 0 && g.a(
                mTargetStates.getFirst()) == 20001 && mTargetStates.contains(
                -20002) && !mTargetStates.contains(
                -20004);
        boolean playerPause = mPlayerStates.contains(-20003) || mPlayerStates.contains(
                20003);
        return externalStart && !playerPause;
    }

    /**
     * 外部调用是否是播放行为状态,并不代表核心播放器真的在播放
     */
    public synchronized boolean isExternalStarted() {
        // Differs from isPlaying in two ways: it also excludes a target -20007, and it ignores
        // -20003 in the player list.
        return f.a(mTargetStates) > 0
                && g.a(mTargetStates.getFirst()) == 20001
                && mTargetStates.contains(-20002)
                && !mTargetStates.contains(-20004)
                && !mTargetStates.contains(-20007)
                && !mPlayerStates.contains(20003);
    }

    public synchronized void clearStates() {
        PlayerLogger.i(TAG, LOG_PREFIX, "clearStates");
        mTargetStates.clear();
        mPlayerStates.clear();
    }

    /**
     * 最后一次意图状态是否是START
     */
    public synchronized boolean isStarted() {
        return !mTargetStates.isEmpty() && g.a(
                mTargetStates.getFirst()) == 20001;
    }

    /**
     * 最后一次意图状态是否是PAUSE
     */
    public synchronized boolean isPaused() {
        return !mTargetStates.isEmpty() && g.a(
                mTargetStates.getFirst()) == 20002;
    }

    /**
     * 最后一次意图状态是否是STOP
     */
    public synchronized boolean isStop() {
        return !mTargetStates.isEmpty() && g.a(
                mTargetStates.getFirst()) == -20004;
    }

    /**
     * 播放器Prepare的准确状态
     */
    public synchronized boolean isPrepare() {
        // A -20002 push clears both lists, so only player states reported since that push can make
        // this false.
        return !mTargetStates.isEmpty()
                && g.a(
                mTargetStates.getFirst()) == -20002
                && !mPlayerStates.contains(-20003)
                && !mPlayerStates.contains(-20008);
    }

    /**
     * Player状态队列是否含有
     */
    public synchronized boolean hasPlayerState(int state) {
        return mPlayerStates.contains(state);
    }

    /**
     * 播放器当前状态
     */
    public synchronized boolean isPlayerState(int state) {
        return !mPlayerStates.isEmpty() && g.a(mPlayerStates.getFirst()) == state;
    }

    /**
     * Target当前状态
     */
    public synchronized boolean isTargetState(int state) {
        return !mTargetStates.isEmpty() && g.a(mTargetStates.getFirst()) == state;
    }

    /**
     * Target是否含有
     */
    public synchronized boolean hasTargetState(int state) {
        return mTargetStates.contains(state);
    }

    public int getState() {
        return mState;
    }
}
