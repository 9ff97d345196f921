/*
 * Wraps a Runnable with the priority and order that the executor's single-slot queue sorts by.
 * Priority codes map as in ComponentTask: 8 gets order 0 and a priority drawn from a counter
 * starting at 2, 4 gets 1, and any other code gets 0. Every code except 8 takes its order from
 * that counter, which is separate from ComponentTask's. There is no rank. compareTasks puts a
 * higher priority first, then a lower order, and treats two wrappers around the same Runnable as
 * equal.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.atomic.AtomicLong;

public class ScheduledRunnable implements Comparable, Runnable {
    Runnable runnable;

    private final long order;
    private int priority;
    private boolean pauseable = false;
    private static AtomicLong sequence = new AtomicLong(2);

    @Override
    public int compareTo(Object that) {
        return this.compareTasks((ScheduledRunnable) that);
    }

    public ScheduledRunnable(Runnable r, int priority, boolean pauseable) {
        this.runnable = r;
        this.pauseable = pauseable;
        // 8: extreme, 4: high
        if (priority == 8) {
            order = 0;
            this.priority = (int) sequence.getAndIncrement();
        } else if (priority == 4) {
            order = sequence.getAndIncrement();
            this.priority = 1;
        } else {
            order = sequence.getAndIncrement();
            this.priority = 0;
        }
    }

    public int getPriority() {
        return priority;
    }

    public boolean isPauseable() {
        return pauseable;
    }


    /**
     * A PriorityQueue does not re-sort an element it already holds, so changing the priority of a
     * queued wrapper does not move it.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Runnable getRun() {
        return this.runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }

    /**
     * A negative result means this wrapper runs first. When priorities are equal, identity of the
     * wrapped Runnable decides equality before order breaks the tie.
     */
    public int compareTasks(ScheduledRunnable o1) {
        if (this.priority == o1.priority) {
            if (o1.runnable == this.runnable) {
                return 0;
            }
            return order < o1.order ? -1 : 1;

        }
        return (priority > o1.priority) ? -1 : 1;
    }
}
