package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ixrebex.Emulator;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Job 12: the table list of a Dou Dizhu room. Another player sits at table 1 and the stand-in's
 * bots fill it; the list shows them ([m,12], [m,16], [m,18]) and does not offer that table, full
 * or playing. The player looks at a seated player's profile, joins table 2 on the seat the
 * stand-in gives, leaves it for the list, which takes keys again, and goes back to the lobby.
 */
public class TableListTest {
    /**
     * The paint lays the menu out; DOWN keys before it would be lost.
     */
    private static void menu(int item) throws Exception {
        Emulator.key(CardPlay.LEFT_SOFT);
        Emulator.paint();
        for (int i = 0; i < item; i++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
    }

    /** The nickname the info box shows for the selected seat. */
    private static String shown(TableScreen list) throws Exception {
        Emulator.paint();
        return ((String) Emulator.get(Emulator.get(list, "infoBox"), "text")).split("\n")[0];
    }

    @Test
    public void browseJoinLeaveAndBackToTheLobby() throws Exception {
        final TableScreen list = CardPlay.list("tl1", 1);
        // right() gives 6 while join is offered and -1 when the key is hidden.
        assertEquals("join offered on an empty table", 6, CardPlay.right(list));
        Peer other = new Peer("tl2");
        // The peer sits at table index 0, shown as table 1.
        other.send(101, 10, new byte[] {1});
        other.send(101, 11, new byte[] {0});
        // A table counts as full once all three seats hold a pocket.
        Emulator.waitFor("table 1 full", () -> TableScreen.getPocket(0, 0) != null && TableScreen.getPocket(0, 1) != null
                && TableScreen.getPocket(0, 2) != null);
        final int joins = Emulator.server.countReceived(101, 11);
        Emulator.key(CardPlay.RIGHT_SOFT);
        // A send that never happens cannot be waited for, so the test sleeps, then checks the
        // count.
        Thread.sleep(300);
        assertEquals("the join key does not join a full table", joins, Emulator.server.countReceived(101, 11));
        assertEquals("and hides", -1, CardPlay.right(list));

        Set<String> seen = new TreeSet<String>();
        // Three steps right visit the three seats; the TreeSet sorts the names so the order they
        // appear in does not matter.
        for (int i = 0; i < 3; i++) {
            Emulator.action(Emulator.RIGHT);
            seen.add(shown(list));
        }
        assertEquals("[tl2, 陪练小白, 陪练阿黄]", seen.toString());
        while (!"tl2".equals(shown(list))) {
            Emulator.action(Emulator.RIGHT);
        }
        menu(2);
        Emulator.waitFor("the profile", () -> Emulator.screen() instanceof InfoScreen);
        // The [0,39] profile request carries the id held in the selected slot of table index 0.
        assertEquals("the other player's id", TableScreen.slotTable[0][(Integer) Emulator.get(list, "selectedSlot")],
                new String(Emulator.server.lastReceived(0, 39)[0], "UTF-8"));
        Emulator.key(CardPlay.RIGHT_SOFT);
        Emulator.waitFor("the list again", () -> Emulator.screen() == list);

        // [101,22] starts table 1's round, which marks it as playing.
        other.send(101, 22);
        Emulator.waitFor("table 1 playing", () -> TableScreen.slotStates[0] == 1);
        Emulator.action(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals("FIRE does not join a playing table", joins, Emulator.server.countReceived(101, 11));

        // DOWN moves to table 2, index 1, where join is offered again.
        Emulator.action(Emulator.DOWN);
        assertEquals(6, CardPlay.right(list));
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the card table", () -> Emulator.screen() instanceof CardGameScreen);
        assertEquals(joins + 1, Emulator.server.countReceived(101, 11));
        CardGameScreen g = (CardGameScreen) Emulator.screen();
        // The join payload carries the table index, 1.
        assertArrayEquals(new byte[] {1}, Emulator.server.lastReceived(101, 11)[0]);
        assertEquals(1, TableScreen.selectedTable);
        assertEquals("the seat the stand-in gave", MIDMain.playerData.userId,
                TableScreen.slotTable[1][(Byte) Emulator.get(g, "mySeat")]);

        // leaving during the round: the forced leave, with its warning
        CardPlay.awaitTurn(g);
        menu(4);
        assertEquals("[! 提示, 强行退出,会扣双倍积分,[确定]退出]", CardPlay.dialog(g));
        Emulator.key(CardPlay.LEFT_SOFT);
        Emulator.waitFor("the table list", () -> Emulator.screen() instanceof TableScreen);
        // [101,14] with 9 is the leave, the same as in the link room.
        assertArrayEquals(new byte[] {9}, Emulator.server.lastReceived(101, 14)[0]);
        // Waiting for the input block to lift keeps the DOWN from being dropped.
        RoomPlay.idle();
        TableScreen again = (TableScreen) Emulator.screen();
        Emulator.action(Emulator.DOWN);
        assertEquals("the list takes keys", 1, again.pageInfo[2]);

        // Entry 5 returns to the lobby and sends [101,0] exactly once.
        menu(5);
        Emulator.waitFor("the lobby", () -> Emulator.screen() instanceof MainMenuScreen);
        Emulator.waitFor("[101,0] sent", () -> Emulator.server.countReceived(101, 0) == 1);
    }
}
