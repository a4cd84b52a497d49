/*
 * Lobby screen with two phases. The constructor fills mainList with rooms parsed from a server
 * packet, and choosing one sends its type and shows a waiting screen. buildUi disables that list
 * and lays out tabs: a chat log with two scroll buttons, a user list of the player plus cached
 * users, and an emoji grid shown on demand. Input goes to whichever of mainList, emojiPicker or
 * the tabs is enabled. Chat packets reach the static chatLog through handleServerPacket and set
 * logDirty, which update turns into a repaint while also polling on a timer.
 */
package ixrebex.game;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.GridSelector;
import ixrebex.control.ImageControl;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.control.ScrollList;
import ixrebex.control.TabBar;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;
import java.io.IOException;
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseScreen {

    /**
     * Static so that handleServerPacket and markDirty can reach it without a screen reference; it
     * stays null until buildUi runs.
     */
    static ScrollList chatLog;
    TabBar tabBar;
    OptionList userList;
    /**
     * userIcons and userIds run parallel to userList's rows: index 0 is the player, followed by
     * the cached users in enumeration order.
     */
    private int[] userIcons;
    private String[] userIds;
    private GridSelector emojiPicker;
    // Chat font colours, in the order of ProfileEditForm's colorNames (黑,红,蓝,绿,青,粉红,紫罗兰).
    private static int[] chatColors = new int[]{0x000000, 0xFF0000, 0x0000FF, 0x008000,
            0x00AAAA, 0xFF6699, 0x9933CC};
    public static byte roomType = 0;
    /**
     * The last tab shown, compared with tabBar's selection to detect a tab change on pointer
     * input.
     */
    private int tabIndex = 0;
    private MultiStateControl[] scrollButtons;
    private OptionList mainList = null;
    /**
     * Per-room arrays parallel to mainList's rows: the room type that sendChoice sends, the
     * displayed label, and the level byte.
     */
    private int[] typeIds = null;
    private String[] labels = null;
    private int[] levels = null;
    ImageControl friendsButton = null;


    // Constructor
    public MainScreen(Packet packet) {
        animateInBackground = true;

        // The friends shortcut exists only on pointer devices; it sits 7 pixels from the right
        // edge and 11 above the message bar.
        if (MainCanvas.pointerSupported) {
            Image image = null;
            try {
                image = Image.createImage("/vf.png");
            } catch (Exception ex) {
            }
            friendsButton = new ImageControl();
            friendsButton.setImage(image);
            int buttonX = getScreenWidth() - 7 - image.getWidth();
            int buttonY = getScreenHeight() - MessageBar.barHeight - 11
                    - image.getHeight();
            friendsButton.setBounds(buttonX, buttonY, image.getWidth(),
                    image.getHeight());
            addControl(friendsButton, 1);
        }

        mainList = new OptionList(3);
        mainList.setItemImage(MIDMain.iconImage, MIDMain.iconImage.getHeight(),
                MIDMain.iconImage.getHeight());
        mainList.setCentered(true);

        // Get the size from the packet and create the various arrays.
        int count = packet.fieldCount();
        int[] imageIndices = new int[count];
        typeIds = new int[count];
        this.labels = new String[count];
        levels = new int[count];
        
        // Parse the items and set their information.
        String fullLabel = null;
        for (int i = 0; i < count; i++) {
            // Fields shorter than the 5-byte header become empty rows with type 0;
            // applyServerUpdate skips them.
            if (packet.get(i).length < 5) {
                this.labels[i] = "";
                continue;
            }
            // Each field holds byte 0 as the room type, byte 2 as the image index, byte 4 as the
            // level, and bytes 1 and 3 shown as a pair, followed by a UTF-8 name.
            byte[] itemBytes = new byte[packet.get(i).length - 5];
            System.arraycopy(packet.get(i), 5, itemBytes, 0,
                    itemBytes.length);
            typeIds[i] = packet.get(i)[0] & 0xFF;
            fullLabel = GameUtil.decodeUtf8(itemBytes);

            // Remove everything past the first / in the label.
            int slashIndex = fullLabel.indexOf("/");
            // Example: bytes {7, 12, 2, 50, 3} followed by "Hall/x" give label "Hall(12/50)", type
            // 7, image 2 and level 3.
            String roomName = slashIndex >= 0
                    ? fullLabel.substring(0, slashIndex) : fullLabel;
            this.labels[i] = (roomName + "(" +
                    ((packet.get(i)[1] & 0xFF) + "/"
                    + (packet.get(i)[3] & 0xFF))
                    + ")");

            imageIndices[i] = packet.get(i)[2] & 0xFF;
            levels[i] = packet.get(i)[4] & 0xFF;
        }
        mainList.setBounds(8, 8, getScreenWidth() - 16,
                getScreenHeight() - MessageBar.barHeight - 12);
        
        mainList.setTextShift(6);
        mainList.setRowGap(6);
        mainList.setImageIndices(imageIndices);
        mainList.setOverlayIndices(null);
        mainList.setItems(labels);
        mainList.setEnabled(true);
        addControl(mainList);

        mainList.setColors(0xFFEEEE, 0x993300, 0xFFDD44);
        mainList.setBorderColors(0xFFDDBB, 0x993300, 0xEEAA77);

        // The same selection is restored by resetPanels and showEmojiPicker.
        messageBar.setSelection(2, 3);

        requestRepaint();
    }

    public final void buildUi() {
        borderColor = borderColor;
        messageBar.setSelection(17, 3);

        Image tabImage = null;
        try {
            tabImage = Image.createImage("/tab.png");
        } catch (Exception ex) {
        }

        tabBar = new TabBar(tabImage, tabImage.getWidth(), tabImage
                .getHeight() / 8);
        tabBar.setBounds(4, 5, getScreenWidth() - 8,
                getScreenHeight() - MessageBar.barHeight - 8);
        tabBar.setFrameIndices(new int[]{6, 7});
        tabBar.setEnabled(true);
        addControl(tabBar);
        tabBar.setColors(0xCCAA22, 0x149BF8, 0xF4C7B4);
        tabBar.setBorderColors(0xF9D14D, 0xFAE9E2, 0xFAE9E2);

        userList = new OptionList(4);
        // The user list sits below the tab strip, 12 pixels in from each side.
        userList.setBounds(12, 8 + tabBar.getSlotHeight(), getScreenWidth() - 24,
                getScreenHeight() - MessageBar.barHeight - 18 - tabBar.getSlotHeight());
        userList.setEnabled(false);
        userList.setItemImage(MIDMain.iconImage, MIDMain.iconImage
                .getHeight(), MIDMain.iconImage.getHeight());
        userList.setTextShift(6);
        userList.setEnabled(false);
        // refreshUsers reads userList's scroll state, so it must run after userList is created; it
        // also needs MIDMain.playerData to be set.
        refreshUsers();
        addControl(userList);

        userList.setColors(0xFFEEDD, 0x993300, 0xFFDD44);
        userList.setBorderColors(0xFFDDBB, 0x993300, 0xEEAA77);
        chatLog = new ScrollList();
        try {
            Image faceImage = Image.createImage("/face.png");
            chatLog.setImages(MIDMain.iconImage, MIDMain.iconImage
                    .getHeight(), MIDMain.iconImage.getHeight(), faceImage,
                    faceImage.getHeight(), faceImage.getHeight());

            emojiPicker = new GridSelector(faceImage, faceImage
                    .getHeight(), faceImage.getHeight());
            // The emoji grid covers the whole area above the message bar and stays disabled until
            // showEmojiPicker is called.
            emojiPicker.setBounds(0, 0, getScreenWidth(),
                    getScreenHeight() - MessageBar.barHeight);
            emojiPicker.setEnabled(false);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        chatLog.setBounds(tabBar.getLeft() + 4, tabBar.getTop()
                + tabBar.getSlotHeight() + 6, tabBar.getWidth() - 16, tabBar
                .getHeight() - tabBar.getSlotHeight() - 12);
        chatLog.setEnabled(true);
        chatLog.invalidate();
        addControl(chatLog);
        chatLog.setColors(0xFBEAE2, 0xAA410F, 0xFBEAE2);

        // From here on the tabs replace the room list until resetPanels brings it back.
        mainList.setEnabled(false);

        scrollButtons = new MultiStateControl[2];
        scrollButtons[0] = new MultiStateControl(23);
        scrollButtons[1] = new MultiStateControl(23);
        // Byte 0 tells handlePointer the button's direction: 1 scrolls the log by 20, any other
        // value (3 here for the second button) by -20.
        scrollButtons[0].setBytes(new byte[]{1, 0});
        scrollButtons[0].setInts(new int[]{0xEC885B});
        // Both buttons sit just to the right of the chat log, 15 pixels apart vertically.
        scrollButtons[0].setBounds(chatLog.getLeft()
                + chatLog.getWidth(), chatLog.getTop() + 5, 10, 10);
        scrollButtons[0].setEnabled(true);
        addControl(scrollButtons[0]);
        scrollButtons[1].setBytes(new byte[]{3, 0});
        scrollButtons[1].setInts(new int[]{0xEC885B});
        scrollButtons[1].setBounds(chatLog.getLeft()
                + chatLog.getWidth(), chatLog.getTop() + 20, 10, 10);
        scrollButtons[1].setEnabled(true);
        addControl(scrollButtons[1]);

        addControl(emojiPicker);
        emojiPicker.setColors(0xFAE9E2, 0xF6C9B5, 0xF2319E);
        emojiPicker.setBorderColors(borderColor, focusColor, accentColor);
    }

    private void resetPanels() {
        // Leaving the room drops the cached users, brings back the room list and disables every
        // tab control.
        TableScreen.pocketCache.clear();
        scrollButtons[0].setEnabled(false);
        scrollButtons[1].setEnabled(false);
        mainList.setEnabled(true);
        messageBar.setSelection(2, 3);
        tabBar.setEnabled(false);
        chatLog.setEnabled(false);
        userList.setEnabled(false);
    }

    public final void applyServerUpdate(Packet packet) {
        if (this.labels == null) {
            return;
        }
        // Field 0 holds two bytes per room: a new first count and a level. Example: label
        // "Hall(12/50)" with bytes {15, 4} becomes "Hall(15/50)" with level 4.
        int min = Math.min(packet.get(0).length, labels.length);

        // Stops at whichever runs out first, the rooms or the complete byte pairs.
        for (int i = 0; i < min && i * 2 + 1 < packet.get(0).length; i++) {
            if (labels[i].length() == 0) {
                continue;
            }
            int index = labels[i].indexOf("(") + 1;
            String head = labels[i].substring(0, index);
            // Keeps everything from the first slash on, so the second count and the closing
            // parenthesis survive.
            String tail = labels[i].substring(labels[i]
                    .indexOf("/"));
            this.labels[i] = head + (packet.get(0)[i * 2] & 0xFF)
                    + tail;
            levels[i] = packet.get(0)[i * 2 + 1] & 0xFF;
        }

        int topIndex = mainList.getTopIndex();
        int selectedIndex = mainList.getSelectedIndex();

        // Keeps the user's scroll position and selection across the refresh unless they fall past
        // the list.
        if (topIndex > this.labels.length || selectedIndex > labels.length) {
           topIndex = 0;
           selectedIndex = 0;
        }

        mainList.setItems(this.labels);
        mainList.setScrollPosition(topIndex, selectedIndex);
        requestRepaint();
    }

    private void refreshUsers() {
        Enumeration items = TableScreen.pocketCache.elements();
        int count = TableScreen.pocketCache.size();
        // One row for the player plus one per cached user; userIds and userIcons get one spare
        // slot beyond that.
        String[] texts = new String[count + 1];
        this.userIds = new String[texts.length + 1];
        this.userIcons = new int[texts.length + 1];
        texts[0] = MIDMain.playerData.nickname;
        userIds[0] = MIDMain.playerData.userId;
        userIcons[0] = MIDMain.playerData.avatar;
        int index = 1;

        while (items.hasMoreElements()) {
            ItemInfo item = (ItemInfo) items.nextElement();
            userIcons[index] = item.avatar;
            texts[index] = item.nickname;
            userIds[index] = item.userId;
            index++;
        }

        int topIndex = userList.getTopIndex();
        index = userList.getSelectedIndex();

        // Resets to the top if the list has shrunk below the remembered position.
        if (topIndex >= texts.length || index >= texts.length) {
           topIndex = 0;
           index = 0;
        }

        userList.setItems(texts);
        userList.setImageIndices(userIcons);
        userList.setScrollPosition(topIndex, index);
    }


    protected final boolean handlePointer(int x, int y) {
        // Priority order: base controls, the friends button, the room list, the emoji grid, a
        // press on the user list, then the tab bar.
        if (super.handlePointer(x, y)) {
            return true;
        }
        if (friendsButton != null && hitsWidget(friendsButton, x, y)) {
            MainCanvas.getInstance().showScreen(new FriendChat(
                    0), 0);
            return true;
        }
        if (mainList.isEnabled()) {
            mainList.handlePointer(x, y);
            requestRepaint();
            return true;
        }
        if (emojiPicker.isEnabled()) {
            emojiPicker.handlePointer(x, y);
            requestRepaint();
            return true;
        }
        if (userList.isEnabled()) {
            userList.handlePointer(x, y);
            // When the user list reports no press, the tab bar still receives the tap.
            if (userList.isPressed()) {
                requestRepaint();
                return true;
            }
        }

        tabBar.handlePointer(x, y);

        // A tab change swaps the visible panel and consumes the tap.
        if (this.tabIndex != tabBar.getSelectedIndex()) {
            this.tabIndex = tabBar.getSelectedIndex();
            if (tabIndex == 0) {
                showChatTab();
            } else {
                showUserTab();
            }
            requestRepaint();
            return true;
        } else {
            if (tabBar.getSelectedIndex() == 0) {
                chatLog.handlePointer(x, y);

                for (int i = 0; i < scrollButtons.length; i++) {
                    this.scrollButtons[i].handlePointer(x, y);
                    // When byte 1 reads 1, byte 0 picks the direction, and byte 1 is reset to 0 so
                    // that each setting scrolls only once.
                    if (scrollButtons[i].getByte(1) == 1) {
                        if (scrollButtons[i].getByte(0) == 1) {
                            chatLog.scroll(20);
                        } else {
                            chatLog.scroll(-20);
                        }

                        chatLog.invalidate();
                        scrollButtons[i].setByte(1, (byte) 0);
                    }
                }
                requestRepaint();
                return true;
            }
        }
        // Reached on the user tab when the tap did not register as a press on the list.
        return false;
    }


    private void sendChoice() {
        // The type byte is stored statically before the request is built.
        MainScreen.roomType = (byte) typeIds[mainList.getSelectedIndex()];
        
        Packet packet = new Packet(new byte[]{80, 10});

        packet.add(new byte[]{roomType});
        // The waiting screen is shown before the request is sent.
        LoginScreen2 loginScreen2 = new LoginScreen2();
        loginScreen2.statusText = "";
        loginScreen2.message = GameUtil.loadString("0_129");
        loginScreen2.state = 21;
        loginScreen2.initLayout();
        MIDMain.showScreen(loginScreen2);
        MIDMain.network.send(packet);
    }


    public final void paint(javax.microedition.lcdui.Graphics g) {
        g.setFont(this.font);
        // The blue frame, and the room list's yellow backing, are drawn only on full repaints.
        if (this.fullRepaint) {
            GameUtil.fillBorderedRect(g, 0, 0, getScreenWidth(), getScreenHeight(),
                    0x1199FF, 0x66CCFF);
        }
        if (this.fullRepaint
                && mainList.isEnabled()) {
            g.setColor(0xFFDD44);
            g.fillRect(6, 6, getScreenWidth() - 12,
                    getScreenHeight() - MessageBar.barHeight - 8);
        }
        if (MainCanvas.pointerSupported) {
            // Invalidated on every paint so the friends button is redrawn along with the other
            // controls.
            friendsButton.invalidate();
        }
        super.paintControls(g);
    }

    private void showChatTab() {
        tabIndex = 0;
        messageBar.setSelection(17, 3);
        chatLog.setEnabled(true);

        for (int i = 0; i < 2; i++) {
            scrollButtons[i].setEnabled(true);
        }
        userList.setEnabled(false);
        chatLog.invalidate();
    }


    private void showUserTab() {
        tabIndex = 1;
        messageBar.setSelection(0, 3);

        for (int i = 0; i < 2; i++) {
            scrollButtons[i].setEnabled(false);
        }
        chatLog.setEnabled(false);
        userList.setEnabled(true);
        userList.invalidate();
    }

    protected final boolean handleKey(int keyCode) {
        if (super.handleKey(keyCode)) {
            return true;
        }

        if (mainList.isEnabled()) {
            // In the room list, FIRE confirms the highlighted room and other keys move within the
            // list.
            if (gameAction(keyCode) == Canvas.FIRE) {
                sendChoice();
            } else {
                mainList.handleKey(keyCode);
            }
            return true;
        }
        if (emojiPicker.isEnabled()) {
            // The grid handles the key first, so FIRE picks the emoji under the cursor after any
            // movement.
            emojiPicker.handleKey(keyCode);
            
            if (gameAction(keyCode) == Canvas.FIRE) {
                pickEmoji();
                return true;
            } else {
                requestRepaint();
                return true;
            }
        }
        // With neither the room list nor the grid active, keys go to the tab bar and then to the
        // selected tab's control.
        tabBar.handleKey(keyCode);

        if (tabBar.getSelectedIndex() == 0) {
            showChatTab();
            chatLog.handleKey(keyCode);
            
            // FIRE on the chat tab switches the display to ProfileEditForm(100).
            if (BaseScreen.gameAction(keyCode) == Canvas.FIRE) {
                MIDMain.setDisplay(new ProfileEditForm(100));
            }
        } else {
            userList.handleKey(keyCode);
            showUserTab();
        }
        requestRepaint();
        // Returns false even after handling the key.
        return false;
    }

    public final void showEmojiPicker() {
        emojiPicker.setEnabled(true);
        messageBar.setSelection(2, 3);
    }

    private void pickEmoji() {
        // Appends the chosen emoji, returns to ProfileEditForm(100) and hides the grid.
        ProfileEditForm.appendEmoji(emojiPicker.getSelected());
        MIDMain.setDisplay(new ProfileEditForm(100));
        messageBar.setSelection(17, 3);
        emojiPicker.setEnabled(false);
    }


    protected final boolean handleCommand(int commandButton) {
        if (super.handleCommand(commandButton)) {
            return true;
        }
        if (commandButton == 0) {
            // The menu entries mean "add friend" and "view profile"; onSelect receives the chosen
            // index.
            showMenu(this, new String[]{"加为好友", "查看资料"});
        } else if (commandButton == 3) {
            // Command 3 closes the topmost layer in this order: the room list goes back to
            // MainMenuScreen, then the emoji grid closes, then the popup; otherwise it sends {80,
            // 0} and returns to the room list.
            if (mainList.isEnabled()) {
                MIDMain.showScreenWithMode(new MainMenuScreen(), 1);
                return true;
            } else if (emojiPicker.isEnabled()) {
                MIDMain.setDisplay(new ProfileEditForm(100));
                messageBar.setSelection(17, 3);
                emojiPicker.setEnabled(false);
            } else if (listPopup != null
                    && listPopup.isEnabled()) {
                messageBar.refresh();
                listPopup.setEnabled(false);
            } else {
                Packet packet = new Packet(new byte[]{80, 0});

                MIDMain.network.send(packet);
                resetPanels();
            }
            requestRepaint();
        } else if (commandButton == 2) {
            // Command 2 confirms a room, an emoji, or the popup's highlighted entry.
            if (mainList.isEnabled()) {
                sendChoice();
                return true;
            }
            if (emojiPicker.isEnabled()) {
                pickEmoji();
            } else {
                onSelect(listPopup.getSelectedIndex());
            }
            requestRepaint();
        } else if (commandButton == 17) {
            // Command 17 opens ProfileEditForm(100) and disables the chat log.
            MIDMain.setDisplay(new ProfileEditForm(100));
            chatLog.setEnabled(false);
        }
        return true;
    }

    protected final void onSelect(int commandIndex) {
        listPopup.setEnabled(false);

        switch (commandIndex) {
            case 0:
                // Both actions target the user highlighted in userList; row 0 is the player's own
                // id.
                if (FriendChat.tryAddFriend(this,
                        userIds[userList.getSelectedIndex()])) {
                    GameUtil.showMessageScreen("");
                }
                break;
            case 1:
                // Requests the selected user's details as packet {0, 39}.
                Packet packet = new Packet(new byte[]{
                            0, 39});

                packet.add(userIds[userList.getSelectedIndex()]);
                MIDMain.network.send(packet);
                GameUtil.showMessageScreen("");
        }
        messageBar.refresh();
    }

    public static void handleServerPacket(Packet packet) {
        if ((packet.getHeader()[0] & 0xFF) == 80
                && (packet.getHeader()[1] & 0xFF) == 30) {
            // Field 3 byte 0 indexes chatColors, so only 0 to 6 are accepted; for example, 1 gives
            // 0xFF0000, and lines with any other index are dropped.
            int colorIndex = packet.get(3)[0];
            if (colorIndex < 0 || colorIndex >= chatColors.length) {
                return;
            }
            // Field 0 byte 0 and the strings in fields 1 and 2 go to addItem; chatLog must exist,
            // so buildUi has to have run.
            chatLog.addItem(packet.get(0)[0],
                    packet.getString(1), packet.getString(2),
                    chatColors[colorIndex]);
            // Sets the flag that update polls, so the repaint happens on the screen's own cycle.
            MainScreen.logDirty = true;
            if (chatLog.isEnabled()) {
                chatLog.invalidate();
            }
        }
    }

    /**
     * Set by packet handling and markDirty, and cleared by update after one repaint request.
     */
    static boolean logDirty = false;

    public static void markDirty() {
        // Re-enables the log even if another tab disabled it.
        chatLog.setEnabled(true);
        chatLog.invalidate();
        MainScreen.logDirty = true;
    }

    public final void update() {
        if (MainScreen.logDirty) {
            requestRepaint();
            MainScreen.logDirty = false;
        }

        // When GameUtil.hasTimedOut(12) reports true, sends {0, 26} while the room list is showing
        // and rebuilds the user list.
        if (GameUtil.hasTimedOut(12)) {
            if (mainList.isEnabled()) {
                MIDMain.network.send(new Packet(new byte[]{
                            0, 26}));
            }
            // userList stays null until buildUi runs.
            if (userList != null) {
                refreshUsers();
            }
        }
        // inputBlock is 1 while an overlay is present and 0 otherwise; the overlay is invalidated
        // on every update.
        if (this.overlay != null) {
            this.overlay.invalidate();
            this.inputBlock = 1;
        } else {
            this.inputBlock = 0;
        }
    }
}
