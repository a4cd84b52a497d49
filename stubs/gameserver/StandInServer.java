// A stand-in for the game's server, not the real one: see the class comment below.
package gameserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the game's server, not the real one: a small Java SE program that speaks the
 * client's own protocol on 127.0.0.1 so that the MIDlet can be run and tested on this machine.
 * It keeps accounts, profiles, friends, rooms and tables in memory only, seats plain bot players
 * where a game needs others, and computes every answer from the request and that memory.
 *
 * Transports (the client's Connection modes): HTTP POST (mode 2, port 7800), the same POST sent to
 * a WAP gateway with an X-Online-Host header (mode 1, port 7801, served the same way) and a
 * persistent socket (mode 3, port 7700). Ports come from the system properties
 * gameserver.httpPort, gameserver.gatewayPort and gameserver.socketPort; gameserver.botDelay (ms,
 * default 1000) sets the pace of the bots, gameserver.sessionTimeout (s, default 600) ends idle
 * sessions, gameserver.gemTarget (300) and gameserver.gemSeconds (180) end a gem match round, and
 * gameserver.trace=true prints every frame in and out.
 *
 * Start: java -cp target/classes gameserver.StandInServer
 */
public final class StandInServer {

    final Random rnd = new Random();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Lobby lobby = new Lobby(this);
    final Tables tables = new Tables(this);
    final long botDelay = Long.getLong("gameserver.botDelay", 1000L);
    private final long sessionTimeout = Long.getLong("gameserver.sessionTimeout", 600L) * 1000L;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[][]> lastReceived = new HashMap<String, byte[][]>();
    private final Map<String, Integer> received = new HashMap<String, Integer>();
    private final Map<String, String> transports = new HashMap<String, String>();
    private int nextId = 10001;
    private int nextBot = 90001;
    private volatile boolean stopped;

    private StandInServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(Integer.getInteger("gameserver.httpPort", 7800),
                Integer.getInteger("gameserver.gatewayPort", 7801), Integer.getInteger("gameserver.socketPort", 7700));
        System.out.println("Stand-in game server (not the real one) on 127.0.0.1: HTTP " + s.getHttpPort()
                + ", gateway " + s.getGatewayPort() + ", socket " + s.getSocketPort());
        Thread.currentThread().join();
    }

    /** Starts the three listeners on 127.0.0.1 (0 = any free port). */
    public static StandInServer start(int httpPort, int gatewayPort, int socketPort) {
        StandInServer s = new StandInServer();
        try {
            s.listen(httpPort, 1);
            s.listen(gatewayPort, 2);
            s.listen(socketPort, 3);
        } catch (IOException e) {
            s.stop();
            throw new IllegalStateException("cannot listen: " + e.getMessage(), e);
        }
        s.timer.scheduleWithFixedDelay(() -> s.locked(s::tick), s.botDelay, s.botDelay, TimeUnit.MILLISECONDS);
        return s;
    }

    public int getHttpPort() {
        return listeners.get(0).getLocalPort();
    }

    public int getGatewayPort() {
        return listeners.get(1).getLocalPort();
    }

    public int getSocketPort() {
        return listeners.get(2).getLocalPort();
    }

    public void stop() {
        stopped = true;
        timer.shutdownNow();
        synchronized (sockets) {
            for (ServerSocket l : listeners) {
                close(l);
            }
            for (Socket c : sockets) {
                close(c);
            }
        }
    }

    /** For tests: the parts of the last frame [h0,h1] that a client sent, or null. */
    public synchronized byte[][] lastReceived(int h0, int h1) {
        return lastReceived.get(h0 + "," + h1);
    }

    /** For tests: how the last frame [h0,h1] came: "socket", "http", or "gateway " and its X-Online-Host. */
    public synchronized String transportOf(int h0, int h1) {
        return transports.get(h0 + "," + h1);
    }

    /** For tests: how many frames [h0,h1] the clients sent. */
    public synchronized int countReceived(int h0, int h1) {
        Integer n = received.get(h0 + "," + h1);
        return n == null ? 0 : n;
    }

    /** For tests: registers an account as [0,14] does and returns its id. */
    public synchronized String register(String name, String password) {
        return newAccount(name, password, false).id;
    }

    /** For tests: ends the account's session as if it had timed out; the client gets [0,3]. */
    public synchronized boolean expireSession(String nameOrId) {
        Account a = account(nameOrId);
        if (a == null || a.session == null) {
            return false;
        }
        end(a.session, 3);
        flushSockets();
        return true;
    }

    // ---------------------------------------------------------------- transports

    private void listen(int port, int kind) throws IOException {
        ServerSocket l = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        listeners.add(l);
        thread(() -> {
            while (!stopped) {
                try {
                    Socket c = l.accept();
                    synchronized (sockets) {
                        sockets.add(c);
                    }
                    thread(() -> {
                        try {
                            if (kind == 3) {
                                serveSocket(c);
                            } else {
                                serveHttp(c, kind == 2);
                            }
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            close(c);
                            synchronized (sockets) {
                                sockets.remove(c);
                            }
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Modes 1 and 2: one POST per batch; the answer is one byte the client skips, then frames. */
    private void serveHttp(Socket c, boolean gateway) throws IOException {
        c.setSoTimeout(30000);
        InputStream in = new BufferedInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        String request = line(in);
        if (request == null) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        String h;
        while ((h = line(in)) != null && h.length() > 0) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        if (gateway && !headers.containsKey("x-online-host")) {
            log("gateway request without X-Online-Host");
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (request.startsWith("POST")) {
            if (String.valueOf(headers.get("expect")).toLowerCase(Locale.ROOT).contains("100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? chunked(in)
                    : exactly(in, Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0"));
            answer.write(0); // skipped by the client
            batch(Frames.split(body), null, null, answer, gateway ? "gateway " + headers.get("x-online-host") : "http");
        } else {
            answer.write(Frames.utf8("A stand-in for the game's server, not the real one. POST frames here.\n"));
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        answer.writeTo(out);
        out.flush();
        flushSockets();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] exactly(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                throw new IOException("short body");
            }
            got += r;
        }
        return b;
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n;
        while ((n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
            body.write(exactly(in, n));
            line(in);
        }
        while (line(in).length() > 0) {
            // trailers
        }
        return body.toByteArray();
    }

    /** Mode 3: frames both ways on one socket; what the server pushes is written at once. */
    private void serveSocket(Socket c) throws IOException {
        InputStream in = new BufferedInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Session[] bound = new Session[1];
        int b;
        try {
            while ((b = in.read()) != -1) {
                buf.write(b);
                byte[] d = buf.toByteArray();
                int n = d.length;
                if (n >= 3 && d[n - 3] == (byte) 0xFF && d[n - 2] == (byte) 0xFF && d[n - 1] == (byte) 0xFE) {
                    buf.reset();
                    Frames.Frame f = Frames.parse(d, 0, n - 3);
                    if (f != null) {
                        List<Frames.Frame> one = new ArrayList<Frames.Frame>();
                        one.add(f);
                        bound[0] = batch(one, bound[0], out, null, "socket");
                        flushSockets();
                    }
                }
            }
        } finally {
            synchronized (this) {
                if (bound[0] != null && bound[0].socketOut == out) {
                    bound[0].socketOut = null;
                }
            }
        }
    }

    /**
     * Handles the frames of one request under the lock. HTTP: the requesting session's queue is
     * written to answer. Socket: the session (bound: the one this socket already serves) gets the
     * socket and is written by flushSockets.
     */
    private synchronized Session batch(List<Frames.Frame> frames, Session bound, OutputStream socketOut,
            ByteArrayOutputStream answer, String transport) {
        Session s = bound;
        for (Frames.Frame f : frames) {
            String id = f.h0 + "," + f.h1;
            lastReceived.put(id, f.parts.toArray(new byte[0][]));
            received.put(id, countReceived(f.h0, f.h1) + 1);
            transports.put(id, transport);
            if (f.key.length() > 0 ? s == null || !f.key.equals(s.key) : s == null) {
                s = session(f);
            }
            s.lastSeen = System.currentTimeMillis();
            if (socketOut != null) {
                s.socketOut = socketOut;
            }
            if (s.closing) {
                break;
            }
            if (TRACE) {
                log(s.key + " <- " + f);
            }
            try {
                handle(s, f);
            } catch (RuntimeException e) {
                log("error on " + f + ": " + e);
                e.printStackTrace();
            }
        }
        if (s != null && answer != null) {
            s.drain(answer);
            if (s.closing) {
                sessions.remove(s.key);
            }
        }
        return s;
    }

    /**
     * The session a frame's key names. A new one, announced by [0,1] with its key, on first contact
     * (no key, or a network check, register or login); an unknown or expired key gets [0,3].
     */
    private Session session(Frames.Frame f) {
        Session s = sessions.get(f.key);
        if (s != null) {
            return s;
        }
        String key;
        do {
            StringBuilder k = new StringBuilder("K");
            for (int i = 0; i < 7; i++) {
                k.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32)));
            }
            key = k.toString();
        } while (sessions.containsKey(key));
        s = new Session(key); // 8 ASCII characters, never 0xFF: the key is appended raw
        sessions.put(key, s);
        if (f.key.length() == 0 || f.h0 == 0 && (f.h1 == 10 || f.h1 == 14 || f.h1 == 20)) {
            s.send(Frames.out(0, 1).p(key.getBytes(StandardCharsets.ISO_8859_1)));
        } else {
            s.closing = true;
            s.send(Frames.out(0, 3));
        }
        return s;
    }

    private void handle(Session s, Frames.Frame f) {
        if (f.h0 == 0) {
            lobby.handle(s, f);
        } else if (f.h0 == 80) {
            lobby.chat(s, f);
        } else if (tables.room(f.h0, -1) != null) {
            tables.handle(s, f);
        }
    }

    /** Writes what is queued for every session that has a socket open (mode 3). */
    synchronized void flushSockets() {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
            Session s = it.next();
            if (s.socketOut != null && !s.queue.isEmpty()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                s.drain(b);
                try {
                    b.writeTo(s.socketOut);
                    s.socketOut.flush();
                } catch (IOException e) {
                    s.socketOut = null;
                }
            }
            if (s.closing && s.queue.isEmpty() && s.socketOut != null) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- shared helpers

    /** Runs r under the lock after ms milliseconds, then writes to the sockets. */
    void later(long ms, Runnable r) {
        try {
            timer.schedule(() -> locked(r), ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // stopped
        }
    }

    private void locked(Runnable r) {
        try {
            synchronized (this) {
                r.run();
            }
            flushSockets();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (now - s.lastSeen > sessionTimeout && s.socketOut == null) {
                if (s.closing) {
                    sessions.remove(s.key);
                } else {
                    end(s, 3);
                }
            }
        }
        tables.tick();
    }

    /** Ends a session with [0,3] (expired) or [0,4] (logged in elsewhere): it leaves everything. */
    void end(Session s, int why) {
        logout(s);
        s.closing = true;
        s.send(Frames.out(0, why));
    }

    /** The session's account goes offline: it leaves its table, game room and chat room. */
    void logout(Session s) {
        tables.leaveRoom(s);
        lobby.leaveChat(s);
        if (s.acc != null) {
            s.acc.onlineMs += System.currentTimeMillis() - s.acc.loginAt;
            s.acc.session = null;
            s.acc = null;
        }
    }

    Account account(String nameOrId) {
        Account a = accounts.get(nameOrId);
        if (a != null) {
            return a;
        }
        for (Account b : accounts.values()) {
            if (b.name.equals(nameOrId)) {
                return b;
            }
        }
        return null;
    }

    Account newAccount(String name, String password, boolean bot) {
        Account a = new Account(String.valueOf(bot ? nextBot++ : nextId++), name, password, bot);
        accounts.put(a.id, a);
        return a;
    }

    List<Session> online() {
        List<Session> l = new ArrayList<Session>();
        for (Session s : sessions.values()) {
            if (s.acc != null && !s.closing) {
                l.add(s);
            }
        }
        return l;
    }

    static final boolean TRACE = Boolean.getBoolean("gameserver.trace");

    static void log(String s) {
        System.err.println("[stand-in server] " + s);
    }
}
