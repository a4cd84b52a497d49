package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ixrebex.Emulator;
import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;
import ixrebex.control.MessageBar;
import ixrebex.control.OptionList;

import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Job 11, messages: a friend request opened by a tap on the message bar and added back, a
 * friend's message opened with * in the reply dialog and answered with soft key 9 through the
 * "send message" form, a stranger's message; the message tabs list each kind, and the open stranger
 * list takes in a new one. Network 连接3 (the socket, so the stand-in's relay arrives at once), kept
 * in memory here.
 */
public class MessagesTest {
    @Test
    public void requestMessagesReplyAndTabs() throws Exception {
        Emulator.start();
        // Mode 3 is the socket, so each relayed frame reaches the client without polling, and the
        // waits below need no server round trip.
        Connection.mode = 3;
        String me = Emulator.server.register("msA", "pw");
        Peer friend = new Peer("msF");
        // The friend's login answer carries its id as the first part; it is kept to check the
        // addressee of the reply later.
        String friendId = new String(friend.await(0, 20).get(0), "UTF-8");
        // The request goes out before this player logs in, so it has to be handed over once the
        // session starts.
        friend.send(0, 35, me.getBytes("UTF-8"));
        Emulator.login("msA", "pw");
        BaseScreen lobby = Emulator.screen();
        arrived();
        // The tap lands halfway up the message bar at the bottom edge; with a bar 20 high, that is
        // 10 pixels above the bottom.
        Emulator.tap(120, lobby.getScreenHeight() - MessageBar.barHeight / 2);
        assertEquals("\n<msF> 加你为好友", Emulator.get(lobby.confirmDialog, "text"));
        Emulator.key(-6); // soft key 10: add back
        assertEquals("\n好友添加成功", FriendsTest.message(lobby));
        Emulator.key(-7);

        // The parts are a leading 0 byte, the addressee's id and the text.
        friend.send(0, 30, new byte[] {0}, me.getBytes("UTF-8"), "hello".getBytes("UTF-8"));
        arrived();
        Emulator.key(Canvas.KEY_STAR);
        assertEquals("\nhello", Emulator.get(lobby.confirmDialog, "text"));
        assertEquals(9, lobby.messageBar.getLeftSelection());
        Emulator.key(-6);
        Form reply = Emulator.form();
        ((TextField) reply.get(0)).setString("hi");
        Emulator.command(reply, "发送");
        // The friend receives the sender's id and the text, while the client's own frame names the
        // friend as its second part, which the server's copy shows.
        List<byte[]> got = friend.await(0, 30);
        assertEquals("from msA", me, new String(got.get(0), "UTF-8"));
        assertEquals("hi", new String(got.get(1), "UTF-8"));
        assertEquals("to msF", friendId, new String(Emulator.server.lastReceived(0, 30)[1], "UTF-8"));

        new Peer("msS").send(0, 30, new byte[] {0}, me.getBytes("UTF-8"), "yo".getBytes("UTF-8"));
        arrived();
        // # opens the chat screen with the message tabs, while * only opened the latest message.
        Emulator.key(Canvas.KEY_POUND);
        FriendChat chat = (FriendChat) Emulator.screen();
        Emulator.action(Emulator.RIGHT);
        OptionList tabs = (OptionList) Emulator.get(chat, "messageList");
        assertArrayEquals(new String[] {"系统消息", "陌生人消息", "msF"}, tabs.getItems());
        // The popup items expected for each tab, in the tab order asserted above.
        String[][] lists = {{"<msF> 加你为好友"}, {"yo"}, {"hello"}};
        for (int i = 0; i < 3; i++) {
            // A paint before the keys, as a device draws between key presses.
            Emulator.paint();
            if (i > 0) {
                Emulator.action(Emulator.DOWN);
            }
            Emulator.action(Emulator.FIRE);
            final OptionList popup = (OptionList) Emulator.get(chat, "popupList");
            assertArrayEquals(lists[i], popup.getItems());
            if (i == 1) { // a stranger's message that comes while the list is open is added to it
                new Peer("msT").send(0, 30, new byte[] {0}, me.getBytes("UTF-8"), "yo2".getBytes("UTF-8"));
                // The new message is relayed on another thread, so the rebuilt list is waited for,
                // not read at once.
                Emulator.waitFor("the open list rebuilt", new Callable<Boolean>() {
                    public Boolean call() {
                        return popup.getItems().length == 2;
                    }
                });
                assertArrayEquals(new String[] {"yo", "yo2"}, popup.getItems());
            }
            Emulator.key(-7);
        }
    }

    /** Waits until a message waits for * (the bar's tip says so). */
    static void arrived() throws Exception {
        Emulator.waitFor("a message waiting", new Callable<Boolean>() {
            public Boolean call() {
                return FriendChat.messageLogs[0].length() > 0;
            }
        });
    }
}
