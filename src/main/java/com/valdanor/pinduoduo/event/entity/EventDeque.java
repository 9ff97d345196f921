/*
 * Insertion-ordered store of EventReportable items keyed by log id. A doubly linked list gives
 * ordered traversal and trimming at both ends, and a HashMap from log id to node gives
 * constant-time lookup and removal. Every add, remove, trim and clear updates both structures, and
 * size is read from the map, so the two must stay in step. Items with a null or empty log id are
 * never stored.
 */
package com.valdanor.pinduoduo.event.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * EventDeque是为事件列表而针对性实现的双端队列。<br>
 * 1. 内部以链表的顺序排布事件，方便队列首尾进行快速的插入和删除；<br>
 * 2. 额外封装hashmap，按logId达到O(1)的查找效果。<br>
 * <p>
 * 注意，本队列是非线程安全的，请使用方自行实现同步机制。
 */
public class EventDeque implements Iterable<EventReportable> {

    /**
     * head and tail are both null exactly when the deque is empty; otherwise head.prev and
     * tail.next are null.
     */
    private Node head;
    private Node tail;

    /**
     * Each entry is keyed by the log id the event had when inserted. Trims remove entries by
     * calling getLogId again, so an event's log id must not change while it is stored.
     */
    private Map<String, Node> nodeIndex = new HashMap<>();

    /**
     * 按logId批量删除事件<br>
     *
     * @param collection 要删除的logId列表
     */
    public void removeAll(List<String> collection) {
        // Each id goes through remove, so empty or unknown ids are skipped.
        Iterator iterator = SafeCollections.iterator(collection);
        while (iterator.hasNext()) {
            remove((String) iterator.next());
        }
    }

    public void remove(String logId) {
        if (TextUtils.isEmpty(logId)) {
            return;
        }
        Node mappedEvent = SafeCollections.get(nodeIndex, logId);
        if (mappedEvent == null) {
            return;
        }
        // Unlinks the node by pointing its neighbours at each other. A missing neighbour means the
        // node was an end, so head or tail moves instead. The removed node keeps its own links.
        if (mappedEvent.prev != null) {
            mappedEvent.prev.next = mappedEvent.next;
        } else {
            head = mappedEvent.next;
        }
        if (mappedEvent.next != null) {
            mappedEvent.next.prev = mappedEvent.prev;
        } else {
            tail = mappedEvent.prev;
        }
        nodeIndex.remove(logId);
    }

    /**
     * 在队列的开始插入一个新事件，如果该事件已经存在，则不插入<br>
     *
     * @param event 被插入的事件
     */
    public void addFirst(EventReportable event) {
        if (event == null) {
            return;
        }
        String logId = event.getLogId();
        if (TextUtils.isEmpty(logId)) {
            return;
        }
        // A log id already present leaves the deque unchanged, so re-adding an event does not move
        // it to the front.
        if (nodeIndex.containsKey(logId)) {
            return;
        }
        Node newHead = new Node(null, event, head);
        if (head != null) {
            head.prev = newHead;
        }
        head = newHead;
        // Only the first insert into an empty deque sets tail here; later inserts at the front
        // leave tail alone.
        if (tail == null) {
            tail = newHead;
        }
        SafeCollections.put(nodeIndex, logId, newHead);
    }

    /**
     * 在队列的最后插入一个新事件，如果该事件已经存在，则不插入<br>
     *
     * @param event 被插入的事件
     */
    public void addLast(EventReportable event) {
        if (event == null) {
            return;
        }
        String logId = event.getLogId();
        if (TextUtils.isEmpty(logId)) {
            return;
        }
        if (nodeIndex.containsKey(logId)) {
            return;
        }
        Node newTail = new Node(tail, event, null);
        if (tail != null) {
            tail.next = newTail;
        }
        tail = newTail;
        if (head == null) {
            head = newTail;
        }
        SafeCollections.put(nodeIndex, logId, newTail);
    }

    public int size() {
        return SafeCollections.size(nodeIndex);
    }

    /**
     * 将前几个元素删除<br>
     *
     * @param count 要删除的元素个数
     */
    public void trimFirst(int count) {
        // Walks from head, dropping up to count index entries, then makes the first surviving node
        // the new head. Example: for A,B,C, trimFirst(2) leaves only C, with C.prev cleared and
        // only C indexed; trimFirst(5) empties the deque and nulls tail. A count of zero or less
        // removes nothing.
        Node remained = head;
        while (count > 0 && remained != null) {
            nodeIndex.remove(remained.event.getLogId());
            remained = remained.next;
            count--;
        }
        if (remained != null) {
            remained.prev = null;
        } else {
            tail = null;
        }
        head = remained;
    }

    /**
     * Mirrors trimFirst, working from tail along prev links; when every node is dropped, both ends
     * become null.
     */
    public void trimLast(int count) {
        Node remained = tail;
        while (count > 0 && remained != null) {
            nodeIndex.remove(remained.event.getLogId());
            remained = remained.prev;
            count--;
        }
        if (remained != null) {
            remained.next = null;
        } else {
            head = remained;
        }
        tail = remained;
    }

    public boolean contains(EventReportable event) {
        if (event == null) {
            return false;
        }
        String logId = event.getLogId();
        if (TextUtils.isEmpty(logId)) {
            return false;
        }
        return nodeIndex.containsKey(logId);
    }

    public void clear() {
        nodeIndex.clear();
        head = null;
        tail = null;
    }

    @Override
    public Iterator<EventReportable> iterator() {
        return new EventDequeIterator();
    }

    private static class Node {
        EventReportable event;
        Node next;
        Node prev;

        Node(Node prev, EventReportable event, Node next) {
            this.event = event;
            this.next = next;
            this.prev = prev;
        }
    }

    /**
     * Walks forward from the head captured when the iterator is created. Calling next on an
     * exhausted iterator throws NullPointerException because cursor is null. remove is not
     * overridden, so Iterator's default throws UnsupportedOperationException.
     */
    class EventDequeIterator implements Iterator {

        Node cursor = head;

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public EventReportable next() {
            Node target = cursor;
            cursor = cursor.next;
            return target.event;
        }
    }
}
