/*
 * Runs a worker thread that takes LogMessages one at a time from a shared blocking deque,
 * serialises each to JSON with Gson and passes the text to RedHareLogger.log. quit sets a volatile
 * flag and then interrupts the thread, which ends only when the interrupt reaches it while it is
 * waiting in take.
 */
package com.lorvato.xlsdk.log;

import com.lorvato.log.RedHareLogger;
import com.google.gson.Gson;

import java.util.concurrent.BlockingDeque;

public class LogWorkerExecutor extends Thread {
    private volatile boolean mQuit = false;
    private final BlockingDeque<LogMessage> mQueue;

    public LogWorkerExecutor(BlockingDeque<LogMessage> mQueue) {
        this.mQueue = mQueue;
    }

    @Override
    public void run() {
        while (true) {
            LogMessage log;
            try {
                log = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt that arrives without quit is ignored, and the loop goes back to
                // waiting.
                if (mQuit) {
                    return;
                }

                continue;
            }

            post(log);
        }
    }

    private void post(LogMessage msg) {
        try {
            String msgJson = new Gson().toJson(msg);
            RedHareLogger.log(msgJson);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }
}
