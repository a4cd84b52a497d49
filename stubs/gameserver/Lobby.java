package gameserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in game server (not the real one): the packets of header byte 0 (network check, register,
 * login, lobby data, profile, rankings, friends, messages, horn) and the chat rooms (byte 80).
 */
final class Lobby {
    private static final String[] CHAT_NAMES = {"鱼鱼大厅", "交友广场", "游戏茶馆"};
    private static final int[] CHAT_CAPACITY = {50, 50, 30};
    private static final int[] CHAT_ICON = {1, 5, 9};
    private static final String[] EMOTES = {"[你好]", "[催促]", "[愤怒]", "[开心]", "[哭泣]", "[夸奖]", "[闪人]"};

    private final StandInServer srv;

    Lobby(StandInServer srv) {
        this.srv = srv;
    }

    static Frames.Frame error(String text) {
        return Frames.out(0, 9).s(text);
    }

    void handle(Session s, Frames.Frame f) {
        switch (f.h1) {
            case 5: // heartbeat: the answer is whatever is queued
                return;
            case 10: // network check: status 1 = go on, version byte kept in RMS "vs"
                s.send(Frames.out(0, 10).b(1, 1));
                return;
            case 14:
                register(s, f);
                return;
            case 20:
                login(s, f);
                return;
            default:
                break;
        }
        Account me = s.acc;
        if (me == null) {
            return; // the rest needs a login
        }
        switch (f.h1) {
            case 15:
                editProfile(s, f);
                break;
            case 24:
                s.send(lobbyRefresh());
                break;
            case 25:
                s.send(chatList(Frames.out(0, 25), true));
                break;
            case 26:
                s.send(chatList(Frames.out(0, 26), false));
                break;
            case 30:
                message(s, f);
                break;
            case 33:
                for (String id : me.friends) {
                    s.send(friendEntry(33, srv.accounts.get(id)));
                }
                s.send(Frames.out(0, 33)); // end of list
                break;
            case 34: {
                Account a = srv.account(f.str(f.count() > 1 ? 1 : 0).trim());
                s.send(a == null ? error("没有找到该玩家") : profile(34, a));
                break;
            }
            case 35:
                addFriend(s, f.str(0).trim());
                break;
            case 36:
                me.friends.remove(f.str(0));
                s.send(Frames.out(0, 36).s(f.str(0)));
                break;
            case 37: {
                Frames.Frame r = Frames.out(0, 37);
                for (String id : me.friends) {
                    if (srv.accounts.get(id).online()) {
                        r.s(id);
                    }
                }
                if (r.count() > 0) {
                    s.send(r);
                }
                break;
            }
            case 39: {
                Account a = srv.account(f.str(0));
                s.send(a == null ? error("该玩家不存在") : profile(39, a));
                break;
            }
            case 40:
                s.send(Frames.out(0, 40).s(ranking(f.at(0), f.at(1))));
                break;
            case 47: // to customer service: a system note answers
                s.send(Frames.out(0, 30).s("-9").s("客服MM:您的留言已收到,谢谢!(这里是替身服务器)"));
                break;
            default:
                break;
        }
    }

    private void register(Session s, Frames.Frame f) {
        String name = f.str(0).trim();
        if (name.length() == 0 || f.count() < 2) {
            s.send(error("昵称和密码不能为空"));
        } else if (srv.account(name) != null) {
            s.send(error("该昵称已被注册,请换一个"));
        } else {
            Account a = srv.newAccount(name, f.str(1), false);
            a.gender = "女".equals(f.str(2)) ? 1 : "男".equals(f.str(2)) ? 2 : 0;
            a.avatar = a.gender == 1 ? 1 : 0;
            s.send(Frames.out(0, 14).s(a.id));
        }
    }

    private void login(Session s, Frames.Frame f) {
        Account a = srv.account(f.str(0).trim());
        if (a == null || a.bot) {
            s.send(error("该用户不存在,请先注册"));
            return;
        }
        if (f.count() < 2 || !a.password.equals(f.str(1))) {
            s.send(error("密码错误,请重新输入"));
            return;
        }
        if (a.session != null && a.session != s) {
            srv.end(a.session, 4); // logged in elsewhere
        }
        if (s.acc != null && s.acc != a) {
            srv.logout(s);
        }
        s.acc = a;
        a.session = s;
        a.loginAt = System.currentTimeMillis();
        s.send(Frames.out(0, 20).s(a.id).s(a.name).b(a.avatar).b(a.gender).s(String.valueOf(a.coins))
                .s(String.valueOf(a.totalScore())));
        s.send(lobbyData());
        byte[] last = f.part(f.count() - 1);
        if (last.length == 1 && last[0] == 1) { // {1}: the client keeps no friend list of this account
            for (String id : a.friends) {
                s.send(friendEntry(33, srv.accounts.get(id)));
            }
        }
        s.send(Frames.out(0, 33)); // the end: the client saves the list, or reads the one it keeps in RMS
        for (Frames.Frame m : a.mailbox) {
            s.send(m);
        }
        a.mailbox.clear();
    }

    /** [0,21]: per game a category header, then its rooms, in tab order. */
    Frames.Frame lobbyData() {
        Frames.Frame r = Frames.out(0, 21);
        for (int g = 0; g < Tables.MODES.length; g++) {
            int mode = Tables.MODES[g];
            int[] head = {0xFE, mode, Tables.SEATS[g], mode < 104 ? 2 : 0, mode < 104 ? 30 : 0};
            r.typed(Tables.NAMES[g] + "/" + srv.tables.players(mode, -1), head);
            for (Tables.Room room : srv.tables.rooms(mode)) {
                r.typed(room.name + "/" + room.id, room.id, room.table.length, srv.tables.players(mode, room.id), 0);
            }
        }
        return r;
    }

    /** [0,24]: new player counts, two bytes per room, then the totals, then one unused part. */
    private Frames.Frame lobbyRefresh() {
        List<Integer> counts = new ArrayList<Integer>();
        Frames.Frame r = Frames.out(0, 24);
        for (int mode : Tables.MODES) {
            for (Tables.Room room : srv.tables.rooms(mode)) {
                counts.add(srv.tables.players(mode, room.id));
                counts.add(0);
            }
        }
        int[] b = new int[counts.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = Math.min(254, counts.get(i));
        }
        r.b(b);
        for (int mode : Tables.MODES) {
            r.s(String.valueOf(srv.tables.players(mode, -1)));
        }
        return r.s("0");
    }

    // ---------------------------------------------------------------- profile, rankings

    Frames.Frame profile(int h1, Account a) {
        return Frames.out(0, h1).s(a.id).b(a.avatar).s(a.name).s(a.profile());
    }

    private void editProfile(Session s, Frames.Frame f) {
        Account a = s.acc;
        String v = f.str(1).trim();
        switch (f.at(0)) {
            case 1:
                a.avatar = Math.max(0, f.at(1));
                break;
            case 2:
                a.gender = Math.max(0, Math.min(2, f.at(1)));
                break;
            case 3:
                if (f.count() > 2 && !a.password.equals(f.str(2))) {
                    s.send(error("对不起,旧密码不正确!"));
                    return;
                }
                a.password = f.str(1);
                break;
            case 4:
                a.region = v.length() == 0 ? "未填" : v;
                break;
            case 5:
                a.sign = v.length() == 0 ? " " : v;
                break;
            case 6:
                a.zodiac = v;
                break;
            default:
                return;
        }
        s.send(Frames.out(0, 15));
    }

    /** [0,40]: {0}{game} score per game; {1} coins; {2} time online; {3} guilds. */
    private String ranking(int kind, int mode) {
        List<Account> list = new ArrayList<Account>(srv.accounts.values());
        if (kind == 3) {
            return "暂无公会排行";
        }
        Collections.sort(list, (x, y) -> Long.compare(value(y, kind, mode), value(x, kind, mode)));
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Account a : list) {
            if (n == 10 || kind == 0 && a.score(mode) == 0 && !a.score.containsKey(mode)) {
                continue;
            }
            String unit = kind == 0 ? "分" : kind == 1 ? "J币" : "分钟";
            sb.append(++n).append(". ").append(a.name).append(' ').append(value(a, kind, mode)).append(unit).append('\n');
        }
        return n == 0 ? "暂无排名" : sb.toString();
    }

    private static long value(Account a, int kind, int mode) {
        return kind == 0 ? a.score(mode) : kind == 1 ? a.coins : a.onlineMinutes();
    }

    // ---------------------------------------------------------------- friends, messages, horn

    private static Frames.Frame friendEntry(int h1, Account a) {
        return Frames.out(0, h1).s(a.id).b(a.avatar, a.gender).s(a.name);
    }

    private void addFriend(Session s, String id) {
        Account me = s.acc;
        Account a = srv.accounts.get(id);
        if (a == null) {
            s.send(error("该玩家不存在"));
            return;
        }
        if (a == me) {
            s.send(error("不能加自己为好友"));
            return;
        }
        boolean added = me.friends.add(a.id);
        s.send(friendEntry(35, a));
        if (added && !a.bot && !a.friends.contains(me.id)) {
            deliver(a, Frames.out(0, 30).s("0" + me.id).s("<" + me.name + "> 加你为好友"));
        }
    }

    /** Sends to the account's session, or keeps it for its next login. */
    private void deliver(Account a, Frames.Frame m) {
        if (a.session != null) {
            a.session.send(m);
        } else {
            a.mailbox.add(m);
        }
    }

    /** [0,30]: {0} private "id" "text"; {1}/{2} big/small horn; {3} table chat "0" "text" or {3}{0,emote}. */
    private void message(Session s, Frames.Frame f) {
        Account me = s.acc;
        int kind = f.at(0);
        String text = f.str(2);
        if (kind == 0) {
            Account to = srv.accounts.get(f.str(1));
            if (to == null) {
                s.send(error("该玩家不存在"));
            } else if (to.bot) {
                srv.later(srv.botDelay, () -> deliver(me, Frames.out(0, 30).s(to.id).s("[自动回复]我是陪练机器人,请到游戏桌上找我玩!")));
            } else {
                deliver(to, Frames.out(0, 30).s(me.id).s(text));
            }
        } else if (kind == 1 || kind == 2) {
            int cost = kind == 1 ? 50 : 5;
            if (me.coins < cost) {
                s.send(error("对不起,您的J币不足"));
                return;
            }
            me.coins -= cost;
            for (Session o : srv.online()) {
                o.send(Frames.out(0, 30).s(kind == 1 ? "-1" : "-2").s(me.name + "说:" + text));
            }
        } else if (kind == 3 && s.table != null) {
            byte[] p = f.part(2);
            String line = f.part(1).length == 1 && f.part(1)[0] == 3 && p.length > 1 && (p[1] & 0xFF) < EMOTES.length
                    ? EMOTES[p[1] & 0xFF] : text;
            for (Session o : srv.tables.humans(s.table)) {
                o.send(Frames.out(0, 30).s("-3").s(me.name + ":" + line));
            }
        }
    }

    // ---------------------------------------------------------------- chat rooms

    private int chatCount(int room) {
        int n = 0;
        for (Session o : srv.online()) {
            n += o.chatRoom == room ? 1 : 0;
        }
        return n;
    }

    /** [0,25]: {type, users, icon, capacity, level} "name/..." per room; [0,26]: {users, level} pairs. */
    private Frames.Frame chatList(Frames.Frame r, boolean full) {
        if (!full) {
            int[] b = new int[CHAT_NAMES.length * 2];
            for (int i = 0; i < CHAT_NAMES.length; i++) {
                b[2 * i] = chatCount(i + 1);
            }
            return r.b(b);
        }
        for (int i = 0; i < CHAT_NAMES.length; i++) {
            r.typed(CHAT_NAMES[i] + "/" + (i + 1), i + 1, chatCount(i + 1), CHAT_ICON[i], CHAT_CAPACITY[i], 0);
        }
        return r;
    }

    private static Frames.Frame user(int h0, Account a, String info) {
        return Frames.out(h0, 12).s(a.id).s(a.name).b(a.avatar << 3 | a.gender).s(info);
    }

    void chat(Session s, Frames.Frame f) {
        Account me = s.acc;
        if (me == null) {
            return;
        }
        if (f.h1 == 10) {
            leaveChat(s);
            int room = Math.max(1, Math.min(CHAT_NAMES.length, f.at(0)));
            s.send(Frames.out(80, 10).b(room));
            for (Session o : srv.online()) {
                if (o.chatRoom == room) {
                    s.send(user(80, o.acc, o.acc.sign));
                    o.send(user(80, me, me.sign));
                }
            }
            s.chatRoom = room;
            s.send(Frames.out(80, 30).b(CHAT_ICON[room - 1]).s("系统").s("欢迎来到" + CHAT_NAMES[room - 1] + "!").b(1));
        } else if (f.h1 == 0) {
            leaveChat(s);
        } else if (f.h1 == 30 && s.chatRoom > 0 && f.count() >= 2) {
            int colour = Math.max(0, Math.min(6, f.at(1)));
            for (Session o : srv.online()) {
                if (o.chatRoom == s.chatRoom) {
                    o.send(Frames.out(80, 30).b(me.avatar).s(me.name).s(f.str(0)).b(colour));
                }
            }
        }
    }

    void leaveChat(Session s) {
        if (s.chatRoom > 0 && s.acc != null) {
            for (Session o : srv.online()) {
                if (o != s && o.chatRoom == s.chatRoom) {
                    o.send(Frames.out(80, 12).s(s.acc.id));
                }
            }
        }
        s.chatRoom = -1;
    }
}
