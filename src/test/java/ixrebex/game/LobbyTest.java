package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.comm.Packet;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.control.Widget;
import ixrebex.util.GameUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 7: the lobby shows the login reply in its header, the stand-in's categories and rooms from
 * [0,21] behind the tabs, merges the [0,24] refresh (a full room marked), opens the local tabs'
 * entries and asks before it exits.
 */
public class LobbyTest {
    @Test
    public void headerRoomsRefreshLocalEntriesAndExitQuestion() throws Exception {
        Emulator.start();
        Emulator.server.register("lobbyA", "pw");
        Emulator.login("lobbyA", "pw");
        MainMenuScreen lobby = (MainMenuScreen) Emulator.screen();
        assertEquals("lobbyA", MIDMain.playerData.nickname);
        // A new account's login reply gives 1000 coins.
        assertEquals("coins from the login reply", 1000, coinDisplay(lobby).getInt(0));
        OptionList items = (OptionList) Emulator.get(lobby, "itemList");
        Emulator.paint(); // the tab's list is built when it is drawn
        final OptionList detail = (OptionList) Emulator.get(lobby, "detailText");
        assertEquals("it opens on my home", "我的资料\n我的好友\n我的公会\n游戏设置\n", Emulator.get(items, "text"));

        turn(Emulator.RIGHT);
        // Only the low byte of currentMode is the game: 101.
        assertEquals("right wraps to the first game", 101, TableScreen.currentMode & 0xff);
        assertEquals(3, TableScreen.slotCount);
        assertEquals("斗地主[共0人]\n新手房\n人数:0人", Emulator.get(detail, "text"));

        Peer peer = new Peer("lobbyB");
        peer.await(0, 21);
        // lobbyB enters room 2; after the refresh 高手房 must show that 1 player.
        peer.send(101, 10, new byte[] {2});
        peer.await(101, 10);
        // Room 1 has 12 tables; one player per table, with two bots each, fills them all.
        for (int t = 0; t < 12; t++) { // 新手房 filled: a player and two bots at each of its tables
            Peer player = new Peer("lobbyFull" + t);
            player.send(101, 10, new byte[] {1});
            player.await(101, 10);
            player.send(101, 11, new byte[] {(byte) t});
            player.await(101, 11);
        }
        // This keeps the old packet, so that its replacement shows by identity.
        final Packet before = MainMenuScreen.menuData;
        // A start time of 1 puts the refresh timer far past its interval, so no real wait is
        // needed.
        Emulator.set(GameUtil.class, "timerStart", Long.valueOf(1)); // 15 s have passed
        Emulator.waitFor("the [0,24] refresh merged", new Callable<Boolean>() {
            public Boolean call() {
                return MainMenuScreen.menuData != before;
            }
        });
        Emulator.action(Emulator.DOWN);
        assertEquals("斗地主[共0人]\n高手房\n人数:1人", Emulator.get(detail, "text"));
        Emulator.paint();
        // Mark 1 is on the first room, 新手房, which is full; 高手房 has none.
        assertArrayEquals("the full room's mark", new int[] {1, 0}, (int[]) Emulator.get(items, "itemImageIndices"));

        turn(Emulator.LEFT);
        turn(Emulator.LEFT);
        turn(Emulator.LEFT);
        assertEquals("客服MM\n基本操作\n功能介绍\n聊天交友\n公会生活\n", Emulator.get(items, "text"));
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        InfoScreen help = (InfoScreen) Emulator.screen();
        Emulator.paint();
        assertEquals("基本操作", ((MultiStateControl) Emulator.get(help, "titleBar")).getItem(0));
        Emulator.key(-7);
        assertTrue(Emulator.screen() == lobby);

        Emulator.key(-7);
        assertEquals("提示\n是否退出游戏？", Emulator.get(lobby.confirmDialog, "text"));
        // Mode 2 is the question with two answers.
        assertEquals(2, lobby.confirmDialog.getMode());
        Emulator.key(-7);
        assertEquals("cancel closes the question", -1, lobby.indexOf(lobby.confirmDialog));
        // Cancelling leaves the message bar at index 5.
        assertEquals(5, Emulator.invoke(lobby.messageBar, "getIndex", false));
        Emulator.paint();
    }

    /**
     * Turns the tab strip with left or right and waits for the slide to land, then draws the tab's
     * list. Key and paint go in on the display's event thread, in order with its own paints, as on
     * a device.
     */
    static void turn(final int action) throws Exception {
        final MainMenuScreen lobby = (MainMenuScreen) Emulator.screen();
        // The key is sent on the display's event thread, so it lands in order with that thread's
        // paints.
        Emulator.serially(new Callable<Object>() {
            public Object call() throws Exception {
                Emulator.action(action);
                return null;
            }
        });
        Emulator.waitFor("the tab slide", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((Boolean) Emulator.get(lobby, "sliding")).booleanValue();
            }
        });
        Emulator.paint();
    }

    private static MultiStateControl coinDisplay(MainMenuScreen lobby) throws Exception {
        for (Widget[] layer : (Widget[][]) Emulator.get(lobby, "widgets")) {
            for (int i = 0; layer != null && i < layer.length; i++) {
                // The coin display is found as the first MultiStateControl with exactly two items.
                // A second such control placed earlier would be returned instead.
                if (layer[i] instanceof MultiStateControl && ((MultiStateControl) layer[i]).getItems().length == 2) {
                    return (MultiStateControl) layer[i];
                }
            }
        }
        throw new AssertionError("no coin display");
    }
}
