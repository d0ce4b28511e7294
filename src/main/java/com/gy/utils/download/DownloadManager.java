package com.gy.utils.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gy.utils.database.DBHelper;
import com.gy.utils.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Download queue of the app. It keeps the unfinished queue and the finished list in two tables of
 * the DBHelper it is given, downloads one bean at a time with BreakPointDownloadTask (a paused
 * download continues from the bytes already in its file), and reports to every OnDownloadListener
 * on the main thread. Beans are matched by url, so callers may pass fresh beans.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    public static final String TABLE_UNFINISHED = "Table_Download_Unfinished";
    public static final String TABLE_FINISHED = "Table_Download_Finished";

    private static DownloadManager mInstance;

    private DBHelper mDBHelper;
    private final List<DownloadBean> mUnfinished = new ArrayList<>();
    private final List<DownloadBean> mFinished = new ArrayList<>();
    private final List<OnDownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** listener of the running task; null when nothing runs */
    private TaskListener mRunning;

    /**
     * @return the manager of this database (a new one when the helper differs from the last call)
     */
    public static synchronized DownloadManager getInstance(DBHelper dbHelper) {
        if (mInstance == null || mInstance.mDBHelper != dbHelper) {
            if (mInstance != null) {
                // the old manager gives up its running task without reporting
                synchronized (mInstance) {
                    if (mInstance.mRunning != null) {
                        mInstance.stopTask(mInstance.mRunning.mBean, DownloadState.DELETEED);
                    }
                }
            }
            mInstance = new DownloadManager(dbHelper);
        }
        return mInstance;
    }

    private DownloadManager(DBHelper dbHelper) {
        mDBHelper = dbHelper;
        mFinished.addAll(dbHelper.query(DownloadBean.class, "select * from " + TABLE_FINISHED, null));
        for (DownloadBean bean : dbHelper.query(DownloadBean.class, "select * from " + TABLE_UNFINISHED, null)) {
            // a download cut off by the end of the process waits to run again
            if (bean.state == DownloadState.DOWNLOADING) {
                bean.state = DownloadState.WAITEING;
            }
            mUnfinished.add(bean);
        }
        schedule();
    }

    public void addOnDownloadListener(OnDownloadListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnDownloadListener(OnDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Queues the bean unless its url is already queued or finished.
     *
     * @return whether it was queued
     */
    public synchronized boolean add(DownloadBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.url) || find(mUnfinished, bean) != null || find(mFinished, bean) != null) {
            return false;
        }
        bean.state = DownloadState.WAITEING;
        mUnfinished.add(bean);
        mDBHelper.insertOrReplace(TABLE_UNFINISHED, bean);
        schedule();
        return true;
    }

    /**
     * @return how many beans of the list were queued
     */
    public synchronized int add(List<DownloadBean> beans) {
        int count = 0;
        if (beans != null) {
            for (DownloadBean bean : beans) {
                if (add(bean)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Records an already present file as finished (it leaves the queue if it was there).
     */
    public synchronized void add2FinishedList(DownloadBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.url) || find(mFinished, bean) != null) {
            return;
        }
        DownloadBean queued = find(mUnfinished, bean);
        if (queued != null) {
            stopTask(queued, DownloadState.DELETEED);
            mUnfinished.remove(queued);
            mDBHelper.delete(TABLE_UNFINISHED, "url=?", new String[]{bean.url});
        }
        File file = getFile(bean);
        if (file != null && file.isFile()) {
            bean.storedLen = bean.contentLen = (int) file.length();
        }
        bean.state = DownloadState.DOWNLOADED;
        mFinished.add(bean);
        mDBHelper.insertOrReplace(TABLE_FINISHED, bean);
        schedule();
    }

    public synchronized boolean isDownloaded(DownloadBean bean) {
        return find(mFinished, bean) != null;
    }

    /**
     * @return whether the bean is in the unfinished queue (in any state)
     */
    public synchronized boolean isDownloading(DownloadBean bean) {
        return find(mUnfinished, bean) != null;
    }

    /**
     * @return the local file of a finished download, or null
     */
    public synchronized String getFinishedLocalPath(DownloadBean bean) {
        DownloadBean finished = find(mFinished, bean);
        File file = finished == null ? null : getFile(finished);
        return file == null ? null : file.getAbsolutePath();
    }

    public synchronized List<DownloadBean> getFinishedList() {
        return new ArrayList<>(mFinished);
    }

    public synchronized List<DownloadBean> getUnfinishedList() {
        return new ArrayList<>(mUnfinished);
    }

    /**
     * Removes the download (queued or finished) and its file. Listeners get the removed bean with
     * the state it had.
     */
    public synchronized void delete(DownloadBean bean) {
        DownloadBean found = find(mUnfinished, bean);
        String table = TABLE_UNFINISHED;
        if (found != null) {
            stopTask(found, DownloadState.DELETEED);
            mUnfinished.remove(found);
        } else {
            found = find(mFinished, bean);
            table = TABLE_FINISHED;
            if (found == null) {
                return;
            }
            mFinished.remove(found);
        }
        mDBHelper.delete(table, "url=?", new String[]{found.url});
        File file = getFile(found);
        if (file != null && file.isFile() && !file.delete()) {
            LogUtils.d(TAG, "cannot delete " + file);
        }
        final DownloadBean deleted = found;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnDownloadListener l : mListeners) {
                    l.onDownloadDelete(deleted);
                }
            }
        });
        schedule();
    }

    /**
     * Pauses a waiting or running download; starts again (waiting) a paused or failed one.
     */
    public synchronized void pauseOrStart(DownloadBean bean) {
        DownloadBean found = find(mUnfinished, bean);
        if (found == null) {
            return;
        }
        if (found.state == DownloadState.WAITEING || found.state == DownloadState.DOWNLOADING) {
            pause(found);
        } else {
            found.state = DownloadState.WAITEING;
            save(found);
            schedule();
        }
    }

    public synchronized void startAll() {
        for (DownloadBean bean : mUnfinished) {
            if (bean.state == DownloadState.PAUSE || bean.state == DownloadState.ERROR) {
                bean.state = DownloadState.WAITEING;
                save(bean);
            }
        }
        schedule();
    }

    public synchronized void pauseAll() {
        for (DownloadBean bean : new ArrayList<>(mUnfinished)) {
            if (bean.state == DownloadState.WAITEING || bean.state == DownloadState.DOWNLOADING) {
                pause(bean);
            }
        }
    }

    private void pause(final DownloadBean bean) {
        bean.state = DownloadState.PAUSE;
        save(bean);
        // a running download reports its pause when its task has stopped
        if (!stopTask(bean, DownloadState.PAUSE)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnDownloadListener l : mListeners) {
                        l.onDownloadPause(bean);
                    }
                }
            });
        }
    }

    /**
     * Cancels the task of the bean if it is the running one.
     *
     * @return whether a task was cancelled
     */
    private boolean stopTask(DownloadBean bean, int reason) {
        if (mRunning == null || mRunning.mBean != bean) {
            return false;
        }
        mRunning.mCancelReason = reason;
        mRunning.mTask.cancel(true);
        mRunning = null;
        return true;
    }

    /**
     * Starts the first waiting bean when nothing runs. The task starts on the main thread.
     */
    private void schedule() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startNext();
            }
        });
    }

    private synchronized void startNext() {
        if (mRunning != null) {
            return;
        }
        for (DownloadBean bean : new ArrayList<>(mUnfinished)) {
            if (bean.state != DownloadState.WAITEING) {
                continue;
            }
            File file = getFile(bean);
            if (file != null && bean.contentLen > 0 && file.isFile() && file.length() == bean.contentLen) {
                // stopped between its last byte and its finish report
                onFinished(bean);
                continue;
            }
            bean.state = DownloadState.DOWNLOADING;
            mRunning = new TaskListener(bean);
            mRunning.mTask = new BreakPointDownloadTask(bean, mRunning);
            mRunning.mTask.execute();
            return;
        }
    }

    private synchronized void onFinished(DownloadBean bean) {
        bean.state = DownloadState.DOWNLOADED;
        mUnfinished.remove(bean);
        mDBHelper.delete(TABLE_UNFINISHED, "url=?", new String[]{bean.url});
        mFinished.add(bean);
        mDBHelper.insertOrReplace(TABLE_FINISHED, bean);
        for (OnDownloadListener l : mListeners) {
            l.onDownloadFinished(bean);
        }
    }

    private void save(DownloadBean bean) {
        mDBHelper.update(TABLE_UNFINISHED, bean, "url=?", new String[]{bean.url});
    }

    private static File getFile(DownloadBean bean) {
        if (TextUtils.isEmpty(bean.storePath) || TextUtils.isEmpty(bean.fileName)) {
            return null;
        }
        return new File(bean.storePath, bean.fileName);
    }

    private static DownloadBean find(List<DownloadBean> list, DownloadBean bean) {
        if (bean != null && bean.url != null) {
            for (DownloadBean item : list) {
                if (bean.url.equals(item.url)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Events of one task; a task that is no longer the running one (cancelled) reports only the
     * pause it was cancelled for.
     */
    private class TaskListener implements OnDownloadListener {
        final DownloadBean mBean;
        BreakPointDownloadTask mTask;
        int mCancelReason = -1;

        TaskListener(DownloadBean bean) {
            mBean = bean;
        }

        private boolean isCurrent() {
            synchronized (DownloadManager.this) {
                return mRunning == this;
            }
        }

        @Override
        public void onDownloadStart(final DownloadBean bean) {
            // called on the worker thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent()) {
                        for (OnDownloadListener l : mListeners) {
                            l.onDownloadStart(bean);
                        }
                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(DownloadBean bean) {
            if (isCurrent()) {
                for (OnDownloadListener l : mListeners) {
                    l.onDownloadProgress(bean);
                }
            }
        }

        @Override
        public void onDownloadFinished(DownloadBean bean) {
            synchronized (DownloadManager.this) {
                if (!isCurrent()) {
                    return;
                }
                mRunning = null;
                onFinished(bean);
                schedule();
            }
        }

        @Override
        public void onDownloadPause(DownloadBean bean) {
            synchronized (DownloadManager.this) {
                if (mCancelReason != DownloadState.PAUSE || mBean.state == DownloadState.WAITEING
                        || (mRunning != null && mRunning.mBean == mBean) || !mUnfinished.contains(mBean)) {
                    // deleted, or started again before the old task stopped
                    return;
                }
                // the task may have marked it downloading after the pause
                bean.state = DownloadState.PAUSE;
                save(bean);
            }
            for (OnDownloadListener l : mListeners) {
                l.onDownloadPause(bean);
            }
        }

        @Override
        public void onDownloadError(DownloadBean bean) {
            synchronized (DownloadManager.this) {
                if (!isCurrent()) {
                    return;
                }
                mRunning = null;
                LogUtils.d(TAG, "download error " + bean + ": " + bean.extraMsg);
                save(bean);
                schedule();
            }
            for (OnDownloadListener l : mListeners) {
                l.onDownloadError(bean);
            }
        }

        @Override
        public void onDownloadDelete(DownloadBean bean) {
        }
    }
}
