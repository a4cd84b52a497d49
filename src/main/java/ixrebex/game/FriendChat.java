/*
 * Keeps a friend list and inbox in static stores and shows them on a two-tab screen: tab 0 lists
 * cached friends, tab 1 lists message groups, and popupList covers the screen with one group's
 * messages. Network handlers call the static methods (addFriendFromPacket, removeFriend,
 * updateFriendFromPacket, onIncomingMessage) to change friendCaches, messageMaps, pendingMessages
 * and strangerMessages, and they set refreshFlag so that the screen's update loop rebuilds its
 * lists. Each stored message also appends a token to messageLogs[0], and openPendingMessage
 * consumes the first token each time to pop one message into a confirm dialog. operationPending
 * holds off list rebuilds while a friend change is outstanding, and refreshing blocks a second
 * refresh request until saveFriends clears it.
 */
package ixrebex.game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.OptionList;
import ixrebex.control.TabBar;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;

/**
 * 好友列表与消息界面。选项卡 0 为好友列表，选项卡 1 为消息分类列表。
 */
public final class FriendChat extends BaseScreen {
    // 顶部选项卡（好友 / 消息）
    private TabBar tabBar;
    // 好友列表
    private OptionList friendList;
    // 消息分类列表
    private OptionList messageList;
    // 全屏的消息内容列表
    private OptionList popupList;

    // 当前选项卡
    private int currentTab = 0;

    // 排在好友列表前面的好友 ID
    public static String[] friendIds = new String[0];
    // 好友列表中各项对应的好友 ID
    private String[] rowIds;
    // 好友列表中各项的图标索引
    private int[] rowIcons;
    // 好友信息表，按好友 ID 索引
    public static Hashtable[] friendCaches = new Hashtable[2];
    // 每位好友的消息记录
    public static Hashtable[] messageMaps = new Hashtable[2];
    // 待读消息的先后记录
    public static StringBuffer[] messageLogs = new StringBuffer[2];
    // 系统消息及加好友请求
    public static Vector pendingMessages = new Vector();
    // 陌生人消息（ID 与内容以字符 1 分隔）
    public static Vector strangerMessages = new Vector();

    // 最大好友数
    public static int maxFriends = 50;
    // 每位好友保留的消息条数上限
    public static int maxMessagesPerFriend = 10;
    // 需要刷新列表
    public static boolean refreshFlag = true;

    // 消息内容列表的模式
    // 0：系统消息
    // 1：陌生人消息
    // 2：好友消息
    private int listMode = 0;
    // 当前查看的好友 ID
    private String selectedId;
    // 有覆盖层时屏蔽输入
    private boolean inputLocked = false;

    /**
     * Set by onSelect when it sends the {0,36} request for the selected friend row; while true,
     * update skips its 40-frame rebuild, initControls skips the first build, and refreshFriendList
     * stops partway. addFriendFromPacket, removeFriend and saveFriends clear it.
     */
    public static boolean operationPending = false;
    /**
     * Set when a {0,33} request goes out; while true, another refresh and the {0,36} command are
     * refused with a notice. Only saveFriends clears it.
     */
    public static boolean refreshing = false;

    /**
     * currentTab must be set before initControls, because initControls ends with
     * switchTab(currentTab), which enables the matching list; applyTabAction then sets the message
     * bar again for the same tab.
     */
    public FriendChat(int tab) {
        this.friendChatEnabled = true;
        this.clearLayer(0);
        currentTab = tab;
        initControls();
        applyTabAction(currentTab);
    }

    /**
     * Resets only slot 0 of friendCaches, messageMaps and messageLogs; slot 1 of each keeps
     * whatever it held.
     */
    public static void resetStores() {
        friendCaches[0] = new Hashtable();
        messageMaps[0] = new Hashtable();
        pendingMessages = new Vector();
        strangerMessages = new Vector();
        messageLogs[0] = new StringBuffer();
    }

    /**
     * Maps a tab, or -1 for the open popup, to a message bar selection. Selection 10 uses the same
     * number as the key on which handleCommand sends an add request for the highlighted pending
     * entry, and 9 the same as the key that opens the profile of selectedId.
     */
    private void applyTabAction(int tab) {
        switch (tab) {
            case 1:
                messageBar.setSelection(2, 3);
                break;

            case 0:
                messageBar.setSelection(0, 3);
                break;

            case -1:
                // In system mode the choice depends on the highlighted line: one starting with '<'
                // gets selection 10, any other line -1. Stranger mode uses 0 and friend mode 9.
                if (listMode == 0) {
                    String temp = popupList.getSelectedItem();
                    if (temp.startsWith("<")) {
                        messageBar.setSelection(10, 3);
                    } else {
                        messageBar.setSelection(-1, 3);
                    }
                } else if (listMode == 1) {
                    messageBar.setSelection(0, 3);
                } else {
                    messageBar.setSelection(9, 3);
                }
                break;
        }

    }

    private void initControls() {
        // If the image fails to load, tabImg stays null, the first tabImg call below throws, and
        // the outer catch prints it, so the controls after that point are not built.
        Image tabImg = null;
        try {
            tabImg = Image.createImage("/tab.png");
        } catch (Exception exception) {
        }
        try {
            // 选项卡
            tabBar = new TabBar(tabImg, tabImg.getWidth(), tabImg.getHeight() / 8);
            tabBar.setBounds(4, 5, getScreenWidth() - 8, getScreenHeight() - MessageBar.barHeight - 8);
            tabBar.setFrameIndices(new int[] {
                    0, 1
            });
            addControl(tabBar);

            tabBar.setColors(0xccaa22, 0x149bf8, 0xf4c7b4);
            tabBar.setBorderColors(0xf9d14d, 0xfae9e2, 0xfae9e2);
            // 好友列表
            friendList = new OptionList(4);
            // The friend list starts just below the tab slot and ends above the message bar, with
            // 12-pixel side margins.
            friendList.setBounds(12, 8 + tabBar.getSlotHeight(), getScreenWidth() - 24,
                    (getScreenHeight() - MessageBar.barHeight - 18) - tabBar.getSlotHeight());
            friendList.setEnabled(false);
            // Icon frames are square, each as wide as the icon image is tall, so the frame count
            // is width divided by height; refreshFriendList relies on this for its default icon.
            friendList.setItemImage(MIDMain.iconImage, MIDMain.iconImage.getHeight(), MIDMain.iconImage.getHeight());
            friendList.setTextShift(6);
            addControl(friendList);
            friendList.setColors(0xffeedd, 0x993300, 0xffdd44);
            friendList.setBorderColors(0xffddbb, 0x993300, 0xeeaa77);
            // 消息分类列表
            messageList = new OptionList(3);
            messageList.setEnabled(false);
            // Same layout as the friend list, but computed from the tab image directly and with a
            // top offset of 16 rather than 8.
            messageList.setBounds(12, (tabImg.getHeight() / 8) + 16, getScreenWidth() - 24,
                    (getScreenHeight() - MessageBar.barHeight - 24) - (tabImg.getHeight() / 8));
            addControl(messageList);
            messageList.setColors(0xffeedd, 0x993300, 0xffdd44);
            messageList.setBorderColors(0xffddbb, 0x993300, 0xeeaa77);
            popupList = new OptionList(3);
            popupList.setEnabled(false);
            // The message popup covers the whole area above the message bar and starts disabled;
            // the input handlers and update treat it as open only while it is enabled.
            popupList.setBounds(0, 0, getScreenWidth(), getScreenHeight() - MessageBar.barHeight);
            addControl(popupList);
            popupList.setColors(0xffeedd, 0x993300, 0xffdd44);

            // The first build is skipped while a friend change is outstanding; later builds come
            // from update through refreshFlag or the 40-frame timer.
            if (operationPending == false) {
                refreshFriendList();
            }
            switchTab(currentTab);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFriendMessage(String name) {
        // drainMessages joins the friend's unread messages and clears their unread state; the
        // dialog is labelled with the friend's id and the bar gets selection 9, as for friend
        // messages in the popup.
        String msg = drainMessages(name, 0);
        if (msg == null) {
            return;
        } else {
            showConfirmDialog(this, "", msg, 6);
            confirmDialog.label = name;
            messageBar.setSelection(9, 3);
        }
    }

    /**
     * Creates the table on first use and reloads it from storage whenever it is empty, so an empty
     * cache and an unloaded one look the same to callers.
     */
    private static synchronized Hashtable getFriendCache(int type) {
        if (friendCaches[type] == null) {
            friendCaches[type] = new Hashtable();
        }
        if (friendCaches[type].size() == 0) {
            friendCaches[type] = GameUtil.loadTable();
        }
        return friendCaches[type];
    }

    /**
     * Rebuilds the friend list. Ids in friendIds come first, in their given order, followed by
     * every other cached friend. Each item's index in rowIds matches its row in friendList.
     */
    private synchronized void refreshFriendList() {
        try {
            // With no friends the list is cleared.
            if (friendCaches[0].size() == 0) {
                rowIds = null;
                rowIcons = null;
                friendList.setItems(null);
                friendList.setImageIndices(null);
                return;
            }
            // Both arrays are sized for every cached friend; the loops below may fill fewer rows,
            // and the trim step shortens rowIcons and texts to the count actually filled.
            rowIds = new String[friendCaches[0].size()];
            rowIcons = new int[rowIds.length];

            if (rowIds == null) {
                return;
            }
            Enumeration values = friendCaches[0].elements();
            String texts[] = new String[friendCaches[0].size()];
            int repeat[] = new int[friendCaches[0].size()];
            // 先放入排在前面的好友
            int i = 0;
            // Prioritised ids use the friend's own avatar as icon; an id in friendIds that is not
            // cached is skipped, so it leaves no gap in the rows.
            for (int j = 0; j < friendIds.length; j++) {
                ItemInfo f = (ItemInfo) friendCaches[0].get(friendIds[j]);
                if (f != null) {
                    rowIcons[i] = f.avatar;
                    texts[i] = f.nickname;
                    // repeat holds -1 for a friend with unread messages, which later sets that
                    // row's repeat limit to -1; friends with none keep the list's default.
                    repeat[i] = f.unreadCount != 0 ? -1 : 0;
                    rowIds[i] = f.userId;
                    i++;
                }
            }
            // 再放入其余好友
            while (values.hasMoreElements()) {
                boolean listed = false;
                ItemInfo f = (ItemInfo) values.nextElement();

                // Ids already placed by the first loop are skipped here, so a friend named in
                // friendIds is listed only once.
                for (int j = 0; j < friendIds.length; j++) {
                    if (f.userId.equals(friendIds[j])) {
                        listed = true;
                        break;
                    }
                }
                // A friend change sent meanwhile stops the build before friendList is touched, so
                // the list keeps its previous items.
                if (operationPending == true) {
                    return;
                }
                if (!listed && f != null) {
                    // Every other friend gets the last icon frame: with a 160 by 16 icon image
                    // there are 10 frames, so the index is 160 / 16 - 1 = 9.
                    rowIcons[i] = (MIDMain.iconImage.getWidth() / MIDMain.iconImage.getHeight()) - 1;
                    texts[i] = f.nickname;
                    repeat[i] = f.unreadCount != 0 ? -1 : 0;
                    rowIds[i] = f.userId;
                    i++;
                }
            }
            // 截去未用的部分
            if (i < friendCaches[0].size()) {
                int trimmedIcons[] = new int[i];
                String trimmedTexts[] = new String[i];
                System.arraycopy(rowIcons, 0, trimmedIcons, 0, trimmedIcons.length);
                System.arraycopy(texts, 0, trimmedTexts, 0, trimmedTexts.length);
                rowIcons = trimmedIcons;
                texts = trimmedTexts;
            }
            // Scroll and selection stay where they were unless either lies beyond the new item
            // count; then both go back to the first row. Example: 5 rows with row 4 selected, then
            // a deletion leaves 4 rows, so 4 >= 4 resets both to 0.
            int firstItem = friendList.getTopIndex();
            int selectedItem = friendList.getSelectedIndex();
            if (firstItem >= texts.length || selectedItem >= texts.length) {
                firstItem = 0;
                selectedItem = 0;
            }
            if (operationPending == true) {
                return;
            }
            friendList.enableScrollbar();
            friendList.setItems(texts);
            friendList.setImageIndices(rowIcons);
            for (i = 0; i < rowIcons.length; i++) {
                if (repeat[i] != 0) {
                    friendList.setRepeatLimit(i, -1);
                }
            }
            friendList.setScrollPosition(firstItem, selectedItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] buildNameList() {
        // Rows 0 and 1 are the fixed system and stranger groups, and openMessageList relies on
        // those positions; later rows are nicknames of friends with a stored history. A history
        // whose id is no longer cached is dropped and the array trimmed: three histories with one
        // unknown id give 5 slots, trimmed to 4.
        String names[] = new String[messageMaps[0].size() + 2];
        names[0] = "系统消息";
        names[1] = "陌生人消息";
        Enumeration e = messageMaps[0].keys();
        ItemInfo friend = null;
        int j = 2;
        while (e.hasMoreElements()) {
            names[j] = (String) e.nextElement();
            friend = (ItemInfo) friendCaches[0].get(names[j]);
            if (friend != null) {
                names[j] = friend.nickname;
                j++;
            }
        }
        if (j < names.length) {
            String temp[] = new String[j];
            System.arraycopy(names, 0, temp, 0, temp.length);
            names = temp;
        }
        return names;
    }

    private void showMessageTab() {
        // The group names are rebuilt every time this tab is shown, so a new conversation appears
        // on switching to it.
        messageList.setEnabled(true);
        friendList.setEnabled(false);
        messageList.enableScrollbar();
        messageList.setItems(buildNameList());
    }

    private void showFriendTab() {
        messageList.setEnabled(false);
        friendList.setEnabled(true);
    }

    private void switchTab(int tab) {
        // Case -1 leaves both lists as they are; the message bar is set afterwards from currentTab
        // rather than from the argument.
        switch (tab) {
            case 0:
                showFriendTab();
                break;

            case 1:
                showMessageTab();
                break;

            case -1:
                // 无操作
                break;
        }
        applyTabAction(currentTab);
    }

    public static void handleFriendPacket(Packet p) {
        // Only header {0, 33} is handled, and it only sets refreshFlag so the next update rebuilds
        // the lists; any other header is ignored.
        if (p.getHeader()[0] == 0) {
            switch (p.getHeader()[1]) {
                case 33: // '!'
                    refreshFlag = true;
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // The background is filled only when fullRepaint is set; otherwise the controls paint over
        // the previous frame.
        if (fullRepaint) {
            GameUtil.fillBorderedRect(g, 0, 0, getScreenWidth(), getScreenHeight(), 0x1199ff, 0x66ccff);
        }
        paintControls(g);
    }

    // 执行弹出菜单中选中的命令
    public final void onSelect(int commandIndex) {
        // On tab 1 a command acts on a player taken from the open popup and then returns; on tab 0
        // it acts on the selected friend row when rowIds exists, and otherwise only the two
        // commands of the empty-list menu apply.
        listPopup.setEnabled(false);
        messageBar.refresh();
        if (currentTab == 1) {
            // In the popup, commands act on the selected entry's player: a stranger's id before the
            // char 1 separator, a requester's id between the leading '0' and '*', or the friend
            // whose messages are shown. A notice, or the tab with no popup open, names no player.
            String name = null;
            if (popupList.isEnabled() && listMode == 1) {
                // The stranger popup lists strangerMessages in stored order, so the popup row is
                // used directly as the element index.
                name = (String) strangerMessages.elementAt(popupList.getSelectedIndex());
                name = name.substring(0, name.indexOf(1));
            } else if (popupList.isEnabled() && listMode == 0) {
                // The system popup lists pendingMessages newest first, so popup row r is element
                // size - r - 1: with 3 entries, row 0 is element 2.
                name = (String) pendingMessages.elementAt(pendingMessages.size() - popupList.getSelectedIndex() - 1);
                name = name.charAt(0) == '0' ? name.substring(1, name.indexOf("*")) : null;
            } else if (popupList.isEnabled()) {
                name = selectedId;
            }
            if (name == null) {
                return;
            }
            // Cases 1 and 2 send one request carrying the player id and show a wait screen; case 0
            // opens ProfileEditForm in mode 0 for that player instead.
            switch (commandIndex) {
                case 2: // '\002'
                    Packet p = new Packet(new byte[] {
                            0, 35
                    });
                    p.add(name);
                    MIDMain.network.send(p);
                    GameUtil.showMessageScreen("请稍候");
                    return;

                case 1: // '\001'
                    Packet p1 = new Packet(new byte[] {
                            0, 39
                    });
                    p1.add(name);
                    MIDMain.network.send(p1);
                    GameUtil.showMessageScreen("请稍候");
                    return;

                case 0: // '\0'
                    MIDMain.setDisplay(new ProfileEditForm(0, name));
                    return;
            }
            return;
        }
        if (rowIds != null) {
            Packet p;
            switch (commandIndex) {
                case 4: // '\004'
                    // A second {0,33} request is refused while one is outstanding, since
                    // refreshing stays set until saveFriends runs.
                    if (refreshing == true) {
                        BaseScreen.showMessage(this, "提示", "正在刷新处理中");
                        return;
                    }
                    refreshing = true;
                    MIDMain.network.send(new Packet(new byte[] {
                            0, 33
                    }));
                    GameUtil.showMessageScreen("请稍候");
                    return;

                case 3: // '\003'
                    if (refreshing == true) {
                        BaseScreen.showMessage(this, "提示", "正在刷新处理中");
                        return;
                    }
                    p = new Packet(new byte[] {
                            0, 36
                    });
                    // Rows in friendList match rowIds by index, so the selected row gives the
                    // friend id. operationPending then holds off list rebuilds until the server
                    // answers.
                    p.add(rowIds[friendList.getSelectedIndex()]);
                    MIDMain.network.send(p);
                    operationPending = true;
                    GameUtil.showMessageScreen("请稍候");
                    return;

                case 2: // '\002'
                    MIDMain.setDisplay(new ProfileEditForm(39));
                    return;

                case 1: // '\001'
                    p = new Packet(new byte[] {
                            0, 39
                    });
                    // Like case 3 the selected row gives the id through rowIds, but
                    // operationPending is not set, so list rebuilds continue while waiting.
                    p.add(rowIds[friendList.getSelectedIndex()]);
                    MIDMain.network.send(p);
                    GameUtil.showMessageScreen("请稍候");
                    return;

                case 0: // '\0'
                    MIDMain.setDisplay(new ProfileEditForm(0, rowIds[friendList.getSelectedIndex()]));
                    return;
            }
            return;
        }
        // With no friend rows the menu built in handleCommand has two entries, so index 0 here
        // does what index 2 does above and index 1 what index 4 does.
        switch (commandIndex) {
            case 0: // '\0'
                MIDMain.setDisplay(new ProfileEditForm(39));
                return;

            case 1: // '\001'
                if (refreshing == true) {
                    BaseScreen.showMessage(this, "提示", "正在刷新处理中");
                    return;
                }
                refreshing = true;
                GameUtil.showMessageScreen("请稍候");
                MIDMain.network.send(new Packet(new byte[] {
                        0, 33
                }));
                break;
        }
    }

    public final boolean handleCommand(int key) {
        // The base class gets the first chance; any key it leaves is handled here and reported as
        // consumed. Key 3 closes the innermost open layer: the command popup first, then the
        // message popup, and only then does it leave the screen.
        if (super.handleCommand(key)) {
            return true;
        }
        if (key == 3) {
            if (listPopup != null && listPopup.isEnabled()) {
                listPopup.setEnabled(false);
                applyTabAction(currentTab);
                return true;
            }
            if (popupList.isEnabled()) {
                popupList.setEnabled(false);
                selectedId = null;
                applyTabAction(currentTab);
                return true;
            }
            applyTabAction(currentTab);
            MainCanvas.getInstance().back();
            return true;
        }
        if (key == 0 && !inputLocked) {
            String menu[] = null;
            // Tab 0 offers the five-command menu only when there are friend rows; tab 1 offers the
            // same three commands whether or not a popup is open.
            if (currentTab == 0) {
                if (rowIds == null) {
                    menu = new String[] {
                            "查找好友", "刷新列表"
                    };
                } else {
                    menu = new String[] {
                            "发送消息", "查看资料", "查找好友", "删除好友", "刷新列表"
                    };
                }
            } else {
                menu = new String[] {
                        "发送消息", "查看资料", "加为好友"
                };
            }
            showMenu(this, menu);
            return true;
        }
        if (key == 2 && !inputLocked) {
            // With the command popup open, key 2 runs its highlighted command; otherwise it opens
            // the highlighted message group, whichever tab is shown.
            if (listPopup != null && listPopup.isEnabled()) {
                onSelect(listPopup.getSelectedIndex());
                return true;
            }
            openMessageList(messageList.getSelectedIndex());
            return true;
        }
        if (key == 9 && !inputLocked) {
            // selectedId is set only when a friend's group is opened in openMessageList, and key 3
            // clears it when the popup closes.
            MIDMain.setDisplay(new ProfileEditForm(0, selectedId));
            return true;
        }
        if (key == 10 && !inputLocked && popupList.isEnabled() && listMode == 0) {
            // Acts only on the system popup: the highlighted row maps to pendingMessages element
            // size - row - 1, and the text between its first character and '*' is sent with {0,35}
            // while fewer than maxFriends friends are cached. Example: "0123*hello" gives "123".
            int index = pendingMessages.size() - popupList.getSelectedIndex() - 1;
            String name = (String) pendingMessages.elementAt(index);
            name = name.substring(1, name.indexOf("*"));
            if (friendCaches[0].size() < maxFriends) {
                Packet p = new Packet(new byte[] {
                        0, 35
                });
                p.add(name);
                MIDMain.network.send(p);
                GameUtil.showMessageScreen("请稍候");
                System.out.println("------IMSystem----");
            } else {
                showMessage(this, "提示", "您的好友数目过多，无法继续添加，请删除部分好友。");
            }
        }
        return true;
    }

    private static String[] buildMessageList(int type) {
        // Returns null for an empty store, which callers treat as no messages. For type 0 the
        // order is reversed, newest first, and entries starting with '0' lose everything up to
        // '*'; stranger entries keep their order and lose their id and separator. Example: pending
        // ["A", "0123*B"] becomes ["B", "A"].
        String list[] = null;
        if (type == 0) {
            if (pendingMessages.size() == 0) {
                return null;
            }
            list = new String[pendingMessages.size()];
            for (int i = pendingMessages.size() - 1; i >= 0; i--) {
                String msg = (String) pendingMessages.elementAt(i);
                if (msg.charAt(0) == '0') {
                    msg = msg.substring(msg.indexOf("*") + 1);
                }
                list[(list.length - 1) - i] = msg;
            }

        } else {
            if (strangerMessages.size() == 0) {
                return null;
            }
            list = new String[strangerMessages.size()];
            for (int i = strangerMessages.size() - 1; i >= 0; i--) {
                list[i] = (String) strangerMessages.elementAt(i);
                list[i] = list[i].substring(list[i].indexOf(1) + 1);
            }
        }
        return list;
    }

    // 打开消息分类：0、1 为系统消息和陌生人消息，其余为所选好友的消息
    private void openMessageList(int index) {
        String messages[] = null;
        if (index == 0 || index == 1) {
            // listMode is set even when the store is empty and the popup stays closed.
            listMode = index;
            messages = buildMessageList(index);
            if (messages != null) {
                popupList.setItems(messages);
                popupList.setEnabled(true);
                applyTabAction(-1);
            }
            if (messages == null) {
                BaseScreen.showMessage(this, "", "没有消息");
            }
            return;
        } else {
            listMode = 2;
            // Friend groups are matched to rows by nickname text, so the first friend row with the
            // same nickname supplies selectedId. takeMessages then marks all of that friend's
            // messages read, newest first, and refreshFriendList drops the unread mark from the
            // row.
            String name = messageList.getSelectedItem();
            for (int i = 0; i < friendList.getItems().length; i++) {
                if (GameUtil.stringsEqual(name, friendList.getItems()[i])) {
                    selectedId = rowIds[i];
                    break;
                }
            }
            popupList.enableScrollbar();
            popupList.setItems(takeMessages(selectedId, true, 0));
            refreshFriendList();
            popupList.setEnabled(true);
            applyTabAction(-1);
            return;
        }
    }

    protected final boolean handleKey(int key) {
        if (super.handleKey(key)) {
            return true;
        }
        // update sets inputLocked while an overlay is shown, and every key is swallowed here in
        // that time.
        if (inputLocked) {
            return true;
        }
        int action = gameAction(key);
        // With the popup open every key goes to it; FIRE opens the profile of the stranger on the
        // highlighted row, or of selectedId in friend mode, and opens nothing in system mode.
        if (popupList != null && popupList.isEnabled()) {
            popupList.handleKey(key);
            if (action == Canvas.FIRE) {
                if (listMode == 1) {
                    String id = (String) strangerMessages.elementAt(popupList.getSelectedIndex());
                    id = id.substring(0, id.indexOf(1));
                    ProfileEditForm form = new ProfileEditForm(0, id);
                    MIDMain.setDisplay(form);
                } else if (listMode == 2) {
                    ProfileEditForm form = new ProfileEditForm(0, selectedId);
                    MIDMain.setDisplay(form);
                }
            }
            applyTabAction(-1);
            return true;
        }
        switch (action) {
            case Canvas.FIRE:
                if (currentTab == 0) {
                    if (rowIds == null) {
                        break;
                    }
                    // The row index maps to an id through rowIds; a friend with unread messages
                    // has them shown first, and one without opens the profile.
                    String name = rowIds[friendList.getSelectedIndex()];
                    ItemInfo f = (ItemInfo) friendCaches[0].get(name);
                    if (f.unreadCount != 0) {
                        showFriendMessage(name);
                    } else {
                        MIDMain.setDisplay(new ProfileEditForm(0, f.userId));
                    }
                } else {
                    openMessageList(messageList.getSelectedIndex());
                }
                break;

            case Canvas.DOWN:
            case Canvas.UP:
                if (currentTab == 0) {
                    friendList.handleKey(key);
                } else {
                    messageList.handleKey(key);
                }
                break;

            case Canvas.RIGHT:
                // The tab index wraps in both directions: RIGHT from 1 gives 0, LEFT from 0 gives
                // 1.
                currentTab++;
                if (currentTab > 1) {
                    currentTab = 0;
                }
                tabBar.handleKey(key);
                switchTab(currentTab);
                break;

            case Canvas.LEFT:
                currentTab--;
                if (currentTab < 0) {
                    currentTab = 1;
                }
                tabBar.handleKey(key);
                switchTab(currentTab);
                break;
        }
        return true;
    }

    public final boolean handlePointer(int px, int py) {
        if (super.handlePointer(px, py)) {
            return true;
        }
        if (inputLocked) {
            return true;
        }
        if (popupList != null && popupList.isEnabled()) {
            popupList.handlePointer(px, py);
            requestRepaint();
            return true;
        }
        tabBar.handlePointer(px, py);
        // A tap that changes the tab bar's selection only switches tabs; the list under the tab
        // sees taps only when the tab stays the same.
        if (currentTab != tabBar.getSelectedIndex()) {
            currentTab = tabBar.getSelectedIndex();
            switchTab(currentTab);
            return true;
        }
        if (currentTab == 0) {
            if (rowIds != null) {
                friendList.handlePointer(px, py);
                if (friendList.isPressed()) {
                    String name = rowIds[friendList.getSelectedIndex()];
                    ItemInfo f = (ItemInfo) friendCaches[0].get(name);
                    if (f.unreadCount != 0) {
                        showFriendMessage(name);
                    } else {
                        MIDMain.setDisplay(new ProfileEditForm(0, f.userId));
                    }
                }
            }
        } else {
            messageList.handlePointer(px, py);
            if (messageList.isPressed()) {
                openMessageList(messageList.getSelectedIndex());
            }
        }
        requestRepaint();
        return true;
    }

    protected final void update() {
        // Every 40 frames, on frames 39, 79 and so on, the friend list is rebuilt unless a friend
        // change is outstanding.
        if ((frameCount + 1) % 40 == 0 && !operationPending) {
            refreshFriendList();
        }

        if (refreshFlag) {
            // An open popup rebuilds below and clears the flag there.
            refreshFlag = popupList != null && popupList.isEnabled();
            refreshFriendList();
        }
        // Any overlay locks key and pointer input until it goes away; this is the only place
        // inputLocked changes.
        if (overlay != null) {
            overlay.invalidate();
            inputLocked = true;
        } else {
            inputLocked = false;
        }
        // Every 50 frames, starting at frame 0, request {0,37} is sent.
        if (frameCount % 50 == 0) {
            Packet p = new Packet(new byte[] {
                    0, 37
            });
            MIDMain.network.send(p);
        }
        // The friend list is redrawn every 5 frames while tab 0 is shown.
        if ((frameCount + 1) % 5 == 0 && currentTab == 0) {
            friendList.invalidate();
        }
        // Only system and stranger popups are rebuilt here when refreshFlag is set; a friend popup
        // keeps the messages it showed when opened. refreshFlag stayed true above only while the
        // popup was open, so this is where it gets cleared.
        if (popupList != null && popupList.isEnabled()) {
            if (refreshFlag) {
                refreshFlag = false;
                switch (listMode) {
                    case 0: // '\0'
                    case 1: // '\001'
                        popupList.enableScrollbar();
                        popupList.setItems(buildMessageList(listMode));
                        applyTabAction(-1);
                        break;

                    case 2: // '\002'
                        break;
                }
            }
            popupList.requestRedraw();
            requestRepaint();
        }
    }

    private static synchronized void storeMessage(String id, String message, int infoType) {
        try {
            // A cached friend's message joins that friend's history, marked unread by a leading
            // char 1, and the oldest entry is dropped once maxMessagesPerFriend are kept: with the
            // default 10, the eleventh message removes the first. The log gets "*id#" and the
            // friend's unread count rises by one.
            if (friendCaches[infoType] != null && friendCaches[infoType].get(id) != null) {
                Vector history = (Vector) messageMaps[infoType].get(id);
                if (history == null) {
                    history = new Vector();
                } else if (history.size() >= maxMessagesPerFriend) {
                    history.removeElementAt(0);
                }

                history.addElement((char) 1 + message);
                messageMaps[infoType].put(id, history);
                messageLogs[infoType].append('*').append(id).append('#');
                ItemInfo f = (ItemInfo) friendCaches[infoType].get(id);
                f.unreadCount++;
                friendCaches[infoType].put(id, f);
                MessageBar.postMessage(MainCanvas.pointerSupported ? "你有新消息，点此处查看" : "你有新的消息，请按*键查看", 1);
                return;
            }
            // Other senders are sorted by id prefix: '-' ids store the bare text, '0' ids store
            // "id*text", and both log "*?n#" with the new 1-based count. Any other id goes to
            // strangerMessages as id, char 1, text and logs "*-n#", which openPendingMessage
            // parses as a negative index.
            if (id.startsWith("-")) {
                pendingMessages.addElement(message);
                messageLogs[infoType].append('*').append('?').append(pendingMessages.size()).append('#');
            } else if (id.startsWith("0")) {
                pendingMessages.addElement(id + "*" + message);
                messageLogs[infoType].append('*').append('?').append(pendingMessages.size()).append('#');
            } else {

                strangerMessages.addElement(id + (char) 1 + message);
                messageLogs[infoType].append('*').append("-").append(strangerMessages.size()).append('#');
                if (MainCanvas.pointerSupported) {
                    MessageBar.postMessage("你有新消息，点此处查看", 1);
                } else {
                    MessageBar.postMessage("你有新的消息，请按*键查看", 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addFriendFromPacket(Packet data, int type) {
        // Packet field 0 is the id, field 2 the nickname, and field 1 holds two bytes, avatar then
        // gender. The entry replaces any cached one with the same id, is saved, and triggers a
        // list rebuild.
        ItemInfo f = new ItemInfo();
        f.userId = data.getString(0);
        f.nickname = data.getString(2);
        f.gender = data.get(1)[1];
        f.avatar = data.get(1)[0];
        f.guild = 0;
        if (friendCaches[type] == null) {
            friendCaches[type] = new Hashtable();
        }
        friendCaches[type].put(f.userId, f);
        GameUtil.saveEntry(f);
        operationPending = false;
        refreshFlag = true;
    }

    public static void removeFriend(String id, int type) {
        // Removing a cached friend also drops its history and every "*id#" token, so its queued
        // messages are no longer popped. The record store is deleted when the cache ends up empty;
        // otherwise the whole table is saved.
        ItemInfo f = (ItemInfo) friendCaches[type].get(id);
        if (f != null) {
            messageMaps[type].remove(id);
            friendCaches[type].remove(id);
            messageLogs[type] = new StringBuffer().append(removeSubstring("*" + id + "#", messageLogs[type].toString()));
        }
        if (friendCaches[type].size() == 0) {
            friendCaches[type] = new Hashtable();
            GameUtil.deleteRecordStore(GameUtil.saveStoreName);
            operationPending = false;
            refreshFlag = true;
            return;
        }
        GameUtil.saveTable(friendCaches[type]);
        operationPending = false;
        refreshFlag = true;
    }

    public static void saveFriends() {
        // Each friend is written as avatar as a char, gender, guild, '*', nickname, '\0', id, then
        // char 1 to end the record. Both operationPending and refreshing are cleared afterwards.
        Hashtable friends = getFriendCache(0);
        Enumeration e = friends.elements();
        StringBuffer sb = new StringBuffer();
        ItemInfo f = null;
        while (e.hasMoreElements()) {
            f = (ItemInfo) e.nextElement();
            sb.append((char) f.avatar).append(f.gender).append(f.guild).append('*').append(f.nickname).append('\0')
                    .append(f.userId).append((char) 1);
        }
        GameUtil.saveString(GameUtil.saveStoreName, sb.toString());
        System.gc();
        operationPending = false;
        refreshing = false;
    }

    public static void updateFriendFromPacket(Packet p, int type) {
        // Uses the same field layout as addFriendFromPacket; an unknown id gets a new entry with
        // unread count 0, while a known one keeps its unread count. Nothing is saved or refreshed
        // here.
        ItemInfo f = null;
        String friendId = p.getString(0);
        if ((f = (ItemInfo) friendCaches[type].get(friendId)) != null) {
            f.nickname = p.getString(2);
            f.gender = p.get(1)[1];
            f.avatar = p.get(1)[0];
        } else {
            f = new ItemInfo();
            f.nickname = p.getString(2);
            f.gender = p.get(1)[1];
            f.avatar = p.get(1)[0];
            f.userId = friendId;
            f.unreadCount = 0;
        }
        friendCaches[type].put(friendId, f);
        // Garbage collection runs when the count is one short of a multiple of 20, such as 19 or
        // 39 entries.
        if (((friendCaches[type].size() + 1) % 20) == 0) {
            System.gc();
        }
        return;
    }

    // 取出好友的消息并标为已读；popAll 为 false 时只取未读消息
    private static synchronized String[] takeMessages(String id, boolean popAll, int infoType) {
        // History entries start with char 1 while unread; reading replaces char 1 with '\0',
        // writes that back into the history as read, and returns the text after the first char.
        // popAll returns every entry, newest first.
        String result[] = null;
        Vector history = (Vector) messageMaps[infoType].get(id);
        try {
            if (popAll) {
                result = new String[history.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (String) history.elementAt(history.size() - 1 - i);
                    result[i] = result[i].replace((char) 1, '\0');
                    history.setElementAt(result[i], history.size() - 1 - i);
                    result[i] = result[i].substring(1);
                }
            } else {
                int j = 0;
                String tmp[] = new String[history.size()];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[j] = (String) history.elementAt(history.size() - 1 - i);
                    // This pass collects only entries still marked unread by a leading char 1.
                    if (tmp[j].charAt(0) == (char) 1) {
                        tmp[i] = tmp[i].replace((char) 1, '\0');
                        history.setElementAt(tmp[i], history.size() - 1 - i);
                        tmp[i] = tmp[i].substring(1);
                        j++;
                    }
                }
                result = new String[j];
                System.arraycopy(tmp, 0, result, 0, result.length);
            }
            // In both modes the friend's unread count resets to 0 and every "*id#" token leaves
            // the log.
            ItemInfo f = (ItemInfo) friendCaches[infoType].get(id);
            f.unreadCount = 0;
            friendCaches[infoType].put(id, f);
            messageLogs[infoType] = new StringBuffer().append(
                    removeSubstring(new StringBuffer().append("*").append(id).append("#").toString(),
                            messageLogs[infoType].toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String drainMessages(String id, int type) {
        // Joins the unread messages returned by takeMessages, with a line of ten dashes between
        // neighbours, and marks them read.
        StringBuffer sb = new StringBuffer();
        String messages[] = takeMessages(id, false, type);
        for (int i = 0; i < messages.length; i++) {
            if (sb.length() > 0) {
                sb.append("\n").append("----------").append("\n");
            }
            sb.append(messages[i]);
        }
        return sb.toString();
    }

    private static synchronized String removeSubstring(String sub, String src) {
        // Cuts and rejoins the string until indexOf finds no match: removing "*7#" from
        // "*7#*?1#*7#" leaves "*?1#". Because tokens carry '*' and '#', "*7#" does not match
        // inside "*17#".
        int index = 0;
        for (; (index = src.indexOf(sub)) != -1; src =
                (new StringBuffer()).append(src.substring(0, index)).append(src.substring(index + sub.length()))
                        .toString()) {
        }
        return src;
    }

    public static boolean tryAddFriend(BaseScreen screen, String id) {
        // Ids starting with "-1" or with 'T' are refused outright; then the player's own id, an id
        // already cached and a full list (maxFriends, 50 by default) are refused with a notice.
        // Only when all pass is {0,35} sent with the id bytes and true returned.
        if (!id.startsWith("-1") && id.charAt(0) != 'T') {
            if (id.equals(MIDMain.playerData.userId)) {
                BaseScreen.showMessage(screen, "提示", "不能加自己为好友");
                return false;
            }
            if (friendCaches[0].get(id) != null) {
                BaseScreen.showMessage(screen, "提示", "该好友已存在，请勿重复添加!");
                return false;
            }
            if (friendCaches[0].size() >= maxFriends) {
                BaseScreen.showMessage(screen, "提示", "您的好友数目过多，无法继续添加，请删除部分好友。");
                return false;
            } else {
                Packet p = new Packet(new byte[] {
                        0, 35
                });
                p.add(id.getBytes());
                MIDMain.network.send(p);
                return true;
            }
        } else {
            BaseScreen.showMessage(screen, "提示", "不能加该玩家为好友!");
            return false;
        }
    }

    // 按到达顺序弹出下一条待读消息
    public static synchronized void openPendingMessage(BaseScreen screen) {
        // Does nothing while the screen's confirm dialog is shown, so a dialog never opens over
        // another one.
        if (screen.indexOf(screen.confirmDialog) != -1) {
            return;
        }
        // A log shorter than 3 chars cannot hold a complete token such as "*5#", so nothing is
        // shown.
        if (messageLogs[0].length() < 3) {
            return;
        }
        screen.messageBar.nextMessage();
        // Only the first token is read; its second char tells a pending entry ('?') from a friend
        // or stranger entry.
        String log = messageLogs[0].toString();
        String replyId = null;
        String message = null;
        int type = 0;
        if (log.charAt(1) == '?') {
            type = 1;
            // "*?2#" gives 2, the 1-based position storeMessage logged, so element 1 is read. An
            // entry starting with '0' gives the text between '0' and '*' as reply id and the text
            // after '*' as message; any other entry replies to "0".
            int index = Integer.parseInt(log.substring(2, log.indexOf("#")));
            message = (String) pendingMessages.elementAt(index - 1);
            replyId = message;
            if (message.charAt(0) == '0') {
                replyId = message.substring(1, message.indexOf("*"));
                message = message.substring(message.indexOf("*") + 1);
            } else {
                replyId = "0";
            }
            messageLogs[0] =
                    new StringBuffer().append(removeSubstring(
                            new StringBuffer().append("*?").append(index).append("#").toString(),
                            messageLogs[0].toString()));
        } else {

            // Parsing "*-3#" gives -3, so the stranger message is strangerMessages element -(-3)-1 =
            // 2. A non-negative value is a friend id.
            int index = Integer.parseInt(log.substring(log.indexOf("*") + 1, log.indexOf("#")));
            if (index < 0) {
                // A strangerMessages entry has the form "id" + char 1 + "text". The text follows the
                // separator, and the id before it becomes the reply key.
                String raw = (String) strangerMessages.elementAt(0 - index - 1);
                message = raw.substring(raw.indexOf(1) + 1);
                messageLogs[0] =
                        new StringBuffer().append(removeSubstring(
                                new StringBuffer().append("*").append(index).append("#").toString(),
                                messageLogs[0].toString()));
                replyId = raw.substring(0, raw.indexOf(1));
            } else {
                // A friend token holds the id itself; drainMessages marks that friend's messages
                // read, and takeMessages also removes the token.
                replyId = String.valueOf(index);
                message = drainMessages(replyId, 0);
            }
        }
        if (message == null) {
            return;
        } else {
            // The reply id becomes the dialog label; pending entries get selection 10, friend and
            // stranger entries 9.
            BaseScreen.showConfirmDialog(screen, "", message, 6);
            screen.confirmDialog.label = replyId;
            screen.messageBar.setSelection(type != 0 ? 10 : 9, 3);
            screen.requestRepaint();
            return;
        }
    }

    public static void onIncomingMessage(String id, String message) {
        // Ids starting with '0' are friend requests: the request is stored in pendingMessages and
        // the sender's name, between the first char and "> ", is posted. Example: "<Bob> hi" gives
        // "Bob".
        if (id.charAt(0) == '0') {
            storeMessage(id, message, 0);
            String newMessage;
            String friendName = message.substring(1, message.indexOf("> "));
            if (MainCanvas.pointerSupported) {
                newMessage = friendName + "加你为好友,点此处回加";
            } else {
                newMessage = friendName + "加你为好友,按*键回加";
            }
            refreshFlag = true;
            MessageBar.postMessage(newMessage, 0);
            return;
        }

        // Any other id is parsed as a decimal integer. Negative ids are notices posted on the
        // message bar with a colour type per value, -1 for unlisted ones; only -9 is also kept in
        // pendingMessages, without a log token. Non-negative ids go to storeMessage as friend or
        // stranger messages.
        int type = Integer.parseInt(id);
        if (type < 0) {
            int colorType = -1;
            if (type == -1) {
                colorType = 4;
            } else if (type == -2) {
                colorType = 5;
            } else if (type == -3) {
                colorType = 2;
            } else if (type == -5) {
                colorType = 0;
            } else if (type == -8) {
                colorType = 0;
            } else if (type == -9) {
                colorType = 0;
                pendingMessages.addElement(message);
                refreshFlag = true;
            }
            MessageBar.postMessage(message, colorType);
            return;
        }
        refreshFlag = true;
        storeMessage(id, message, 0);
    }

}
