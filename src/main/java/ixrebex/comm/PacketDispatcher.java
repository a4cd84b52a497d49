/*
 * Routes each decoded packet to the screen or static handler that owns it, whether the packet was
 * read from the server by the connection's read loop or built locally by the connection for
 * timeout and failure notices. The first header byte picks a family: 0 for session, login, account
 * and friend messages, 80 for a few shared updates, and any other value for the current table
 * mode. Within a family, the second byte picks the case. Every header-0 case, default included,
 * returns, so those packets never reach the later switches. Header-80 packets whose second byte is
 * not 30, 12 or 10 fall through to the table-mode switch. Many table branches read the screen on
 * display and fall back to the previous screen when it is not the expected type, so updates still
 * reach a table or room hidden behind another screen.
 */
package ixrebex.comm;

import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.game.CardGameScreen;
import ixrebex.game.FriendChat;
import ixrebex.game.GameRoom;
import ixrebex.game.InfoScreen;
import ixrebex.game.LoginScreen2;
import ixrebex.game.MIDMain;
import ixrebex.game.MainMenuScreen;
import ixrebex.game.MainScreen;
import ixrebex.game.TableScreen;
import ixrebex.util.GameUtil;

/** Static helper for routing parsed socket packets into UI events/state updates.
 *  Parses a decoded {@link Packet} produced by the connection layer into the
 *  corresponding UI or game-state callbacks.
 */
public final class PacketDispatcher {

    /**
     * When called from the connection's read loop, any exception thrown here is caught and
     * printed. For packets built locally by the connection, the exception propagates to the code
     * that reported the timeout or failure.
     */
    public static void dispatch(Packet pack) {
        // The current screen is read once here. The table branches may later replace this local
        // with the previous screen.
        BaseScreen screen = MainCanvas.getInstance().getCurrent();
        // Packets [0, n] with n > 127 have their first part saved as a record.
        if (pack.getHeader()[0] == 0 && (pack.getHeader()[1] & 255) > 127) {
            // The & 255 turns the signed byte into 0..255, so a header of [0, -93] is stored under
            // the key "0_163". Packet.get(0) throws when the packet has no parts, so such a packet
            // stops here before any case runs.
            GameUtil.saveRecord("0_" + (pack.getHeader()[1] & 255), pack.get(0));
        }
        if (pack.getHeader()[0] == 0) {
            switch (pack.getHeader()[1] & 255) {
                case 2:
                case 9:
                    // Cases 2 and 9 clear the overlay and input block and reset a table's awaiting
                    // flag before showing the server's text from part 0. This releases whichever
                    // screen was waiting on the reply.
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    screen.inputBlock = 0;
                    if (screen instanceof TableScreen) {
                        ((TableScreen) screen).awaitingReply = false;
                    }
                    BaseScreen.showMessage(screen, "提示", pack.getString(0));
                    if (MIDMain.playerData == null) {
                        screen.messageBar.setSelection(-1, 3);
                    }
                    return;
                case 4:
                    screen.inputBlock = 0;
                    // If another displayable is in front, the canvas is shown again first so the
                    // confirm dialog is visible.
                    if (!(GameUtil.display.getCurrent() instanceof MainCanvas)) {
                        MIDMain.setDisplay(MainCanvas.getInstance());
                    }
                    BaseScreen.showConfirmDialog(screen, "提示", "该帐号在其他地方登录", -1);
                    screen.messageBar.setSelection(-1, 5);
                    MIDMain.network.stop();
                    return;
                case 3:
                case 8:
                    screen.inputBlock = 0;
                    if (!(GameUtil.display.getCurrent() instanceof MainCanvas)) {
                        MIDMain.setDisplay(MainCanvas.getInstance());
                    }
                    // Type 8 is the header that Connection.dispatchLocal uses for its timeout and
                    // cannot-connect notices, so that text comes from part 0. Type 3 shows a fixed
                    // session-timeout text instead.
                    String message = "会话超时,请重新登录";
                    if ((pack.getHeader()[1] & 255) == 8) {
                        message = pack.getString(0);
                    }
                    BaseScreen.showConfirmDialog(screen, "提示", message, -1);
                    screen.messageBar.setSelection(-1, 5);
                    MIDMain.network.stop();
                    return;
                // Headers 10, 14 and 20 are also the types that Connection.send sends alone
                // instead of merging them into the queue. All of these cases reach the login
                // screen only while it is displayed; otherwise the packet is dropped.
                case 14:
                    if (screen instanceof LoginScreen2) {
                        ((LoginScreen2) screen).handleReply(pack);
                    }
                    return;
                case 10:
                case 20:
                case 21:
                    if (screen instanceof LoginScreen2) {
                        ((LoginScreen2) screen).handleReply(pack);
                    }
                    return;
                case 15:
                    // Modify information returned.
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    screen.inputBlock = 0;
                    if (screen instanceof InfoScreen) {
                        ((InfoScreen) screen).applyPendingEdit();
                    }
                    BaseScreen.showMessage(screen, "", "修改成功");
                    return;
                case 30:
                    // Parts 0 and 1 are both read, so a chat packet with fewer than two parts
                    // throws from Packet.get.
                    FriendChat.onIncomingMessage(pack.getString(0), pack.getString(1));
                    return;
                case 25:
                    if (screen instanceof MainMenuScreen) {
                        screen.removeControl(screen.overlay);
                        screen.inputBlock = 0;
                        // The main screen is built from this packet only while the main menu is
                        // showing; otherwise the packet is ignored.
                        MainScreen mainScreen = new MainScreen(pack);
                        MIDMain.showScreenWithMode(mainScreen, 1);
                    }
                    return;
                case 24:
                    MainMenuScreen.mergeMenuData(pack);
                    return;
                case 26:
                    if (screen instanceof MainScreen) {
                        ((MainScreen) screen).applyServerUpdate(pack);
                    }
                    return;
                case 40:
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    screen.inputBlock = 0;
                    if (screen instanceof InfoScreen) {
                        ((InfoScreen) screen).showReply(pack.getString(0));
                    }
                    return;
                case 33: // Refresh friend list
                    // Packet.fieldCount returns -1 when there are no parts, so this branch handles
                    // a partless packet: it saves the friends and, on the friend screen, confirms
                    // the refresh. A packet with parts instead updates one friend from part 0.
                    if (pack.fieldCount() < 1) {
                        FriendChat.operationPending = true;

                        FriendChat.saveFriends();
                        if (screen instanceof FriendChat) {
                            screen.inputBlock = 0;
                            screen.removeControl(screen.overlay);
                            screen.overlay = null;
                            BaseScreen.showMessage(screen, "", "刷新好友成功");
                            FriendChat.handleFriendPacket(pack);
                        }
                        return;
                    }
                    FriendChat.updateFriendFromPacket(pack, 0);
                    return;
                case 35: // Add friend
                    FriendChat.operationPending = true;
                    // The friend screen is refreshed only if it is displayed; the flag set below
                    // covers the other case for whatever reads it.
                    FriendChat.addFriendFromPacket(pack, 0);
                    screen.inputBlock = 0;
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    BaseScreen.showMessage(screen, "", "好友添加成功");
                    FriendChat.refreshFlag= true;
                    if (screen instanceof FriendChat) {
                        FriendChat.handleFriendPacket(pack);
                    }
                    return;
                case 36: // Remove friend
                    FriendChat.operationPending = true;
                    FriendChat.removeFriend(pack.getString(0), 0);
                    screen.inputBlock = 0;
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    BaseScreen.showMessage(screen, "", "好友删除成功");
                    FriendChat.refreshFlag= true;
                    if (screen instanceof FriendChat) {
                        FriendChat.handleFriendPacket(pack);
                    }
                    return;
                case 37: // Friend list
                    if (pack.fieldCount() < 1) {
                        return;
                    }
                    // Each part becomes one id; for example, a 3-part packet yields a 3-element
                    // array that replaces FriendChat.friendIds whole.
                    String[] ids = new String[pack.fieldCount()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = pack.getString(i);
                    }
                    FriendChat.friendIds=ids;
                    return;
                case 34:
                case 39:
                    // Show player info.
                    screen.removeControl(screen.overlay);
                    screen.overlay = null;
                    screen.inputBlock = 0;
                    if (screen instanceof FriendChat) {
                        // This reads parts 0 to 3, using the first byte of part 1 for the avatar,
                        // so the packet needs at least four parts. Opened from the friend screen,
                        // the info screen receives that screen and mode 2; otherwise it is shown
                        // with null in that argument.
                        MIDMain.showScreenWithMode(new InfoScreen(901, GameUtil.createAvatarImage(pack.get(1)[0], 7851263), pack.getString(2), pack.getString(0), pack.getString(3), screen), 2);
                        return;
                    }
                    MIDMain.showScreen(new InfoScreen(901, GameUtil.createAvatarImage(pack.get(1)[0], 7851263), pack.getString(2), pack.getString(0), pack.getString(3), null));
                    return;
                default:
                    return;
            }

        }
        // Packets whose first byte is 80 ('P').
        if ((pack.getHeader()[0] & 255) == 80) {
            switch (pack.getHeader()[1] & 0xff) {
                case 30:
                    MainScreen.handleServerPacket(pack);
                    return;
                case 12:
                    TableScreen.applyPocketUpdate(pack);
                    return;
                case 10:
                    if (screen instanceof LoginScreen2) {
                        ((LoginScreen2) screen).handleReply(pack);
                    }
                    return;
            }
        }
        // Packets for the current table mode, routed by the second byte.
        switch (pack.getHeader()[1] & 255) {
            case 10:
                // Each numbered case drops packets for any table mode other than the current one.
                // For example, with currentMode 101, [101, 11] passes and [102, 11] is dropped.
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                if (screen instanceof LoginScreen2) {
                    ((LoginScreen2) screen).handleReply(pack);
                }
                return;
            case 11:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                if (!(screen instanceof TableScreen)) {
                    // If a table is covered by another screen, the previous screen is tried, so
                    // the table still receives the message.
                    screen = MainCanvas.getInstance().getPrevious();
                }
                if (screen instanceof TableScreen) {
                    ((TableScreen) screen).onMessage(pack);
                }
                return;
            case 12:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                // The pocket update is applied before any screen check, so the state changes even
                // when no table or room is displayed. A visible or previous table only repaints,
                // and a room handles the packet only when no table is involved.
                TableScreen.applyPocketUpdate(pack);
                if (screen instanceof TableScreen || MainCanvas.getInstance().getPrevious() instanceof TableScreen) {
                    if (!(screen instanceof TableScreen)) {
                        screen = MainCanvas.getInstance().getPrevious();
                    }
                    if (screen instanceof TableScreen) {
                        ((TableScreen) screen).requestRepaint();
                        return;
                    }
                }
                if (screen instanceof GameRoom) {
                    ((GameRoom) screen).handlePacket(pack);
                }
                return;
            case 14:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                if (screen instanceof LoginScreen2) {
                    ((LoginScreen2) screen).handleReply(pack);
                }
                return;
            case 16:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                // The slot result is used only on the card-game path below; a table repaints from
                // its own state.
                int[] playSlots = TableScreen.storeSlot(pack);
                if (screen instanceof TableScreen || MainCanvas.getInstance().getPrevious() instanceof TableScreen) {
                    if (!(screen instanceof TableScreen)) {
                        screen = MainCanvas.getInstance().getPrevious();
                    }
                    if (screen instanceof TableScreen) {
                        ((TableScreen) screen).requestRepaint();
                        return;
                    }
                }
                // Modes below 104 (0x68) belong to card games and the rest to game rooms. This
                // matches the default branch's ranges, so 103 goes to a card screen and 105 to a
                // room.
                if ((pack.getHeader()[0] & 255) < 104) {
                    if (!(screen instanceof CardGameScreen)) {
                        screen = MainCanvas.getInstance().getPrevious();
                    }
                    if (screen instanceof CardGameScreen) {
                        CardGameScreen.applySeatTaken((CardGameScreen) screen, playSlots);
                        return;
                    }
                    return;
                }
                if (!(screen instanceof GameRoom)) {
                    screen = MainCanvas.getInstance().getPrevious();
                }
                if (screen instanceof GameRoom) {
                    ((GameRoom) screen).handlePacket(pack);
                    return;
                }
                return;
            case 17:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                // This mirrors case 16, with clearSlot and applySeatLeft in place of storeSlot and
                // applySeatTaken.
                int[] passSlots = TableScreen.clearSlot(pack);
                if (screen instanceof TableScreen || MainCanvas.getInstance().getPrevious() instanceof TableScreen) {
                    if (!(screen instanceof TableScreen)) {
                        screen = MainCanvas.getInstance().getPrevious();
                    }
                    if (screen instanceof TableScreen) {
                        ((TableScreen) screen).requestRepaint();
                        return;
                    }
                }
                if ((pack.getHeader()[0] & 255) < 104) {
                    if (!(screen instanceof CardGameScreen)) {
                        screen = MainCanvas.getInstance().getPrevious();
                    }
                    if (screen instanceof CardGameScreen) {
                        CardGameScreen.applySeatLeft((CardGameScreen) screen, passSlots);
                        return;
                    }
                    return;
                }
                if (!(screen instanceof GameRoom)) {
                    screen = MainCanvas.getInstance().getPrevious();
                }
                if (screen instanceof GameRoom) {
                    ((GameRoom) screen).handlePacket(pack);
                    return;
                }
                return;
            case 18:
                if ((pack.getHeader()[0] & 255) != TableScreen.currentMode) {
                    return;
                }
                TableScreen.updateSlotFlags(pack);
                // Unlike cases 11, 12, 16 and 17, case 18 checks only the displayed screen and
                // never the previous one.
                if (screen instanceof TableScreen) {
                    ((TableScreen) screen).requestRepaint();
                    return;
                }
                if (screen instanceof GameRoom) {
                    ((GameRoom) screen).handlePacket(pack);
                    return;
                }
                return;
            default:
                // Default packets skip the currentMode check. Modes 0x65 to 0x67 (101 to 103) go
                // to a card game and 0x68 to 0x6B (104 to 107) go to a room; all other modes are
                // dropped. For example, [102, 40] reaches CardGameScreen.onPacket if a card screen
                // is displayed or previous.
                int mode = pack.getHeader()[0] & 0xff;
                    if (mode >= 0x65 && mode <= 0x67) {
                        BaseScreen target;
                        if (screen instanceof CardGameScreen) {
                            target = screen;
                        } else if (MainCanvas.getInstance().getPrevious() instanceof CardGameScreen) {
                            target = MainCanvas.getInstance().getPrevious();
                        } else {
                            return;
                        }
                        ((CardGameScreen) target).onPacket(pack);
                       
                        return;
                    }
                    if (mode < 0x68 || mode > 0x6B)
                        return;
                    BaseScreen room;
                    if (screen instanceof GameRoom) {
                        room = screen;
                    } else {
                        if (!(MainCanvas.getInstance().getPrevious() instanceof GameRoom)) {
                            return;
                        }
                        room = MainCanvas.getInstance().getPrevious();
                    }
                    ((GameRoom) room).handlePacket(pack);
                
                return;
        }
    }
}
