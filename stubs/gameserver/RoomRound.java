package gameserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in game server (not the real one): one round of a room game. [m,23] starts it with seeds
 * (104: 8 column seeds; 105: one seed; 106: seed and tile count, then 16 bytes whose pairs XOR to
 * the 8 row masks, the count being the masks' bits). Players report [m,25]; the server answers
 * everybody's progress (104/106: {seat, 0..120} parts; 105: {seat, board rows} parts), relays
 * items [m,26] {from, to, item} to their target only, and Tetris attacks [105,24] to opponents.
 * The round ends with [m,28] text: gem match at a target score or when time is up, link when a
 * board is empty, Tetris when one side is left ([105,29] marks a loser, [105,27] resets).
 * A bot plays by a clock: points, pairs, or a stack growing one row at a time; a Tetris bot hit
 * by a player's rows sends one row back.
 */
final class RoomRound {
    private static final int[][] LINK_MASKS = {
        {0xFF, 0x9F, 0x9F, 0xFF, 0xFF, 0xF9, 0xF9, 0xFF},
        {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF},
        {0x3C, 0x7E, 0xFF, 0xFF, 0xFF, 0xFF, 0x7E, 0x3C},
        {0xFF, 0xFF, 0xE7, 0xC3, 0xC3, 0xE7, 0xFF, 0xFF},
    };
    private final int gemTarget = Integer.getInteger("gameserver.gemTarget", 300);
    private final int gemSeconds = Integer.getInteger("gameserver.gemSeconds", 180);

    private final StandInServer srv;
    private final Tables.Table t;
    private final int mode, n;
    private final int[] score; // 104 points, 106 tiles removed, 105 lines cleared
    private final int[] stack; // 105: a bot's stack height
    private final byte[][] board; // 105: the last board a player reported
    private final boolean[] out; // 105: topped out
    private final long[] pausedUntil; // a bot hit by an item
    private final long start = System.currentTimeMillis();
    private int tiles;
    private int ticks;
    private boolean over;

    RoomRound(StandInServer srv, Tables.Table t) {
        this.srv = srv;
        this.t = t;
        mode = t.room.mode;
        n = t.seat.length;
        score = new int[n];
        stack = new int[n];
        board = new byte[n][];
        out = new boolean[n];
        pausedUntil = new long[n];
    }

    void begin() {
        Frames.Frame f = Frames.out(mode, 23);
        if (mode == 104) {
            int[] seeds = new int[8];
            for (int i = 0; i < 8; i++) {
                seeds[i] = 1 + srv.rnd.nextInt(250);
            }
            f.b(seeds);
        } else if (mode == 105) {
            f.b(1 + srv.rnd.nextInt(250));
        } else {
            int[] masks = LINK_MASKS[srv.rnd.nextInt(LINK_MASKS.length)];
            int[] pairs = new int[16];
            for (int r = 0; r < 8; r++) {
                tiles += Integer.bitCount(masks[r]);
                int a;
                do {
                    a = srv.rnd.nextInt(255);
                } while ((a ^ masks[r]) == 0xFF);
                pairs[2 * r] = a;
                pairs[2 * r + 1] = a ^ masks[r];
            }
            f.b(1 + srv.rnd.nextInt(250), tiles).b(pairs);
        }
        toHumans(f, -1);
    }

    private void toHumans(Frames.Frame f, int except) {
        for (Session s : srv.tables.humans(t)) {
            if (s.seat != except) {
                s.send(f);
            }
        }
    }

    private boolean bot(int k) {
        return t.seat[k] != null && t.seat[k].bot;
    }

    void onPacket(int seat, Frames.Frame f) {
        if (over) {
            return;
        }
        switch (f.h1) {
            case 25:
                if (mode == 105) {
                    score[seat] = parse(f.str(0));
                    board[seat] = f.count() > 1 ? f.part(1) : null;
                    toHumans(boards(), -1);
                } else {
                    score[seat] = mode == 104 ? parse(f.str(0)) : f.at(0);
                    toHumans(progress(), -1);
                    if (mode == 106 && f.count() > 1) {
                        finish(t.seat[seat].name + "第一个完成!", seat);
                    } else if (mode == 104 && score[seat] >= gemTarget) {
                        finish(t.seat[seat].name + "率先达到" + gemTarget + "分!", seat);
                    }
                }
                break;
            case 26: { // {target, item}: to the target only, never back to the sender
                int to = f.at(0);
                int item = f.part(0).length > 1 ? f.part(0)[1] & 0xFF : -1;
                if (to < 0 || to >= n || to == seat || t.seat[to] == null || item < 0) {
                    return;
                }
                if (bot(to)) {
                    hitBot(to, item);
                } else if (t.seat[to].session != null) {
                    t.seat[to].session.send(Frames.out(mode, 26).b(seat, to, item));
                }
                break;
            }
            case 24: // Tetris: rows sent to the opponents
                for (int k = 0; k < n; k++) {
                    if (k != seat && t.seat[k] != null && !out[k] && (t.team[k] == 0 || t.team[k] != t.team[seat])) {
                        if (bot(k)) {
                            raise(k, f.at(0));
                            if (!over && !bot(seat) && t.seat[seat].session != null) {
                                t.seat[seat].session.send(Frames.out(105, 24).b(1)); // a bot hits back with a row
                            }
                        } else if (t.seat[k].session != null) {
                            t.seat[k].session.send(Frames.out(105, 24).b(f.at(0)));
                        }
                    }
                }
                break;
            case 28: // Tetris: this player topped out
                lose(seat);
                break;
            default:
                break;
        }
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Frames.Frame progress() {
        Frames.Frame f = Frames.out(mode, 25);
        int full = mode == 104 ? gemTarget : Math.max(2, tiles);
        for (int k = 0; k < n; k++) {
            if (t.seat[k] != null) {
                f.b(k, Math.max(0, Math.min(120, score[k] * 120 / full)));
            }
        }
        return f;
    }

    /** [105,25]: every seat's board, a client skips its own (a bot's board is its stack of garbage rows). */
    private Frames.Frame boards() {
        Frames.Frame f = Frames.out(105, 25);
        for (int k = 0; k < n; k++) {
            if (t.seat[k] == null) {
                continue;
            }
            byte[] b = board[k];
            if (bot(k)) {
                b = new byte[12 * Math.min(18, stack[k])];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) (i % 12 == (i / 12 * 5) % 12 ? 0 : 8);
                }
            }
            byte[] p = new byte[1 + (b == null ? 0 : b.length)];
            p[0] = (byte) k;
            if (b != null) {
                System.arraycopy(b, 0, p, 1, b.length);
            }
            f.p(p);
        }
        return f;
    }

    private void hitBot(int k, int item) {
        if (mode == 105) {
            raise(k, item == 2 ? 2 : 1);
        } else if (mode == 104 && item == 3) {
            score[k] -= 15;
        } else if (mode == 106 && item == 4) {
            score[k] = Math.max(0, score[k] - 10);
        } else {
            pausedUntil[k] = System.currentTimeMillis() + 7 * srv.botDelay;
        }
    }

    private void raise(int k, int rows) {
        stack[k] += Math.max(0, rows);
        if (stack[k] >= 18) {
            lose(k);
        }
    }

    /** The bots play by the clock; gem match also ends when its time is up. */
    void tick() {
        if (over) {
            return;
        }
        ticks++;
        long now = System.currentTimeMillis();
        for (int k = 0; k < n; k++) {
            if (!bot(k) || out[k] || now < pausedUntil[k]) {
                continue;
            }
            if (mode == 104) {
                score[k] += 1 + srv.rnd.nextInt(5);
            } else if (mode == 106 && ticks % 4 == 0) {
                score[k] = Math.min(tiles - 2, score[k] + 2); // never done first
            } else if (mode == 105 && ticks % 8 == 0) {
                raise(k, 1);
                if (!over && ticks % 24 == 0) {
                    onPacket(k, Frames.out(105, 24).b(1)); // a bot's attack
                }
            }
        }
        if (over) {
            return;
        }
        if (mode != 105 && ticks % 3 == 0) {
            toHumans(progress(), -1);
        }
        if (mode == 105 && ticks % 3 == 0) {
            toHumans(boards(), -1);
        }
        if (mode == 104) {
            int best = 0;
            for (int k = 0; k < n; k++) {
                best = score[k] > score[best] ? k : best;
            }
            if (score[best] >= gemTarget) {
                finish(t.seat[best].name + "率先达到" + gemTarget + "分!", best);
            } else if (now - start >= gemSeconds * 1000L) {
                finish("时间到!", best);
            }
        }
    }

    /** Tetris: seat k topped out (or left); the round ends when one side is left. */
    private void lose(int k) {
        if (out[k]) {
            return;
        }
        out[k] = true;
        toHumans(Frames.out(105, 29).b(k), k);
        List<Integer> sides = new ArrayList<Integer>();
        int alive = -1;
        for (int j = 0; j < n; j++) {
            if (t.seat[j] != null && !out[j]) {
                int side = t.team[j] == 0 ? 100 + j : t.team[j];
                if (!sides.contains(side)) {
                    sides.add(side);
                }
                alive = j;
            }
        }
        if (sides.size() <= 1) {
            finish(alive < 0 ? "平局!" : t.seat[alive].name + "坚持到了最后!", alive);
        }
    }

    /** A player left during the round. */
    void leave(int k) {
        if (!over && mode == 105) {
            lose(k);
        }
    }

    private void finish(String why, int winner) {
        over = true;
        StringBuilder text = new StringBuilder("[比赛结束]\n").append(why);
        for (int k = 0; k < n; k++) {
            if (t.seat[k] != null) {
                int delta = k == winner ? 10 : 2;
                t.seat[k].addScore(mode, delta);
                text.append('\n').append(t.seat[k].name).append(mode == 105 ? " 消行" : mode == 104 ? " 得分" : " 消除")
                        .append(score[k]).append(" 积分+").append(delta);
            }
        }
        toHumans(Frames.out(mode, 28).s(text.toString()), -1);
        t.game = null;
        // The next round waits longer than the client's 10-s poll in its HTTP modes, or the result
        // and the bots' readiness would come in one reply and the countdown would hide the result.
        if (mode == 105) {
            srv.later(11 * srv.botDelay, () -> toHumans(Frames.out(105, 27), -1));
        }
        srv.tables.roundOver(t, 12 * srv.botDelay);
    }
}
