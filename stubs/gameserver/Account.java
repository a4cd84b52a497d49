package gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Stand-in game server (not the real one): a player account, or a bot, kept in memory only. */
final class Account {
    final String id;
    String name;
    String password;
    final boolean bot;
    int avatar;
    int gender; // 0 not told, 1 female, 2 male
    int coins = 1000;
    String region = "未填";
    String sign = "这个人很懒,什么也没写";
    String zodiac = "偶不告诉你";
    final Map<Integer, Integer> score = new HashMap<Integer, Integer>();
    final LinkedHashSet<String> friends = new LinkedHashSet<String>();
    /** Messages that arrived while offline, delivered at the next login. */
    final List<Frames.Frame> mailbox = new ArrayList<Frames.Frame>();
    long onlineMs;
    long loginAt;
    Session session;

    Account(String id, String name, String password, boolean bot) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.bot = bot;
    }

    boolean online() {
        return bot || session != null;
    }

    int score(int mode) {
        Integer v = score.get(mode);
        return v == null ? 0 : v;
    }

    int totalScore() {
        int t = 0;
        for (int v : score.values()) {
            t += v;
        }
        return t;
    }

    void addScore(int mode, int delta) {
        score.put(mode, score(mode) + delta);
        coins = Math.max(0, coins + delta);
    }

    String genderText() {
        return gender == 1 ? "女" : gender == 2 ? "男" : "偶不告诉你";
    }

    /** The profile text of [0,39]/[0,34]: lines 0,1,2,7,8,9 are the ones the owner edits. */
    String profile() {
        return "头像:" + avatar + "\n性别:" + genderText() + "\n密码:******\nID:" + id + "\nJ币:" + coins
                + "\n积分:" + totalScore() + "\n公会:无\n地区:" + region + "\n签名:" + sign + "\n星座:" + zodiac;
    }

    long onlineMinutes() {
        return (onlineMs + (session != null ? System.currentTimeMillis() - loginAt : 0)) / 60000;
    }
}
