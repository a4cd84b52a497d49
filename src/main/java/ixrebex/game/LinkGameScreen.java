/*
 * Runs one player's board in a networked tile-matching game: two cells holding the same tile are
 * cleared when a path with at most two turns through empty cells joins them, and the running count
 * of cleared cells is sent to the server. Key, tap and network handlers mostly record intent in
 * fields and pending flags. paint consumes each flag once and does the drawing, and update, on the
 * frame timer, drives key repeat, the three-step path animation, result paging and periodic score
 * reports. A board is dealt from a server seed, a tile count and per-row masks, and shuffleBoard
 * reshuffles it whenever hasMove finds no linkable pair. Tiles above 15 carry items that onPlayed
 * and performAction apply: a reshuffle, an automatic pair clear, a refill, or raising inputBlock.
 * The inherited state field gates all of this: 3 is set when a networked deal is drawn, 2 for a
 * practice deal, 1 after the ready packet and 4 while result text is shown.
 */
package ixrebex.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.control.AnimatedButton;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.control.ProgressMeter;
import ixrebex.control.Widget;
import ixrebex.comm.Packet;
import ixrebex.util.GameUtil;

/**
 * state, origin, seats, menu, messageBar, timerView, inputBlock, tickDelay, frameCount, countdown
 * and countingDown are not declared in this class, so they come from GameRoom or its ancestors.
 */
public final class LinkGameScreen extends GameRoom {

    /**
     * Each pending flag is raised by an input, network or timer handler and cleared by paint the
     * first time it acts on it, so all drawing happens with the Graphics that paint receives.
     * Several flags can be pending at once, and paint handles them in a fixed order.
     */
    private boolean boardDirty = false;
    private boolean pendingReadyDraw = false;
    private boolean pendingBoardDraw = false;
    private boolean pendingFrameDraw = false;
    private boolean pendingMessageDraw = false;
    private boolean cursorMoved = false;
    private boolean selectionDirty = false;
    private boolean pendingPathEnd = false;
    private boolean pendingPathStep = false;
    private boolean pendingStart = false;
    /**
     * Lines drawn by drawMessages. There are two fixed lines at first and again after
     * onOptionToggled; showMessage replaces them with the wrapped result text.
     */
    private String[] messages = new String[2];
    /**
     * Path animation frame, 0 to 2. drawPath reads it for line colour, line offset direction and
     * bomb frame, update advances it, and clearPath returns it to 0.
     */
    private int comboLevel = 0;
    /**
     * Cursor blink phase. drawCursor draws the solid cursor on multiples of 4 (then sets 1) and
     * the blink image on other even values, while paint steps odd values. Tracing from 4 gives
     * solid, 1, 2 blink, 3, 4 solid, so the image changes every second paint. -1 reaches 0 after
     * one step.
     */
    private int blinkTick = -1;
    /**
     * board[row][col] is 0 for empty, 1 to 15 for plain tiles and 16 to 19 for item tiles (item =
     * value - 15). It stays null until the first deal.
     */
    private int[][] board;
    /**
     * These are start values only; the constructor sets both from the tile image height.
     */
    private int cellWidth = 18;
    private int cellHeight = 18;
    private int rows = 8;
    private int cols = 8;
    /**
     * Cell where the cursor is drawn now. nextCol/nextRow below is where input wants it, and paint
     * moves it there when cursorMoved is set.
     */
    private int cursorCol;
    private int cursorRow;
    private int nextCol;
    private int nextRow;
    /**
     * Selected cell, or -1 in both when nothing is selected.
     */
    private int selCol = -1;
    private int selRow = -1;
    /**
     * Cells of the path recorded by findLink when record is true, start first and target last,
     * with pathLength points in use. The capacity is cols * 3 = 24 points.
     */
    private int[] pathCols;
    private int[] pathRows;
    private int pathLength;
    /**
     * One int per row; bit c set means column c is dealt a tile. Only bits 0 to 7 are ever tested.
     */
    private int[] rowMasks;
    /**
     * drawBoard consumes one tile per set mask bit. With the constructor's masks 56 bits are set,
     * matching this default; onRoomPacket replaces both.
     */
    private int tileCount;
    private Random random = new Random();
    private Image tileImage;
    private Image cursorImage;
    private Image cursorBlinkImage;
    private Image selectImage;
    private Image bombImage;
    private Image itemImage;
    private Image missileImage;
    private Image hitImage;
    /**
     * Set by drawPath once an animation frame is on screen. update clears it and schedules the
     * next frame, so each frame is drawn once.
     */
    private boolean pathDrawn = false;
    /**
     * Pairs cleared since the last 15-frame boundary. update folds this into bestStreak at that
     * boundary, and bestStreak goes out with the final score report.
     */
    private int streak = 0;
    private int bestStreak = 0;
    /**
     * Cells cleared this round, raised by 2 per pair and lowered by refills. It stays even because
     * every change is 2 or a refill size of 10 or the count itself.
     */
    private int removedCount = 0;
    /**
     * removedCount as it stood before the first refill, or -1. While it is set and above
     * removedCount, reportScore sends nothing.
     */
    private int refillMark = -1;
    /**
     * True during a local practice round. No packets are sent, and items taken from tiles are not
     * applied.
     */
    private boolean practice = false;
    /**
     * Direction key being held and how many update ticks it has been held; -1 means no key is
     * held.
     */
    private int lastKey = 0;
    private int keyHoldTicks = -1;
    /**
     * [0] is the first message line shown, [1] the number of lines and [2] how many lines fit on
     * the board. update pages [0] forward in steps of [2].
     */
    private int[] messageScroll = new int[3];
    int activeButtons = 0;


    public LinkGameScreen() {
        Image imgFace = null;
        Image imgPanel = null;
        Image imgOk = null;
        Image imgTarget = null;
        MusicPlayer.setTracks(new String[]{"/start.mid", "/notice.mid", "/llklight.mid", "/over.mid", "/error.mid"});
        try {
            tileImage = Image.createImage("/Noname.png");
            imgOk = Image.createImage("/ok.png");
            itemImage = Image.createImage("/ld.png");
            bombImage = Image.createImage("/bomb2.png");
            cursorImage = Image.createImage("/cursor1.png");
            cursorBlinkImage = Image.createImage("/cursor2.png");
            selectImage = Image.createImage("/selectCursor.png");
            missileImage = Image.createImage("/missile.png");
            hitImage = Image.createImage("/re.png");
            imgFace = Image.createImage("/1234.png");
            imgPanel = Image.createImage("/pg.png");
            imgTarget = Image.createImage("/tg.png");
        } catch (Exception e) {
        }
        messageBar.icon = itemImage;
        // The tile strip holds square frames as tall as the image, side by side. A cell adds a
        // 1-pixel margin on each side, so 16-pixel frames give 18-pixel cells.
        cellWidth = tileImage.getHeight() + 2;
        cellHeight = cellWidth;
        messageBar.setColors(0x11BBDD, 0x44DDFF, 0xFFEE88, 0x77AA);
        menuItems = new String[]{"\u91CD\u65B0\u6392\u5217", "\u6D88\u96641\u5BF9\u56FE\u6848", "\u7981\u624B7\u79D2", "\u589E\u52A05\u5BF9\u65B9\u5757"};
        messages[0] = "\u7b49\u5f85\u670d\u52a1\u5668";
        messages[1] = "\u8fd4\u56de\u5f97\u5206";
        messageScroll[1] = 2;
        messageScroll[2] = 4;
        // origin[0] and origin[1] are the board's top-left corner; [2] and [3] below become its
        // right and bottom edges.
        origin[0] = 4;
        origin[1] = 10;
        if (getScreenWidth() > 200) {
            origin[0] = 3;
            origin[1] = 11;
        }
        // With 18-pixel cells and origin 4,10, the right edge is 4 + 144 = 148 and the bottom is
        // 10 + 144 = 154.
        origin[2] = (cols * cellWidth) + origin[0];
        origin[3] = (rows * cellHeight) + origin[1];
        // Path buffers for findLink. pathRows matches pathCols' 24-point capacity because rows
        // equals cols.
        pathCols = new int[cols * 3];
        pathRows = new int[rows * 3];
        rowMasks = new int[rows];
        tileCount = 56;
        // Default layout: -97 clears bits 5 and 6 and -7 clears bits 1 and 2. That leaves two 2x2
        // empty blocks, so 64 - 8 = 56 cells, matching tileCount.
        rowMasks[0] = -1;
        rowMasks[1] = -97;
        rowMasks[2] = -97;
        rowMasks[3] = -1;
        rowMasks[4] = -1;
        rowMasks[5] = -7;
        rowMasks[6] = -7;
        rowMasks[7] = -1;
        // The local player's seat sits below the board at its left edge. Its first int is 0, the
        // position index the other seats count from.
        seats[MIDMain.playerData.seat] = new MultiStateControl(4);
        seats[MIDMain.playerData.seat].setBounds(origin[0], (origin[3] + 8), 0, 0);
        seats[MIDMain.playerData.seat].setItems(new Object[]{
                GameUtil.createAvatarImage(players[MIDMain.playerData.seat].avatar, backgroundColor),
                imgFace,
                imgPanel,
                imgOk,
                imgTarget
        });
        seats[MIDMain.playerData.seat].setInts(new int[]{
                0, 0, 0, 0, backgroundColor, 0
        });
        addControl(seats[MIDMain.playerData.seat]);
        // Vertical step between the opponent seats stacked to the right of the board. It is the
        // height of 8 cells minus the stacked height of one seat's icon and image parts, halved.
        int seatSpacing = ((cellWidth * 8) - (MIDMain.iconImage.getHeight() + (imgPanel.getHeight() / 6) + 2 + (imgFace.getHeight() / 3))) / 2;
        // Opponent seats are visited in the order GameUtil.nextCycle gives, starting after the
        // local seat, and get position indices 1, 2 and so on.
        byte pos = GameUtil.nextCycle(MIDMain.playerData.seat);
        for (int seatIndex = 1; seatIndex < TableScreen.slotCount; seatIndex++) {
            seats[pos] = new MultiStateControl(5);
            seats[pos].setBounds(origin[2] + 4, (origin[1] - 1) + (seatSpacing * (seatIndex - 1)), 0, 0);
            // An empty slot gets no avatar and ready value 0. An occupied one copies its
            // readyState into int 2, the same slot that onRoomPacket and onOptionToggled update.
            if (players[pos] == null) {
                seats[pos].setItems(new Object[]{
                        null,
                        imgFace,
                        imgPanel,
                        imgOk,
                        imgTarget
                });
                seats[pos].setInts(new int[]{
                        seatIndex, 0, 0, 0, backgroundColor, 0
                });
            } else {
                seats[pos].setItems(new Object[]{
                        GameUtil.createAvatarImage(players[pos].avatar, backgroundColor),
                        imgFace,
                        imgPanel,
                        imgOk,
                        imgTarget
                });
                seats[pos].setInts(new int[]{
                        seatIndex, 0, players[pos].readyState, 0, backgroundColor, 0
                });
            }
            addControl(seats[pos]);
            pos = GameUtil.nextCycle(pos);
        }
        // Width of the local avatar, used to place the item bar to the right of the avatar and
        // panel.
        int avatarWidth = GameUtil.createAvatarImage(players[MIDMain.playerData.seat].avatar, backgroundColor).getWidth();
        menu = new ProgressMeter(3);
        menu.setItemImage(itemImage, itemImage.getHeight(), itemImage.getHeight());
        menu.setBounds((((origin[0] + avatarWidth) + imgPanel.getWidth()) + 2) + 5, origin[3] + 5, 0, 0);
        // Number of item icons that fit in the remaining width, each taking its height plus 7
        // pixels. Example: a 176-pixel screen with avatar 20, panel 30 and 16-pixel icons gives
        // (176 - 61 - 12 - 4) / 23 = 4.
        int capacity = (getScreenWidth() - (origin[0] + avatarWidth + imgPanel.getWidth() + 7) - 12 - 4) / (itemImage.getHeight() + 7);
        menu.setScrollThreshold(capacity);
        menu.setImageIndices(null);
        addControl(menu);
        menu.setPalette(new int[]{0x11AACC, 0x66EEFF, 0xBBDD, 0x770055, 0xFF99EE, 0xEEBBBB, 0x88FFFF});
        // Centres the clock horizontally over the board, with its bottom 2 pixels above the
        // board's bottom edge.
        timerView.setBounds(origin[0] + ((origin[2] - origin[0]) - clockImage.getWidth()) / 2, (origin[3] - clockImage.getHeight()) - 2, clockImage.getWidth(), clockImage.getHeight());
        messageBar.setSelection(0, 1);
        // The first paint draws the background and seats; no board exists until a deal.
        pendingBoardDraw = true;
        MIDMain.network.setDelay(8);
    }


    // keepLayout == false deals a new board from the row masks before drawing it
    private void drawBoard(Graphics graphics, boolean keepLayout) {
        if (!keepLayout) {
            // A full set including item pairs. It is spread over the board by drawing from it at
            // random.
            int[] tiles = createTiles(tileCount, false);
            board = new int[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Only cells whose mask bit is set receive a tile; the others stay 0.
                    if (((rowMasks[row] >> col) & 1) == 1) {
                        int remaining = tiles.length;
                        // (x % remaining) * 2 is made positive and then halved, giving an index
                        // from 0 to remaining - 1. Example: with remaining 5 and x % 5 = -3,
                        // abs(-6) / 2 = 3.
                        int index = Math.abs(random.nextInt() % remaining * 2) / 2;
                        board[row][col] = tiles[index];
                        // Copies the list without the used entry, so each tile is placed once.
                        int[] rest = new int[remaining - 1];
                        System.arraycopy(tiles, 0, rest, 0, index);
                        System.arraycopy(tiles, index + 1, rest, index, (remaining - index) - 1);
                        tiles = rest;
                    }
                }
            }
            // A new deal puts both the cursor and the target cursor in the middle cell (4, 4).
            cursorCol = cols / 2;
            cursorRow = rows / 2;
            nextCol = cursorCol;
            nextRow = cursorRow;
        }
        // Nothing has been dealt yet when a repaint calls this with keepLayout set before any
        // deal.
        if (board == null) return;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] != 0) {
                    // Shifts the strip left by (value - 1) frames so that frame lands in the cell.
                    // Example: value 3 with 18-pixel cells is drawn at cell x + 1 - 32.
                    int imageX = (((col * cellWidth) + origin[0]) + 1) -
                            ((board[row][col] - 1) * (cellWidth - 2));
                    int imageY = (row * cellHeight) + origin[1] + 1;
                    // Clips to one frame (cellWidth - 2 wide) so neighbouring frames of the strip
                    // stay hidden.
                    graphics.setClip((col * cellWidth) + origin[0] + 1, (row * cellHeight) + origin[1], cellWidth - 2, cellWidth - 1);
                    graphics.drawImage(tileImage, imageX, imageY, 20);
                }
            }
        }
        // Guarantees a linkable pair before play, and shuffleBoard redraws the whole board itself.
        // hasMove(false) leaves any recorded path intact.
        if (!hasMove(false))
            shuffleBoard(graphics);
        // Touch devices select by tapping, so no cursor is drawn.
        if (!MainCanvas.pointerSupported) {
            drawCursor(graphics, cursorCol, cursorRow);
        }
    }

    /**
     * Tries findLink from every non-empty cell to every non-empty cell and stops at the first
     * success. With record true, the path left in pathCols/pathRows belongs to that first pair,
     * because findLink returns as soon as it completes a path; eliminatePair relies on this.
     */
    private boolean hasMove(boolean record) {
        boolean found = false;
        for (int row = 0; row < rows && !found; row++) {
            for (int col = 0; col < cols && !found; col++) {
                if (board[row][col] != 0) {
                    for (int otherRow = 0; otherRow < rows && !found; otherRow++) {
                        for (int otherCol = 0; otherCol < cols && !found; otherCol++) {
                            if (board[otherRow][otherCol] != 0 && findLink(col, row, otherCol, otherRow, record) == 0) {
                                found = true;
                                break;
                            }
                        }

                    }

                }
            }

        }

        return found;
    }

    /**
     * Collects the tiles on the board and deals them back at random into the same occupied cells,
     * so the empty cells and the set of tiles stay the same. It repeats until hasMove finds a
     * pair, then redraws, and does nothing while the countdown runs.
     */
    private void shuffleBoard(Graphics graphics) {
        if (countingDown) return;
        // Starts with one slot; the first tile fills it and each later tile grows the array by
        // one.
        int[] values = new int[1];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] != 0)
                    if (values[0] == 0)
                        values[0] = board[row][col];
                    else {
                        int[] grown = new int[values.length + 1];
                        System.arraycopy(values, 0, grown, 0, values.length);
                        grown[values.length] = board[row][col];
                        values = grown;
                    }
            }

        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] != 0) {
                    int remaining = values.length;
                    int index = Math.abs(random.nextInt() % remaining * 2) / 2;
                    board[row][col] = values[index];
                    int[] rest = new int[remaining - 1];
                    System.arraycopy(values, 0, rest, 0, index);
                    System.arraycopy(values, index + 1, rest, index, (remaining - index) - 1);
                    values = rest;
                }
            }

        }

        // Calls itself until a layout with a move is found, and only then redraws the screen,
        // once.
        if (!hasMove(false))
            shuffleBoard(graphics);
        else {
            drawBackground(graphics);
            drawBoard(graphics, true);
        }
    }

    // Tiles above 15 carry an item (tile - 15); they are only dealt when pairsOnly is false
    private int[] createTiles(int count, boolean pairsOnly) {
        int[] specials = null;
        int[] tiles = new int[count];
        if (!pairsOnly) {
            int first;
            // Draws until the first special is 3 or 4, discarding an extra random value on each
            // failed draw. So every dealt board holds at least one pair of item 3 or 4.
            while ((first = 1 + Math.abs(random.nextInt() % 4)) != 3 && first != 4) {
                random.nextInt();
            }
            // abs(x % 6) is 0 to 5, and halved it is 0 to 2, giving 2 to 4 special pairs: the
            // first chosen above and the rest any of 1 to 4.
            specials = new int[1 + Math.abs(random.nextInt() % 6) / 2 + 1];
            specials[0] = first;
            for (int n = 0; n < specials.length - 1; n++) {
                specials[n + 1] = 1 + Math.abs(random.nextInt() % 4);
            }

            // Reserves two slots per special pair at the end. Example: 56 tiles with 3 specials
            // leaves 50 slots for 25 plain pairs.
            count -= specials.length * 2;
        }
        int pos = 0;
        // Writes plain tiles as adjacent pairs, each pair different from the one before it.
        // Callers pick from the list at random, so the adjacency does not survive into the board.
        while (pos < count) {
            int tile = 1 + Math.abs(random.nextInt() % 15);
            if (pos != 0) {
                while (tiles[pos - 1] == tile)
                    tile = 1 + Math.abs(random.nextInt() % 15);
            }
            tiles[pos] = tile;
            tiles[pos + 1] = tile;
            pos += 2;
        }
        if (!pairsOnly) {
            for (int n = 0; n < specials.length; n++) {
                // Specials are stored as 16 to 19 and paired like plain tiles.
                tiles[count + n * 2] = 0x0F + specials[n];
                tiles[count + n * 2 + 1] = 0x0F + specials[n];
            }

        }
        return tiles;
    }

    /**
     * Paints the screen background, the rounded board frame and an empty checkerboard, then
     * invalidates the message bar (and the chat button on touch devices) so those controls repaint
     * over it. Tiles are not drawn, so callers follow with drawBoard.
     */
    private void drawBackground(Graphics graphics) {
        GameUtil.fillBorderedRect(graphics, 0, 0, getScreenWidth(), getScreenHeight(), backgroundColor, 0x55EEFF);
        graphics.setClip(origin[0] - 2, origin[1] - 2, (origin[2] - origin[0]) + 6, (origin[3] - origin[1]) + 6);
        graphics.setColor(0xFFDDCC);
        graphics.fillRoundRect(origin[0] - 1, origin[1] - 1, (origin[2] - origin[0]) + 2, (origin[3] - origin[1]) + 2, 8, 8);
        GameUtil.fillCheckerboard(graphics, origin[0], origin[1], cols, rows, cellWidth, cellHeight, 0xEECCAA, 0xFFDDCC, true);
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        messageBar.invalidate();
        if (MainCanvas.pointerSupported) {
            chatButton.invalidate();
        }
    }

    /**
     * Returns the checkerboard colour of one cell by walking rows, and columns from right to left,
     * while toggling dark. With 8 columns this gives 0xEECCAA when col + row is even: (0,0) gives
     * 0xEECCAA and (7,0) gives 0xFFDDCC. These are the same two colours drawBackground passes to
     * fillCheckerboard. A cell outside the board gives 0.
     */
    private int cellColor(int col, int row) {
        int dark = 1;
        boolean found = false;
        int color = 0;
        for (int r = 0; r < rows && !found; r++) {
            dark = dark != 0 ? 0 : 1;
            int c = cols - 1;
            while (c >= 0) {
                if (c == col && r == row) {
                    found = true;
                    color = dark != 0 ? 0xEECCAA : 0xFFDDCC;
                    break;
                }
                dark = dark != 0 ? 0 : 1;
                c--;
            }

        }

        return color;
    }

    /**
     * Outlines one cell in the given colour, clipped to the cell.
     */
    private void drawCellFrame(Graphics graphics, int col, int row, int color) {
        graphics.setColor(color);
        graphics.setClip(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth, cellHeight);
        graphics.drawRect(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth, cellHeight);
    }

    /**
     * Fills one cell, erasing it to a plain colour before a tile or path is drawn again.
     */
    private void fillCell(Graphics graphics, int col, int row, int color) {
        graphics.setColor(color);
        graphics.setClip(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth, cellHeight);
        graphics.fillRect(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth, cellHeight);
    }

    /**
     * Restores one cell to its resting look, background first and then its tile, which removes any
     * cursor, selection or path drawn over it.
     */
    private void redrawCell(Graphics graphics, int col, int row) {
        int color = cellColor(col, row);
        fillCell(graphics, col, row, color);
        if (board[row][col] != 0) {
            int imageX = (((col * cellWidth) + origin[0]) + 1) -
                    ((board[row][col] - 1) * (cellWidth - 2));
            int imageY = (row * cellHeight) + origin[1] + 1;
            graphics.setClip((col * cellWidth) + origin[0] + 1, (row * cellHeight) + origin[1], cellWidth - 2, cellWidth - 1);
            graphics.drawImage(tileImage, imageX, imageY, 20);
        }
    }

    /**
     * Erases the cursor from its old cell, draws the selection marker again in case it was there,
     * then draws the cursor at the new cell and records it. The old cell must be erased before
     * cursorCol changes.
     */
    private void moveCursor(Graphics graphics, int col, int row) {
        redrawCell(graphics, cursorCol, cursorRow);
        if (selCol != -1 && selRow != -1 && board[selRow][selCol] != 0)
            drawSelection(graphics, selCol, selRow);
        if (!MainCanvas.pointerSupported)
            drawCursor(graphics, col, row);
        cursorCol = col;
        cursorRow = row;
    }

    /**
     * Draws the solid cursor centred in the cell on phase multiples of 4, or the full-cell blink
     * image on other even phases; odd phases draw nothing. Both branches advance blinkTick as
     * traced at its field.
     */
    private void drawCursor(Graphics graphics, int col, int row) {
        graphics.setClip(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth + 1, cellHeight + 1);
        int inset = (cellHeight - cursorImage.getHeight()) / 2;
        if (blinkTick % 4 == 0) {
            graphics.drawImage(cursorImage, origin[0] + (col * cellWidth) + inset, origin[1] + (row * cellHeight) + inset, 20);
            blinkTick = 1;
        } else if (blinkTick % 2 == 0) {
            graphics.drawImage(cursorBlinkImage, origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), 20);
            blinkTick++;
        }
    }

    /**
     * Draws the selection image over the cell, clipped to one pixel past it.
     */
    private void drawSelection(Graphics graphics, int col, int row) {
        graphics.setClip(origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), cellWidth + 1, cellHeight + 1);
        graphics.drawImage(selectImage, origin[0] + (col * cellWidth), origin[1] + (row * cellHeight), 20);
    }

    private void selectCell(Graphics graphics) {
        // Empty cells cannot be selected or linked.
        if (board[cursorRow][cursorCol] == 0)
            return;
        // A second cell while a selection exists: the same cell toggles it off, a linked match
        // clears the pair, and any other cell replaces the selection.
        if (selCol != -1 && selRow != -1) {
            if (selCol == cursorCol && selRow == cursorRow) {
                redrawCell(graphics, selCol, selRow);
                selCol = -1;
                selRow = -1;
                return;
            }
            // With record true, findLink leaves the path in pathCols/pathRows for drawPath.
            if (findLink(selCol, selRow, cursorCol, cursorRow, true) == 0) {
                MusicPlayer.play(2);
                int item = -1;
                // The item is read before the cells are zeroed, and practice never applies items.
                if (board[selRow][selCol] > 0x0F && !practice) {
                    item = board[selRow][selCol] - 0x0F;
                }
                board[selRow][selCol] = 0;
                board[cursorRow][cursorCol] = 0;
                removedCount += 2;
                // Pairs cleared on a tick that is a multiple of 15 do not add to the streak.
                // update() closes the streak on those same ticks.
                if (frameCount % 15 != 0)
                    streak++;
                // Starts the three-step path animation that update continues. Whether the round is
                // finished is checked only after the animation ends, in finishPath.
                drawPath(graphics);
                // No item is offered when this pair emptied the board.
                if (item != -1 && !isBoardEmpty()) {
                    confirmPlay(item);
                }
                return;
            }
            // No link: the old selection is dropped and control falls through to select the cursor
            // cell instead.
            redrawCell(graphics, selCol, selRow);
            selCol = -1;
            selRow = -1;
        }
        selCol = cursorCol;
        selRow = cursorRow;
        drawSelection(graphics, selCol, selRow);
    }

    /**
     * True when no cell holds a tile; the scan stops at the first non-empty cell.
     */
    private boolean isBoardEmpty() {
        boolean empty = true;
        boolean found = false;
        for (int row = 0; row < rows && !found; row++) {
            for (int col = 0; col < cols && !found; col++)
                if (board[row][col] != 0) {
                    empty = false;
                    found = true;
                }
        }

        return empty;
    }

    /**
     * Repaints every path cell in its checkerboard colour, erasing the lines and bomb frames. That
     * is the final look, because intermediate cells were empty when findLink recorded them and the
     * endpoints were zeroed before drawPath. Resetting comboLevel starts the next path's animation
     * at frame 0.
     */
    private void clearPath(Graphics graphics) {
        int startColor = cellColor(pathCols[0], pathRows[0]);
        fillCell(graphics, pathCols[0], pathRows[0], startColor);
        fillCell(graphics, pathCols[pathLength - 1], pathRows[pathLength - 1], cellColor(pathCols[pathLength - 1], pathRows[pathLength - 1]));
        drawCellFrame(graphics, pathCols[0], pathRows[0], startColor);
        for (int step = 0; step < pathLength; step++) {
            int col = pathCols[step];
            int row = pathRows[step];
            fillCell(graphics, col, row, cellColor(col, row));
        }

        pathDrawn = false;
        comboLevel = 0;
    }

    /**
     * Runs after the last animation frame. An empty board ends the round with a final report;
     * otherwise the board is reshuffled when no pair can be linked.
     */
    private void finishPath(Graphics graphics) {
        clearPath(graphics);
        if (isBoardEmpty()) {
            reportScore(true);
            return;
        }
        if (!hasMove(false))
            shuffleBoard(graphics);
    }

    /**
     * Draws one frame of the link animation over the recorded path. It erases the path cells,
     * draws a doubled line between consecutive points, then a bomb frame at each end, and sets
     * pathDrawn so update schedules the next frame.
     */
    private void drawPath(Graphics graphics) {
        int prevCol = -1;
        int prevRow = -1;
        // With no recorded path there is nothing to draw.
        if (pathLength == 0)
            return;
        for (int step = 0; step < pathLength; step++) {
            int col = pathCols[step];
            int row = pathRows[step];
            fillCell(graphics, col, row, cellColor(col, row));
        }

        // comboLevel 0, 1 and 2 pick the line colour. It also alternates the line direction and
        // picks the bomb frame below, giving a three-step animation driven from update().
        graphics.setColor(comboLevel != 1 ? comboLevel != 2 ? 0xAA22BB : 0xFFDD33 : 0xEE66FF);
        graphics.setClip(origin[0], origin[1], origin[2], origin[3]);
        for (int step = 0; step < pathLength; step++) {
            if (prevCol != -1) {
                // Alternates the offset direction by step parity and flips the pattern on odd
                // frames, so the line appears to shift between frames.
                boolean forward = comboLevel % 2 == 0 ? step % 2 != 0 : step % 2 == 0;
                if (forward) {
                    // Two lines, 2 and 3 pixels off centre, run from the previous point to this
                    // one and give a thicker stroke.
                    graphics.drawLine((origin[0] + (prevCol * cellWidth)) + (cellWidth / 2 - 2), (origin[1] + (prevRow * cellHeight)) + (cellHeight / 2 - 2), (origin[0] + (pathCols[step] * cellWidth)) + (cellWidth / 2 + 2), (origin[1] + (pathRows[step] * cellHeight)) + (cellHeight / 2 + 2));
                    graphics.drawLine((origin[0] + (prevCol * cellWidth)) + (cellWidth / 2 - 3), (origin[1] + (prevRow * cellHeight)) + (cellHeight / 2 - 3), (origin[0] + (pathCols[step] * cellWidth)) + (cellWidth / 2 + 3), (origin[1] + (pathRows[step] * cellHeight)) + (cellHeight / 2 + 3));
                } else {
                    graphics.drawLine((origin[0] + (prevCol * cellWidth)) + (cellWidth / 2 + 2), (origin[1] + (prevRow * cellHeight)) + (cellHeight / 2 + 2), (origin[0] + (pathCols[step] * cellWidth)) + (cellWidth / 2 - 2), (origin[1] + (pathRows[step] * cellHeight)) + (cellHeight / 2 - 2));
                    graphics.drawLine((origin[0] + (prevCol * cellWidth)) + (cellWidth / 2 + 3), (origin[1] + (prevRow * cellHeight)) + (cellHeight / 2 + 3), (origin[0] + (pathCols[step] * cellWidth)) + (cellWidth / 2 - 3), (origin[1] + (pathRows[step] * cellHeight)) + (cellHeight / 2 - 3));
                }
            }
            prevCol = pathCols[step];
            prevRow = pathRows[step];
        }

        int startCol = pathCols[0];
        int startRow = pathRows[0];
        // The bomb image is a strip of square frames. Shifting it left by comboLevel frame widths
        // and clipping to one frame shows frame comboLevel; for example, comboLevel 2 with
        // 16-pixel frames is drawn 32 pixels left of the cell.
        int startX = (startCol * cellWidth - comboLevel * bombImage.getHeight()) + origin[0];
        int startY = (startRow * cellHeight) + origin[1];
        graphics.setClip((startCol * cellWidth) + origin[0], (startRow * cellHeight) + origin[1], bombImage.getHeight(), bombImage.getHeight());
        graphics.drawImage(bombImage, startX, startY, 20);
        int endCol = pathCols[pathLength - 1];
        int endRow = pathRows[pathLength - 1];
        int endX = (endCol * cellWidth - comboLevel * bombImage.getHeight()) + origin[0];
        int endY = (endRow * cellHeight) + origin[1];
        graphics.setClip((endCol * cellWidth) + origin[0], (endRow * cellHeight) + origin[1], bombImage.getHeight(), bombImage.getHeight());
        graphics.drawImage(bombImage, endX, endY, 20);
        pathDrawn = true;
    }

    /**
     * True only for items 1 and 2; onPlayed passes the negation to the launched animation.
     */
    public final boolean isPlayable(int item) {
        switch (item) {
            default:
                return false;

            case 1:
            case 2:
                return true;
        }
    }

    /**
     * Maps a tap inside the board to a cell and requests both a cursor move and a select. paint
     * handles cursorMoved before selectionDirty, so the select acts on the tapped cell. Taps
     * outside the board are ignored.
     */
    public final void onAreaTap(int x, int y) {
        int boardWidth = cellWidth * cols;
        int boardHeight = cellHeight * rows;
        if (!GameUtil.isPointInRectSize(x, y, origin[0], origin[1], boardWidth, boardHeight)) return;
        int col = (x - origin[0]) / cellWidth;
        int row = (y - origin[1]) / cellHeight;
        // Clamps to the last row and column in case the far edge counts as inside.
        if (col >= cols - 1) {
            col = cols - 1;
        }
        if (row >= rows - 1) {
            row = rows - 1;
        }
        nextCol = col;
        nextRow = row;
        cursorMoved = true;
        selectionDirty = true;
        requestRepaint();
    }

    public final void onKeyAction(int key) {
        // Arrow keys wrap around the board edges. The first press starts keyHoldTicks, which
        // update() uses to repeat the key while it is held.
        switch (key) {
            case Canvas.UP:
                lastKey = key;
                if (keyHoldTicks == -1) {
                    keyHoldTicks = 0;
                }
                nextRow--;
                if (nextRow < 0) {
                    nextRow = rows - 1;
                }
                cursorMoved = true;
                break;
            case Canvas.LEFT:
                lastKey = key;
                if (keyHoldTicks == -1) {
                    keyHoldTicks = 0;
                }
                nextCol--;
                if (nextCol < 0) {
                    nextCol = cols - 1;
                }
                cursorMoved = true;
                break;
            case Canvas.RIGHT:
                lastKey = key;
                if (keyHoldTicks == -1) {
                    keyHoldTicks = 0;
                }
                nextCol++;
                if (nextCol > cols - 1) {
                    nextCol = 0;
                }
                cursorMoved = true;
                break;
            case Canvas.DOWN:
                lastKey = key;
                if (keyHoldTicks == -1) {
                    keyHoldTicks = 0;
                }
                nextRow++;
                if (nextRow > rows - 1) {
                    nextRow = 0;
                }
                cursorMoved = true;
                break;
            // paint applies the selection at the cursor cell, after any move that is also pending.
            case Canvas.FIRE:
                selectionDirty = true;
                break;

            default:
                break;
        }
        requestRepaint();
    }

    /**
     * Consumes the pending flags in a fixed order, draws each change, then paints the controls on
     * top. Board redraws come before path frames, the path before the cursor, and the cursor
     * before the selection, so earlier layers do not erase later ones.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        // A full repaint request is turned into the flag that fits the current state and handled
        // further down in this same call.
        if (fullRepaint) {
            schedulePaint();
        }
        if (pendingBoardDraw) {
            pendingBoardDraw = false;
            drawBackground(graphics);
            paintSeatList(graphics);
        }
        if (boardDirty) {
            boardDirty = false;
            // Skipped when a new deal or the result panel will redraw the board area anyway in
            // this call.
            if (!(pendingStart || pendingMessageDraw)) {
                drawBackground(graphics);
                drawBoard(graphics, true);
            }
        }
        // A new deal builds a fresh board from the current seed, tileCount and masks. A networked
        // deal switches to state 3 and sets network delay 0, while practice stays in state 2.
        if (pendingStart) {
            pendingStart = false;
            drawBackground(graphics);
            drawBoard(graphics, false);
            if (!practice) {
                state = 3;
                MIDMain.network.setDelay(0);
            }
            menu.invalidate();
            refreshSeats();
            MusicPlayer.play(0);
        }
        // Draws the next animation frame after update has advanced comboLevel.
        if (pendingPathStep) {
            pendingPathStep = false;
            drawPath(graphics);
        }
        if (pendingPathEnd) {
            pendingPathEnd = false;
            finishPath(graphics);
        }
        // blinkTick 4 makes the cursor draw solid at once in its new cell.
        if (cursorMoved) {
            cursorMoved = false;
            blinkTick = 4;
            moveCursor(graphics, nextCol, nextRow);
        }
        if (selectionDirty) {
            selectionDirty = false;
            // Selections are ignored while the countdown runs.
            if (!countingDown)
                selectCell(graphics);
        }
        // Keeps the cursor blinking during play on keypad devices: even phases redraw it, and odd
        // phases only step the counter.
        if ((state == 3 || practice) && !MainCanvas.pointerSupported && !countingDown) {
            if (blinkTick % 4 == 0 || blinkTick % 2 == 0) {
                moveCursor(graphics, cursorCol, cursorRow);
            } else blinkTick++;
        }
        // Stays pending while the state is 3, so it takes effect only after the round.
        if (pendingReadyDraw)
            if (state != 3) {
                pendingReadyDraw = false;
                drawBackground(graphics);
                refreshSeats();
                menu.invalidate();
            }
        // Clears the board area to an empty checkerboard and repaints the seats.
        if (pendingFrameDraw) {
            pendingFrameDraw = false;
            GameUtil.fillCheckerboard(graphics, origin[0], origin[1], cols, rows, cellWidth, cellHeight, 0xEECCAA, 0xFFDDCC, true);
            paintSeatList(graphics);
        }
        // Shows the current page of result lines. update raises this flag again on each page turn,
        // so resetGame also runs on those paints.
        if (pendingMessageDraw) {
            pendingMessageDraw = false;
            MIDMain.network.setDelay(8);
            resetGame();
            drawMessages(graphics);
            messageBar.setSelection(2, -1);
        }
        // Removes the clock once its countdown finishes while in state 1.
        if (state == 1 && timerView.isFinished()) {
            timerView.setVisible(false);
            removeControl(timerView);
        }
        super.paintControls(graphics);
    }

    /**
     * Leaves the round. It releases the item bar if active, switches to state 4, and clears the
     * selection, streaks, counters and path animation. Each seat keeps int 0, its position index,
     * and has its other ints zeroed.
     */
    private void resetGame() {
        if (menu.isActive()) {
            messageBar.nextMessage();
            menu.setPressed(false);
        }
        setState(4);
        inputBlock = 0;
        selCol = -1;
        selRow = -1;
        blinkTick = -1;
        streak = 0;
        bestStreak = 0;
        removedCount = 0;
        refillMark = -1;
        pathDrawn = false;
        comboLevel = 0;
        refreshSeats();
        for (int seat = 0; seat < TableScreen.slotCount; seat++)
            seats[seat].setInts(new int[]{
                    seats[seat].getInt(0), 0, 0, 0, backgroundColor, 0
            });
    }

    /**
     * Draws the result panel over the board: a checkerboard in other colours, a double rounded
     * frame, then one page of messages.
     */
    private void drawMessages(Graphics graphics) {
        graphics.setClip(origin[0] + 3, origin[1], (origin[2] - origin[0]) - 6, origin[3] - origin[1]);
        GameUtil.fillCheckerboard(graphics, origin[0], origin[1], cols, rows, cellWidth, cellHeight, 0x88CCBB, 0x88DDBB, false);
        graphics.setColor(0xCCFFEE);
        graphics.drawRoundRect(origin[0] + 3, origin[1], (origin[2] - origin[0]) - 6, origin[3] - origin[1], 10, 10);
        graphics.drawRoundRect(origin[0] + 4, origin[1] + 1, (origin[2] - origin[0]) - 8, (origin[3] - origin[1]) - 2, 8, 8);
        if (messages != null) {
            graphics.setColor(0x7755);
            int lineHeight = graphics.getFont().getHeight();
            int line = 0;
            // Shows messageScroll[2] lines from offset messageScroll[0]. update() advances the
            // offset page by page and wraps to 0.
            for (int index = messageScroll[0]; (index < messageScroll[0] + messageScroll[2]) && (index < messages.length); index++) {
                graphics.drawString(messages[index], origin[0] + 14, origin[1] + 2 + lineHeight * line, 20);
                line++;
            }

        }
    }

    /**
     * Starts a networked round from the server's deal. Field 0 carries the seed and the tile
     * count, and field 1 carries two bytes per row. The board is dealt on the next paint through
     * pendingStart.
     */
    public final void onRoomPacket(Packet packet) {
        practice = false;
        // Seeding makes the deal repeatable: the same seed, count and masks produce the same
        // board.
        long seed = 255 & packet.get(0)[0];
        random.setSeed(seed);
        tileCount = 255 & packet.get(0)[1];
        // Row r's mask is the XOR of bytes 2r and 2r + 1. A byte with its high bit set
        // sign-extends, which only affects bits above 7.
        for (int index = 0; index < rows * 2; index += 2) {
            rowMasks[index / 2] = packet.get(1)[index] ^ packet.get(1)[index + 1];
        }

        // Every occupied seat gets value 2 in int 2.
        for (int seat = 0; seat < TableScreen.slotCount; seat++) {
            if (seats[seat].getItem(0) != null) {
                seats[seat].setInt(2, 2);
            }
        }

        inputBlock = 0;
        pendingStart = true;
        messageBar.setSelection(0, 8);
        requestRepaint();
    }

    /**
     * During state 3, copies each field's (seat, value) pair into that seat's int 5; the packet is
     * ignored in any other state.
     */
    public final void onMatchPacket(Packet packet) {
        if (state == 3) {
            int count = packet.fieldCount();
            for (int index = 0; index < count; index++) {
                seats[packet.get(index)[0]].setInt(5, packet.get(index)[1]);
            }

            requestRepaint();
        }
    }

    /**
     * Shows result text over the board, in states 3 and 4 only. The text is wrapped to the board
     * width less 6 pixels, and the page size is the board height over the font height; for
     * example, 144 pixels with a 16-pixel font gives 9 lines. Also sets state 4 and ends practice.
     */
    public final void showMessage(String text) {
        if (state == 3 || state == 4) {
            messageScroll[0] = 0;
            messages = GameUtil.wrapText(text, font, origin[2] - origin[0] - 6);
            messageScroll[1] = messages.length;
            messageScroll[2] = (origin[3] - origin[1]) / font.getHeight();
            pendingMessageDraw = true;
            practice = false;
            state = 4;
            requestRepaint();
            MusicPlayer.play(3);
        }
    }

    /**
     * choice 4 clears the board area. choice 1 with option 2 returns from state 4 to state 0 with
     * a cleared board. choice 1 with option 3, or any choice 2, reschedules the screen by state
     * and updates the control bar. Other combinations do nothing.
     */
    public final void onChoiceChanged(int choice, int option) {
        if (choice == 4) {
            pendingFrameDraw = true;
        } else {
            if (choice == 1) {
                if (option == 2) {
                    if (state == 4) {
                        pendingFrameDraw = true;
                        state = 0;
                        requestRepaint();
                    }
                    return;
                }
                if (option != 3) {
                    return;
                }
            } else if (choice != 2) {
                return;
            }
            schedulePaint();
            updateControlBar();
        }
        requestRepaint();
    }

    /**
     * Turns a full repaint into the flag for the current state. State 0 outside practice redraws
     * the background and seats, state 1 the ready screen, and state 4 nothing because the result
     * panel is in place. Every other case, including state 3, redraws the board.
     */
    private void schedulePaint() {
        if (state != 3) {
            if (state == 0 && !practice) {
                pendingBoardDraw = true;
                return;
            }
            if (state == 1) {
                pendingReadyDraw = true;
                return;
            }
            if (state == 4) {
                return;
            }
        }
        boardDirty = true;
    }

    /**
     * Handles an item going from one seat to another. A seat playing on itself applies it at once.
     * When the local player targets someone else, it is sent to the server. A projectile is then
     * animated between the two seats.
     */
    public final void onPlayed(int fromSeat, int toSeat, int item) {
        if (fromSeat == toSeat) {
            performAction(item);
            return;
        }
        // Message code 26 carries the target seat and the item.
        if (fromSeat == MIDMain.playerData.seat && toSeat != MIDMain.playerData.seat) {
            Packet packet = new Packet(new byte[]{
                    TableScreen.currentMode, 26
            });
            packet.add(new byte[]{
                    (byte) toSeat, (byte) item
            });
            MIDMain.network.send(packet);
        } else if (menu.isActive()) {
            menu.setPressed(false);
            if (selectedSeat != -1) seats[selectedSeat].setInt(3, 0);
        }
        AnimatedButton button = new AnimatedButton(missileImage, hitImage, itemImage, backgroundColor, itemImage.getHeight(), itemImage.getHeight());
        button.setFinalLayout(AnimatedButton.FRAMES_DOWN);
        // The item travels with the animation only when the local player is the target; other
        // targets get -1.
        button.setupFrames(seatAnchor(fromSeat), seatAnchor(toSeat), toSeat != MIDMain.playerData.seat ? -1 : item, !isPlayable(item), new int[]{
                2
        });
        // Item 3 uses a timed run with 7; other items use a counted run.
        if (item == 3)
            button.startAnimation(AnimatedButton.MODE_TIMED, 7);
        else
            button.startAnimation(AnimatedButton.MODE_COUNTED, 0);
        addControl(button, 4);
        // Every launched button raises activeButtons. onWidgetAction lowers it for each finishing
        // event other than -2, and update() shortens the delay while any remain.
        activeButtons++;
        refreshSeats();
        requestRepaint();
    }

    /**
     * Invalidates every seat control so it repaints on the next paint.
     */
    protected void refreshSeats() {
        for (int seat = 0; seat < TableScreen.slotCount; seat++)
            seats[seat].invalidate();

    }

    /**
     * Point where animations start or end for a seat: its left edge, and its bottom minus the icon
     * height so an icon drawn there sits on the bottom.
     */
    private int[] seatAnchor(int seat) {
        int[] anchor = new int[2];
        anchor[0] = seats[seat].getLeft();
        anchor[1] = seats[seat].getTop() + seats[seat].getHeight() - MIDMain.iconImage.getHeight();
        return anchor;
    }

    /**
     * Called by controls such as the launched projectiles. Code -2 only repaints the seats; any
     * other code removes the widget and counts it off activeButtons.
     */
    public final void onWidgetAction(Widget widget, int code) {
        if (code == -2) {
            refreshSeats();
            requestRepaint();
        } else {
            // Code 3 releases one lock added by item 3 in performAction. inputBlock never goes below 0
            // here.
            tickDelay = 200;
            if (code == 3 && inputBlock > 0) {
                inputBlock--;
            }
            removeControl(widget);
            refreshSeats();
            activeButtons--;
            requestRepaint();
        }
    }

    /**
     * Applies an item to the local board at once, drawing through getGraphics rather than waiting
     * for paint. -1 means no item.
     */
    public final void performAction(int item) {
        if (item == -1) {
            return;
        }
        refreshSeats();
        switch (item) {
            case 1:
                shuffleBoard(getGraphics());
                break;

            case 2:
                eliminatePair(getGraphics());
                break;

            // Refill puts back up to 10 cleared cells as plain pairs, never more than have been
            // cleared this round. Example: 6 cleared gives 6 tiles, which is 3 pairs.
            case 4:
                int[] tiles;
                int done;
                int added = 10;
                if (removedCount < 10) {
                    added = removedCount;
                }
                tiles = createTiles(added, true);
                done = 0;
                for (int row = 0; row < rows; row++) {
                    // Scans masked cells in row order and fills empty ones with random tiles from
                    // the list until it runs out.
                    for (int col = 0; (col < cols) && (done == 0); col++) {
                        int remaining;
                        if (tiles.length == 0) {
                            done = 1;
                            break;
                        }
                        if (((rowMasks[row] >> col) & 1) == 1) {
                            if (board[row][col] == 0) {
                                remaining = tiles.length;
                                int index = Math.abs(random.nextInt() % remaining * 2) / 2;
                                board[row][col] = tiles[index];
                                // The last tile is placed, and done stops the remaining rows.
                                if (remaining == 1) {
                                    done = 1;
                                    break;
                                }
                                int[] rest = new int[remaining - 1];
                                System.arraycopy(tiles, 0, rest, 0, index);
                                System.arraycopy(tiles, index + 1, rest, index, (remaining - index) - 1);
                                tiles = rest;
                            }
                        }
                    }

                }
                // Remembers the count before the first refill, and reportScore holds reports until
                // removedCount climbs back to it. Example: with 14 cleared, a refill of 10 gives
                // mark 14 and count 4, and no report goes out until the count is 14 again.
                if (refillMark == -1)
                    refillMark = removedCount;
                removedCount -= added;
                drawBackground(getGraphics());
                drawBoard(getGraphics(), true);
                break;

            // Adds one lock to inputBlock, which onWidgetAction code 3 removes.
            case 3:
                inputBlock++;
                break;

            default:
                break;
        }
        requestRepaint();
    }

    /**
     * Clears the first linkable pair hasMove finds, as if the player had linked it, or reshuffles
     * if there is none.
     */
    private void eliminatePair(Graphics graphics) {
        // An on-screen path is erased first because hasMove(true) overwrites pathCols/pathRows,
        // and the old lines could no longer be erased.
        if (pathLength > 0)
            clearPath(graphics);
        if (hasMove(true)) {
            MusicPlayer.play(2);
            int item = -1;
            // hasMove(true) left the pair at the path's first and last points.
            if (board[pathRows[0]][pathCols[0]] > 15 && !practice)
                item = board[pathRows[0]][pathCols[0]] - 15;
            board[pathRows[0]][pathCols[0]] = 0;
            board[pathRows[pathLength - 1]][pathCols[pathLength - 1]] = 0;
            removedCount += 2;
            if (frameCount % 15 != 0)
                streak++;
            drawPath(graphics);
            if (item != -1)
                if (!isBoardEmpty())
                    confirmPlay(item);
            return;
        }
        shuffleBoard(graphics);
    }

    /**
     * Sends removedCount to the server as message code 25, with bestStreak appended when the round
     * is finished. Reports are held back while a refill mark is above the count. A finished
     * networked round also schedules the result panel and state 4, and a finished practice round
     * just leaves practice.
     */
    private void reportScore(boolean finished) {
        if (refillMark != -1) {
            if (refillMark > removedCount)
                return;
            refillMark = -1;
        }
        Packet packet = new Packet(new byte[]{
                TableScreen.currentMode, 25
        });
        // The count is sent as a single byte.
        packet.add(new byte[]{
                (byte) removedCount
        });
        if (finished && !practice) {
            packet.add(new byte[]{
                    (byte) bestStreak
            });
            pendingMessageDraw = true;
        }
        if (!practice)
            MIDMain.network.send(packet);
        else if (finished) {
            refreshSeats();
            onPracticeExit();
            return;
        }
        if (finished && !practice)
            state = 4;
        requestRepaint();
    }

    /**
     * Stops hold-to-repeat in update.
     */
    protected final boolean onKeyReleased() {
        lastKey = 0;
        keyHoldTicks = -1;
        return true;
    }

    protected final void update() {
        // Hold-to-repeat: once a direction key has been held for more than 3 ticks, the key is
        // replayed on every tick until onKeyReleased clears it.
        if (state == 3 || state == 2 && practice)
            if (keyHoldTicks > -1) {
                // Example: the press sets 0 and four updates take it to 4; from the fifth update
                // on, the key repeats on every tick.
                if (keyHoldTicks > 3)
                    onKeyAction(lastKey);
                keyHoldTicks++;
            }
        // While tickCountdown reports true, nothing else in update runs. Once countdown is 4 or
        // more, the board area is cleared and a practice round ends.
        if (tickCountdown()) {
            if (countdown >= 4) {
                pendingFrameDraw = true;
                if (practice) {
                    practice = false;
                    onPracticeExit();
                    return;
                }
            }
            requestRepaint();
            return;
        }
        // Result paging happens only when the text is longer than one page, and only every 15
        // frames. Example: 20 lines at 9 per page gives offsets 0, 9, 18, then 27 >= 20 wraps back
        // to 0.
        if (state == 4) {
            if (messageScroll[2] >= messages.length)
                return;
            if (frameCount % 15 == 0) {
                messageScroll[0] = messageScroll[0] + messageScroll[2] >= messages.length ? 0 : messageScroll[0] + messageScroll[2];
                pendingMessageDraw = true;
                requestRepaint();
            }
            return;
        }
        if (pathDrawn && !pendingBoardDraw)
            if (state == 3 || state == 2) {
                pathDrawn = false;
                // Steps the path animation through comboLevel 0, 1 and 2 at 100 ms per step. After
                // the last step, pendingPathEnd clears the path with a 200 ms delay.
                if (comboLevel >= 2) {
                    tickDelay = 200;
                    pendingPathEnd = true;
                } else {
                    comboLevel++;
                    tickDelay = 100;
                    pendingPathStep = true;
                }
                requestRepaint();
            }
        // Practice skips streak bookkeeping and intermediate score reports.
        if (practice) {
            requestRepaint();
            return;
        }
        // Closes the streak on the same 15-frame boundary at which selectCell and eliminatePair
        // stop counting.
        if (state == 3 && frameCount % 15 == 0) {
            if (streak > bestStreak)
                bestStreak = streak;
            streak = 0;
        }
        // Sends an intermediate report of the current count during a dealt networked round.
        if (GameUtil.hasTimedOut(8))
            if (state == 3)
                if (board != null)
                    reportScore(false);
        // Ticks run faster while projectiles are animating.
        if (activeButtons > 0)
            tickDelay = 100;
        requestRepaint();
    }

    /**
     * Resets all round state, clears the board area and returns to state 0.
     */
    public final void onPracticeExit() {
        inputBlock = 0;
        selCol = -1;
        selRow = -1;
        blinkTick = -1;
        streak = 0;
        bestStreak = 0;
        removedCount = 0;
        refillMark = -1;
        pathDrawn = false;
        comboLevel = 0;
        practice = false;
        pendingFrameDraw = true;
        state = 0;
        messageBar.setSelection(0, 1);
        requestRepaint();
    }

    /**
     * Starts a practice round, or marks the local player ready.
     */
    public final void onOptionToggled(boolean practiceRequested) {
        timerView.setVisible(false);
        removeControl(timerView);
        // Practice: the board is dealt on the next paint and play stays local in state 2.
        if (practiceRequested) {
            practice = true;
            pendingStart = true;
            state = 2;
        } else {
            // Already waiting, so a second ready is ignored.
            if (state == 1) return;
            state = 1;
            practice = false;
            seats[MIDMain.playerData.seat].setInt(2, 1);
            // Message code 22 carries the local seat's int 1.
            Packet packet = new Packet(new byte[]{
                    TableScreen.currentMode, 22
            });
            packet.add(new byte[]{
                    (byte) seats[MIDMain.playerData.seat].getInt(1)
            });
            MIDMain.network.send(packet);
            // Restores the two fixed lines that drawMessages shows before any result text.
            messages = new String[2];
            messages[0] = "\u7b49\u5f85\u670d\u52a1\u5668";
            messages[1] = "\u8fd4\u56de\u5f97\u5206";
            refreshSeats();
            pendingReadyDraw = true;
        }
        messageBar.setSelection(0, 1);
        requestRepaint();
    }

    // Returns 0 when both cells hold the same tile and a path with at most two turns joins them, else 1.
    // With record set, the path found is kept in pathCols/pathRows.
    private int findLink(int fromCol, int fromRow, int toCol, int toRow, boolean record) {
        // Different tiles never link, and no path is recorded in that case.
        if (board[fromRow][fromCol] != board[toRow][toCol])
            return 1;
        // Four sweeps follow, with the first leg going up, down, left, then right from the start.
        // Each walks straight through empty cells, and at each step it tries to turn toward the
        // target's column (or row) along empty cells and, on reaching it, to turn again toward the
        // target. The target is tested before the emptiness check, so its own tile does not block.
        // Paths stay inside the board and turn at most twice, and the first sweep to succeed wins.
        if (record)
            pathLength = 0;
        addPathPoint(fromCol, fromRow, record);
        if (fromRow > 0) {
            for (int row = fromRow - 1; row >= 0; row--) {
                if (row == toRow && fromCol == toCol) {
                    addPathPoint(toCol, toRow, record);
                    return 0;
                }
                if (board[row][fromCol] != 0)
                    break;
                addPathPoint(fromCol, row, record);
                // The second leg runs only toward the target column and stops there.
                if (toCol < fromCol) {
                    for (int col = fromCol - 1; col >= toCol; col--) {
                        if (col == toCol && row == toRow) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        // The third leg starts at the target column and runs toward the target
                        // row.
                        if (col == toCol) {
                            if (toRow < row) {
                                for (int last = row - 1; last >= toRow; last--) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            } else {
                                for (int last = row + 1; last <= toRow; last++) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            }
                        }
                    }
                } else {
                    for (int col = fromCol + 1; col <= toCol; col++) {
                        if (col == toCol && row == toRow) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (col == toCol) {
                            if (toRow < row) {
                                for (int last = row - 1; last >= toRow; last--) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            } else {
                                for (int last = row + 1; last <= toRow; last++) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each sweep restarts the recorded path from the start cell.
        if (record)
            pathLength = 0;
        addPathPoint(fromCol, fromRow, record);
        if (fromRow < rows) {
            for (int row = fromRow + 1; row < rows; row++) {
                if (row == toRow && toCol == fromCol) {
                    addPathPoint(toCol, toRow, record);
                    return 0;
                }
                if (board[row][fromCol] != 0)
                    break;
                addPathPoint(fromCol, row, record);
                if (toCol < fromCol) {
                    for (int col = fromCol - 1; col >= toCol; col--) {
                        if (col == toCol && row == toRow) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (col == toCol) {
                            if (toRow < row) {
                                for (int last = row - 1; last >= toRow; last--) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            } else {
                                for (int last = row + 1; last <= toRow; last++) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            }
                        }
                    }
                } else {
                    for (int col = fromCol + 1; col <= toCol; col++) {
                        if (col == toCol && row == toRow) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (col == toCol) {
                            if (toRow < row) {
                                for (int last = row - 1; last >= toRow; last--) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            } else {
                                for (int last = row + 1; last <= toRow; last++) {
                                    if (last == toRow) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[last][col] != 0)
                                        break;
                                    addPathPoint(col, last, record);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (record)
            pathLength = 0;
        addPathPoint(fromCol, fromRow, record);
        // Horizontal first leg; the second leg runs vertically toward the target row and the third
        // horizontally toward the target column.
        if (fromCol > 0) {
            for (int col = fromCol - 1; col >= 0; col--) {
                if (col == toCol && fromRow == toRow) {
                    addPathPoint(toCol, toRow, record);
                    return 0;
                }
                if (board[fromRow][col] != 0)
                    break;
                addPathPoint(col, fromRow, record);
                if (toRow < fromRow) {
                    for (int row = fromRow - 1; row >= toRow; row--) {
                        if (row == toRow && col == toCol) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (row == toRow) {
                            if (toCol < col) {
                                for (int last = col - 1; last >= toCol; last--) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            } else {
                                for (int last = col + 1; last <= toCol; last++) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            }
                        }
                    }
                } else {
                    for (int row = fromRow + 1; row <= toRow; row++) {
                        if (row == toRow && col == toCol) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (row == toRow) {
                            if (toCol < col) {
                                for (int last = col - 1; last >= toCol; last--) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            } else {
                                for (int last = col + 1; last <= toCol; last++) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (record)
            pathLength = 0;
        addPathPoint(fromCol, fromRow, record);
        if (fromCol < cols) {
            for (int col = fromCol + 1; col < cols; col++) {
                if (col == toCol && fromRow == toRow) {
                    addPathPoint(toCol, toRow, record);
                    return 0;
                }
                // In this last sweep a blocked cell ends the search with 1 directly, the same
                // result as falling through.
                if (board[fromRow][col] != 0)
                    return 1;
                addPathPoint(col, fromRow, record);
                if (toRow < fromRow) {
                    for (int row = fromRow - 1; row >= toRow; row--) {
                        if (row == toRow && col == toCol) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (row == toRow) {
                            if (toCol < col) {
                                for (int last = col - 1; last >= toCol; last--) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            } else {
                                for (int last = col + 1; last <= toCol; last++) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            }
                        }
                    }
                } else {
                    for (int row = fromRow + 1; row <= toRow; row++) {
                        if (row == toRow && col == toCol) {
                            addPathPoint(toCol, toRow, record);
                            return 0;
                        }
                        if (board[row][col] != 0)
                            break;
                        addPathPoint(col, row, record);
                        if (row == toRow) {
                            if (toCol < col) {
                                for (int last = col - 1; last >= toCol; last--) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            } else {
                                for (int last = col + 1; last <= toCol; last++) {
                                    if (last == toCol) {
                                        addPathPoint(toCol, toRow, record);
                                        return 0;
                                    }
                                    if (board[row][last] != 0)
                                        break;
                                    addPathPoint(last, row, record);
                                }
                            }
                        }
                    }
                }
            }
        }

        // No sweep reached the target.
        return 1;
    }

    // Appends a cell to the recorded path, first dropping points until the last one is adjacent
    private void addPathPoint(int col, int row, boolean record) {
        if (!record)
            return;
        // The first point is always stored as given.
        if (pathLength == 0) {
            pathCols[pathLength] = col;
            pathRows[pathLength] = row;
            pathLength++;
            return;
        }
        // Drops dead-end points, since a failed side leg leaves cells that are not adjacent to the
        // next straight-line step. Example: start (2,5), up to (2,4), a failed right leg (3,4),
        // (4,4), then (2,3) pops both leg cells and is appended after (2,4).
        while (!(col == pathCols[pathLength - 1] && row == pathRows[pathLength - 1] + 1) && !(col == pathCols[pathLength - 1] && row == pathRows[pathLength - 1] - 1) &&
                !(col == pathCols[pathLength - 1] + 1 && row == pathRows[pathLength - 1]) && !(col == pathCols[pathLength - 1] - 1 && row == pathRows[pathLength - 1]))
            pathLength--;
        pathCols[pathLength] = col;
        pathRows[pathLength] = row;
        pathLength++;
    }
}
