package ixrebex.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ixrebex.Emulator;

/**
 * Test helper: a second player on a raw socket to the stand-in (network mode 3), speaking the
 * client's framing: two header bytes, each part followed by 0xFF, then FF FF FE. The session is
 * bound to the socket, so no key is appended.
 */
final class Peer {
    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;

    /** Registers the account, connects and logs in. */
    Peer(String name) throws Exception {
        Emulator.server.register(name, "pw");
        socket = new Socket("127.0.0.1", Emulator.server.getSocketPort());
        // With a 10-second read timeout, await fails when an expected frame never comes instead of
        // hanging the test.
        socket.setSoTimeout(10000);
        out = socket.getOutputStream();
        in = socket.getInputStream();
        // The login answer is left unread here; the caller's first await(0, 20) picks it up.
        send(0, 20, name.getBytes("UTF-8"), "pw".getBytes("UTF-8"));
    }

    void send(int h0, int h1, byte[]... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(h0);
        b.write(h1);
        for (byte[] p : parts) {
            b.write(p);
            b.write(0xFF);
        }
        // Every part already ends in FF, so header 0,20 with parts "a" and "b" goes out as 00 14
        // 61 FF 62 FF FF FF FE.
        b.write(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFE});
        out.write(b.toByteArray());
        out.flush();
    }

    /** Reads frames until one with this header comes; returns its parts. */
    List<byte[]> await(int h0, int h1) throws Exception {
        // Frames with any other header are read and dropped.
        while (true) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int n = 0;
            byte[] d;
            do {
                int c = in.read();
                if (c < 0) {
                    throw new AssertionError("socket closed before [" + h0 + "," + h1 + "]");
                }
                frame.write(c);
                d = frame.toByteArray();
                n = d.length;
            } while (n < 3 || d[n - 3] != (byte) 0xFF || d[n - 2] != (byte) 0xFF || d[n - 1] != (byte) 0xFE);
            if ((d[0] & 0xFF) == h0 && (d[1] & 0xFF) == h1) {
                List<byte[]> parts = new ArrayList<byte[]>();
                int start = 2;
                // The scan stops before the three end bytes; every part ends in FF, so the last
                // one is still found, and a frame without parts gives an empty list.
                for (int i = 2; i < n - 3; i++) {
                    if (d[i] == (byte) 0xFF) {
                        byte[] p = new byte[i - start];
                        System.arraycopy(d, start, p, 0, p.length);
                        parts.add(p);
                        start = i + 1;
                    }
                }
                return parts;
            }
        }
    }
}
