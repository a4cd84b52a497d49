package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;

import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 11, horn: the big horn from the table list's menu and the small one from the card game's
 * menu send [0,30] with their kind, and the stand-in broadcasts them to every logged-in account.
 * On the way, # opens the friends from the table list and back returns there.
 */
public class HornTest {
    @Test
    public void bigHornFromTheTablesSmallHornFromTheGame() throws Exception {
        Emulator.start();
        // Mode 3 selects a different network than the gateway used by FriendsTest.
        Connection.mode = 3;
        Emulator.server.register("hnA", "pw");
        Peer listener = new Peer("hnL");
        // The listener's login reply is awaited first, so it is online when the horns are
        // broadcast.
        listener.await(0, 20);
        Emulator.login("hnA", "pw");
        RoomPlay.idle();
        // RIGHT leaves the home tab for the first game's tab.
        Emulator.action(Emulator.RIGHT); // the first game's tab
        RoomPlay.idle();
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the table list", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof TableScreen;
            }
        });
        BaseScreen tables = Emulator.screen();
        RoomPlay.idle();
        Emulator.key(Canvas.KEY_POUND);
        assertTrue(Emulator.screen() instanceof FriendChat);
        Emulator.key(-7);
        // Back from the friends returns the same table screen object.
        assertTrue(Emulator.screen() == tables);

        FriendsTest.pick(tables, 3); // 发送喇叭
        // The big horn is kind 1 and arrives with sender field "-1". The small one is kind 2 with
        // "-2".
        horn("大喇叭(50)", 1, listener, "-1");

        Emulator.action(Emulator.FIRE); // sit down
        Emulator.waitFor("the card table", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof CardGameScreen;
            }
        });
        final BaseScreen game = Emulator.screen();
        Emulator.waitFor("the cards dealt", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The game menu is opened only once the deal is in and no message is being
                // handled.
                return (Integer) Emulator.get(game, "roomState") > 10 && Emulator.get(game, "handlingMessage") == Boolean.FALSE;
            }
        });
        // In the card game's menu, 发送喇叭 is entry 1. In the table list's menu it is entry 3.
        FriendsTest.pick(game, 1); // 发送喇叭
        horn("小喇叭(5)", 2, listener, "-2");
    }

    /** Sends a horn with the form's command; the other account gets it from the stand-in. */
    static void horn(String command, int kind, Peer listener, String from) throws Exception {
        Form form = Emulator.form();
        assertEquals("发送喇叭", form.getTitle());
        ((TextField) form.get(0)).setString("news " + kind);
        Emulator.command(form, command);
        List<byte[]> got = listener.await(0, 30);
        // The first byte of the sent [0,30] is the horn's kind.
        assertEquals(kind, Emulator.server.lastReceived(0, 30)[0][0]);
        assertEquals(from, new String(got.get(0), "UTF-8"));
        // The broadcast text is prefixed with the sender's nickname.
        assertEquals("hnA说:news " + kind, new String(got.get(1), "UTF-8"));
    }
}
