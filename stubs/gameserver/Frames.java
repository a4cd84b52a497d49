package gameserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The client's framing, both ways (a stand-in for the game's server, not the real one).
 * A frame is two header bytes, then each part followed by 0xFF, then (client to server only) the
 * session key appended raw, then FF FF FE. Parts carry no escaping, so no part may hold 0xFF, and
 * an empty part vanishes on the client: the builder turns an empty string into " ".
 */
final class Frames {

    static final class Frame {
        final int h0, h1;
        final List<byte[]> parts = new ArrayList<byte[]>();
        /** Session key found at the end of a client frame ("" when there was none). */
        String key = "";

        Frame(int h0, int h1) {
            this.h0 = h0 & 0xFF;
            this.h1 = h1 & 0xFF;
        }

        int count() {
            return parts.size();
        }

        byte[] part(int i) {
            return i < parts.size() ? parts.get(i) : new byte[0];
        }

        /** First byte of part i, unsigned, or -1 when there is no such part. */
        int at(int i) {
            byte[] p = part(i);
            return p.length == 0 ? -1 : p[0] & 0xFF;
        }

        String str(int i) {
            return text(part(i));
        }

        /** Appends a part of raw bytes (ints are cut to bytes; 0xFF is not allowed and becomes 0xFE). */
        Frame b(int... v) {
            byte[] p = new byte[v.length];
            for (int i = 0; i < v.length; i++) {
                p[i] = (byte) v[i];
            }
            return p(p);
        }

        Frame p(byte[] p) {
            if (p == null || p.length == 0) {
                throw new IllegalArgumentException("empty part in [" + h0 + "," + h1 + "]");
            }
            for (int i = 0; i < p.length; i++) {
                if (p[i] == (byte) 0xFF) {
                    p[i] = (byte) 0xFE;
                }
            }
            parts.add(p);
            return this;
        }

        Frame s(String s) {
            return p(utf8(s == null || s.length() == 0 ? " " : s));
        }

        /** A part made of one leading type byte (or two) followed by UTF-8 text. */
        Frame typed(String text, int... lead) {
            byte[] t = utf8(text);
            byte[] p = new byte[lead.length + t.length];
            for (int i = 0; i < lead.length; i++) {
                p[i] = (byte) lead[i];
            }
            System.arraycopy(t, 0, p, lead.length, t.length);
            return p(p);
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("[" + h0 + "," + h1 + "]");
            for (byte[] p : parts) {
                sb.append(' ');
                boolean printable = p.length > 1;
                for (byte x : p) {
                    printable &= (x & 0xFF) >= 0x20 || x == '\n';
                }
                if (printable) {
                    sb.append('"').append(text(p)).append('"');
                } else {
                    sb.append('{');
                    for (int i = 0; i < p.length; i++) {
                        sb.append(i == 0 ? "" : ",").append(p[i] & 0xFF);
                    }
                    sb.append('}');
                }
            }
            return sb.toString();
        }
    }

    private Frames() {
    }

    static Frame out(int h0, int h1) {
        return new Frame(h0, h1);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Server to client: H0 H1 {part FF} FF FF FE. */
    static void encode(Frame f, ByteArrayOutputStream out) {
        out.write(f.h0);
        out.write(f.h1);
        for (byte[] p : f.parts) {
            out.write(p, 0, p.length);
            out.write(0xFF);
        }
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFE);
    }

    /** Index of the next FF FF FE at or after from, or -1. */
    static int separator(byte[] d, int from, int to) {
        for (int i = from; i + 2 < to; i++) {
            if (d[i] == (byte) 0xFF && d[i + 1] == (byte) 0xFF && d[i + 2] == (byte) 0xFE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Client to server: splits a batch (HTTP body, or what a socket delivered) into frames. Bytes
     * after the last separator (the HTTP batch's trailing 0xFF) are ignored.
     */
    static List<Frame> split(byte[] d) {
        List<Frame> frames = new ArrayList<Frame>();
        int pos = 0;
        int sep;
        while ((sep = separator(d, pos, d.length)) >= 0) {
            Frame f = parse(d, pos, sep);
            if (f != null) {
                frames.add(f);
            }
            pos = sep + 3;
        }
        return frames;
    }

    /**
     * One client frame between from and to (separator excluded): after the header, every part ends
     * with 0xFF; what follows the last 0xFF is the session key, appended raw (it never holds 0xFF).
     */
    static Frame parse(byte[] d, int from, int to) {
        while (from < to && d[from] == (byte) 0xFF) {
            from++; // a stray trailing 0xFF of an earlier batch
        }
        if (to - from < 2) {
            return null;
        }
        Frame f = new Frame(d[from], d[from + 1]);
        int start = from + 2;
        for (int i = start; i < to; i++) {
            if (d[i] == (byte) 0xFF) {
                if (i > start) {
                    byte[] p = new byte[i - start];
                    System.arraycopy(d, start, p, 0, p.length);
                    f.parts.add(p);
                }
                start = i + 1;
            }
        }
        f.key = new String(d, start, to - start, StandardCharsets.ISO_8859_1);
        return f;
    }
}
