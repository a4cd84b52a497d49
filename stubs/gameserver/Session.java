package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One client connection of the stand-in game server (not the real one): its session key, the
 * account logged in on it, where it is (game room, table and seat, chat room), and the frames
 * waiting for it. Everything is only touched while holding the server's lock.
 */
final class Session {
    final String key;
    Account acc;
    long lastSeen = System.currentTimeMillis();
    /** Frames not yet delivered: answered to the next HTTP request, or written at once to a socket. */
    final List<Frames.Frame> queue = new ArrayList<Frames.Frame>();
    /** Set in socket mode (3) while the client's socket is open. */
    OutputStream socketOut;
    /** After [0,3] or [0,4]: deliver what is queued, then forget the session. */
    boolean closing;

    Tables.Room room;
    Tables.Table table;
    int seat = -1;
    int chatRoom = -1;

    Session(String key) {
        this.key = key;
    }

    void send(Frames.Frame f) {
        if (StandInServer.TRACE) {
            StandInServer.log(key + " -> " + f);
        }
        queue.add(f);
    }

    /** Writes the queued frames into out and empties the queue. */
    void drain(ByteArrayOutputStream out) {
        for (Frames.Frame f : queue) {
            Frames.encode(f, out);
        }
        queue.clear();
    }
}
