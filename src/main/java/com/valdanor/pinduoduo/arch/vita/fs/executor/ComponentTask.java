/*
 * Wraps a Runnable with the ordering data that the executor's task queue sorts by. The constructor
 * maps the caller's priority code to an internal priority and an order taken from a counter shared
 * by all instances. Code 8 (extreme) gets order 0 and a priority drawn from that counter, code 4
 * gets 1, and any other code gets 0. compareTasks puts a higher priority first, then a higher
 * rank, then a lower order.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import java.util.concurrent.atomic.AtomicLong;

public class ComponentTask implements Comparable, Runnable {

    private final Runnable runnable;

    private final String compId;

    private final int rank;

    private final long order;

    private final int priority;

    private boolean pauseable = false;

    /**
     * Starts at 2, so every extreme priority ranks above high (1) and normal (0). Because later
     * extreme tasks draw larger values, a newer extreme task sorts ahead of an older one:
     * priorities 5 and then 6 run the second task first.
     */
    private static final AtomicLong sequence = new AtomicLong(2);

    @Override
    public int compareTo(Object that) {
        return this.compareTasks((ComponentTask) that);
    }

    public ComponentTask(Runnable r, int priority, boolean pauseable, int rank, String compId) {
        this.runnable = r;
        this.pauseable = pauseable;
        this.rank = rank;
        this.compId = compId;
        // 8: extreme, 4: high
        if (priority == 8) {
            order = 0;
            this.priority = (int) sequence.getAndIncrement();
        } else if (priority == 4) {
            order = ComponentTask.sequence.getAndIncrement();
            this.priority = 1;
        } else {
            order = ComponentTask.sequence.getAndIncrement();
            this.priority = 0;
        }
    }

    public int getPriority() {
        return priority;
    }

    public boolean isPauseable() {
        return pauseable;
    }

    public Runnable getRun() {
        return this.runnable;
    }

    public String getCompId() {
        return compId;
    }


    @Override
    public void run() {
        runnable.run();
    }

    /**
     * A negative result means this task runs first. The result is 0 only when priority, rank and
     * order all match.
     */
    public int compareTasks(ComponentTask o1) {
        if (this.priority == o1.priority) {
            if (this.rank == o1.rank) {
                if (o1.order == this.order) {
                    return 0;
                } else {
                    return order < o1.order ? -1 : 1;
                }
            } else {
                return rank > o1.rank ? -1 : 1;
            }
        }
        return (priority > o1.priority) ? -1 : 1;
    }
}
