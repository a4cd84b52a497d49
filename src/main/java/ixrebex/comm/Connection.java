package ixrebex.comm;

import ixrebex.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/** Transport and queueing layer for the game protocol.
 *  The client talks over HTTP or a raw socket, serializes outgoing packets,
 *  keeps pending writes in a queue, and turns incoming frames back into
 *  {@link Packet} instances before dispatching them. */
public final class Connection implements Runnable {

    //<editor-fold desc="静态字段">
    /** Shared client-side transport singleton. */
    static Connection instance = null;
    /** Stops the polling loop in {@link #run()}. */
    public boolean stopped = false;
    /** Signals the input-consumer thread that it should exit. */
    static boolean threadIdle = true;
    /** Active transport connection used by the current network mode. */
    static javax.microedition.io.Connection connection = null;
    /** Stream used for reading framed bytes from the server. */
    static InputStream input = null;
    /** Stream used for writing encoded request batches to the server. */
    static OutputStream output = null;
    /** Transport mode: 1 and 2 send over HTTP, 3 keeps a socket open. */
    public static int mode = 2;

    /** Application-level frame delimiter expected by the protocol. */
    public final static byte[] PACKET_SEPARATOR = new byte[] { -1, -1, -2 };
    /** Per-session key returned by the server and appended to later requests. */
    public static byte[] sessionKey = null;
    /** Set while reading a packet whose payload is kept as one raw part. */
    private static boolean rawPayload = false;
    /** Pending packets waiting to be sent to the server. */
    private static Packet[] queue = null;
    /** Count of packets handed to {@link #send(Packet)} and not yet queued, or not yet sent when sent alone. */
    private static int queueSize = 0;
    /** Reusable packet-assembly buffer used while encoding outgoing requests. */
    static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** Indicates whether the background transport thread has been started. */
    static boolean started = false;
    /** When set, mode 1 connects directly instead of through the proxy. */
    public static boolean directHttp = false;
    /** Counts polling ticks since the last heartbeat packet. */
    private static int heartbeatTicks = 0;
    /** Ticks allowed before a heartbeat packet is queued automatically. */
    private static int heartbeatInterval = 8;
    /** Set while a send with retries is in progress. */
    private static boolean isSending = false;
    /** Marks when the current HTTP request started, used for timeout prompts. */
    private static long offlineTime = -1;
    /** Packet currently being decoded. */
    static Packet incoming = null;
    /** Server (HTTP and socket) and WAP gateway addresses; the system properties ixrebex.server,
     *  ixrebex.socket and ixrebex.gateway point them at another host. */
    static String server = setting("ixrebex.server", "203.0.113.10:7800");
    /**
     * Each address falls back to the built-in default when its system property is unset. The
     * server value is also sent as X-Online-Host when requests go through the gateway.
     */
    static String socketServer = setting("ixrebex.socket", "203.0.113.10:7700");
    static String gateway = setting("ixrebex.gateway", "10.0.0.172:80");
    //</editor-fold>

    //<editor-fold desc="构造函数">
    /** Creates the singleton transport instance. */
    private Connection() {
    }
    //</editor-fold>

    //<editor-fold desc="访问器">
    /** Returns the shared transport singleton used across the client. */
    public static Connection getInstance() {
        // The constructor is private, so any caller of send already holds this instance.
        // Connection.instance is therefore non-null when the worker threads are started with it.
        if (Connection.instance == null) {
            Connection.instance = new Connection();
        }
        return Connection.instance;
    }
    //</editor-fold>

    /** Sets the directHttp flag when the connection option is 3. */
    public static void applyConnectionOption(int option) {
        // Only option 3 changes the flag; any other option leaves an earlier true value in place.
        if (option == 3) {
            Connection.directHttp = true;
        }
    }

    private static String setting(String key, String address) {
        String value = System.getProperty(key);
        return value == null ? address : value;
    }

    /** Builds a local packet with one text part and dispatches it directly. */
    private static void dispatchLocal(int type, String text) {
        // The local packet is dispatched on the calling thread and never passes through the queue.
        // Type 8 reaches the dispatcher's session-end branch.
        Packet packet = new Packet();
        packet.data = new byte[]{0, (byte) type};
        packet.add(text);
        PacketDispatcher.dispatch(packet);
    }

    private static boolean sendHttp(byte[] body, boolean viaProxy) {
        HttpConnection http = null;
        try {
            // In proxy mode the request goes to the gateway, and X-Online-Host names the real
            // server.
            if (viaProxy) {
                http = (HttpConnection) Connector.open("http://" + gateway + "//", Connector.READ_WRITE, true);
                Connection.connection = http;
                http.setRequestProperty("X-Online-Host", server);
            } else {
                http = (HttpConnection) Connector.open("http://" + server + "/", Connector.READ_WRITE, true);
                Connection.connection = http;
            }
            http.setRequestMethod("POST");
            http.setRequestProperty("Connection", "close");
            http.setRequestProperty("Pragma", "no-cache");
            http.setRequestProperty("Content-Type", "application/octet-stream");
            http.setRequestProperty("Content-Length", String.valueOf(body.length));
            // The wait is timed from here until the response stream opens; checkTimeout reads
            // offlineTime only while it is neither -1 nor 0.
            offlineTime = System.currentTimeMillis();
            Connection.output = http.openOutputStream();
            Connection.output.write(body);
            try {
                Connection.output.close();
                Connection.output = null;
            } catch (Exception e) {
            }
            Connection.input = http.openInputStream();
            offlineTime = -1;
            // The first byte of the response is skipped.
            Connection.input.read();
            // Parses every frame in the response until end of stream. True means the whole
            // response was read without an exception.
            Connection.read(Connection.input);
            return true;
        } catch (Exception e) {
            offlineTime = -1;
            return false;
        } finally {
            // Always runs, so each HTTP call is one request and one response on a fresh
            // connection.
            Connection.disconnect();
        }
    }

    private static boolean sendSocket(byte[] body) {
        // The socket is opened once and reused until disconnect clears connection; the next send
        // then reopens it.
        if (Connection.connection == null) {
            try {
                Connection.connection = Connector.open("socket://" + socketServer, Connector.READ_WRITE, true);
                Connection.output = ((StreamConnection) (Connection.connection)).openOutputStream();
                Connection.input = ((StreamConnection) (Connection.connection)).openInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                Connection.disconnect();
                return false;
            }
        }
        if (Connection.output != null) {
            try {
                Connection.output.write(body);
                try {
                    // A flush failure is only printed and the send still counts as a success. A
                    // write failure disconnects and reports failure.
                    Connection.output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Connection.disconnect();
                return false;
            }
        }
        // In socket mode the reader thread starts here, because send does not start it when mode
        // is 3.
        if (!Connection.started) {
            Connection.started = true;
            Connection.threadIdle = false;
            new Thread(Connection.instance).start();
        }
        return true;
    }

    public static void checkTimeout() {
        if (Connection.mode == 3) {
            return;
        }
        // -1 means no request is waiting. 0 means the timeout was already reported, so the message
        // is dispatched only once.
        if (Connection.offlineTime == -1 || Connection.offlineTime == 0) {
            // Not waiting for response, nothing to do.
            return;
        }
        long t = System.currentTimeMillis() - Connection.offlineTime;
        // 150000 ms is 150 s.
        if (t > 150000) {
            // We waited too long.
            Connection.offlineTime = 0;
            Connection.dispatchLocal(8, "您与服务器连接超时,请退出游戏");
            return;
        } else if (t % 20000 == 0) {
            // Heartbeat bytes when the elapsed time is a multiple of 20 seconds.
            OutputStream outputStream = Connection.output;
            if (outputStream != null) {
                try {
                    // These are the separator followed by the 255 that ends an HTTP batch, the
                    // same bytes encodeQueue produces for an empty batch.
                    outputStream.write(new byte[]{-1, -1, -2, -1});
                } catch (Exception e) {
                }
            }
        }
    }

    public final void send(final Packet pack) {
        if (pack == null) {
            return;
        }
        synchronized (Connection.class) {
            // Counted before the worker thread runs, so run() holds back from taking the queue
            // while packets are still being handed over.
            Connection.queueSize++;
        }
        if (!Connection.started && Connection.mode != 3) {
            Connection.started = true;
            Connection.threadIdle = false;
            new Thread(Connection.instance).start();
        }
        new Runnable() {
            public final void start() {
                new Thread(this).start();
            }

            public final void run() {
                // When GameUtil.state is not 0, the packet is dropped and only the count is
                // released.
                if (GameUtil.state == 0) {
                    if (pack.data[0] == 0
                            && (pack.data[1] == 10 || pack.data[1] == 14 || pack.data[1] == 20)) {
                        // These requests are sent alone instead of being merged into the queue.
                        while (Connection.isSending && Connection.mode != 3) {
                            GameUtil.sleep(50);
                        }
                        Connection.sendWithRetry(Connection.encodeQueue(new Packet[]{pack}));
                        Connection.decQueueSize();
                    } else {
                        // queueSize already includes this packet, so this branch normally runs.
                        if (Connection.queueSize > 0) {
                            // Merge into the pending queue.
                            Connection.addToQueue(pack);
                            Connection.decQueueSize();
                        }
                        // In socket mode, with a session key known, the queue is flushed right
                        // away. Otherwise the polling loop in run() sends it.
                        if (Connection.mode == 3
                                && Connection.sessionKey != null) {
                            Packet[] batch = Connection.takeQueue();
                            if (batch == null) {
                                return;
                            }
                            Connection.sendWithRetry(Connection.encodeQueue(batch));
                        }
                    }
                } else {
                    Connection.decQueueSize();
                }
            }
        }.start();
    }

    public final void run() {
        // Socket reader: read() blocks until the stream ends, and the loop then retries every 500
        // ms.
        while (Connection.mode == 3 && Connection.started
                && !Connection.threadIdle) {
            if (GameUtil.state != 2 && Connection.input != null) {
                try {
                    Connection.read(Connection.input);
                } catch (Exception e) {
                    Connection.disconnect();
                    // A heartbeat sent after a failure drives sendSocket, which reopens the
                    // socket.
                    if (Connection.queue == null) {
                        send(new Packet(new byte[]{0, 5}));
                    }
                }
            }
            GameUtil.sleep(500);
        }
        if (Connection.mode == 3) {
            return;
        }
        while (!stopped) {
            GameUtil.sleep(500);
            try {
                // The queue is sent only when nothing is being handed over, something is queued
                // and no send is running. Otherwise the tick only counts toward a heartbeat.
                if (Connection.queueSize > 0 || Connection.queue == null || isSending) {
                    if (Connection.heartbeatInterval != 0 && !isSending && sessionKey != null
                            && Connection.mode != 3) {
                        Connection.heartbeatTicks++;
                        // With the default of 8 ticks at 500 ms, a heartbeat is queued every 4 s.
                        if (Connection.heartbeatTicks >= Connection.heartbeatInterval) {
                            send(new Packet(new byte[]{0, 5}));
                            Connection.heartbeatTicks = 0;
                        }
                    }
                } else {
                    Packet[] batch = Connection.takeQueue();
                    if (batch == null) {
                        continue;
                    }
                    Connection.sendWithRetry(Connection.encodeQueue(batch));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] addByte(Packet p, byte[] data, byte b) {
        // Appends the byte to the buffer; outside a raw single-part packet
        // a -1 byte instead closes the buffer as one part of the packet.
        if (Connection.rawPayload || b != -1) {
            int l = (data == null ? 0 : data.length);
            // The array is copied on every byte, so a part of n bytes costs n copies.
            byte[] n = new byte[l + 1];
            if (data != null) {
                System.arraycopy(data, 0, n, 0, l);
            }
            n[l] = b;
            return n;
        } else if (p != null && data != null) {
            p.add(data);
            return null;
        }
        return null;
    }

    private static void read(InputStream stream) throws Exception {
        byte[] buf = null;
        int byte0 = 0;
        int byte1 = 0;
        int byte2 = 0;
        Connection.incoming = null;
        // Read three bytes to compare against the packet marker
        byte0 = stream.read();
        byte1 = stream.read();
        byte2 = stream.read();
        // read() returns -1 only at end of stream; data byte 255 comes back as 255. A partial
        // frame at end of stream is discarded.
        while (byte0 != -1 && byte1 != -1 && byte2 != -1) {
            // The int values are cast to byte because the separator is stored signed: 255 compares
            // equal to -1.
            if ((byte) byte0 != Connection.PACKET_SEPARATOR[0] || (byte) byte1 != Connection.PACKET_SEPARATOR[1]
                    || (byte) byte2 != Connection.PACKET_SEPARATOR[2]) {
                buf = Connection.addByte(Connection.incoming, buf, (byte) byte0);
                // The first two non-separator bytes become the header; later bytes form the parts.
                if (Connection.incoming == null && buf != null && buf.length == 2) {
                    // read packet header
                    Connection.incoming = new Packet(buf);
                    // -93 is 163 unsigned. Header [0,163] and any first byte of 240 or more keep
                    // all bytes up to the separator as a single part.
                    if (Connection.incoming.data[0] == 0 && Connection.incoming.data[1] == -93 || (buf[0] & 255) >= 240) {
                        // These packets keep their whole payload as one part, -1 bytes included.
                        Connection.rawPayload = true;
                    }
                    buf = null;
                }
                int byte3 = stream.read();
                // read next data bytes
                byte0 = byte1;
                byte1 = byte2;
                byte2 = byte3;
                continue;
            }
            if (Connection.rawPayload) {
                // complete raw single-part packet
                Connection.incoming.add(buf);
                Connection.rawPayload = false;
            } else if (buf != null) {
                // Passing -1 closes the trailing bytes as the last part, so the final part needs
                // no 255 before the separator.
                Connection.addByte(Connection.incoming, buf, (byte) -1);
            }
            // The session-key reply is consumed here and never reaches the dispatcher.
            if (Connection.incoming.data[0] == 0 && Connection.incoming.data[1] == 1) {
                // All packets with beginning bytes of [0, 1] set session id to first part. 
                Connection.sessionKey = Connection.incoming.get(0);
            } else if (Connection.incoming.data[0] == 0 && Connection.incoming.data[1] == -2) {
                // A [0, -2] packet closes the connection.
                Connection.disconnect();
                // The rest of the stream is ignored after this packet.
                return;
            } else {
                try {
                    // A handler exception is printed, so one bad packet does not end the read
                    // loop.
                    PacketDispatcher.dispatch(Connection.incoming);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleanup
            Connection.incoming = null;
            buf = null;
            // read new 3 byte marker array
            byte0 = stream.read();
            byte1 = stream.read();
            byte2 = stream.read();
        }
    }

    public final void setDelay(int delay) {
        // Ticks are 500 ms each. A delay of 1 to 5 gives 12 ticks (6 s), and 10 gives 20 ticks (10
        // s). A delay of 0 disables heartbeats, because run() skips an interval of 0.
        Connection.heartbeatInterval = (delay < 6 && delay > 0 ? 12 : delay * 2);
    }

    private static boolean sendOnce(byte[] msg) {
        boolean success = false;
        // Any mode other than 1, 2 or 3 returns false, so sendWithRetry retries until its 150 s
        // limit.
        if (Connection.mode == 3) {
            success = Connection.sendSocket(msg);
        } else if (Connection.mode == 1) {
            if (!Connection.directHttp) {
                success = Connection.sendHttp(msg, true);
            } else {
                success = Connection.sendHttp(msg, false);
            }
        } else if (Connection.mode == 2) {
            success = Connection.sendHttp(msg, false);
        }
        System.gc();
        return success;
    }

    private static synchronized void addToQueue(Packet pack) {
        if (Connection.queue == null) {
            Connection.queue = new Packet[1];
            Connection.queue[0] = pack;
        } else {
            synchronized (Connection.queue) {
                int index = -1;
                // Except for [0,30], a new packet replaces the queued packet with the same header,
                // in its old position, so only the latest of each type is sent. [0,30] packets are
                // always appended.
                if (pack.data[0] != 0 || pack.data[1] != 30) {
                    // Collapse any packets of the same type into one entry.
                    for (int i = 0; i < Connection.queue.length; i++) {
                        if (Connection.queue[i].data[0] == pack.data[0]
                                && Connection.queue[i].data[1] == pack.data[1]) {
                            Connection.queue[i] = pack;
                            index = i;
                            break;
                        }
                    }
                }
                if (index == -1) {
                    Packet[] packs = new Packet[Connection.queue.length + 1];
                    System.arraycopy(Connection.queue, 0, packs, 0, Connection.queue.length);
                    packs[Connection.queue.length] = pack;
                    Connection.queue = packs;
                }
            }
        }
    }

    private static synchronized Packet[] takeQueue() {
        // Taking and clearing happen under the class lock, so a batch is never sent twice. Returns
        // null when nothing is queued.
        Packet[] pack = Connection.queue;
        Connection.queue = null;
        return pack;
    }

    /**
     * The shared buffer is reset for each call; the class lock keeps concurrent encodes from
     * interleaving.
     */
    private static synchronized byte[] encodeQueue(Packet[] packs) {
        byte[] b = null;
        try {
            Connection.buffer.reset();
        } catch (Exception e) {
            try {
                Connection.buffer.close();
            } catch (Exception e2) {
            }
            Connection.buffer = new ByteArrayOutputStream();
        }
        try {
            for (int i = 0; i < packs.length; i++) {
                // Each packet is written as the header, then each part followed by 255, then the
                // session key if known, then the separator. For example, [0,5] with no parts and
                // no key gives 0,5,-1,-1,-2.
                Connection.buffer.write(packs[i].data);
                if (packs[i].parts != null) {
                    for (int v = 0; v < packs[i].parts.length; v++) {
                        Connection.buffer.write(packs[i].parts[v]);
                        Connection.buffer.write(255);
                    }
                }

                if (Connection.sessionKey != null) {
                    Connection.buffer.write(sessionKey);
                }
                Connection.buffer.write(Connection.PACKET_SEPARATOR);
            }
            // HTTP batches end with one more 255, which makes the example six bytes.
            if (Connection.buffer.size() > 0 && Connection.mode != 3) {
                Connection.buffer.write(255);
            }
            b = Connection.buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null after a write failure; sendWithRetry then sends nothing.
        return b;
    }

    private static void sendWithRetry(byte[] b) {
        boolean success = false;
        long sendTime = 0;
        while (!success && b != null) {
            isSending = true;
            success = Connection.sendOnce(b);
            if (!success) {
                // The 150 s limit is counted from the first failure, not from the first attempt.
                // Retries come every 2 s.
                if (sendTime < 1) {
                    sendTime = System.currentTimeMillis();
                }
                GameUtil.sleep(2000);
            }
            if (sendTime > 0 && System.currentTimeMillis() - sendTime > 150000) {
                // Give up and report the failure locally.
                Connection.dispatchLocal(8, "亲爱的玩家,您无法连接网络,退出请稍后重试");
                // The batch is dropped after the limit. The local type-8 packet leads the
                // dispatcher to call stop on MIDMain.network.
                break;
            }
        }
        // Cleared even when b was null or the send gave up, so waiting senders in send() resume.
        isSending = false;
    }

    private static void disconnect() {
        try {
            if (Connection.input != null) {
                Connection.input.close();
            }
        } catch (Exception e2) {
        } finally {
            Connection.input = null;
        }
        try {
            if (Connection.output != null) {
                Connection.output.close();
            }
        } catch (Exception e2) {
        } finally {
            Connection.output = null;
        }
        try {
            if (Connection.connection != null) {
                Connection.connection.close();
            }
        } catch (Exception e) {
            // The finally block still runs, so connection is cleared even when close throws.
            return;
        } finally {
            Connection.connection = null;
        }
    }

    public final void stop() {
        // Without a session key the loops are stopped but the streams are left open.
        if (Connection.sessionKey == null) {
            Connection.started = false;
            this.stopped = true;
            return;
        }
        Connection.started = false;
        this.stopped = true;
        // Closing the streams after the short wait unblocks a reader stuck in read().
        GameUtil.sleep(100);
        Connection.disconnect();
    }

    static synchronized int decQueueSize() {
        // Returns the value before the decrement.
        return Connection.queueSize--;
    }

}
