package gameserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server (not the real one): game rooms and their tables for the modes the client
 * plays (101 and 103 cards, 104 gem match, 105 Tetris battle, 106 link; no 102). A player sits
 * down, plain bots take the seats a game needs, and the table runs a CardRound or a RoomRound.
 * Seat packets: [m,12] player (6 parts: with table and seat), [m,16] seat taken, [m,17] seat
 * freed, [m,18] table state with ready bits.
 */
final class Tables {
    static final int[] MODES = {101, 103, 104, 105, 106};
    static final String[] NAMES = {"斗地主", "锄大地", "碰碰鱼", "俄罗斯方块", "连连看"};
    static final int[] SEATS = {3, 4, 4, 4, 4};
    private static final String[] BOT_NAMES = {"陪练小白", "陪练阿黄", "陪练咪咪", "陪练旺财", "陪练豆豆", "陪练球球"};

    static final class Room {
        final int mode, id, seats;
        final String name;
        final Table[] table;
        final List<Session> members = new ArrayList<Session>();

        Room(int mode, int id, String name, int tables, int seats) {
            this.mode = mode;
            this.id = id;
            this.name = name;
            this.seats = seats;
            table = new Table[tables];
            for (int i = 0; i < tables; i++) {
                table[i] = new Table(this, i);
            }
        }
    }

    static final class Table {
        final Room room;
        final int index;
        final Account[] seat;
        final boolean[] ready;
        final int[] team;
        int state; // 0 waiting, 1 playing
        CardRound cards;
        RoomRound game;

        Table(Room room, int index) {
            this.room = room;
            this.index = index;
            seat = new Account[room.seats];
            ready = new boolean[room.seats];
            team = new int[room.seats];
        }

        int occupied() {
            int n = 0;
            for (Account a : seat) {
                n += a == null ? 0 : 1;
            }
            return n;
        }

        boolean human(int k) {
            return seat[k] != null && !seat[k].bot;
        }
    }

    private final StandInServer srv;
    private final Map<Integer, Room[]> rooms = new LinkedHashMap<Integer, Room[]>();
    private final List<Account> idleBots = new ArrayList<Account>();

    Tables(StandInServer srv) {
        this.srv = srv;
        for (int g = 0; g < MODES.length; g++) {
            // the same table count in every room: the client may keep the first room's count
            rooms.put(MODES[g], new Room[]{new Room(MODES[g], 1, "新手房", 12, SEATS[g]),
                new Room(MODES[g], 2, "高手房", 12, SEATS[g])});
        }
    }

    Room[] rooms(int mode) {
        return rooms.get(mode);
    }

    /** The room of that mode and id; id -1 gives the first; null for a mode not served. */
    Room room(int mode, int id) {
        Room[] r = rooms.get(mode);
        if (r == null) {
            return null;
        }
        for (Room x : r) {
            if (x.id == id) {
                return x;
            }
        }
        return r[0];
    }

    /** People in a room (id -1: in all rooms of the mode), seated bots included. */
    int players(int mode, int id) {
        int n = 0;
        for (Room r : rooms.get(mode)) {
            if (id == -1 || r.id == id) {
                n += r.members.size();
                for (Table t : r.table) {
                    for (Account a : t.seat) {
                        n += a != null && a.bot ? 1 : 0;
                    }
                }
            }
        }
        return n;
    }

    List<Session> humans(Table t) {
        List<Session> l = new ArrayList<Session>();
        for (Account a : t.seat) {
            if (a != null && a.session != null) {
                l.add(a.session);
            }
        }
        return l;
    }

    /** Who follows a table: the room's members not seated at another table. */
    private List<Session> viewers(Table t) {
        List<Session> l = new ArrayList<Session>();
        for (Session s : t.room.members) {
            if (s.table == null || s.table == t) {
                l.add(s);
            }
        }
        return l;
    }

    private void toViewers(Table t, Frames.Frame f, Session except) {
        for (Session s : viewers(t)) {
            if (s != except) {
                s.send(f);
            }
        }
    }

    private static String info(Account a, int mode) {
        return "积分:" + a.score(mode) + " J币:" + a.coins;
    }

    /** [m,12] with 6 parts: the player, placed on table and seat. */
    private Frames.Frame seated(Table t, int k) {
        Account a = t.seat[k];
        return Frames.out(t.room.mode, 12).s(a.id).s(a.name).b(a.avatar << 3 | a.gender).s(info(a, t.room.mode))
                .b(t.index << 2 | t.state).b(k << 4 | (t.ready[k] ? 1 : 0));
    }

    /** [m,16]: seat taken, with its ready flag. */
    private Frames.Frame taken(Table t, int k) {
        return Frames.out(t.room.mode, 16).b(t.index << 2 | t.state).b(k << 4 | (t.ready[k] ? 1 : 0)).s(t.seat[k].id);
    }

    Frames.Frame tableState(Table t) {
        int mask = 0;
        for (int k = 0; k < t.seat.length; k++) {
            mask |= t.seat[k] != null && t.ready[k] ? 1 << k : 0;
        }
        return Frames.out(t.room.mode, 18).b(t.index << 2 | t.state).b(mask);
    }

    void setState(Table t, int state) {
        t.state = state;
        toViewers(t, tableState(t), null);
    }

    void handle(Session s, Frames.Frame f) {
        int mode = f.h0;
        if (s.acc == null) {
            return;
        }
        if (f.h1 == 10) {
            enterRoom(s, room(mode, f.at(0)));
            return;
        }
        if (s.room == null || s.room.mode != mode) {
            return;
        }
        Table t = s.table;
        switch (f.h1) {
            case 0:
                leaveRoom(s);
                break;
            case 11:
                sit(s, f.at(0));
                break;
            case 14:
                leaveTable(s);
                s.send(Frames.out(mode, 14));
                sendSeated(s);
                break;
            case 22:
                if (t != null) {
                    ready(t, s.seat, Math.max(0, f.at(0)));
                }
                break;
            default:
                if (t != null && t.cards != null) {
                    t.cards.onPacket(s.seat, f);
                } else if (t != null && t.game != null) {
                    t.game.onPacket(s.seat, f);
                }
                break;
        }
    }

    private void enterRoom(Session s, Room r) {
        leaveRoom(s);
        s.room = r;
        r.members.add(s);
        s.send(Frames.out(r.mode, 10).b(r.id).b(r.mode).s(r.name).s(info(s.acc, r.mode)));
        sendSeated(s);
    }

    /** Everybody seated in the session's room, as [m,12] with table and seat. */
    private void sendSeated(Session s) {
        for (Table t : s.room.table) {
            for (int k = 0; k < t.seat.length; k++) {
                if (t.seat[k] != null) {
                    s.send(seated(t, k));
                }
            }
        }
    }

    void leaveRoom(Session s) {
        if (s.room != null) {
            leaveTable(s);
            s.room.members.remove(s);
            s.room = null;
        }
    }

    private void sit(Session s, int index) {
        Room r = s.room;
        if (index < 0 || index >= r.table.length) {
            s.send(Lobby.error("没有这张桌子"));
            return;
        }
        Table t = r.table[index];
        if (t.state == 1) {
            s.send(Lobby.error("该桌正在游戏中,请选择其他桌"));
            return;
        }
        if (t.occupied() == t.seat.length) {
            s.send(Lobby.error("该桌已满,请选择其他桌"));
            return;
        }
        leaveTable(s);
        // card games need every seat taken, the room games one opponent
        int others = t.occupied();
        int wanted = r.mode < 104 ? t.seat.length - 1 - others : others == 0 ? 1 : 0;
        int seat = free(t);
        t.seat[seat] = s.acc; // keeps the first free seat for the player while bots sit
        for (int i = 0; i < wanted; i++) {
            int k = free(t);
            t.seat[k] = bot();
            t.ready[k] = r.mode < 104; // a room game's bot gets ready a while later (botsReady)
            toViewers(t, seated(t, k), null);
            toViewers(t, taken(t, k), null);
        }
        t.ready[seat] = false;
        t.team[seat] = 0;
        s.table = t;
        s.seat = seat;
        toViewers(t, seated(t, seat), null);
        toViewers(t, taken(t, seat), null);
        s.send(Frames.out(r.mode, 11).b(t.index).b(seat));
        for (int k = 0; k < t.seat.length; k++) {
            if (k != seat && t.seat[k] != null && t.ready[k]) {
                s.send(r.mode < 104 ? Frames.out(r.mode, 22).b(k) : Frames.out(r.mode, 22).b(k, t.team[k]));
            }
        }
        if (r.mode >= 104) {
            botsReady(t, 12 * srv.botDelay);
        }
    }

    private static int free(Table t) {
        for (int k = 0; k < t.seat.length; k++) {
            if (t.seat[k] == null) {
                return k;
            }
        }
        return -1;
    }

    private Account bot() {
        if (!idleBots.isEmpty()) {
            return idleBots.remove(0);
        }
        int n = 0;
        for (Account a : srv.accounts.values()) {
            n += a.bot ? 1 : 0;
        }
        Account b = srv.newAccount(n < BOT_NAMES.length ? BOT_NAMES[n] : "陪练" + (n + 1), "", true);
        b.avatar = srv.rnd.nextInt(20);
        b.gender = 1 + srv.rnd.nextInt(2);
        b.sign = "我是陪练机器人";
        return b;
    }

    /** The session stands up; a running card round ends, and bots go when no player is left. */
    void leaveTable(Session s) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        int k = s.seat;
        if (t.cards != null) {
            t.cards.abort(k);
        } else if (t.game != null) {
            t.game.leave(k);
        }
        free(t, k, s);
        s.table = null;
        s.seat = -1;
        if (humans(t).isEmpty()) {
            for (int b = 0; b < t.seat.length; b++) {
                if (t.seat[b] != null) {
                    idleBots.add(t.seat[b]);
                    free(t, b, null);
                }
            }
            t.cards = null;
            t.game = null;
            if (t.state != 0) {
                setState(t, 0);
            }
        }
    }

    private void free(Table t, int k, Session except) {
        t.seat[k] = null;
        t.ready[k] = false;
        toViewers(t, Frames.out(t.room.mode, 17).b(t.index << 2 | t.state).b(k), except);
    }

    private void ready(Table t, int k, int team) {
        if (t.state == 1 || t.ready[k]) {
            return;
        }
        t.ready[k] = true;
        t.team[k] = t.room.mode < 104 ? 0 : Math.min(2, team);
        for (Session o : humans(t)) {
            if (o.seat != k) {
                o.send(t.room.mode < 104 ? Frames.out(t.room.mode, 22).b(k) : Frames.out(t.room.mode, 22).b(k, t.team[k]));
            }
        }
        toViewers(t, tableState(t), null);
        if (t.room.mode >= 104 && t.human(k)) {
            botsReady(t, srv.botDelay); // the bots follow a ready player
        }
        tryStart(t);
    }

    /** After a round: the bots get ready again, a while later. */
    void botsReady(Table t, long delay) {
        srv.later(delay, () -> {
            if (t.state != 0 || humans(t).isEmpty()) {
                return;
            }
            for (int k = 0; k < t.seat.length; k++) {
                if (t.seat[k] != null && t.seat[k].bot && !t.ready[k]) {
                    t.ready[k] = true;
                    for (Session o : humans(t)) {
                        o.send(t.room.mode < 104 ? Frames.out(t.room.mode, 22).b(k) : Frames.out(t.room.mode, 22).b(k, 0));
                    }
                }
            }
            toViewers(t, tableState(t), null);
            tryStart(t);
        });
    }

    private void tryStart(Table t) {
        int n = t.occupied();
        for (int k = 0; k < t.seat.length; k++) {
            if (t.seat[k] != null && !t.ready[k]) {
                return;
            }
        }
        if (t.room.mode < 104 ? n < t.seat.length : n < 2) {
            return;
        }
        setState(t, 1);
        if (t.room.mode < 104) {
            t.cards = new CardRound(srv, t);
            t.cards.deal();
        } else {
            t.game = new RoomRound(srv, t);
            t.game.begin();
        }
    }

    /** A round is over: the table waits for everybody to be ready again. */
    void roundOver(Table t, long botDelay) {
        t.cards = null;
        t.game = null;
        for (int k = 0; k < t.seat.length; k++) {
            t.ready[k] = false;
        }
        setState(t, 0);
        botsReady(t, botDelay);
    }

    void tick() {
        for (Room[] rs : rooms.values()) {
            for (Room r : rs) {
                for (Table t : r.table) {
                    if (t.game != null) {
                        t.game.tick();
                    }
                }
            }
        }
    }
}
