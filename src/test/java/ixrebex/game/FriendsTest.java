package ixrebex.game;

import static org.junit.Assert.assertEquals;

import ixrebex.Emulator;
import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;
import ixrebex.control.OptionList;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11, friends (FriendChat): add one from a received request and one found by name, a second
 * add refused; the list with its online marks, refreshed; remove one, then the last with a message
 * unread, which * then skips for a later one; a friend added to the empty list read back from RMS
 * at the next login. Network 连接1 (the gateway), kept in memory here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    /**
     * These are static because the tests run in name order and share one login. The online peer is
     * kept so that c_ can message frA.
     */
    static Peer online; // stays logged in
    /**
     * This is read from frOff's login reply; c_ checks that the removal carries this id.
     */
    static String offlineId;

    @Test
    public void a_addFromARequestAndFromTheSearchButNotTwice() throws Exception {
        Emulator.start();
        // Mode 1 is the gateway network named in the class comment.
        Connection.mode = 1;
        String me = Emulator.server.register("frA", "pw");
        online = new Peer("frOn");
        Peer offline = new Peer("frOff");
        // The first field of the peer's [0,20] reply is its id.
        offlineId = new String(offline.await(0, 20).get(0), "UTF-8");
        // This is sent before frA logs in, so the request must be held until that login.
        offline.send(0, 35, me.getBytes("UTF-8")); // a friend request, kept for frA's login
        Emulator.login("frA", "pw");
        BaseScreen lobby = Emulator.screen();
        // * shows the request only once it is logged, so the key waits for it.
        Emulator.waitFor("the request to come", new Callable<Boolean>() {
            public Boolean call() {
                return FriendChat.messageLogs[0].length() > 0;
            }
        });
        Emulator.key(Canvas.KEY_STAR);
        assertEquals("\n<frOff> 加你为好友", Emulator.get(lobby.confirmDialog, "text"));
        // -6 accepts and adds back; -7 closes the popup.
        Emulator.key(-6); // soft key 10: add back
        assertEquals("\n好友添加成功", message(lobby));
        Emulator.key(-7);

        Emulator.key(Canvas.KEY_POUND);
        FriendChat chat = (FriendChat) Emulator.screen();
        // With friends listed, 查找好友 is entry 2 of the menu. With none it is entry 0 (see d_).
        BaseScreen profile = find(chat, 2, "frOn");
        // The search's [0,34] carries the name as its second field.
        assertEquals("frOn", new String(Emulator.server.lastReceived(0, 34)[1], "UTF-8"));
        assertEquals(10, profile.messageBar.getLeftSelection());
        Emulator.key(-6);
        assertEquals("\n好友添加成功", message(profile));
        Emulator.key(-7);
        // This count shows that the refused second add never reaches the server.
        int sent = Emulator.server.countReceived(0, 35);
        Emulator.key(-6);
        assertEquals("提示\n该好友已存在，请勿重复添加!", message(profile));
        assertEquals("no second [0,35]", sent, Emulator.server.countReceived(0, 35));
        Emulator.key(-7);
        Emulator.key(-7); // back to the friends
        Emulator.key(-7); // and to the lobby
    }

    @Test
    public void b_listMarksWhoIsOnlineAndRefreshes() throws Exception {
        // frOff's session ends, so the refresh must mark it offline.
        Emulator.server.expireSession("frOff");
        FriendChat chat = open();
        pick(chat, 4); // 刷新列表
        assertEquals("\n刷新好友成功", message(chat));
        Emulator.key(-7);
        final OptionList list = (OptionList) Emulator.get(chat, "friendList");
        // The icon strip holds square frames and the grey one is the last. A 160×16 strip gives 10
        // frames, so grey is index 9.
        final int grey = MIDMain.iconImage.getWidth() / MIDMain.iconImage.getHeight() - 1;
        Emulator.waitFor("frOn first with its avatar, frOff grey", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Arrays.equals(new String[] {"frOn", "frOff"}, list.getItems())
                        && Arrays.equals(new int[] {0, grey}, (int[]) Emulator.get(list, "itemImageIndices"));
            }
        });
    }

    @Test
    public void c_removeAFriend() throws Exception {
        FriendChat chat = (FriendChat) Emulator.screen();
        final OptionList list = (OptionList) Emulator.get(chat, "friendList");
        // DOWN moves from frOn, listed first, to frOff.
        Emulator.action(Emulator.DOWN);
        assertEquals("frOff", list.getSelectedItem());
        pick(chat, 3); // 删除好友
        assertEquals("\n好友删除成功", message(chat));
        // The removal carries the friend's id, not its name.
        assertEquals(offlineId, new String(Emulator.server.lastReceived(0, 36)[0], "UTF-8"));
        Emulator.key(-7);
        Emulator.waitFor("the list without frOff", new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals(new String[] {"frOn"}, list.getItems());
            }
        });
        byte[] me = MIDMain.playerData.userId.getBytes("UTF-8");
        // A kind 0 [0,30] addressed to frA's id, from frOn, which is still a friend here.
        online.send(0, 30, new byte[] {0}, me, "hello".getBytes("UTF-8"));
        MessagesTest.arrived();
        // With frOff gone, entry 3 removes frOn while its message is still unread.
        pick(chat, 3); // the last one, its message unread
        assertEquals("\n好友删除成功", message(chat));
        Emulator.key(-7);
        Emulator.waitFor("an empty list", new Callable<Boolean>() {
            public Boolean call() {
                // An emptied list reads back as null items, not an empty array.
                return list.getItems() == null;
            }
        });
        // frOn is no longer a friend, so this message must count among the strangers'.
        online.send(0, 30, new byte[] {0}, me, "yo".getBytes("UTF-8")); // now a stranger's
        Emulator.waitFor("the stranger's message", new Callable<Boolean>() {
            public Boolean call() {
                return FriendChat.strangerMessages.size() == 1;
            }
        });
        // Only "yo" shows; "hello" went away with the removed friend.
        Emulator.key(Canvas.KEY_STAR); // the removed friend's message is gone with it
        assertEquals("\nyo", Emulator.get(chat.confirmDialog, "text"));
        Emulator.key(-7);
        // With no friends the menu holds two entries, so refresh is entry 1.
        pick(chat, 1); // 刷新列表: the empty list is saved, as at a first login
        assertEquals("no friend offered", Arrays.asList("查找好友", "刷新列表"),
                Arrays.asList(((OptionList) Emulator.get(chat, "listPopup")).getItems()));
        assertEquals("\n刷新好友成功", message(chat));
        Emulator.key(-7);
    }

    /**
     * A friend added to the empty saved list; the next start logs in with the remembered account
     * and the list comes from RMS, not the server.
     */
    @Test
    public void d_listIsReadBackFromRmsAtTheNextLogin() throws Exception {
        FriendChat chat = (FriendChat) Emulator.screen();
        // The list is empty, so 查找好友 is entry 0.
        BaseScreen profile = find(chat, 0, "frOn");
        Emulator.key(-6);
        assertEquals("\n好友添加成功", message(profile));
        final DisplayAccess display = Emulator.restart();
        Emulator.waitFor("the new start's menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emulator.get(Emulator.get(current(display), "menu"), "enabled") == Boolean.TRUE;
            }
        });
        // FIRE on the new start menu's first entry opens the login form.
        display.keyPressed(((Canvas) display.getCurrent()).getKeyCode(Emulator.FIRE));
        Emulator.waitFor("the login form", new Callable<Boolean>() {
            public Boolean call() {
                return display.getCurrent() instanceof Form;
            }
        });
        Emulator.command(display.getCurrent(), "登录");
        waitForScreen(display, "MainMenuScreen");
        byte[][] login = Emulator.server.lastReceived(0, 20);
        // A fourth {1} field would be sent only if this phone lacked frA's saved list.
        assertEquals("name, password, platform and no {1}: this phone keeps frA's list", 3, login.length);
        display.keyPressed(Canvas.KEY_POUND);
        waitForScreen(display, "FriendChat");
        Emulator.waitFor("frOn listed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Arrays.equals(new String[] {"frOn"}, (String[]) Emulator.get(Emulator.get(current(display), "friendList"), "items"));
            }
        });
    }

    static Object current(DisplayAccess display) throws Exception {
        return Emulator.get(display.getCurrent(), "current");
    }

    static void waitForScreen(final DisplayAccess display, final String name) throws Exception {
        Emulator.waitFor(name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // While logging in, the login form is still current, and it has no "current" field
                // to read.
                return display.getCurrent() instanceof Canvas // not the login form still shown
                        && current(display).getClass().getName().endsWith(name);
            }
        });
    }

    /** # from the lobby; the list is built by the screen's ticks. */
    static FriendChat open() throws Exception {
        Emulator.key(Canvas.KEY_POUND);
        final FriendChat chat = (FriendChat) Emulator.screen();
        Emulator.waitFor("the friend list built", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((OptionList) Emulator.get(chat, "friendList")).getItems().length > 0;
            }
        });
        return chat;
    }

    /** Opens the menu of the left soft key and picks an entry, as a player does. */
    static void pick(final BaseScreen screen, int entry) throws Exception {
        Emulator.drawn(screen);
        // A FriendChat ignores keys until the tick after an overlay closes, so the soft key would
        // be lost without this wait.
        if (screen instanceof FriendChat) { // keys are taken again on the tick after an overlay
            Emulator.waitFor("keys taken", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Emulator.get(screen, "inputLocked") == Boolean.FALSE;
                }
            });
        }
        Emulator.key(-6);
        OptionList menu = (OptionList) Emulator.get(screen, "listPopup");
        // Keys sent before this paint would not move the list.
        Emulator.paint(); // a list takes keys once it is laid out
        // The bound of 9 stops a list that never reaches the entry from looping forever.
        for (int i = 0; i < 9 && menu.getSelectedIndex() != entry; i++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
    }

    /** Picks the menu's entry 查找好友, looks the name up and waits for the profile found. */
    static BaseScreen find(FriendChat chat, int entry, String name) throws Exception {
        pick(chat, entry);
        Form find = Emulator.form();
        ((TextField) find.get(0)).setString(name);
        Emulator.command(find, "确定");
        Emulator.waitFor("the profile found", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof InfoScreen;
            }
        });
        return Emulator.screen();
    }

    /** Waits for the message popup and returns its text. */
    static String message(final BaseScreen screen) throws Exception {
        Emulator.waitFor("a message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The popup is shown exactly while it is among the screen's widgets.
                return screen.indexOf((OptionList) Emulator.get(screen, "messagePopup")) != -1;
            }
        });
        return (String) Emulator.get(Emulator.get(screen, "messagePopup"), "text");
    }
}
