/*
 * Keeps a thread-safe FIFO of PackageContent items. add and adds append at the tail, takeNext
 * removes and returns the head, and clear empties the queue. takeNext returns null when the queue
 * is empty, so callers must check for null rather than expect it to wait.
 */
package com.lorvato.xlsdk.log;

import com.lorvato.ds.PackageContent;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue{

    private final ConcurrentLinkedQueue<PackageContent> mMsgQueue = new ConcurrentLinkedQueue<>();

    public void add(PackageContent pkg) {
        try {
            mMsgQueue.add(pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void adds(List<PackageContent> msgs) {
        try {
            // A null list or a null element makes addAll throw. The exception is printed here and
            // is not passed to the caller.
            mMsgQueue.addAll(msgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PackageContent takeNext() {
        PackageContent msg = null;
        try {
            msg = mMsgQueue.poll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public void clear() {
        mMsgQueue.clear();
    }

}
