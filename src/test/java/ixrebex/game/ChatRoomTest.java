package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.GridSelector;
import ixrebex.control.MainCanvas;
import ixrebex.control.OptionList;
import ixrebex.control.ScrollList;
import ixrebex.util.GameUtil;

import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 10: the chat room list [0,25], entering a room [80,10], a line with a colour and an emoticon
 * out as [80,30] and back to everyone in the room, where it is drawn; the users tab and its menu;
 * leaving returns to the list, which the [0,26] refresh keeps current row by row.
 */
public class ChatRoomTest {
    @Test
    public void chatLineGoesToEveryoneInTheRoomAndIsDrawn() throws Exception {
        Emulator.start();
        Emulator.server.register("chatA", "pw");
        Emulator.login("chatA", "pw");
        Peer peer = new Peer("chatB");
        peer.send(80, 10, new byte[] {1});
        peer.await(80, 10);
        Emulator.paint();
        LobbyTest.turn(Emulator.LEFT); // the interaction centre: its first entry
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the room list", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof MainScreen;
            }
        });
        final MainScreen chat = (MainScreen) Emulator.screen();
        Emulator.paint();
        final OptionList rooms = (OptionList) Emulator.get(chat, "mainList");
        assertArrayEquals(new String[] {"鱼鱼大厅(1/50)", "交友广场(0/50)", "游戏茶馆(0/30)"}, rooms.getItems());

        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the room", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.screen() == chat && !rooms.isEnabled();
            }
        });
        assertEquals("the peer's and ours", 2, Emulator.server.countReceived(80, 10));
        assertArrayEquals(new byte[][] {{1}}, Emulator.server.lastReceived(80, 10));
        assertFalse(drawn(0x0000FF));
        Emulator.key(-6); // speak
        Form form = Emulator.form();
        ((TextField) form.get(0)).setString("hi");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true); // 蓝色
        Emulator.command(form, "加入表情");
        Emulator.waitFor("the emoticon grid", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.displayed() == MainCanvas.getInstance();
            }
        });
        GridSelector faces = (GridSelector) Emulator.get(chat, "emojiPicker");
        assertTrue(faces.isEnabled());
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        form = Emulator.form();
        assertEquals("hi^1", ((TextField) form.get(0)).getString());
        Emulator.command(form, "发送");

        String line = "hi/\u0001"; // emoticon 1
        List<byte[]> relayed;
        do {
            relayed = peer.await(80, 30);
        } while (!line.equals(new String(relayed.get(2), "UTF-8")));
        assertEquals("chatA", new String(relayed.get(1), "UTF-8"));
        assertEquals(2, relayed.get(3)[0]);
        final ScrollList log = MainScreen.chatLog;
        Emulator.waitFor("the line drawn in the log", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emulator.get(log, "itemCount")).intValue() == 2; // the welcome, then it
            }
        });
        assertEquals("chatA", ((String[]) Emulator.get(log, "itemTitle"))[1]);
        assertEquals(line, ((String[]) Emulator.get(log, "itemSubtitle"))[1]);
        assertEquals(0x0000FF, ((int[]) Emulator.get(log, "itemColor"))[1]);
        assertTrue("drawn in blue", drawn(0x0000FF));

        Emulator.action(Emulator.RIGHT); // users
        final OptionList users = (OptionList) Emulator.get(chat, "userList");
        Emulator.set(GameUtil.class, "timerStart", Long.valueOf(1)); // 12 s have passed
        Emulator.waitFor("the users", new Callable<Boolean>() {
            public Boolean call() {
                return users.getItems().length == 2;
            }
        });
        assertArrayEquals(new String[] {"chatA", "chatB"}, users.getItems());
        Emulator.paint();
        Emulator.action(Emulator.DOWN);
        Emulator.key(-6);
        OptionList menu = (OptionList) Emulator.get(chat, "listPopup");
        assertArrayEquals(new String[] {"加为好友", "查看资料"}, menu.getItems());
        Emulator.paint();
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("chatB's profile", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof InfoScreen;
            }
        });
        final InfoScreen profile = (InfoScreen) Emulator.screen();
        assertEquals("add friend", 10, Emulator.invoke(profile.messageBar, "getIndex", true));
        Emulator.key(-6);
        Emulator.waitFor("friend added", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return profile.indexOf((OptionList) Emulator.get(profile, "messagePopup")) != -1;
            }
        });
        assertEquals("10002", new String(Emulator.server.lastReceived(0, 39)[0], "UTF-8"));
        assertEquals("10002", new String(Emulator.server.lastReceived(0, 35)[0], "UTF-8"));

        Emulator.key(-7); // the message
        Emulator.key(-7); // back to the room
        assertTrue(Emulator.screen() == chat);
        Emulator.key(-7); // leave
        assertTrue(rooms.isEnabled());
        Emulator.waitFor("[80,0] leave", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(80, 0) == 1;
            }
        });
        peer.send(80, 10, new byte[] {2});
        peer.await(80, 10);
        Emulator.set(GameUtil.class, "timerStart", Long.valueOf(1));
        Emulator.waitFor("the [0,26] refresh", new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getItems()[1].equals("交友广场(1/50)");
            }
        });
        assertArrayEquals(new String[] {"鱼鱼大厅(0/50)", "交友广场(1/50)", "游戏茶馆(0/30)"}, rooms.getItems());
    }

    private static boolean drawn(int colour) throws Exception {
        for (int p : Emulator.paint()) {
            if ((p & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }
}
