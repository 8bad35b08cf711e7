/*
 * Runs network checks: ping, TCP connect, HTTP status line, hop-by-hop route, TLS handshake and
 * DNS lookup. Each check is a Check submitted to a shared pool of daemon threads. submit times the
 * check and turns either its returned string or its thrown exception into one ProbeCallback
 * answer. ping and traceRoute run the system ping command through the private ping helper and
 * parse its text. tcp, http and tls open sockets through connect, which applies one millisecond
 * timeout to both connecting and reading.
 */
package com.dalvatra.netprobe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 网络探测: ping, tcp, http, traceroute, tls, dns
 * Each check runs on a daemon thread and answers its callback once. Timeouts are in milliseconds.
 */
public final class NetProbe {
    /**
     * ISO-8859-1 maps each byte to one char, so the request and the status line pass through byte
     * for byte.
     */
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    // Address that answered in a ping line: "64 bytes from 1.2.3.4: ..." or "From 1.2.3.4 icmp_seq=1 ..."
    private static final Pattern FROM = Pattern.compile("(?i)from (\\S+?):? ");

    /**
     * A cached pool reuses idle threads and starts new ones when needed, so checks run in
     * parallel; daemon threads don't keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "netprobe");
            t.setDaemon(true);
            return t;
        }
    });

    private NetProbe() {
    }

    /** One check: returns the detail on success, throws with the reason on failure. */
    private interface Check {
        String run() throws Exception;
    }

    /** Output and exit code of a command. */
    private static final class Output {
        final int code;
        final String text;

        Output(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    /**
     * ping 命令, 成功时返回统计信息
     */
    public static void ping(final String address, final int ttl, final long timeout, final int count, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                Output out = ping(address, ttl, timeout, count);
                String summary = summary(out.text);
                // A non-zero exit from ping fails the check, with the statistics summary (or the
                // whole output) as the reason.
                if (out.code != 0) {
                    throw new IOException(summary);
                }
                return summary;
            }
        });
    }

    /**
     * tcp 连接 count 次, 有一次连上即成功
     */
    public static void tcp(final String address, final int port, final long timeout, final int count, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                int connected = 0;
                Exception failure = null;
                for (int i = 0; i < count; i++) {
                    try {
                        connect(address, port, timeout).close();
                        connected++;
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                // The last connect error is rethrown only when no attempt succeeded. For example,
                // 2 successes out of 3 return "connected 2/3"; a count of 0 runs nothing and
                // returns "connected 0/0".
                if (connected == 0 && failure != null) {
                    throw failure;
                }
                return "connected " + connected + "/" + count;
            }
        });
    }

    /**
     * http GET http://address:port/, 返回状态行
     */
    public static void http(final String address, final int port, final long timeout, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                Socket socket = connect(address, port, timeout);
                try {
                    // An IPv6 literal contains colons and must be bracketed in the Host header, so
                    // ::1 becomes [::1].
                    String host = address.indexOf(':') >= 0 ? "[" + address + "]" : address;
                    OutputStream os = socket.getOutputStream();
                    os.write(("GET / HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
                    os.flush();
                    // readLine waits at most the read timeout set in connect; a timeout throws and
                    // fails the check.
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), LATIN1)).readLine();
                    if (line == null || !line.startsWith("HTTP/")) {
                        throw new IOException(line == null ? "no response" : "not an http response: " + line);
                    }
                    return line;
                } finally {
                    socket.close();
                }
            }
        });
    }

    /**
     * traceroute: TTL 从 1 到 maxHop, 每跳 ping probes 次, 到达地址即停
     * The detail has one line per hop: its number and the address that answered, or *.
     */
    public static void traceRoute(final String address, final long timeout, final int maxHop, final int probes, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                StringBuilder hops = new StringBuilder();
                for (int hop = 1; hop <= maxHop; hop++) {
                    // Hops run one after another, each in its own ping process with TTL equal to
                    // the hop number.
                    Output out = ping(address, hop, timeout, probes);
                    Matcher m = FROM.matcher(out.text);
                    // The lazy group followed by an optional colon stops before the colon, so each
                    // hop line gets the bare address, or * when no "from" line appeared.
                    hops.append(hop).append(' ').append(m.find() ? m.group(1) : "*");
                    // An echo reply ("bytes from") means the address itself answered.
                    if (out.text.contains("bytes from")) {
                        return hops.toString();
                    }
                    hops.append('\n');
                }
                // Running out of hops fails the check with the hop list as the reason; a maxHop of
                // 0 fails at once with an empty list.
                throw new IOException("not reached in " + maxHop + " hops\n" + hops.toString().trim());
            }
        });
    }

    /**
     * tls 握手, 返回协议和加密套件
     */
    public static void tls(final String address, final int port, final long timeout, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                Socket socket = connect(address, port, timeout);
                try {
                    // TLS is layered over the socket that connect already opened; with autoClose
                    // set to true, closing ssl also closes the underlying socket.
                    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, address, port, true);
                    // The handshake is bounded by the read timeout from connect; a certificate
                    // that the default trust store rejects fails the check.
                    ssl.startHandshake();
                    SSLSession session = ssl.getSession();
                    ssl.close();
                    return session.getProtocol() + " " + session.getCipherSuite();
                } finally {
                    // Closing an already closed socket has no effect; this close matters when the
                    // handshake throws before ssl.close.
                    socket.close();
                }
            }
        });
    }

    /**
     * dns 解析, 返回所有地址
     */
    public static void dns(final String address, ProbeCallback callback) {
        submit(callback, new Check() {
            @Override
            public String run() throws Exception {
                StringBuilder sb = new StringBuilder();
                // getAllByName returns every address the resolver gives, joined as "a, b"; a
                // literal IP address comes back as is without a lookup, and an unknown host
                // throws, which fails the check.
                for (InetAddress a : InetAddress.getAllByName(address)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(a.getHostAddress());
                }
                return sb.toString();
            }
        });
    }

    // A socket connected to address:port within the timeout; its reads time out too.
    private static Socket connect(String address, int port, long timeout) throws IOException {
        Socket socket = new Socket();
        try {
            // The cast truncates the timeout to int, and a timeout of 0 means no limit for either
            // the connect or the reads.
            socket.connect(new InetSocketAddress(address, port), (int) timeout);
            socket.setSoTimeout((int) timeout);
            return socket;
        } catch (IOException e) {
            // Closing on failure releases the socket before the error propagates; on success, the
            // caller owns the socket and closes it.
            socket.close();
            throw e;
        }
    }

    // Runs the check off the caller's thread and times it.
    private static void submit(final ProbeCallback callback, final Check check) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The elapsed time covers the whole check, including every tcp attempt and every
                // traceroute hop.
                long start = System.currentTimeMillis();
                boolean status;
                String detail;
                try {
                    detail = check.run();
                    status = true;
                } catch (Exception e) {
                    status = false;
                    // Some exceptions carry no message; for those, the simple class name is sent
                    // as the reason.
                    detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                }
                // The callback runs on the pool thread and receives the elapsed milliseconds.
                callback.onCallback(status, System.currentTimeMillis() - start, detail);
            }
        });
    }

    // The platform's ping; -W takes whole seconds, at least 1.
    private static Output ping(String address, int ttl, long timeout, int count) throws IOException, InterruptedException {
        // Rounds the millisecond timeout up to whole seconds with a minimum of 1: for example,
        // 1500 gives 2 and 0 gives 1.
        long seconds = Math.max(1, (timeout + 999) / 1000);
        // -n keeps addresses numeric so that FROM can match them; -c sets the number of echo
        // requests, -t the TTL, and -W how many seconds to wait for a reply.
        Process p = new ProcessBuilder("ping", "-n", "-c", String.valueOf(count), "-t", String.valueOf(ttl),
                "-W", String.valueOf(seconds), address).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            String line;
            // The output is read to the end before waitFor, so the process can't block on a full
            // pipe.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return new Output(p.waitFor(), sb.toString());
    }

    // The statistics after the "--- ... ping statistics ---" line, or the whole output (e.g. an error).
    private static String summary(String text) {
        // For output ending in a "--- h ping statistics ---" line followed by the packet counts,
        // only the lines after that header are returned.
        int i = text.indexOf("---");
        if (i >= 0) {
            int nl = text.indexOf('\n', i);
            // If nothing follows the --- line, the whole trimmed output is returned instead.
            if (nl >= 0 && text.substring(nl).trim().length() > 0) {
                return text.substring(nl).trim();
            }
        }
        return text.trim();
    }
}
