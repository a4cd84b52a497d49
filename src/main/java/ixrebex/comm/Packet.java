package ixrebex.comm;

import ixrebex.util.GameUtil;

/** Lightweight container for the binary packet format used by the game protocol.
 *  A packet is stored as a 2-byte header in {@link #data} plus an optional sequence
 *  of payload "parts", each part carrying a chunk of bytes.
 */
public final class Packet {
    /** Packet type bytes. */
    byte[] data = null;
    /** Packet parts; each part stores raw bytes. */
    byte[][] parts = null;

    //<editor-fold desc="构造函数">
    /** Creates an empty packet. */
    public Packet() {
    }

    /** Creates a packet with header bytes. */
    public Packet(byte[] data) {
        // Throws IllegalArgumentException unless the header is exactly 2 bytes.
        setData(data);
    }
    //</editor-fold>

    //<editor-fold desc="私有方法">
    /** Requires a 2-byte header. */
    private void setData(byte[] data) {
        if (data == null || data.length != 2) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }
    //</editor-fold>

    //<editor-fold desc="公共方法">
    /** Copies the header and part array references into a new packet. */
    public final Packet copy() {
        // The copy shares the header and part arrays. Because add builds a new array, adding to
        // one packet does not change the other's parts, but byte edits are shared.
        Packet p = new Packet();
        p.data = this.data;
        p.parts = this.parts;
        return p;
    }

    /** Returns the 2-byte packet type. */
    public final byte[] getHeader() {
        return this.data;
    }

    /** Adds an encoded text part; falls back to default charset on failure. */
    public final void add(String s) {
        if (s == null) {
            return;
        }
        try {
            add(GameUtil.encodeUtf8(s));
        } catch (Exception e) {
            // Falls back to the platform default charset if encodeUtf8 throws.
            add(s.getBytes());
        }
    }

    /** Returns the number of parts, or -1 when there are none. */
    public final int fieldCount() {
        if (this.parts == null) {
            // -1 rather than 0 when there are none, so checks like fieldCount() < 1 cover the
            // no-parts case.
            return -1;
        }
        return this.parts.length;
    }

    /** Appends one payload part. */
    public final void add(byte[] part) {
        // A null part is ignored, so parts never holds null and getPartString returns text for
        // every stored part.
        if (part == null) {
            return;
        }
        byte[][] arrays = null;
        int count = 0;
        if (this.parts == null) {
            arrays = new byte[1][];
            arrays[0] = part;
        } else {
            count = this.parts.length;
            arrays = new byte[count + 1][];
            System.arraycopy(this.parts, 0, arrays, 0, count);
        }
        arrays[count] = part;
        this.parts = arrays;
    }

    /** Returns raw bytes for a given part index. */
    public final byte[] get(int index) {
        if (this.parts == null) {
            // A packet without parts throws here. An index past the end throws
            // IllegalArgumentException.
            throw new NullPointerException();
        }
        if (index >= this.parts.length) {
            throw new IllegalArgumentException();
        }
        return this.parts[index];
    }

    /** Returns part text for convenience. */
    public final String getString(int index) {
        return getPartString(index);
    }

    public final String getPartString(int index) {
        byte[] b = get(index);
        String text = null;
        if (b != null) {
            text = GameUtil.decodeUtf8(b);
        }
        return text;
    }
    //</editor-fold>

}
