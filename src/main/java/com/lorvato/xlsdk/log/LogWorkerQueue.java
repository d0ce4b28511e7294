/*
 * Owns the deque that LogWorker fills and the LogWorkerExecutor thread that drains it. start first
 * quits any running worker and then starts a new one on the same deque, so messages still waiting
 * stay queued for the new thread.
 */
package com.lorvato.xlsdk.log;

import java.util.concurrent.LinkedBlockingDeque;

public class LogWorkerQueue {
    private final LinkedBlockingDeque<LogMessage> mLogQueue = new LinkedBlockingDeque<>();

    private LogWorkerExecutor logWorkerExecutor;

    public void add(LogMessage logMessage) {
        try {
            // The deque was created without a capacity, so its bound is Integer.MAX_VALUE and add
            // does not fail for lack of space in practice.
            mLogQueue.add(logMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        stop();// 重置，开始新建
        try {
            logWorkerExecutor = new LogWorkerExecutor(mLogQueue);
            logWorkerExecutor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (logWorkerExecutor != null) {
                logWorkerExecutor.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
