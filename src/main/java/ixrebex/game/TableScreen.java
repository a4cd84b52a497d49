/*
 * Shows the table lobby for one game mode: a scrollable list of tables on the left, the seats of
 * the highlighted table across the top right, and a text box describing the player in the selected
 * seat. Table occupancy lives in static arrays and a static player cache. Static packet handlers
 * fill these arrays and the cache, while the instance only reads them for drawing and for the
 * join, leave and menu actions. Key, pointer and command input move the highlighted row
 * (pageInfo[2]) and the seat cursor, then set dirty flags that paint uses to redraw only what
 * changed. A join sends a request and blocks input until onMessage receives the assigned table and
 * seat and opens the mode's game screen.
 */
package ixrebex.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.ImageControl;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;

public final class TableScreen extends BaseScreen {
    /**
     * Set at init and when the popup menu closes; paint then redraws the background, the whole
     * table list and the seat strip, and clears the flag.
     */
    private boolean needsRedraw = false;

    /**
     * Set after the highlighted row changes; paint then repaints only the old and new rows when
     * both are inside the visible window.
     */
    private boolean scrollPending = false;

    /**
     * Set only by the public requestRepaint override; paint redraws the full list and the seat
     * strip but not the background.
     */
    private boolean forceRedraw = false;

    /**
     * Set when only the seat cursor moved; paint redraws just the seat strip and info box.
     */
    private boolean cursorMoved = false;

    /**
     * numsImage is a vertical strip of 7-pixel-high digit glyphs, and slotImage is a horizontal
     * strip of small avatar cells; both are cut out with clip rectangles in drawSlots.
     */
    private Image numsImage;
    private Image slotImage;
    private Image lockImage;
    private Image okImage;
    private Image catImage;

    /**
     * Scroll window state: [1] is the number of tables, [2] the highlighted table, [3] the first
     * visible table, and [4] how many rows fit. GameUtil.advanceScrollWindow returns the array
     * that replaces this field.
     */
    public int[] pageInfo = new int[5];

    /**
     * Vertical space left between table rows, split evenly after fitting pageInfo[4] rows of
     * rowHeight.
     */
    private int rowGap = 0;

    /**
     * Horizontal gap per seat in the seat strip; half of it is the strip's left margin.
     */
    private int colGap = 0;

    /**
     * Seat index in the highlighted table, from 0 to slotCount - 1; drawTable moves it onto an
     * occupied seat when the current one is empty.
     */
    private int selectedSlot = 0;

    /**
     * Row highlighted before the last move, so a partial redraw can erase its highlight.
     */
    private int previousRow = 0;

    /**
     * Game mode byte. It is the first byte of the join, leave and exit packets and chooses the
     * screen in openModeScreen. Below 104, the player's own table can be left with the fire key or
     * command 7.
     */
    public static byte currentMode = 0;

    public static byte roomId = 0;

    public static String categoryTitle;

    public static String roomName;

    public static byte[] categoryFlags = {0, 0};

    /**
     * slotTable and slotStates are sized from these when the class loads, so later changes to the
     * counts do not resize the arrays.
     */
    public static byte slotCount = 4;

    public static int rowCount = 0x18;

    /**
     * User id per table and seat, or null for an empty seat. Ids starting with 'T' have no cache
     * entry and are drawn with catImage. Several writers lock on this array.
     */
    public static String[][] slotTable = new String[rowCount][slotCount];

    /**
     * Table state taken from the low two bits of a table byte. The value 1 draws a lock, blocks
     * joining and hides ready marks.
     */
    public static int[] slotStates = new int[rowCount];

    /**
     * Player records keyed by user id. A seat whose id is missing here is cleared the next time
     * getPocket looks at it.
     */
    public static Hashtable pocketCache = new Hashtable();

    /**
     * Table the local player is seated at, or -1 when the player has no table.
     */
    public static int selectedTable = -1;
    /**
     * onMessage ignores join replies while this holds the same text as the last menu item.
     */
    private String statusText = "请稍候";

    /**
     * True from a join or leave request until the screen changes. While set, keys are swallowed,
     * the menu offers one item, and onSelect treats any choice as index 5.
     */
    public boolean awaitingReply = false;

    private OptionList infoBox = null;

    private MultiStateControl titleLabel = null;
    ImageControl friendsButton = null;
    /**
     * Seat box size: the avatar plus a 3-pixel frame on each side.
     */
    private int seatSize = 0;

    private int iconSize = 0;
    /**
     * Layout anchors: topY is the top of the seat strip, leftX and boardTop are the corner of the
     * table list, and panelWidth and rowHeight size one table row.
     */
    private int topY = 27;
    private int leftX = 4;
    private int boardTop = 30;
    private int panelWidth = 45;
    private int rowHeight = 15;
    private int boardHeight;

    /**
     * Icons taller than 20 pixels widen the table label and row. boardHeight must be set here
     * because initScreen divides it into rows.
     */
    public TableScreen() {
        if (MIDMain.iconImage.getHeight() > 20) {
            this.panelWidth = 60;
            this.rowHeight = 17;
        }
        this.friendChatEnabled = true;
        this.animating = true;
        this.boardHeight = getScreenHeight() - this.boardTop -
         MessageBar.barHeight - 10;
    }

    /**
     * Builds the info box below the seat strip and the title, loads images, then derives the row
     * and seat geometry. It also registers the local player in the cache and chooses the initial
     * soft key.
     */
    public final void initScreen() {
        this.iconSize = MIDMain.iconImage.getHeight();
        this.seatSize = this.iconSize + 6;
        this.infoBox = new OptionList(7);
        this.infoBox.setCentered(false);
        this.infoBox.setVisible(false);
        this.infoBox.setRowGap(0);
        this.infoBox.setBounds(this.panelWidth + 23,
         this.topY + this.seatSize + 6,
         getScreenWidth() - this.panelWidth - 23 - 7,
         getScreenHeight() - (this.topY + this.seatSize + 6) -
         MessageBar.barHeight - 11);
        addControl(this.infoBox);
        this.infoBox.setColors(16768460, 10040064, 16768324);
        this.infoBox.setEnabled(false);
        this.titleLabel = new MultiStateControl(1);
        this.titleLabel.setBounds(4, 7, getScreenWidth() - 8, 18);
        // categoryTitle must contain "/"; only the part before it is shown, followed by the room
        // name.
        this.titleLabel.setItems(new Object[]{categoryTitle.substring(0,
                        categoryTitle.indexOf("/")) + " " + roomName});
        this.titleLabel.setInts(new int[]{-1, (18 - font.getHeight()) / 2});
        addControl(this.titleLabel);
        this.titleLabel.setColors(30668, 7864319, 1162239);
        // Holds the friends-button image only. If any image fails to load, the exception is
        // swallowed and that image and the images after it stay null.
        Image image = null;
        try {
            image = Image.createImage("/vf.png");
            this.okImage = Image.createImage("/ok.png");
            this.numsImage = Image.createImage("/sNums.png");
            this.lockImage = Image.createImage("/ds.png");
            this.slotImage = Image.createImage("/sh.png");
            this.catImage = Image.createImage("/zz.png");
        } catch (Exception exception) {
        }

        // The friends button appears only on pointer devices and sits at the bottom right, above
        // the message bar.
        if (MainCanvas.pointerSupported) {
            this.friendsButton = new ImageControl();
            this.friendsButton.setImage(image);
            this.friendsButton.setBounds(getScreenWidth() - 7 - image.getWidth(),
             getScreenHeight() - MessageBar.barHeight - 11 - image.getHeight(),
             image.getWidth(), image.getHeight());
            addControl(this.friendsButton);
        }
        this.needsRedraw = true;
        // Rows that fit the board, each row needing rowHeight plus 6. For example, a boardHeight
        // of 200 and a rowHeight of 15 give 200 / 21 = 9 rows, and rowGap = (200 - 135) / 9 = 7.
        // The ternary avoids dividing by zero when no row fits.
        this.pageInfo[4] = this.boardHeight / (this.rowHeight + 6);
        this.rowGap = (this.boardHeight - this.rowHeight * this.pageInfo[4]) /
         ((this.pageInfo[4] == 0) ? 1 : this.pageInfo[4]);
        // The free width of the seat strip is split evenly into one gap per seat. Half of that gap
        // is used as the left margin in drawTable and handlePointer.
        this.colGap = (
         getScreenWidth() - this.panelWidth - 18 - 3 - slotCount * this.seatSize) /
         slotCount;
        this.pageInfo[1] = rowCount;
        MIDMain.network.setDelay(10);
        // Lets getPocket and countFilled resolve the local player's own seat.
        pocketCache.put(MIDMain.playerData.userId, MIDMain.playerData);
        this.needsRedraw = true;
        // Soft key -1 when the highlighted table is locked or full, otherwise command 6, which
        // handleCommand turns into a join.
        messageBar.setSelection(0,
         (slotStates[this.pageInfo[2]] == 1 ||
         countFilled(this.pageInfo[2]) == slotCount) ? -1 : 6);
    }

    /**
     * Empties every seat and state and the whole cache, including the local player's entry.
     * onSelect calls it on the way back to the main menu.
     */
    public static void resetSlots() {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < slotCount; j++)
                slotTable[i][j] = null;
            slotStates[i] = 0;
        }
        pocketCache.clear();
    }

    /**
     * Modes 101 to 103 share the card screen. Any other unlisted mode returns without changing the
     * screen.
     */
    private static void openModeScreen() {
        BaseScreen baseScreen = null;
        switch (currentMode) {
            case 104:
                baseScreen = new GemMatchGame();
                break;
            case 105:
                baseScreen = new PuzzleGameScreen();
                break;
            case 101:
            case 102:
            case 103:
                baseScreen = new CardGameScreen();
                break;
            case 106:
                baseScreen = new LinkGameScreen();
                break;
            default:
                return;
        }
        MIDMain.showScreenWithMode(baseScreen, 1);
    }

    /**
     * Hit tests in order: base controls, table rows, seats, the two scroll arrows, then the
     * friends button. The row and seat rectangles repeat the geometry drawSlots and drawTable
     * paint. The method always reports the event as handled.
     */
    protected final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y))
            return true;
        int spacing = this.rowGap / 2;
        for (int i = 0;
         i < this.pageInfo[4] && this.pageInfo[3] + i < this.pageInfo[1]; i++) {
            if (GameUtil.isPointInRectSize(x, y, this.leftX + 2,
              this.boardTop + 1 + spacing + this.rowHeight * i + this.rowGap * i,
              this.panelWidth + 7, this.rowHeight + 3)) {
                // Tapping a row selects it directly instead of scrolling by one, and previousRow
                // lets the partial redraw clear the old highlight.
                this.previousRow = this.pageInfo[2];
                this.pageInfo[2] = this.pageInfo[3] + i;
                this.scrollPending = true;
                refreshSelection();
                super.requestRepaint();
                return true;
            }
        }
        for (int j = 0; j < slotCount; j++) {
            if (GameUtil.isPointInRectSize(x, y,
              this.panelWidth + 20 + this.colGap / 2 +
              (this.seatSize + this.colGap) * j, this.topY + 2,
              this.seatSize, this.seatSize)) {
                // An occupied seat only moves the cursor. An empty seat starts a join unless the
                // table is locked or full, in which case only a repaint happens.
                if (slotTable[this.pageInfo[2]][j] != null) {
                    this.selectedSlot = j;
                    this.cursorMoved = true;
                } else if (slotStates[this.pageInfo[2]] != 1 &&
                 countFilled(this.pageInfo[2]) != slotCount) {
                    joinTable();
                    return true;
                }
                super.requestRepaint();
                return true;
            }
        }
        // The 8x8 boxes cover the arrow triangles drawn by drawBackground. The values 1 and 6 are
        // Canvas.UP and Canvas.DOWN.
        if (GameUtil.isPointInRectSize(x, y, (this.panelWidth + 5) / 2 - 4,
          this.boardTop - 8, 8, 8)) handleGameAction(1); else if (
         GameUtil.isPointInRectSize(x, y, (this.panelWidth + 5) / 2 - 4,
         getScreenHeight() - MessageBar.barHeight - 8, 8, 8)) handleGameAction(6);
        if (this.friendsButton != null && hitsWidget(this.friendsButton, x, y))
            MainCanvas.getInstance().showScreen(new FriendChat(0), 0);
        return true;
    }

    /**
     * cmd is a Canvas game action code. Only the four directions trigger the soft-key refresh and
     * repaint at the end; FIRE relies on joinTable and leaveTable repainting themselves.
     */
    private void handleGameAction(int cmd) {
        int i = 0;
        switch (cmd) {
            case Canvas.UP:
                this.previousRow = this.pageInfo[2];
                this.pageInfo = GameUtil.advanceScrollWindow(this.pageInfo,
                 false);
                this.scrollPending = true;
                break;
            case Canvas.RIGHT:
                // Steps right to the next occupied seat, wrapping, and tries at most slotCount
                // seats. For example, with seats 1 and 3 occupied and the cursor on 1, it tests
                // seat 2, which is empty, then stops on 3.
                for (this.selectedSlot++; i < slotCount; i++) {
                    if (this.selectedSlot > slotCount - 1) this.selectedSlot = 0;
                    if (slotTable[this.pageInfo[2]][this.selectedSlot] != null)
                        break;
                    this.selectedSlot++;
                }
                if (this.selectedSlot > slotCount - 1) this.selectedSlot = 0;
                this.cursorMoved = true;
                break;
            case Canvas.LEFT:
                // Mirror of the right step, wrapping from 0 to slotCount - 1.
                for (this.selectedSlot--; i < slotCount; i++) {
                    if (this.selectedSlot < 0)
                        this.selectedSlot = slotCount - 1;
                    if (slotTable[this.pageInfo[2]][this.selectedSlot] != null)
                        break;
                    this.selectedSlot--;
                }
                if (this.selectedSlot < 0) this.selectedSlot = slotCount - 1;
                this.cursorMoved = true;
                break;
            case Canvas.DOWN:
                this.previousRow = this.pageInfo[2];
                this.pageInfo = GameUtil.advanceScrollWindow(this.pageInfo,
                 true);
                this.scrollPending = true;
                break;
            case Canvas.FIRE:
                // At the player's own table in modes below 104 the fire key leaves. Otherwise it
                // joins, unless the table is locked or full, which only clears the soft key.
                if (currentMode < 104 &&
                 this.pageInfo[2] == selectedTable) leaveTable(); else if (
                 slotStates[this.pageInfo[2]] == 1 ||
                 countFilled(this.pageInfo[2]) == slotCount) messageBar
                 .setSelection(0, -1); else {
                    joinTable();
                }
                break;
        }
        if (cmd == Canvas.RIGHT || cmd == Canvas.LEFT || cmd == Canvas.UP || cmd == Canvas.DOWN) {
            refreshSelection();
            super.requestRepaint();
        }
    }

    /**
     * Locked or full wins over the leave command here, so a full own table shows no soft key.
     */
    private void refreshSelection() {
        messageBar.setSelection(0,
         (slotStates[this.pageInfo[2]] == 1 ||
         countFilled(this.pageInfo[2]) == slotCount) ? -1 : (currentMode < 104 &&
         this.pageInfo[2] ==
         selectedTable) ? 7 : 6);
    }

    protected final boolean handleKey(int keyCode) {
        if (super.handleKey(keyCode))
            return true;
        // Keys are dropped while a join or leave reply is pending.
        if (this.awaitingReply)
            return true;
        handleGameAction(gameAction(keyCode));
        return true;
    }

    /**
     * Only dismisses a timed widget; without one, back does nothing on this screen.
     */
    protected final void handleBack() {
        if (this.timedWidget != null) {
            this.timedWidget.invalidate();
            super.requestRepaint();
            return;
        }
    }

    /**
     * Outside callers get a full list and seat redraw. Internal code calls super.requestRepaint so
     * that its narrower dirty flags are kept.
     */
    public final void requestRepaint() {
        this.forceRedraw = true;
        super.requestRepaint();
    }

    /**
     * Join reply with two fields, a table byte and a seat byte, read unsigned. The player's old
     * seat is cleared before the new one is written. For example, table 3 and seat 1 set
     * slotTable[3][1] to the own id before the game screen opens.
     */
    public final void onMessage(Packet packet) {
        if (packet.fieldCount() != 2)
            return;
        if (this.statusText.equals("返回大厅"))
            return;
        int table = packet.get(0)[0] & 0xff;
        int seat = packet.get(1)[0] & 0xff;
        if (!isSlotIndex(table, seat))
            return;
        if (selectedTable > -1 && MIDMain.playerData.seat > -1) {
            synchronized (slotTable) {
                slotTable[selectedTable][MIDMain.playerData.seat] = null;
            }
        }
        selectedTable = table;
        MIDMain.playerData.seat = (byte) seat;
        synchronized (slotTable) {
            slotTable[table][seat] = MIDMain.playerData.userId;
        }
        MIDMain.playerData.readyState = 0;
        this.statusText = "进入游戏";
        super.requestRepaint();
        openModeScreen();
        // Unblocks input and removes any overlay once the reply is handled.
        inputBlock = 0;
        if (indexOf(overlay) != -1) removeControl(overlay);
        // From now on only the joined table's occupants are kept.
        clearOtherTables();
    }

    /**
     * Checks the table against both arrays and the seat against that table's row, so a bad packet
     * cannot index out of range.
     */
    private static boolean isSlotIndex(int table, int seat) {
        return table >= 0 && table < slotTable.length &&
         table < slotStates.length && seat >= 0 &&
         seat < slotTable[table].length;
    }

    private void clearOtherTables() {
        for (int i = 0; i < rowCount; i++) {
            if (i == selectedTable) continue;
            for (int j = 0; j < slotCount; j++) {
                if (slotTable[i][j] != null) {
                    pocketCache.remove(slotTable[i][j]);
                    slotTable[i][j] = null;
                }
            }

            slotStates[i] = 0;
        }
    }

    /**
     * Seats one player from a table byte, a seat byte and an id. The decoded table and seat are
     * returned even when out of range, so callers see them without a write having been made.
     */
    public static int[] storeSlot(Packet packet) {
        // table index in the upper six bits, table state in the lower two
        byte packed = packet.get(0)[0];
        // Example: a byte of 0x0D gives table 3 and state 1.
        int table = (packed & 0xff) >> 2;
        int state = ((packed & 0xff) & 3);
        // seat in the upper nibble, ready flag in the lower nibble
        packed = packet.get(1)[0];
        // Only the upper nibble is the seat here; the lower nibble is kept in packed and becomes
        // the ready flag further down. For example, 0x21 gives seat 2 and ready 1.
        byte seat = (byte) ((packed & 0xff) >> 4);
        String id = packet.getString(2);
        if (!isSlotIndex(table, seat))
            return new int[]{table, seat};
        slotTable[table][seat] = id;
        slotStates[table] = state;
        // The ready state is updated only for a cached player; a new id gets its record through
        // applyPocketUpdate.
        if (pocketCache.get(id) != null)
            ((ItemInfo) pocketCache.get(id))
             .readyState = (byte) (packed & 0xf);
        return new int[]{table, seat};
    }

    /**
     * Unlike storeSlot, the whole second byte is read here as the seat. The table's state is left
     * unchanged.
     */
    public static int[] clearSlot(Packet packet) {
        byte packed = packet.get(0)[0];
        int table = (packed & 0xff) >> 2;
        packed = packet.get(1)[0];
        int seat = packed & 0xff;
        if (isSlotIndex(table, seat)) {
            synchronized (slotTable) {
                slotTable[table][seat] = null;
            }
        }
        return new int[]{table, seat};
    }

    public static void updateSlotFlags(Packet packet) {
        if (packet.fieldCount() != 2)
            return;
        byte packed = packet.get(0)[0];
        int table = (packed & 0xff) >> 2;
        // Seat 0 always exists, so this checks only the table index.
        if (!isSlotIndex(table, 0))
            return;
        slotStates[table] = packet.get(0)[0] & 3;
        ItemInfo pockInfo = null;
        // one ready bit per seat
        for (int j = 0; j < slotCount; j++) {
            if ((pockInfo = getPocket(table, j)) != null) {
                pockInfo.readyState =
                        (byte) ((packet.get(1)[0] & 0xff) >> j & 1);
            }
        }
    }

    /**
     * Returns null for an out-of-range index, an empty seat or an id starting with 'T'. A seat
     * whose id has no cache entry is set to null as a side effect, so later counts and drawing no
     * longer see it.
     */
    public static ItemInfo getPocket(int table, int seat) {
        ItemInfo pockInfo = null;
        if (table >= slotTable.length || seat >= slotTable[table].length || table < 0 ||
         seat < 0) return null;
        if (slotTable[table][seat] != null) {
            String id = slotTable[table][seat];
            if (id.charAt(0) == 'T') return null;
            pockInfo = (ItemInfo) pocketCache.get(id);
            if (pockInfo == null) slotTable[table][seat] = null;
        }
        return pockInfo;
    }

    /**
     * A packet with one or three fields removes a player: the id is in field 0, and with three
     * fields a table byte and a seat byte also clear the seat and set the table state. Any other
     * field count adds or refreshes the player's record and returns it.
     */
    public static ItemInfo applyPocketUpdate(Packet packet) {
        int state = 0;
        int table = 0;
        ItemInfo pockInfo = null;
        if (packet.fieldCount() == 1 || packet.fieldCount() == 3) {
            if (packet.fieldCount() == 3) {
                byte packed = packet.get(1)[0];
                table = (packed & 0xff) >> 2;
                state = packed & 3;
                packed = packet.get(2)[0];
                byte seat = (byte) ((packed & 0xff) >> 4);
                if (isSlotIndex(table, seat)) {
                    slotTable[table][seat] = null;
                    slotStates[table] = state;
                }
            }
            synchronized (pocketCache) {
                pocketCache.remove(packet.getString(0));
            }
            return null;
        }
        String id = packet.getString(0);
        if ((pockInfo = (ItemInfo) pocketCache.get(id)) == null) {
            pockInfo = new ItemInfo();
            pockInfo.userId = id;
            synchronized (pocketCache) {
                pocketCache.put(id, pockInfo);
            }
        }
        pockInfo.nickname = packet.getString(1);
        byte packed = packet.get(2)[0];
        // Example: a byte of 0x1A gives avatar 3 and gender 2.
        pockInfo.avatar = (byte) ((packed & 0xff) >> 3);
        pockInfo.gender = (byte) (packed & 7);
        pockInfo.infoLine = packet.getString(3);
        // Only a six-field packet places the player at a seat. Otherwise table stays 0 for the check
        // below.
        if (packet.fieldCount() == 6) {
            packed = packet.get(4)[0];
            table = (packed & 0xff) >> 2;
            state = packed & 3;
            packed = packet.get(5)[0];
            pockInfo.seat = (byte) ((packed & 0xff) >> 4);
            pockInfo.readyState = (byte) (packed & 0xf);
            if (isSlotIndex(table, pockInfo.seat)) {
                slotTable[table][pockInfo.seat] = pockInfo.userId;
                slotStates[table] = state;
            }
        }
        // Once this player has a table, players reported at other tables are not kept in the
        // cache. Without a position field table is 0, so only table 0 is kept.
        if (selectedTable != -1 && selectedTable != table) pocketCache.remove(id);
        return pockInfo;
    }

    /**
     * Unlike refreshSelection, the own-table leave command wins here and a full table still offers
     * the join command.
     */
    private void refreshButtons() {
        messageBar.setSelection(
         0, (currentMode < 104 &&
         this.pageInfo[2] ==
         selectedTable) ? 7 : (slotStates[this.pageInfo[2]] ==
         1) ? -1 : 6);
    }

    /**
     * The flags are checked in this order and each one is cleared as it is used. A scroll-only
     * redraw is skipped when forceRedraw already redrew everything, and controls are painted last
     * so they sit on top.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        if (this.fullRepaint || this.needsRedraw) {
            this.needsRedraw = false;
            drawBackground(graphics);
            drawSlots(graphics, false);
            drawTable(graphics);
        }
        if (this.forceRedraw) {
            this.forceRedraw = false;
            drawSlots(graphics, false);
            drawTable(graphics);
        } else if (this.scrollPending) {
            this.scrollPending = false;
            drawSlots(graphics, true);
            drawTable(graphics);
        }
        if (this.cursorMoved) {
            this.cursorMoved = false;
            drawTable(graphics);
        }
        paintControls(graphics);
    }

    /**
     * Sends the mode byte and 11, plus the highlighted row as one byte, then waits. The answer
     * arrives through onMessage.
     */
    private void joinTable() {
        Packet packet;
        (packet = new Packet(new byte[]{currentMode, 11}))
         .add(new byte[]{(byte) this.pageInfo[2]});
        MIDMain.network.send(packet);
        GameUtil.showMessageScreen("请稍候");
        this.awaitingReply = true;
        messageBar.setSelection(0, -1);
        super.requestRepaint();
    }

    /**
     * The request goes out only below mode 104, but input is blocked and the wait message shown in
     * every mode.
     */
    private void leaveTable() {
        if (currentMode < 104) MIDMain.network
         .send(new Packet(new byte[]{currentMode, 14}));
        GameUtil.showMessageScreen("请稍候");
        this.awaitingReply = true;
        messageBar.setSelection(0, -1);
        super.requestRepaint();
    }

    /**
     * Action 0 opens the menu, 6 joins, 7 leaves, 2 applies the menu choice and 3 closes the menu.
     * Every action is reported as handled.
     */
    protected final boolean handleCommand(int action) {
        if (super.handleCommand(action))
            return true;
        if (action == 0) {
            if (this.listPopup == null)
                this.listPopup = new OptionList(1);
            this.listPopup.setScrollThreshold(6);
            showMenu(this, this.awaitingReply ? new String[]{"返回大厅"} : new String[]{
                             "发送消息", "加为好友", "查看资料", "发送喇叭", "我的资料",
                             "返回大厅"});
            return true;
        }
        if (action == 6) {
            // The same locked-or-full check as the other join paths.
            if (slotStates[this.pageInfo[2]] == 1 ||
             countFilled(this.pageInfo[2]) == slotCount)
                messageBar.setSelection(0, -1); else
                joinTable();
        } else if (action == 7) {
            leaveTable();
        } else if (action == 2) {
            onSelect(this.listPopup.getSelectedIndex());
            return true;
        } else if (action == 3) {
            if (indexOf(overlay) != -1) removeControl(overlay);
            this.listPopup.setEnabled(false);
            this.needsRedraw = true;
            // Closing the menu chooses between leave, join or nothing, and also hides join while a
            // reply is pending.
            messageBar.setSelection(0,
             (currentMode < 104 &&
             this.pageInfo[2] == selectedTable) ? 7 :
             (slotStates[this.pageInfo[2]] != 1 &&
             !this.awaitingReply) ? 6 : -1);
            return true;
        }
        return true;
    }

    /**
     * Gender 1 and 2 pick their labels; any other value keeps the default label.
     */
    private void showPlayerInfo(ItemInfo pockInfo) {
        String gender = "密";
        if (pockInfo.gender == 1)
            gender = "女";
        else if (pockInfo.gender == 2) gender = "男";
        MIDMain.showScreen(
         new InfoScreen(901, GameUtil.createAvatarImage(pockInfo.avatar, backgroundColor),
         pockInfo.nickname, pockInfo.userId,
         pockInfo.nickname + "\n性别" + gender +
         "\n" + pockInfo.infoLine,
         null));
    }

    /**
     * The index follows the six-item menu order. While a reply is pending the menu has only the
     * return item, so index 5 is forced.
     */
    protected final void onSelect(int index) {
        if (this.awaitingReply) index = 5;
        this.listPopup.setEnabled(false);
        ItemInfo pockInfo = null;
        Packet packet = null;
        switch (index) {
            case 0:
                if (slotTable[this.pageInfo[2]][this.selectedSlot] == null)
                    showMessage(this, "", "该桌没有玩家"); else if (slotTable[
                 this.pageInfo[2]][this.selectedSlot]
                 .charAt(0) == 'T' ||
                 slotTable[this.pageInfo[2]][this.selectedSlot]
                 .startsWith("-")) showMessage(this, "", "不能对他发消息"); else if ((
                 pockInfo = getPocket(this.pageInfo[2], this.selectedSlot)) ==
                 null) showMessage(this, "", "没有选定玩家");
                else
                    MIDMain.setDisplay(new ProfileEditForm(0, pockInfo.userId));
                break;
            case 1:
                if ((pockInfo = getPocket(this.pageInfo[2], this.selectedSlot)) ==
                 null) showMessage(this, "", "没有选定玩家");
                else if (FriendChat.tryAddFriend(this, pockInfo.userId)) {
                    inputBlock++;
                    GameUtil.showMessageScreen("请稍候");
                }
                break;
            case 3:
                MIDMain.setDisplay(new ProfileEditForm(1, "0"));
                break;
            // Ids starting with '-' are shown from the cache without a request. Other ids send {0,
            // 39} with the id and the mode byte, and the reply is awaited under an input block.
            case 2:
                if (slotTable[this.pageInfo[2]][this.selectedSlot] == null)
                    showMessage(this, "", "该桌没有玩家");
                else if (slotTable[this.pageInfo[2]][this.selectedSlot]
                 .charAt(0) == 'T')
                    showMessage(this, "", "无资料"); else if (slotTable[
                 this.pageInfo[2]][this.selectedSlot]
                 .startsWith("-")) {
                    if ((pockInfo = (ItemInfo) pocketCache.get(
                     slotTable[this.pageInfo[2]][this.selectedSlot])) != null)
                        showPlayerInfo(pockInfo);
                } else {
                    (packet =
                     new Packet(new byte[]{0, 39}))
                     .add(slotTable[this.pageInfo[2]][this.selectedSlot]);
                    packet.add(new byte[]{currentMode});
                    MIDMain.network.send(packet);
                    inputBlock++;
                    GameUtil.showMessageScreen("请稍候");
                }
                break;
            case 4:
                inputBlock++;
                (packet = new Packet(new byte[]{0, 39}))
                 .add(MIDMain.playerData.userId);
                packet.add(new byte[]{currentMode});
                MIDMain.network.send(packet);
                GameUtil.showMessageScreen("请稍候");
                break;
            case 5:
                // The mode is saved before it is zeroed because the exit packet must carry the old
                // mode.
                selectedTable = -1;
                byte savedMode = currentMode;
                currentMode = 0;
                resetSlots();
                MIDMain.network.send(new Packet(new byte[]{savedMode, 0}));
                MIDMain.showScreenWithMode(new MainMenuScreen(), 1);
                return;
        }
        refreshButtons();
        super.requestRepaint();
    }

    /**
     * partial is kept only when the old row lies strictly inside the visible window. For example,
     * with pageInfo[3] = 0 and previousRow 0, the whole board is repainted.
     */
    private void drawSlots(Graphics graphics, boolean partial) {
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        if (partial && (this.previousRow <= this.pageInfo[3] ||
         this.previousRow >= this.pageInfo[3] + this.pageInfo[4]))
            partial = false;
        if (!partial) {
            graphics.setColor(26299);
            graphics.fillRect(this.leftX, this.boardTop,
             this.panelWidth + 10, this.boardHeight);
            graphics.setColor(1162239);
            graphics.drawRect(this.leftX, this.boardTop,
             this.panelWidth + 10, this.boardHeight);
        }
        int iconOffset = slotImage.getHeight() - 1;
        int totalW = iconOffset * slotCount + slotCount - 1;
        int slotX = 21;
        if (MIDMain.iconImage.getHeight() > 20) {
            iconOffset = slotImage.getHeight() + 1;
            totalW = iconOffset * slotCount + slotCount - 1;
            slotX = 22;
        }
        // This gives back the cell width chosen above. For example, a slotImage height of 12 gives
        // iconOffset 11 and totalW 47, and (47 - 3) / 4 = 11.
        iconOffset = (totalW - slotCount + 1) / slotCount;
        int spacing = this.rowGap / 2;
        ItemInfo pockInfo = null;
        for (int i = 0;
         i < this.pageInfo[4] && this.pageInfo[3] + i < this.pageInfo[1]; i++) {
            if (partial) {
                if (this.pageInfo[3] + i != this.previousRow &&
                 this.pageInfo[3] + i != this.pageInfo[2]) continue;
                graphics.setColor(26299);
                graphics.fillRect(this.leftX + 2, this.boardTop + 1 + spacing +
                 this.rowHeight * i + this.rowGap * i, this.panelWidth + 7,
                 this.rowHeight + 3);
            }
            if (this.pageInfo[3] + i == this.pageInfo[2]) {
                graphics.setColor(16777147);
                graphics.fillRect(this.leftX + 2, this.boardTop + 1 + spacing +
                 this.rowHeight * i + this.rowGap * i, this.panelWidth + 6,
                 this.rowHeight + 2);
            }
            graphics.setColor(39304);
            graphics.fillRect(this.leftX + 3, this.boardTop + 2 + spacing +
             this.rowHeight * i + this.rowGap * i, this.panelWidth + 4,
             this.rowHeight);
            graphics.setColor(3399150);
            graphics.fillRect(this.leftX + 4, this.boardTop + 3 + spacing +
             this.rowHeight * i + this.rowGap * i, this.panelWidth + 2,
             this.rowHeight - 2);
            graphics.setColor(10088191);
            graphics.drawLine(this.leftX + 4, this.boardTop + 3 + spacing +
             this.rowHeight * i + this.rowGap * i, this.panelWidth + 9,
             this.boardTop + 3 + spacing + this.rowHeight * i + this.rowGap * i);
            if (slotStates[this.pageInfo[3] + i] ==
             1) graphics.drawImage(this.lockImage,
             this.leftX + 3, this.boardTop + 2 + spacing + this.rowHeight * i +
             this.rowGap * i, 20);
            // table number drawn digit by digit from a vertical strip of 7px glyphs
            int number = this.pageInfo[3] + i + 1;
            if (number < 10) {
                graphics.setClip(this.leftX + 6, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i, 4, 7);
                graphics.drawImage(this.numsImage, 10, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i, 20);
                graphics.setClip(this.leftX + 11, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i, 4, 7);
                graphics.drawImage(this.numsImage,
                 this.leftX + 11, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i - 7 * number, 20);
            } else {
                String digits = number + "";
                graphics.setClip(this.leftX + 6, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i, 4, 7);
                graphics.drawImage(this.numsImage, this.leftX + 6, this.boardTop + 6 +
                 spacing + this.rowHeight * i + this.rowGap * i - 7 *
                 Integer.parseInt(digits.substring(0, 1)), 20);
                graphics.setClip(this.leftX + 11, this.boardTop + 6 + spacing +
                 this.rowHeight * i + this.rowGap * i, 4, 7);
                graphics.drawImage(this.numsImage,
                 this.leftX + 11, this.boardTop + 6 + spacing + this.rowHeight *
                 i + this.rowGap * i - 7 *
                 Integer.parseInt(digits.substring(1, 2)), 20);
            }
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
            graphics.setColor(39355);
            graphics.fillRect(this.leftX + 21, this.boardTop + 5 + spacing +
             this.rowHeight * i + this.rowGap * i,
             totalW, this.rowHeight - 6);
            int k;
            graphics.setColor(3399150);
            // One divider after each seat cell in the row's small seat bar.
            for (k = 0; k < slotCount; k++) {
                graphics.drawLine(
                 this.leftX + 21 + (iconOffset + iconOffset * k + k),
                 this.boardTop + 5 + spacing + this.rowHeight * i +
                 this.rowGap * i,
                 this.leftX + 21 + (iconOffset + iconOffset * k + k),
                 10 + this.boardTop + 5 + spacing + this.rowHeight * i +
                 this.rowGap * i);
            }
            for (k = 0; k < slotCount; k++) {
                // 'T' seats use avatar cell 0. A seat whose player has no cache entry is skipped,
                // and getPocket has already emptied it.
                if (slotTable[this.pageInfo[3] + i][k] != null) {
                    byte avatar;
                    if (slotTable[this.pageInfo[3] + i][k].charAt(0) ==
                     'T')
                        avatar = 0; else {
                        if ((pockInfo =
                          getPocket(this.pageInfo[3] + i, k)) == null) continue;
                        avatar = pockInfo.avatar;
                    }
                    // The clip is one cell wide, and the strip is shifted left by the avatar index
                    // times the cell width.
                    graphics.setClip(this.leftX + slotX + k + iconOffset * k,
                     this.boardTop + 6 + spacing + this.rowHeight * i +
                     this.rowGap * i, this.slotImage.getHeight() - 1,
                     this.slotImage.getHeight());
                    graphics.drawImage(this.slotImage,
                     this.leftX + slotX + k + iconOffset * k -
                     (this.slotImage.getHeight() - 1) * avatar, this.boardTop + 6 +
                     spacing + this.rowHeight * i + this.rowGap * i, 20);
                }
            }
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        }
    }

    /**
     * Counts 'T' seats and seats with a cached player. Because of getPocket, the call also removes
     * seats whose player is no longer cached.
     */
    private static int countFilled(int table) {
        int count = 0;
        for (int k = 0; k < slotCount; k++) {
            if (slotTable[table][k] != null &&
             (slotTable[table][k].charAt(0) == 'T' ||
             getPocket(table, k) != null))
                count++;
        }

        return count;
    }

    private void drawTable(Graphics graphics) {
        // Moves the cursor to the next occupied seat using the same wrap as the right key, so the
        // info box shows someone whenever the table has an occupant.
        if (slotTable[this.pageInfo[2]][this.selectedSlot] == null) {
            this.selectedSlot++;
            for (int i = 0; i < slotCount; i++) {
                if (this.selectedSlot > slotCount - 1) this.selectedSlot = 0;
                if (slotTable[this.pageInfo[2]][this.selectedSlot] != null)
                    break;
                this.selectedSlot++;
            }
            if (this.selectedSlot > slotCount - 1) this.selectedSlot = 0;
        }
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        graphics.setColor(1153535);
        graphics.fillRect(this.panelWidth + 18, this.topY,
         getScreenWidth() - this.panelWidth - 18 - 3, this.seatSize);
        ItemInfo pockInfo = null;
        for (int i = 0; i < slotCount; i++) {
            // Only the selected seat, and only when it is occupied, gets the highlight colour.
            graphics.setColor((
             this.selectedSlot == i && slotTable[this.pageInfo[2]][i] != null) ?
             16768375 : 5618687);
            graphics.fillRect(this.panelWidth + 20 + this.colGap / 2 + (
             this.seatSize + this.colGap) * i,
             this.topY + 2, this.seatSize, this.seatSize);
            graphics.setColor(30651);
            graphics.fillRect(this.panelWidth + 22 + this.colGap / 2 + (
             this.seatSize + this.colGap) * i,
             this.topY + 4, this.seatSize - 4,
             this.seatSize - 4);
            if (slotTable[this.pageInfo[2]][i] != null) {
                graphics.setClip(
                 this.panelWidth + 23 + this.colGap / 2 + (
                 this.seatSize + this.colGap) * i, this.topY + 5,
                 this.iconSize, this.iconSize);
                if (slotTable[this.pageInfo[2]][i].charAt(0) ==
                 'T')
                    graphics.drawImage(this.catImage,
                     this.panelWidth + 23 + this.colGap / 2 + (
                     this.seatSize + this.colGap) * i, this.topY + 5, 20);
                else {
                    if ((pockInfo = getPocket(this.pageInfo[2], i)) == null)
                        continue;
                    // The icon sheet is a horizontal strip of iconSize-wide cells, selected by
                    // the avatar index.
                    graphics.drawImage(MIDMain.iconImage,
                     this.panelWidth + 23 + this.colGap / 2 + (
                     this.seatSize + this.colGap) * i -
                     this.iconSize * pockInfo.avatar, this.topY + 5, 20);
                    // The ready mark is drawn only on tables whose state is 0.
                    if (pockInfo.readyState == 1 && slotStates[this.pageInfo[2]] == 0)
                        graphics.drawImage(this.okImage,
                         this.panelWidth + 24 + this.colGap / 2 + (
                         this.seatSize + this.colGap) * i,
                         this.topY + 7, 20);
                }
            }
            graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        }
        // An empty table clears the info box.
        if (slotTable[this.pageInfo[2]][this.selectedSlot] == null) {
            this.infoBox.setText("");
            this.infoBox.setEnabled(true);
            return;
        }
        String info = null;
        if (slotTable[this.pageInfo[2]][this.selectedSlot].charAt(0) == 'T')
            info = "托管猫\n"; else {
            // The info box keeps its old text if the player record has gone.
            if ((pockInfo = getPocket(this.pageInfo[2], this.selectedSlot)) == null) return;
            info = pockInfo.nickname + "\n" + pockInfo.infoLine;
        }
        this.infoBox.setText(info);
        this.infoBox.setEnabled(true);
    }

    /**
     * Paints the screen frame, the info panel under the seat strip and the two scroll arrows.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        GameUtil
         .fillBorderedRect(graphics, 0, 0, getScreenWidth(), getScreenHeight(), 1153535, 6737151);
        graphics.setColor(16763921);
        graphics.fillRect(this.panelWidth + 18, this.topY + this.seatSize + 4,
         getScreenWidth() - this.panelWidth - 18 - 3, getScreenHeight() -
         (this.topY + this.seatSize + 4) - MessageBar.barHeight - 7);
        graphics.setColor(16768460);
        graphics.fillRect(this.panelWidth + 20, this.topY + this.seatSize + 6,
         getScreenWidth() - this.panelWidth - 18 - 7, getScreenHeight() -
         (this.topY + this.seatSize + 4) - MessageBar.barHeight - 11);
        graphics.setColor(13430527);
        // These lines build two small triangles that mark the scroll arrows; handlePointer uses the
        // same positions.
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(
             (this.panelWidth + 5) / 2 - 4 + i, this.boardTop - i,
             (this.panelWidth + 5) / 2 + 4 - i, this.boardTop - i);
            graphics.drawLine(
             (this.panelWidth + 5) / 2 - 4 + i,
             getScreenHeight() - MessageBar.barHeight - 5 + i, (
             this.panelWidth + 5) / 2 + 4 - i,
             getScreenHeight() - MessageBar.barHeight - 5 + i);
        }
    }
}
