/*
 * Keeps one UDP endpoint per requested local port, sending text as UTF-8 datagrams and reporting
 * sends and receptions to registered callbacks. get hands out a shared instance from a static map,
 * and its constructor binds the socket through socket(), which also starts a daemon receiver
 * thread whenever it opens a new socket. send asks onSendBefore on the caller's thread, then
 * queues the actual transmission on a single-thread executor. Both the sender and the receiver
 * loop post their results through mMainHandler, so the remaining callbacks run on the main looper.
 */
package com.gy.utils.udp;

import android.os.Handler;
import android.os.Looper;

import com.gy.utils.log.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends and receives UDP text on one local port. The callbacks get (text, host, port): for a send the
 * text sent and where to; for a reception the text received and the sender's address and port.
 * onSendBefore runs on the sending thread, and a callback returning true there stops the send; the
 * other callbacks come on the main thread.
 */
public class UdpSpeaker {
    private static final String TAG = "UdpSpeaker";
    /**
     * Keyed by the port asked for, not the port bound, so every get(0) returns the same speaker on
     * whichever free port was picked at first use; access is guarded by the synchronized get.
     */
    private static final Map<Integer, UdpSpeaker> mSpeakers = new HashMap<>();

    private final int mLocalPort;
    /**
     * Copy-on-write, so the loops below can iterate while callbacks are added or removed from
     * another thread, including a callback removing itself.
     */
    private final List<UdpSpeakerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so datagrams leave one at a time in the order send was called.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private DatagramSocket mSocket;

    /**
     * The speaker bound to localPort (0: any free port), made on first use.
     */
    public static synchronized UdpSpeaker get(int localPort) {
        UdpSpeaker speaker = mSpeakers.get(localPort);
        if (speaker == null) {
            // The constructor binds at once but only logs a failure, so a speaker whose bind
            // failed is still cached and returned.
            speaker = new UdpSpeaker(localPort);
            mSpeakers.put(localPort, speaker);
        }
        return speaker;
    }

    private UdpSpeaker(int localPort) {
        mLocalPort = localPort;
        try {
            socket();
        } catch (SocketException e) {
            LogUtils.e(TAG, "can't bind port " + localPort + ": " + e);
        }
    }

    public void addCallback(UdpSpeakerCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(UdpSpeakerCallback callback) {
        mCallbacks.remove(callback);
    }

    private synchronized DatagramSocket socket() throws SocketException {
        // Reopens after a close as well; each new socket gets its own receiver thread, because
        // receive() stays tied to the socket that was current when it started.
        if (mSocket == null || mSocket.isClosed()) {
            DatagramSocket socket = new DatagramSocket(null);
            // Reuse and broadcast are set before bind, which is why the socket is created unbound
            // with a null address.
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(mLocalPort));
            // Assigned before the thread starts so receive() picks up this socket; if bind throws,
            // mSocket keeps its old value and no thread is started.
            mSocket = socket;
            Thread receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            }, "UdpSpeaker-" + mLocalPort);
            // A daemon thread does not by itself keep the VM running.
            receiver.setDaemon(true);
            receiver.start();
        }
        return mSocket;
    }

    public void send(final String msg, final String host, final int port) {
        // The first callback returning true vetoes the send, and the callbacks after it are not
        // asked.
        for (UdpSpeakerCallback c : mCallbacks) {
            if (c.onSendBefore(msg, host, port)) {
                return;
            }
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = msg.getBytes("UTF-8");
                    // socket() rebinds if the socket was closed; host names are resolved here, off
                    // the caller's thread, and a resolution failure lands in the catch like a send
                    // error.
                    socket().send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            for (UdpSpeakerCallback c : mCallbacks) {
                                c.onSendSuccess(msg, host, port);
                            }
                        }
                    });
                } catch (final Exception e) {
                    LogUtils.d(TAG, "send to " + host + ":" + port + " failed: " + e);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            for (UdpSpeakerCallback c : mCallbacks) {
                                c.onSendFailed(msg, host, port, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private void receive() {
        DatagramSocket socket = mSocket;
        // One buffer serves every packet; a datagram longer than 8192 bytes is cut to that size.
        // Reuse works because the text is decoded into a String before the next receive.
        byte[] buf = new byte[8192];
        // The loop ends once the socket captured above is closed; a replacement socket has its own
        // thread.
        while (socket != null && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                final String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
                final String host = packet.getAddress().getHostAddress();
                final int port = packet.getPort();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        for (UdpSpeakerCallback c : mCallbacks) {
                            c.onReceive(text, host, port);
                        }
                    }
                });
            } catch (final Exception e) {
                // Receiving on a closed socket throws; that case ends the thread quietly instead
                // of reporting an error.
                if (socket.isClosed()) {
                    break;
                }
                try {
                    // The pause keeps a socket that fails repeatedly from spinning the loop and
                    // flooding the main thread with onReceiveError posts.
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // An interrupt during the pause ends the receiver thread.
                    break;
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        for (UdpSpeakerCallback c : mCallbacks) {
                            c.onReceiveError(e);
                        }
                    }
                });
            }
        }
    }

    private void onMain(Runnable r) {
        // Posts rather than runs, so callbacks arrive later on the main looper even when onMain is
        // called from it.
        mMainHandler.post(r);
    }
}
