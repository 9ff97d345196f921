/*
 * Plays short raw sound resources one at a time through a single shared MediaPlayer. A play
 * request starts the sound at once when nothing is playing; otherwise it queues the resource id,
 * unless that id is already waiting. When a sound completes, the completion listener resets the
 * player, clears isPlaying and starts the head of the queue, so queued sounds play in request
 * order. The context is held only weakly and replaced on every request, and startPlayback opens
 * the resource from it.
 */
package com.valdanor.foundation.basekit.feedback;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.R;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频播放管理
 *
 */
public class AudioPlayerManager {
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call through the holder idiom, which also builds the
         * MediaPlayer.
         */
        private static AudioPlayerManager instance = new AudioPlayerManager();
    }
    public static AudioPlayerManager getInstance() {
        return AudioPlayerManager.InstanceHolder.instance;
    }

    private MediaPlayer mPlayer;
    private WeakReference<Context> mContext;
    /**
     * The manager's own playing flag, set before preparing; this flag, not MediaPlayer.isPlaying,
     * decides whether a request starts or queues.
     */
    private boolean isPlaying;
    /**
     * Used only in log lines; it stays -1 until the first sound starts.
     */
    private int currentResId = -1;

    private AudioPlayerManager() {
        initPlayer();
    }

    private void initPlayer() {
        mPlayer = new MediaPlayer();
        // 设置发生错误时的监听器
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Logger2.log("DeliverAudioManger", "scene == " + currentResId + ", what == "+what+", extra == "+extra);
            // Returning false lets MediaPlayer go on to call the completion listener, which resets
            // the player and moves on to the next queued sound.
            return false;
        });
        // 设置播放完毕的监听器
        mPlayer.setOnCompletionListener(mp -> {
            // Stop followed by reset returns the player to its idle state, where setDataSource may
            // be called again for the next sound.
            mPlayer.stop();
            mPlayer.reset();
            Logger2.log("DeliverAudioManger", "scene == "+currentResId+" stop play");
            // Cleared before dequeuing; otherwise startPlayback would see the flag and drop the
            // next sound.
            isPlaying = false;
            if (!queue.isEmpty()) {
                // The oldest queued id plays next. The queue declared below is already set here,
                // because field initializers run before the constructor body.
                int sceneId = NullUnboxGuard.unboxInteger(queue.remove(0));
                startPlayback(sceneId);
            }
        });
    }

    private final List<Integer> queue = new ArrayList<>();

    public void enqueueRawResource(Context context, int sceneId) {
        Logger2.log("DeliverAudioManger", "playNewCustomer isPlaying == "+ isPlaying+", queue == ");
        logQueue();
        mContext = new WeakReference<>(context);
        if (!isPlaying) {
            startPlayback(sceneId);
        } else if (!queue.contains(sceneId)) {
            queue.add(sceneId);
            Logger2.log("DeliverAudioManger", "playNewCustomer hasAdd, queue == ");
            logQueue();
        }
    }

    /**
     * Same flow as enqueueRawResource with R.raw.new_task fixed; playTimeoutSound and
     * playCheckPriceSound do the same for their own sounds.
     */
    public void playNewTaskSound(Context context) {
        Logger2.log("DeliverAudioManger", "playNewCustomer isPlaying == "+ isPlaying+", queue == ");
        logQueue();
        mContext = new WeakReference<>(context);
        if(!isPlaying) {
            startPlayback(R.raw.new_task);
        } else if (!queue.contains(R.raw.new_task)) {
            queue.add(R.raw.new_task);
            Logger2.log("DeliverAudioManger", "playNewCustomer hasAdd, queue == ");
            logQueue();
        }
    }

    public void playRawResource(Context context, int sceneId) {
        Logger2.log("DeliverAudioManger", "playNewCustomer isPlaying == "+ isPlaying+", queue == ");
        logQueue();
        mContext = new WeakReference<>(context);
        if(!isPlaying) {
            startPlayback(sceneId);
        } else if (!queue.contains(sceneId)) {
            queue.add(sceneId);
            Logger2.log("DeliverAudioManger", "playNewCustomer hasAdd, queue == ");
            logQueue();
        }
    }

    public void playTimeoutSound(Context context) {
        Logger2.log("DeliverAudioManger", "playNewCustomer isPlaying == "+ isPlaying+", queue == ");
        logQueue();
        mContext = new WeakReference<>(context);
        if(!isPlaying) {
            startPlayback(R.raw.timeout);
        } else if (!queue.contains(R.raw.timeout)) {
            queue.add(R.raw.timeout);
            Logger2.log("DeliverAudioManger", "playNewCustomer hasAdd, queue == ");
            logQueue();
        }
    }

    public void playCheckPriceSound(Context context) {
        Logger2.log("DeliverAudioManger", "playNewCustomer isPlaying == "+ isPlaying+", queue == ");
        logQueue();
        mContext = new WeakReference<>(context);
        if(!isPlaying) {
            startPlayback(R.raw.check_price);
        } else if (!queue.contains(R.raw.check_price)) {
            queue.add(R.raw.check_price);
            Logger2.log("DeliverAudioManger", "playNewCustomer hasAdd, queue == ");
            logQueue();
        }
    }

    private void startPlayback(int resId) {
        if (isPlaying) {
            Logger2.log("DeliverAudioManger", resId+"is returned by isPlaying");
            return;
        }
        // Set before the early returns below, and each of them clears it again so the next request
        // is not blocked.
        isPlaying = true;
        currentResId = resId;
        try {
            if (mContext == null) {
                Logger2.log("DeliverAudioManger", "mContext == null");
                isPlaying = false;
                return;
            }
            Context context = getContext();
            // A collected context leaves isPlaying false and returns without playing or advancing
            // the queue; waiting ids stay queued until a later sound completes.
            if (context != null) {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                if (!mPlayer.isPlaying()) {
                    mPlayer.prepare();
                    Logger2.log("DeliverAudioManger", "scene == "+resId+" start play");
                    mPlayer.start();
                    // Looping stays off, so the completion listener fires and the queue advances.
                    mPlayer.setLooping(false);
                }
            } else {
                isPlaying = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resets the player and clears the flag so the next request can start. The failed
            // sound is not retried and the queue is not advanced.
            mPlayer.reset();
            isPlaying = false;
            Logger2.log("DeliverAudioManger", "e == " + e.toString());
        }
    }

    private Context getContext() {
        if (mContext == null || mContext.get() == null) {
            return null;
        }
        return mContext.get();
    }

    private void logQueue() {
        int length = SafeCollections.size(queue);
        if (length == 0) {
            Logger2.log("DeliverAudioManger", "queue is empty");
            return;
        }
        for (int i = 0; i < length; i++) {
            Logger2.log("DeliverAudioManger", "item("+i+"+) == "+ SafeCollections.get(queue, i));

        }
    }
}
