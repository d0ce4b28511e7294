package com.belnomex.stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for the app's content servers (every host the app names under ".example": the config
 * file, the content API, images, mp3 files, the family-chat service), for Qiniu cloud storage
 * (uc.qbox.me, uplog.qbox.me, the upload host) and for the voice SDK's user service and recording
 * store.
 *
 * <p>A plain-JDK HTTP/1.1 server on 127.0.0.1 that the app reaches as its HTTP proxy: the app keeps
 * its own URLs, Java's proxy settings (see {@link #useProxy(int)}) send every request here with an
 * absolute URI, and the answer is chosen by host and path. https goes through CONNECT: the tunnel
 * is ended here with the certificate in data/tls (trusted through javax.net.ssl.trustStore).
 *
 * <p>Answers are computed from the data set in stubs/server/data and the request's parameters.
 * Start in-process with {@link #start(int)} (port 0 = any free port) or alone with {@link #main}.
 */
public final class StubServer {

    /** Password of data/tls/server.p12 and data/tls/trust.p12. */
    static final String TLS_PASSWORD = "stubpass";

    private static StubServer sRunning;

    private final ServerSocket mServerSocket;
    private final ExecutorService mExecutor;
    private final Set<Socket> mSockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final SSLSocketFactory mTls;
    private final Catalog mCatalog;
    private final Chat mChat;
    private final boolean mLog;

    private StubServer(int port, File dataDir) throws IOException {
        mCatalog = new Catalog(dataDir);
        mChat = new Chat(dataDir, mCatalog);
        mTls = tlsFactory(new File(dataDir, "tls/server.p12"));
        mLog = Boolean.getBoolean("stub.server.log");
        final AtomicInteger count = new AtomicInteger();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port. A server
     * already running in this JVM is kept and its port returned.
     */
    public static synchronized int start(int port) throws IOException {
        if (sRunning == null) {
            sRunning = new StubServer(port, dataDir());
        }
        return sRunning.mServerSocket.getLocalPort();
    }

    /** start(port), then useProxy on the bound port; returns that port. */
    public static synchronized int startWithProxy(int port) throws IOException {
        int bound = start(port);
        useProxy(bound);
        return bound;
    }

    /** Stops the running server, if any, and closes its connections. */
    public static synchronized void stop() {
        if (sRunning == null) {
            return;
        }
        try {
            sRunning.mServerSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (sRunning.mSockets) {
            for (Socket s : sRunning.mSockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        sRunning.mExecutor.shutdownNow();
        sRunning = null;
    }

    /**
     * Points this JVM's standard proxy and trust settings at a stub server on 127.0.0.1:port:
     * http.proxyHost/Port, https.proxyHost/Port, and javax.net.ssl.trustStore(+Type, +Password)
     * holding the stub certificate (for the CONNECT tunnels). Call it before the first https use.
     */
    public static void useProxy(int port) {
        String p = String.valueOf(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        System.setProperty("javax.net.ssl.trustStore", new File(dataDir(), "tls/trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
    }

    /**
     * The data folder: system property stub.server.data, else stubs/server/data found from the
     * working folder or one of its parents.
     */
    public static File dataDir() {
        String set = System.getProperty("stub.server.data");
        if (set != null && !set.isEmpty()) {
            return new File(set);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (new File(data, "config.json").isFile()) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set -Dstub.server.data=<folder>");
    }

    /**
     * Runs the server alone: port from the first argument, else system property stub.server.port,
     * else 18080. Logs each request (stub.server.log defaults to true here).
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.server.log") == null) {
            System.setProperty("stub.server.log", "true");
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.server.port", 18080);
        int bound = start(port);
        System.out.println("stub server on 127.0.0.1:" + bound + " (data " + dataDir() + ")");
        System.out.println("try: curl -x 127.0.0.1:" + bound + " http://config.example/ting/v3/entrance/config-pf2-v3.json");
        Thread.currentThread().join();
    }

    /**
     * The JDK's TLS (SunJSSE) when it works here; under Robolectric, whose sandbox puts Conscrypt
     * first among the security providers, SunJSSE can fail to initialise, and then the first
     * provider's TLS (Conscrypt) serves the tunnels instead.
     */
    private static SSLSocketFactory tlsFactory(File keyStoreFile) throws IOException {
        KeyManager[] keyManagers;
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, TLS_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, TLS_PASSWORD.toCharArray());
            keyManagers = kmf.getKeyManagers();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stub TLS key store: " + e, e);
        }
        try {
            if (Security.getProviders()[0].getName().equals("Conscrypt")) {
                throw new IllegalStateException("Conscrypt first");
            }
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers, null, null);
            context.createSSLEngine();  // initialises SunJSSE now, so a failure shows here
            return context.getSocketFactory();
        } catch (Throwable sunJsseUnusable) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers, null, null);
                return context.getSocketFactory();
            } catch (Exception e) {
                throw new IOException("stub TLS: " + e, e);
            }
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                mSockets.add(socket);
                mExecutor.execute(() -> {
                    try {
                        socket.setSoTimeout(120000);
                        serve(socket, socket.getInputStream(), null);
                    } catch (IOException ignored) {
                        // the client went away
                    } finally {
                        mSockets.remove(socket);
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                if (mServerSocket.isClosed()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the executor was shut down by stop()
                return;
            }
        }
    }

    /** Serves requests on one connection (or one TLS tunnel, then tunnelHost is its host). */
    private void serve(Socket socket, InputStream rawIn, String tunnelHost) throws IOException {
        InputStream in = new BufferedInputStream(rawIn);
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        while (true) {
            String line = readLine(in);
            if (line == null) {
                return;
            }
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split(" ");
            if (parts.length != 3) {
                write(out, "HTTP/1.1", Response.text(400, "text/plain", "bad request line"), false, true);
                return;
            }
            String method = parts[0].toUpperCase(Locale.ROOT);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = h.substring(colon + 1).trim();
                    headers.put(name, headers.containsKey(name) ? headers.get(name) + ", " + value : value);
                }
            }
            if (method.equals("CONNECT")) {
                tunnel(socket, in, out, parts[1], tunnelHost);
                return;
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = readBody(in, headers);
            Request request = new Request(method, parts[1], headers, body, tunnelHost);
            Response response;
            try {
                response = route(request);
            } catch (RuntimeException e) {
                response = Response.fail(500, "stub server error: " + e);
            }
            if (mLog) {
                System.out.println("stub " + method + " " + (tunnelHost != null ? "https://" : "http://")
                        + request.host + request.path + (request.query.isEmpty() ? "" : "?" + request.query)
                        + " -> " + response.status + " (" + response.body.length + " bytes)");
            }
            boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                    || "close".equalsIgnoreCase(headers.get("proxy-connection"))
                    || (parts[2].equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(headers.get("connection"))
                            && !"keep-alive".equalsIgnoreCase(headers.get("proxy-connection")));
            write(out, parts[2], response, method.equals("HEAD"), close);
            if (close) {
                return;
            }
        }
    }

    /** CONNECT host:443: answer 200, then speak TLS as that host on the same socket. */
    private void tunnel(Socket socket, InputStream in, OutputStream out, String target, String tunnelHost)
            throws IOException {
        int colon = target.lastIndexOf(':');
        String host = (colon > 0 ? target.substring(0, colon) : target).toLowerCase(Locale.ROOT);
        if (tunnelHost != null || !(host.equals("uc.qbox.me") || host.equals("uplog.qbox.me") || host.equals("up.qbox.me"))) {
            write(out, "HTTP/1.1", Response.text(502, "text/plain", "the stub server tunnels only to Qiniu hosts"), false, true);
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        // Bytes the client sent after CONNECT that are already buffered belong to the TLS handshake.
        // (Clients wait for the 200 before their ClientHello, so there are normally none.)
        byte[] early = new byte[in.available()];
        int n = in.read(early, 0, early.length);
        SSLSocket tls = n > 0
                ? (SSLSocket) mTls.createSocket(socket, new ByteArrayInputStream(early, 0, n), true)
                : (SSLSocket) mTls.createSocket(socket, host, socket.getPort(), true);
        tls.setUseClientMode(false);
        tls.startHandshake();
        serve(tls, tls.getInputStream(), host);
    }

    private Response route(Request request) {
        String host = request.host;
        Response response = null;
        if (host.equals("config.example") || host.equals("config-debug.example")) {
            response = mCatalog.configFile(request);
        } else if (host.equals("api.example")) {
            response = mChat.api(request);
            if (response == null) {
                response = mCatalog.api(request);
            }
            if (response == null) {
                response = Response.fail(404, "no such endpoint");
            }
        } else if (host.equals("img.example")) {
            response = mCatalog.image(request);
        } else if (host.equals("media.example")) {
            response = mCatalog.trackFile(request);
        } else if (host.equals("live.example")) {
            response = mCatalog.liveStream(request);
        } else if (host.equals("share.example") || host.equals("shop.example") || host.equals("apps.example")) {
            response = mCatalog.page(request);
        } else if (host.equals(mChat.mediaHost())) {
            response = mChat.uploaded(request);
        } else if (host.equals(mChat.upHost()) || host.equals("up.qbox.me")) {
            response = mChat.upload(request);
        } else if (host.equals("uc.qbox.me")) {
            response = mChat.zone(request);
        } else if (host.equals("uplog.qbox.me")) {
            response = mChat.uploadLog(request);
        } else if (host.equals("recordings.example")) {
            response = mChat.recording(request);
        } else if (host.equals(mChat.userServiceHost())) {
            response = mChat.userService(request);
        }
        return response != null ? response
                : Response.text(502, "text/plain; charset=utf-8", "stub server: unknown host " + host);
    }

    private static void write(OutputStream out, String version, Response response, boolean head, boolean close)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(version.equals("HTTP/1.0") ? "HTTP/1.0" : "HTTP/1.1").append(' ')
                .append(response.status).append(' ').append(Response.reason(response.status)).append("\r\n");
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(response.body.length).append("\r\n");
        sb.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        try {
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    byte[] b = line.toByteArray();
                    int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
                    return new String(b, 0, len, StandardCharsets.UTF_8);
                }
                line.write(c);
                if (line.size() > 65536) {
                    throw new IOException("header line too long");
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new IOException("truncated chunked body");
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
                if (size == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are dropped
                    }
                    return body.toByteArray();
                }
                copy(in, body, size);
                readLine(in);
            }
        }
        String length = headers.get("content-length");
        if (length != null) {
            copy(in, body, Integer.parseInt(length.trim()));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buf = new byte[8192];
        while (count > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, count));
            if (n < 0) {
                throw new IOException("truncated body");
            }
            out.write(buf, 0, n);
            count -= n;
        }
    }
}
