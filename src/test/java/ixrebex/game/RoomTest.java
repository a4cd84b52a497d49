package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14-16's room (GameRoom, here on a link table): the seat panels, team and practice choice,
 * emotes, the menu (players' info, settings, practice exit, forced quit), the ready countdown,
 * items from the item bar on a chosen target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    /**
     * These are shared by the tests. The name order set on the class runs a_ before b_, and b_
     * plays in the room a_ joined.
     */
    private static LinkGameScreen game;
    private static int me;
    private static int bot;

    @Test
    public void a_beforeTheRoundTheMenuEmotesPracticeAndSettings() throws Exception {
        // Mode 106's room, a link table.
        game = (LinkGameScreen) RoomPlay.join("roomer", 106);
        me = MIDMain.playerData.seat;
        bot = RoomPlay.opponent(game);
        assertTrue("the bot's panel shows its avatar", bot != -1);
        // Before the round, DOWN picks team 1.
        Emulator.action(Emulator.DOWN);
        assertEquals("team 1 chosen", 1, game.seats[me].getInt(1));
        Emulator.action(Emulator.UP);
        // An emote from the chat soft key.
        RoomPlay.rightSoftKey();
        // The list only takes keys once its first paint has laid it out.
        listShown();
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the emote sent", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(0, 30) == 1;
            }
        });
        assertArrayEquals(new byte[] {0, 0}, Emulator.server.lastReceived(0, 30)[2]);
        // Menu, players' info: a page per seat, then back.
        RoomPlay.leftSoftKey();
        Emulator.action(Emulator.FIRE);
        // 902 is the players' info page.
        assertEquals(902, Emulator.get(Emulator.screen(), "pageType"));
        RoomPlay.rightSoftKey();
        assertTrue(Emulator.screen() == game);
        // Practice (the fourth option, above the first), left again from the menu.
        Emulator.action(Emulator.UP);
        Emulator.action(Emulator.FIRE);
        // State 2 is practice and state 0 is before the round.
        assertEquals(2, RoomPlay.state(game));
        Emulator.waitFor("the practice board dealt", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.get(game, "board") != null;
            }
        });
        // In practice, menu entry 4 leaves practice; entry 3 is settings.
        menu(4);
        assertEquals(0, RoomPlay.state(game));
        // Settings from the menu: items are used by hand.
        menu(3);
        assertTrue(Emulator.screen() instanceof SettingsScreen);
        // DOWN to the item row, LEFT to by hand, FIRE to save, in the same way as the settings
        // page reached from the lobby.
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.LEFT);
        Emulator.action(Emulator.FIRE);
        assertTrue(Emulator.screen() == game);
        assertFalse(GameRoom.autoUseItems);
    }

    @Test
    public void b_theCountdownThenAnItemFromTheBarOnTheTargetThenForcedQuit() throws Exception {
        // The bot gets ready 12 s after the join, and a poll brings it up to 8 s later: the countdown
        // runs out (it stays at 0 until the next one) and readies the player.
        Emulator.waitFor("the countdown run out", 45000, new Callable<Boolean>() {
            public Boolean call() {
                return game.countdown == 0;
            }
        });
        RoomPlay.waitState(game, 3);
        // The [106,22] message with {0} is the player's ready.
        assertArrayEquals(new byte[] {0}, Emulator.server.lastReceived(106, 22)[0]);
        // This links an item pair when one is open, else a plain pair, else any pair, and repeats
        // until an item pair has been linked.
        while (!RoomPlay.linkPair(game, 18, 19)) { // an item pair: 3 lock or 4 more tiles, for an opponent
            if (!RoomPlay.linkPair(game, 1, 15)) {
                RoomPlay.linkPair(game, 1, 19);
            }
        }
        Emulator.waitFor("the item in the bar", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.get(game.menu, "itemImageIndices") != null;
            }
        });
        // autoUseItems was turned off in a_, so the item waits in the bar.
        assertEquals("used by hand: nothing sent yet", 0, Emulator.server.countReceived(106, 26));
        RoomPlay.rightSoftKey();
        assertTrue(game.menu.isActive());
        // Values 1 and 2 are self items; opponent items start at 3.
        while (game.menu.getSelectedValue() < 3) { // past a self item (1, 2) won on the way
            Emulator.action(Emulator.RIGHT);
        }
        int item = game.menu.getSelectedValue();
        // Seat field 3 marks the current target.
        assertEquals("the bot is the target", 1, game.seats[bot].getInt(3));
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the item sent", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(106, 26) == 1;
            }
        });
        // The payload is the target seat followed by the item.
        assertArrayEquals(new byte[] {(byte) bot, (byte) item}, Emulator.server.lastReceived(106, 26)[0]);
        // Forced quit: the warning, then OK leaves for the table list.
        menu(4);
        assertTrue(Emulator.get(Emulator.get(game, "confirmDialog"), "text").toString().contains("扣双倍积分"));
        RoomPlay.leftSoftKey();
        Emulator.waitFor("the table list", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof TableScreen;
            }
        });
        // [106,14] with 9 is the leave.
        assertArrayEquals(new byte[] {9}, Emulator.server.lastReceived(106, 14)[0]);
    }

    /** Waits for the list popup's first paint, which lays out its entries (keys move it from then on). */
    private static void listShown() throws Exception {
        Emulator.waitFor("the list shown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object list = Emulator.get(game, "listPopup");
                // Entries are laid out once itemTotal matches the number of items.
                return ((Integer) Emulator.get(list, "itemTotal")) == ((String[]) Emulator.get(list, "items")).length;
            }
        });
    }

    /** Opens the room menu and picks entry i. */
    private static void menu(int i) throws Exception {
        RoomPlay.leftSoftKey();
        listShown();
        for (int k = 0; k < i; k++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
    }
}
