package gameserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in game server (not the real one): one round of Dou Dizhu (mode 101, 3 seats, bids, 3
 * bottom cards) or Big Two (mode 103, 4 seats, the holder of the diamond three leads). Bots, and
 * players in trustee mode, pass or play the lowest single or pair that beats the last play. The
 * round ends when a hand is empty.
 *
 * Everything goes out as [m,25]: part 0 {state, seat acting, seat to act next}, then typed parts:
 * 00 own hand, 01 bottom cards, 02 prompt ('0' choices / '2' play), 03 cards left, 04 notice,
 * 05 highlight, 06 result, 07 action (0x32 cards, else text), 08 new trick, 09 show cards.
 * Card byte = suit (1..4) << 4 | face - 1; jokers 0x50, 0x51. With gameserver.seed set, the
 * deals (and who bids first) follow that seed, the same in every run.
 */
final class CardRound {
    private static final String PLAY = "出牌";
    private static final String PLAY_OR_PASS = "出牌\u0002不出";
    private static final Random SEEDED = Long.getLong("gameserver.seed") == null ? null
            : new Random(Long.getLong("gameserver.seed"));

    private final StandInServer srv;
    private final Tables.Table t;
    private final int mode, n;
    private final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    private final List<Integer> bottom = new ArrayList<Integer>();
    private final boolean[] trustee;
    private boolean bidding;
    private int bid, landlord = -1, firstBidder, bidsDone;
    private int turn;
    private List<Integer> last; // the play to beat, null when leading
    private int lastSeat;
    private int step; // counts actions, so a late bot move finds the round moved on

    CardRound(StandInServer srv, Tables.Table t) {
        this.srv = srv;
        this.t = t;
        this.mode = t.room.mode;
        this.n = t.seat.length;
        trustee = new boolean[n];
    }

    /** Rank after lifting: 3..K = 2..12, A = 13, 2 = 14, jokers 15 and 16 (as the client ranks). */
    static int rank(int c) {
        int r = c & 15;
        return c >= 0x50 ? r + 15 : r < 2 ? r + 13 : r;
    }

    private static int order(int c) {
        return rank(c) * 16 + (c >> 4);
    }

    void deal() {
        List<Integer> deck = new ArrayList<Integer>();
        for (int suit = 1; suit <= 4; suit++) {
            for (int r = 0; r < 13; r++) {
                deck.add(suit << 4 | r);
            }
        }
        if (mode == 101) {
            deck.add(0x50);
            deck.add(0x51);
        }
        Random r = SEEDED != null ? SEEDED : srv.rnd;
        Collections.shuffle(deck, r);
        int each = mode == 101 ? 17 : 13;
        for (int k = 0; k < n; k++) {
            List<Integer> h = new ArrayList<Integer>(deck.subList(k * each, (k + 1) * each));
            sort(h);
            hands.add(h);
        }
        bottom.addAll(deck.subList(n * each, deck.size()));
        sort(bottom);
        if (mode == 101) {
            bidding = true;
            firstBidder = turn = r.nextInt(n);
            send(11, turn, turn, true, bidPrompt(), part(bottom, 1, 0), new int[]{3, 50, each});
        } else {
            for (int k = 0; k < n; k++) {
                if (hands.get(k).contains(0x12)) {
                    turn = lastSeat = k; // the diamond three leads
                }
            }
            send(12, turn, turn, true, PLAY, new int[]{3, 50, each});
        }
        next();
    }

    private static void sort(List<Integer> cards) {
        Collections.sort(cards, (a, b) -> order(a) - order(b));
    }

    /** A part: the lead bytes, then the cards. */
    private static int[] part(List<Integer> cards, int... lead) {
        int[] p = new int[lead.length + cards.size()];
        System.arraycopy(lead, 0, p, 0, lead.length);
        for (int i = 0; i < cards.size(); i++) {
            p[lead.length + i] = cards.get(i);
        }
        return p;
    }

    private String bidPrompt() {
        StringBuilder sb = new StringBuilder();
        for (int v = bid + 1; v <= 3; v++) {
            sb.append(v).append("分\u0002");
        }
        return sb.append("不叫").toString();
    }

    /**
     * One [m,25] to every player at the table: part 0, their own hand when hands is set, the
     * common parts (int[] raw, String = a 0x07 text action), and the prompt for the seat to act
     * next (a bid list while bidding).
     */
    private void send(int state, int actor, int next, boolean withHands, String prompt, Object... common) {
        for (Session s : srv.tables.humans(t)) {
            Frames.Frame f = Frames.out(mode, 25).b(state, actor, next);
            if (withHands) {
                f.b(part(hands.get(s.seat), 0));
            }
            for (Object c : common) {
                if (c instanceof String) {
                    f.typed((String) c, 7, '1');
                } else {
                    f.b((int[]) c);
                }
            }
            if (prompt != null && s.seat == next && !trustee[next]) {
                f.typed(prompt, 2, bidding ? '0' : '2');
            }
            s.send(f);
        }
    }

    void onPacket(int seat, Frames.Frame f) {
        if (f.h1 == 40) { // cancel trustee
            trustee[seat] = false;
            srv.tables.humans(t).stream().filter(s -> s.seat == seat).forEach(s -> s.send(Frames.out(mode, 41)));
            if (turn == seat) {
                send(bidding ? 11 : 13, seat, seat, false, bidding ? bidPrompt() : last == null ? PLAY : PLAY_OR_PASS);
            }
            return;
        }
        if (f.h1 != 25 || seat != turn || f.count() == 0) {
            return;
        }
        byte[] p = f.part(0);
        if (p.length == 1 && (p[0] & 0xFF) == 0xFD) { // the player's clock ran out
            trustee[seat] = true;
            srv.tables.humans(t).stream().filter(s -> s.seat == seat).forEach(s -> s.send(Frames.out(mode, 40)));
            auto(seat);
        } else if (bidding) {
            String text = f.str(0);
            bid(seat, Character.isDigit(text.charAt(0)) ? text.charAt(0) - '0' : 0);
        } else if (p.length == 1 && p[0] == 0) {
            pass(seat, false);
        } else {
            List<Integer> cards = new ArrayList<Integer>();
            for (byte b : p) {
                cards.add(b & 0xFF);
            }
            if (hands.get(seat).containsAll(cards)) {
                play(seat, cards, false);
            }
        }
    }

    private void bid(int seat, int value) {
        step++;
        bidsDone++;
        if (value > bid) {
            bid = value;
            landlord = seat;
        }
        String said = value > 0 ? value + "分" : "不叫";
        if (bid < 3 && bidsDone < n) {
            turn = (seat + 1) % n;
            send(11, seat, turn, false, bidPrompt(), said);
            next();
            return;
        }
        if (landlord < 0) {
            landlord = firstBidder; // nobody bid: the first bidder takes it for 1
            bid = 1;
        }
        send(11, seat, landlord, false, null, said);
        bidding = false;
        hands.get(landlord).addAll(bottom);
        sort(hands.get(landlord));
        turn = lastSeat = landlord;
        for (Session s : srv.tables.humans(t)) {
            Frames.Frame f = Frames.out(mode, 25).b(13, landlord, landlord);
            if (s.seat == landlord) {
                f.b(part(hands.get(landlord), 0));
            }
            f.b(8, '0').b(part(bottom, 1, 1)).typed(bid + "分", 4).b(5).b(3, 0, hands.get(landlord).size());
            if (s.seat == landlord && !trustee[landlord]) {
                f.typed(PLAY, 2, '2');
            }
            s.send(f);
        }
        next();
    }

    private void play(int seat, List<Integer> cards, boolean byServer) {
        step++;
        hands.get(seat).removeAll(cards);
        last = cards;
        lastSeat = seat;
        int left = hands.get(seat).size();
        turn = left == 0 ? seat : (seat + 1) % n;
        sendAction(seat, byServer, left == 0 ? null : PLAY_OR_PASS, part(cards, 7, 0x32), new int[]{3, 0, left});
        if (left == 0) {
            end(seat);
        } else {
            next();
        }
    }

    private void pass(int seat, boolean byServer) {
        if (last == null) { // the leader must play: the lowest card then
            play(seat, new ArrayList<Integer>(hands.get(seat).subList(0, 1)), byServer);
            return;
        }
        step++;
        turn = (seat + 1) % n;
        if (turn == lastSeat) { // everybody else passed: a new trick
            last = null;
            sendAction(seat, byServer, PLAY, "不出", new int[]{8, '0'});
        } else {
            sendAction(seat, byServer, PLAY_OR_PASS, "不出");
        }
        next();
    }

    /** An action of seat; a player the server acted for also gets the hand that is left. */
    private void sendAction(int seat, boolean byServer, String prompt, Object... common) {
        for (Session s : srv.tables.humans(t)) {
            Frames.Frame f = Frames.out(mode, 25).b(13, seat, turn);
            if (byServer && s.seat == seat) {
                f.b(hands.get(seat).isEmpty() ? new int[]{0, 0xFE} : part(hands.get(seat), 0));
            }
            for (Object c : common) {
                if (c instanceof String) {
                    f.typed((String) c, 7, '1');
                } else {
                    f.b((int[]) c);
                }
            }
            if (prompt != null && s.seat == turn && !trustee[turn]) {
                f.typed(prompt, 2, '2');
            }
            s.send(f);
        }
    }

    /** Schedules the next move when a bot (or a player in trustee mode) is to act. */
    private void next() {
        int seat = turn;
        int at = step;
        if (t.seat[seat] != null && (t.seat[seat].bot || trustee[seat])) {
            srv.later(srv.botDelay, () -> {
                if (t.cards == this && step == at && turn == seat && (t.seat[seat].bot || trustee[seat])) {
                    auto(seat);
                }
            });
        }
    }

    /** The simple rule: bid 1 when last to bid and nobody has; play the lowest single or pair that beats. */
    private void auto(int seat) {
        if (bidding) {
            bid(seat, bid == 0 && bidsDone == n - 1 ? 1 : 0);
            return;
        }
        List<Integer> h = hands.get(seat);
        if (last == null) {
            play(seat, new ArrayList<Integer>(h.subList(0, 1)), true);
            return;
        }
        int size = last.size();
        if (size == 1 || size == 2 && rank(last.get(0)) == rank(last.get(1))) {
            for (int i = 0; i + size <= h.size(); i++) {
                List<Integer> c = h.subList(i, i + size);
                boolean same = size == 1 || rank(c.get(0)) == rank(c.get(1));
                boolean beats = mode == 103 && size == 1 ? order(c.get(0)) > order(last.get(0))
                        : rank(c.get(0)) > rank(last.get(0));
                if (same && beats) {
                    play(seat, new ArrayList<Integer>(c), true);
                    return;
                }
            }
        }
        pass(seat, true);
    }

    /** Round over: scores, the others' cards shown, the result; then everybody gets ready again. */
    private void end(int winner) {
        int[] delta = new int[n];
        if (mode == 101) {
            int sign = winner == landlord ? 1 : -1;
            for (int k = 0; k < n; k++) {
                delta[k] = k == landlord ? 2 * bid * sign : -bid * sign;
            }
        } else {
            for (int k = 0; k < n; k++) {
                delta[k] -= hands.get(k).size();
                delta[winner] += hands.get(k).size();
            }
        }
        StringBuilder text = new StringBuilder(mode == 101 ? (winner == landlord ? "地主胜利!" : "农民胜利!") : "本局结束!");
        for (int k = 0; k < n; k++) {
            t.seat[k].addScore(mode, delta[k]);
            text.append('\n').append(t.seat[k].name).append(delta[k] >= 0 ? " +" : " ").append(delta[k]).append("分");
        }
        for (Session s : srv.tables.humans(t)) {
            Frames.Frame f = Frames.out(mode, 25).b(0, winner, winner);
            for (int k = 0; k < n; k++) {
                if (k != s.seat && !hands.get(k).isEmpty()) {
                    f.b(part(hands.get(k), 9, k, 0));
                }
            }
            s.send(f.typed(text.toString(), 6));
        }
        // As after a room game: the bots' readiness starts the client's countdown, which hides the
        // result, so it waits past the 10-s poll of the HTTP modes.
        srv.tables.roundOver(t, 12 * srv.botDelay);
    }

    /** A player left during the round: double points off, and the round is over for the table. */
    void abort(int seat) {
        t.seat[seat].addScore(mode, -2 * Math.max(1, bid));
        step++;
        srv.tables.roundOver(t, srv.botDelay);
    }
}
