/*
 * Counts dropped frames for three stages (detect, render and g) by comparing each stage's input
 * timestamps with its output timestamps. Each stage is a DropFrameAnalyzer holding two ordered
 * timestamp lists. Exporting a stage first matches the lists to derive input, drop and run-length
 * counters, then writes them as prefixed float entries and clears them. collectStats merges the
 * three exports into one map, so one call both reads and resets every stage's counters.
 */
package com.valdanor.pdd_av_foundation.androidcamera.error;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FrameStatsCollector {
    /**
     * Declared as the base type but built as analyzers, so exportStats dispatches to the override
     * that processes pending frames first.
     */
    private BaseFrameStats detectStats;
    private BaseFrameStats renderStats;
    private BaseFrameStats gpuStats;

    public FrameStatsCollector(){
        detectStats = new DropFrameAnalyzer();
        renderStats = new DropFrameAnalyzer();
        gpuStats = new DropFrameAnalyzer();
    }

    public void resetStats() {
        detectStats.reset();
        renderStats.reset();
        gpuStats.reset();
    }

    /**
     * The prefixes keep the three stages' keys distinct, and LinkedHashMap keeps them in detect,
     * render, g order.
     */
    public Map<String,Float> collectStats() {
        Map<String,Float> detect_frame_stat = detectStats.exportStats("detect_");
        Map<String,Float> render_frame_stat = renderStats.exportStats("render_");
        Map<String,Float> g_frame_stat = gpuStats.exportStats("g_");
        Map<String,Float> result = new LinkedHashMap<>();
        for(String k:detect_frame_stat.keySet()) {
            SafeCollections.put(result, k, SafeCollections.get(detect_frame_stat, k));
        }
        for(String k:render_frame_stat.keySet()) {
            SafeCollections.put(result, k, SafeCollections.get(render_frame_stat, k));
        }
        for(String k:g_frame_stat.keySet()) {
            SafeCollections.put(result, k, SafeCollections.get(g_frame_stat, k));
        }
        return result;
    }


    /**
     * Inner class, so each instance belongs to an enclosing collector; holds the counters that
     * exportStats reports.
     */
    public class BaseFrameStats {
        //一段时间内收到的帧（fps）
        protected int inFrameCount;
        //一段时间内pts在渲染线程之前的帧
        protected int queueSize;
        //丢帧总数
        protected int dropFrameCount;
        //丢帧bucket数量
        protected int bucketCount = 4;
        //丢帧连续统计：只关注4及以内的连续丢帧，bucket 1，2，3，4
        protected int [] dropBucketCounts = new int[bucketCount];
        //最大连续丢帧数量：丢帧连续，没有输入新的queuefront则连续增加；queuefront来了之后停止连续
        protected int maxContinueDrop;
        //queuefront间隔的最大值
        protected long maxPtsInterval;

        private int pendingCount;
        private long firstTimestamp;
        private long lastTimestamp;

        private boolean started;
        private long maxInterval;

        /**
         * Clears only the reported counters; bucketCount and the bucket array's length stay the
         * same.
         */
        protected synchronized void clearCounters() {
            inFrameCount = 0;
            queueSize = 0;
            dropFrameCount = 0;
            maxContinueDrop = 0;
            maxPtsInterval = 0;
            for (int i = 0; i < bucketCount; i++) {
                dropBucketCounts[i] = 0;
            }
        }


        /**
         * Full reset: the private tracking fields as well as the counters.
         */
        public synchronized void reset(){
            started = false;
            pendingCount = 0;
            firstTimestamp= 0;
            lastTimestamp = 0;
            maxInterval = 0;
            clearCounters();
        }


        public synchronized Map<String,Float> exportStats(String prefix) {
            Map<String,Float> map = new LinkedHashMap<>();
            SafeCollections.put(map, prefix + "in_frame_count", Float.valueOf(inFrameCount));
            SafeCollections.put(map, prefix + "drop_frame_count", Float.valueOf(dropFrameCount));
            SafeCollections.put(map, prefix + "max_continue_drop_frame", Float.valueOf(maxContinueDrop));
            // The interval is divided by 1,000,000; for example, 33,000,000 becomes 33.0.
            SafeCollections.put(map, prefix + "max_pts_interval", Float.valueOf(maxPtsInterval/1000000.0f));
            for (int i = 1; i <= bucketCount; i++) {
                // The last bucket counts runs of four or more drops, so with prefix render_ the
                // keys are render_drop_1_frame_times through render_drop_3_frame_times, then
                // render_drop_eg4_frame_times.
                if (i == bucketCount) {
                    SafeCollections.put(map, prefix + "drop_eg" + i + "_frame_times",
                            Float.valueOf(SafeCollections.get(dropBucketCounts, i - 1)));
                } else {
                    SafeCollections.put(map, prefix + "drop_" + i + "_frame_times",
                            Float.valueOf(SafeCollections.get(dropBucketCounts, i - 1)));
                }
            }
            // Clearing after export makes each export cover only the interval since the previous
            // one.
            clearCounters();
            return map;
        }
    }

    /**
     * Holds input timestamps in enqueuedPts and output timestamps in renderedPts; processFrames
     * requires both lists to be in ascending order.
     */
    public class DropFrameAnalyzer extends BaseFrameStats {
        /**
         * Survives exports, so the first gap measured in a batch starts from the previous batch's
         * last output; it is 0 after reset.
         */
        private long lastOutputPts;
        private ArrayList<Long> enqueuedPts;
        private ArrayList<Long> renderedPts;

        public DropFrameAnalyzer(){
            enqueuedPts = new ArrayList<>();
            renderedPts = new ArrayList<>();
        }

        @Override
        public synchronized void reset(){
            lastOutputPts = 0;
            enqueuedPts.clear();
            renderedPts.clear();
            super.reset();
        }

        @Override
        public synchronized Map<String,Float> exportStats(String prefix){
            processFrames();
            return super.exportStats(prefix);
        }


        /**
         * Removes leading entries up to lastBatchTs and stops at the first larger one;
         * [10,20,30,40,50] with 40 leaves [50].
         */
        private void dropExpired(ArrayList<Long> frames, Long lastBatchTs){
            Iterator<Long> iterator = SafeCollections.iterator(frames);
            while(iterator.hasNext() && NullUnboxGuard.unboxLong(iterator.next()) <= NullUnboxGuard.unboxLong(lastBatchTs)) {
                iterator.remove();
            }
        }

        /**
         * Compares one batch of inputs against the outputs and fills the counters. For example,
         * inputs [10,20,30,40,50] and outputs [10,40] give 4 inputs, 2 outputs and 2 drops, with
         * one run of length 2 and a gap of 30; afterwards inputs hold [50] and outputs are empty.
         */
        private void processFrames(){
            // queuefront<=renderfront的都直接删除，认为这个batch的输入和输出已经统计完备
            if(SafeCollections.size(renderedPts) == 0){
                // 等着渲染线程来了队列
                return;
            }
            //先从渲染队列拿出最后一帧
            Long renderLast = SafeCollections.get(renderedPts, SafeCollections.size(renderedPts) - 1);
            int inCount = SafeCollections.size(renderedPts);
            int inputSize = 0;
            // Counts only inputs up to the last output; later inputs belong to the next batch.
            while(inputSize < SafeCollections.size(enqueuedPts) && NullUnboxGuard.unboxLong(SafeCollections.get(enqueuedPts, inputSize)) <= NullUnboxGuard.unboxLong(renderLast))
                inputSize++;

            inFrameCount = inputSize;
            queueSize = inCount;
            // Drops are inputs minus outputs, floored at 0; 4 inputs and 2 outputs give 2.
            dropFrameCount = inFrameCount - queueSize;
            if(dropFrameCount < 0) {
                dropFrameCount = 0;
            }
            int inCursor = 0;
            int outCursor = 0;
            // Two-cursor merge over both lists: equal timestamps match, and inputs older than the
            // current output form a run of drops.
            while(outCursor < inCount)
            {
                if(inCursor < inputSize && NullUnboxGuard.unboxLong(SafeCollections.get(enqueuedPts, inCursor)) == NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor))) {
                    //正常没有丢帧
                    lastOutputPts = NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor));
                    outCursor++;
                    inCursor++;
                } else if(inCursor < inputSize && NullUnboxGuard.unboxLong(SafeCollections.get(enqueuedPts, inCursor)) > NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor))) {
                    //queuefront队列可能会丢弃帧，即有在queuefront中但是没有在renderfront队列中的帧
                    lastOutputPts = NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor));
                    outCursor++;
                    // An output with no matching input is skipped and logged, and no counter
                    // changes.
                    Logger2.e("DropFrameAnalyzer", "Queue out frame timestamp unexpected. ==> 不应该走到这里");
                } else if(inCursor < inputSize) {
                    //正常丢帧
                    long dropContinuous = 0;
                    // In the example, 20 and 30 are older than output 40, so the run length is 2.
                    while(inCursor < inputSize && NullUnboxGuard.unboxLong(SafeCollections.get(enqueuedPts, inCursor)) < NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor))){
                        inCursor++;
                        dropContinuous++;
                    }
                    // The gap spans the drop: 40 - 10 = 30 in the example.
                    long messInterval = NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor)) - lastOutputPts;
                    if(dropContinuous > maxContinueDrop) {
                        maxContinueDrop = (int)dropContinuous;
                    }
                    if(messInterval > maxPtsInterval) {
                        maxPtsInterval = messInterval;
                    }
                    // A run of 2 increments dropBucketCounts[1], and a run of 6 is capped into
                    // dropBucketCounts[3].
                    int index = Math.min((int)dropContinuous, bucketCount);
                    if(index > 0) {
                        dropBucketCounts[index - 1] += 1;
                    }
                    //如果同时没丢帧，也要保守地挪一下坐标
                    if (inCursor < inputSize && NullUnboxGuard.unboxLong(SafeCollections.get(enqueuedPts, inCursor)) == NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor))) {
                        inCursor++;
                    }
                    lastOutputPts = NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor));
                    outCursor++;
                } else {
                    // Inputs are exhausted while outputs remain; each remaining output is consumed
                    // and logged.
                    lastOutputPts = NullUnboxGuard.unboxLong(SafeCollections.get(renderedPts, outCursor));
                    outCursor++;
                    Logger2.e("DropFrameAnalyzer", "No queue in frame.");
                }
            }

            // Removes inputs this batch has accounted for and empties the outputs, leaving newer
            // inputs for the next export.
            dropExpired(enqueuedPts, renderLast);
            renderedPts.clear();
        }


    }
}
