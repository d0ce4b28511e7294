/*
 * Drives an MPD server over two TCP connections, both owned by the Link that each connect()
 * creates. Public calls build command lines, and send() queues them only while the link is
 * connected. The Link thread takes the commands one at a time and runs each on the command
 * connection, reading lines up to OK or ACK. It turns the lines into objects with parse() and
 * posts them to every listener through a main-looper Handler. A second thread waits in idle on its
 * own connection, which has no read timeout, and posts the subsystems that changed.
 */
package com.gy.utils.audio.mpd;

import android.os.Handler;
import android.os.Looper;

import com.gy.utils.audio.mpd.beans.MPDStatus;
import com.gy.utils.audio.mpd.beans.Music;
import com.gy.utils.log.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Client of an MPD server (a Wi-Fi speaker) over the MPD text protocol on TCP port 6600. Commands
 * are sent in order on one connection by a worker thread; a second connection waits in "idle" and
 * reports what changed on the device. Answers and link events reach the OnMpdListeners on the main
 * thread. A broken command link is opened again once (onReconnect) before it counts as lost.
 */
public class MpdPlayerUtils {

    private static final String TAG = "MpdPlayerUtils";
    /**
     * Both connections use this connect timeout, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * A command read that waits longer than this many milliseconds throws IOException, and the
     * Link then takes its reopen path.
     */
    private static final int READ_TIMEOUT = 15000;

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static MpdPlayerUtils mInstance;

    /**
     * A copy-on-write list lets listeners be added or removed from any thread while a posted
     * Runnable iterates over it.
     */
    private final List<OnMpdListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile String mDstIp;
    /**
     * Read without a lock by send and isConnected on the caller's thread. It is replaced only
     * inside the synchronized connect and disConnect.
     */
    private volatile Link mLink;

    public static synchronized MpdPlayerUtils getInstance() {
        if (mInstance == null) {
            mInstance = new MpdPlayerUtils();
        }
        return mInstance;
    }

    public void addMpdListener(OnMpdListener listener) {
        // Duplicates are ignored, so each listener gets each event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMpdListener(OnMpdListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Opens a link to the server at ip (port 6600), closing any other; onConnectSuccess or
     * onConnectFail follows.
     */
    public synchronized void connect(String ip) {
        connect(ip, MpdConsts.DEFAULT_PORT);
    }

    synchronized void connect(String ip, int port) {
        // Quitting the old Link first sets its mQuit and closes its sockets. Its threads then stop
        // without posting onConnectFail.
        disConnect();
        // getDstIp keeps returning this ip after disConnect, because disConnect does not clear it.
        mDstIp = ip;
        mLink = new Link(ip, port);
        mLink.start();
    }

    public synchronized void disConnect() {
        if (mLink != null) {
            mLink.quit();
            mLink = null;
        }
    }

    public boolean isConnected() {
        // Copying mLink to a local keeps the null check and the flag read on the same Link.
        // mConnected is true only after the server greeting on the command connection.
        Link link = mLink;
        return link != null && link.mConnected;
    }

    public String getDstIp() {
        return mDstIp;
    }

    public void getStatus() {
        send(MpdConsts.CMD_STATUS);
    }

    public void getCurrentPlayList() {
        send(MpdConsts.CMD_PLAYLISTID);
    }

    public void getAllFiles() {
        send(MpdConsts.CMD_LISTALL);
    }

    public void getPlaylist(String name) {
        send(MpdConsts.getCommand(MpdConsts.CMD_LISTPLAYLISTINFO, name));
    }

    /**
     * Replaces the current playlist with the files (library names or urls) and plays from pos.
     */
    public void play(List<String> files, int pos) {
        // With files ["a.mp3", "b.mp3"] and pos 1, the text is the lines command_list_begin,
        // clear, add "a.mp3", add "b.mp3", play 1 and command_list_end. The server runs the list
        // as one unit and answers a single OK, which exec reads as one command. The whole list is
        // a single queue entry, so no other command can fall between its lines.
        StringBuilder sb = new StringBuilder("command_list_begin\nclear\n");
        for (String file : files) {
            sb.append(MpdConsts.getCommand("add", file)).append('\n');
        }
        sb.append("play ").append(pos).append("\ncommand_list_end");
        send(sb.toString());
    }

    public void play() {
        send("play");
    }

    public void pause() {
        send("pause 1");
    }

    public void stop() {
        send("stop");
    }

    public void next() {
        send("next");
    }

    public void prev() {
        send("previous");
    }

    public void skipToPosition(int pos) {
        send("play " + pos);
    }

    public void removeFromCurrentPlaylistByPos(int pos) {
        send("delete " + pos);
    }

    public void clearPlaylist() {
        send("clear");
    }

    public void random(boolean on) {
        send("random " + (on ? 1 : 0));
    }

    public void single(boolean on) {
        send("single " + (on ? 1 : 0));
    }

    public void repeat(boolean on) {
        send("repeat " + (on ? 1 : 0));
    }

    /**
     * @param songPos position of the song in the current playlist
     * @param sec     seconds from the song's start
     */
    public void seek(int songPos, int sec) {
        send("seek " + songPos + " " + sec);
    }

    /**
     * @param volume 0-100
     */
    public void setVolume(int volume) {
        // The volume is clamped: 150 sends setvol 100, and -5 sends setvol 0.
        send("setvol " + Math.max(0, Math.min(100, volume)));
    }

    private void send(String cmd) {
        Link link = mLink;
        // A command sent while not connected is dropped, not kept for later. This includes the
        // time while connect is still opening the socket.
        if (link != null && link.mConnected) {
            link.mQueue.offer(cmd);
        } else {
            LogUtils.d(TAG, "not connected, dropped: " + cmd);
        }
    }

    private void post(final Runnable r) {
        mHandler.post(r);
    }

    /**
     * Listeners get cmd exactly as it was queued, so after a playlist play() they receive the
     * whole multi-line text.
     */
    private void postResponse(final String cmd, final Object data) {
        post(new Runnable() {
            @Override
            public void run() {
                for (OnMpdListener l : mListeners) {
                    l.onResponse(cmd, data);
                }
            }
        });
    }

    /**
     * Event codes: 0 calls onConnectSuccess, 1 calls onConnectFail, and any other value calls
     * onReconnect.
     */
    private void postLinkEvent(final String ip, final int event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (OnMpdListener l : mListeners) {
                    if (event == 0) {
                        l.onConnectSuccess(ip);
                    } else if (event == 1) {
                        l.onConnectFail(ip);
                    } else {
                        l.onReconnect(ip);
                    }
                }
            }
        });
    }

    /**
     * @return the answer of the command as its listeners get it (see OnMpdListener)
     */
    static Object parse(String cmd, List<String> lines) {
        // listplaylistinfo is matched by prefix because it carries a quoted playlist name. The
        // other names must match exactly.
        String name = cmd.trim();
        if (name.equals(MpdConsts.CMD_STATUS)) {
            return new MPDStatus(lines);
        } else if (name.equals(MpdConsts.CMD_PLAYLISTID) || name.startsWith(MpdConsts.CMD_LISTPLAYLISTINFO)) {
            List<Music> musics = new ArrayList<>();
            Music music = null;
            for (String line : lines) {
                // The value is the text after the first colon. A line with no colon gives the
                // whole trimmed line, since indexOf returns -1 and -1 + 1 is 0.
                String value = line.substring(line.indexOf(':') + 1).trim();
                try {
                    if (line.startsWith("file: ")) {
                        music = new Music();
                        music.file = value;
                        // The position defaults to the entry's index and is overwritten when a Pos
                        // line follows. Lines before the first file line are skipped.
                        music.pos = musics.size();
                        musics.add(music);
                    } else if (music == null) {
                        continue;
                    } else if (line.startsWith("Pos: ")) {
                        music.pos = Integer.parseInt(value);
                    } else if (line.startsWith("Id: ")) {
                        music.mpdId = Integer.parseInt(value);
                    } else if (line.startsWith("Time: ")) {
                        music.time = Integer.parseInt(value);
                    } else if (line.startsWith("duration: ") && music.time == 0) {
                        music.time = (int) Math.round(Double.parseDouble(value));
                    }
                } catch (NumberFormatException e) {
                    // a value of another form is left at its default
                }
            }
            return musics;
        } else if (name.equals(MpdConsts.CMD_LISTALL) || name.equals(MpdConsts.CMD_IDLE)) {
            // For idle, "changed: mixer" gives "mixer". For listall, only file lines are kept, and
            // directory and other lines are skipped.
            String key = name.equals(MpdConsts.CMD_IDLE) ? "changed: " : "file: ";
            List<String> values = new ArrayList<>();
            for (String line : lines) {
                if (line.startsWith(key)) {
                    values.add(line.substring(key.length()));
                }
            }
            return values;
        }
        return null;
    }

    /** An "ACK" answer: the server refused the command. */
    private static class AckException extends Exception {
        AckException(String msg) {
            super(msg);
        }
    }

    /** One TCP connection to the server, past its "OK MPD" greeting. */
    private static class Connection {
        private final Socket mSocket;
        private final BufferedReader mReader;
        private final Writer mWriter;

        /**
         * A readTimeout of 0 makes reads block with no limit; the idle connection uses this.
         */
        Connection(String ip, int port, int readTimeout) throws IOException {
            mSocket = new Socket();
            try {
                mSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                mSocket.setSoTimeout(readTimeout);
                mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                mWriter = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
                String greeting = mReader.readLine();
                // The server's first line must begin with "OK MPD"; any other greeting, or none,
                // fails the connection.
                if (greeting == null || !greeting.startsWith("OK MPD")) {
                    throw new IOException("not an MPD server: " + greeting);
                }
            } catch (IOException e) {
                // The socket is closed before the exception is rethrown, so a failed handshake
                // leaves nothing open.
                close();
                throw e;
            }
        }

        List<String> exec(String cmd) throws IOException, AckException {
            mWriter.write(cmd + "\n");
            mWriter.flush();
            List<String> lines = new ArrayList<>();
            String line;
            // Lines are collected until the OK terminator. An ACK line aborts with its text. End
            // of stream means the server closed the connection.
            while ((line = mReader.readLine()) != null) {
                if (line.equals("OK")) {
                    return lines;
                } else if (line.startsWith("ACK")) {
                    throw new AckException(line);
                }
                lines.add(line);
            }
            throw new IOException("connection closed");
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** The command thread of one connect() and its idle thread. */
    private class Link extends Thread {
        /**
         * Filled by send from any thread and drained only by this thread.
         */
        final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<>();
        final String mIp;
        final int mPort;
        volatile boolean mConnected;
        volatile boolean mQuit;
        private volatile Connection mCmd;
        private volatile Connection mIdle;

        Link(String ip, int port) {
            super("mpd-" + ip);
            mIp = ip;
            mPort = port;
            setDaemon(true);
        }

        /**
         * quit is called by connect's thread or by this thread at its end. The interrupt wakes
         * take(). Closing the sockets makes any blocked read in either thread throw, and both
         * threads then see mQuit.
         */
        void quit() {
            mQuit = true;
            mConnected = false;
            interrupt();
            Connection c = mCmd;
            if (c != null) {
                c.close();
            }
            c = mIdle;
            if (c != null) {
                c.close();
            }
        }

        @Override
        public void run() {
            try {
                mCmd = new Connection(mIp, mPort, READ_TIMEOUT);
            } catch (IOException e) {
                LogUtils.e(TAG, "connect " + mIp + ": " + e);
                // After disConnect the failure is not reported.
                if (!mQuit) {
                    postLinkEvent(mIp, 1);
                }
                return;
            }
            mConnected = true;
            postLinkEvent(mIp, 0);
            // The idle thread starts only once the command connection is up.
            startIdle();
            while (!mQuit) {
                String cmd;
                try {
                    cmd = mQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
                try {
                    run(cmd);
                } catch (IOException e) {
                    if (mQuit) {
                        break;
                    }
                    // the server closes a link that stays quiet too long: open it again once
                    postLinkEvent(mIp, 2);
                    // The failed command is sent again on a fresh connection. A second failure
                    // ends the Link and clears mConnected, so later sends are dropped.
                    mCmd.close();
                    try {
                        mCmd = new Connection(mIp, mPort, READ_TIMEOUT);
                        run(cmd);
                    } catch (IOException e2) {
                        LogUtils.e(TAG, "link lost " + mIp + ": " + e2);
                        mConnected = false;
                        if (!mQuit) {
                            postLinkEvent(mIp, 1);
                        }
                        break;
                    }
                }
            }
            // Closes the idle connection too, so the idle thread ends with this one.
            quit();
        }

        private void run(String cmd) throws IOException {
            try {
                // The answer is posted even when parse gives null. An ACK is only logged: no
                // response is posted and the link stays up.
                postResponse(cmd, parse(cmd, mCmd.exec(cmd)));
            } catch (AckException e) {
                LogUtils.d(TAG, cmd + ": " + e.getMessage());
            }
        }

        private void startIdle() {
            Thread idle = new Thread("mpd-idle-" + mIp) {
                @Override
                public void run() {
                    while (!mQuit) {
                        try {
                            // The idle connection opens lazily. After a failure it is closed and
                            // cleared, and after a one-second pause it is opened again, until
                            // mQuit is set.
                            if (mIdle == null) {
                                mIdle = new Connection(mIp, mPort, 0);
                            }
                            // Because the read timeout is 0, this blocks until some subsystem
                            // changes.
                            List<String> lines = mIdle.exec(MpdConsts.CMD_IDLE);
                            postResponse(MpdConsts.CMD_IDLE, parse(MpdConsts.CMD_IDLE, lines));
                        } catch (IOException | AckException e) {
                            if (mIdle != null) {
                                mIdle.close();
                                mIdle = null;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        }
                    }
                }
            };
            idle.setDaemon(true);
            idle.start();
        }
    }
}
