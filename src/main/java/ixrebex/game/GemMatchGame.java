/*
 * Runs an 8-by-8 match-three board inside a networked game room: gems fall in, the player swaps
 * neighbouring cells by keys or taps, lines of three or more are cleared and refilled from above,
 * and chained clears score as combos. Key and tap handlers set the selected and cursor cells and
 * start the swap animation (phase 4). update() then polls finishSwap, which either starts the
 * clear animation (phase 5) or swaps back; finishMatch removes the cells, looks for cascades, and
 * refills the board when no move is left. paint() redraws the whole board when needRedraw or
 * fullRepaint is set, and in phase 3 repaints only the cells that can change. Eight per-column
 * Random objects are seeded from the start packet so new gems follow that seed, while score, items
 * and seat state travel in packets.
 */
package ixrebex.game;

import java.util.Random;

import ixrebex.comm.Packet;
import ixrebex.control.AnimatedButton;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.control.ProgressMeter;
import ixrebex.control.SpriteAnimator;
import ixrebex.control.Widget;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemMatchGame extends GameRoom {
    /**
     * Strip of pattern icons side by side, one cellSize square per pattern; its height sets
     * cellSize in initLayout, and it also gives the swap sprites their frames.
     */
    private Image cellImage = null;

    /**
     * Frame strip for the clearing animation run by matchAnim.
     */
    private Image bombImage = null;

    /**
     * Badge strip read by drawBadge; each frame is a square as wide as the image is high.
     */
    private Image badgeImage = null;

    /**
     * Together with hitImage and effectImage, feeds the AnimatedButton that onPlayed flies between
     * seats when an item is used.
     */
    private Image missileImage = null;

    /**
     * Indices 0 and 1 are the two blink frames of the keyboard cursor; index 2 is the frame drawn
     * around a selected cell.
     */
    private Image[] chooseImages = new Image[3];

    private Image hitImage = null;

    private Image effectImage = null;

    private SpriteAnimator swapAnim;

    private SpriteAnimator matchAnim;

    /**
     * Drives update() and paint(): 1 after declaring ready, 2 while the board falls in, 3 while
     * taking input, 4 during the swap animation, 5 during the clear animation, 0 after a game or
     * practice ends.
     */
    private int phase;

    /**
     * Last direction key, which update() repeats while a key is held.
     */
    private int lastDir = 0;

    /**
     * -1 while no direction key is held; moveCursor starts it at 0 and update() counts ticks,
     * repeating the move from the second tick on.
     */
    private int holdTicks = -1;

    /**
     * Cursor step per key press; performAction item 5 sets it to -1 so every direction is reversed
     * until onWidgetAction id 5 or showMessage sets it back to 1.
     */
    int stepSize = 1;

    /**
     * True while the forward swap animates, false while a swap that formed no line animates back;
     * finishSwap branches on it.
     */
    private boolean swapDone = true;

    /**
     * Asks the next paint to draw every cell from grid at animOffset; set after a clear starts,
     * when no cascade follows, and on a full repaint.
     */
    private boolean needRedraw = false;

    private boolean movedSincePaint = false;

    // 暴露给其他类访问
    boolean hasSelection = false;

    // 低4位为图案，高4位为徽章
    private byte[][] grid = new byte[8][8];

    /**
     * Keyboard cursor as {col,row}, starting at the middle of the board; on touch devices it is
     * -1,-1 until a tap, and finishSwap uses it as the second cell of a swap.
     */
    private int[] cursor = {3, 3};

    /**
     * Cell the cursor left on the last move, repainted in phase 3 so its old cursor frame is
     * erased.
     */
    private int[] prevCursor = {3, 3};

    /**
     * Cell that was selected before the current selection, repainted so its selection frame is
     * erased.
     */
    private int[] prevSelected = {-1, -1};

    /**
     * First cell of a pending swap, or -1,-1 when none.
     */
    private int[] selected = {-1, -1};

    /**
     * The two cells of a suggested swap, outlined in white by drawCellState; -1 marks no hint.
     */
    private int[][] hint = {{-1, -1}, {-1, -1}};

    /**
     * Cells being cleared as {col,row} pairs; finishMatch reads it after the animation and then
     * sets it to null.
     */
    int[][] matches;

    /**
     * Item last applied to this player: 1 keeps the hint cells painted, and 4 makes onKeyAction
     * ignore keys until onWidgetAction id 4 clears it.
     */
    private int activeItem = 0;

    /**
     * Sent to the server every 12 intervals while state is 3.
     */
    private int score;

    /**
     * Vertical offset of the falling board; starts at 8 and grows by 4 per paint up to
     * 4*cellStride, where drawBoard puts every row in its resting place.
     */
    private int animOffset;

    /**
     * Cascade depth: 0 for the clear a swap causes, raised by findAllMatches for each chained
     * clear, and used both in scoring and for the last clearing frame.
     */
    private int comboCount = 0;

    private String message = null;

    /**
     * Index of the first message line shown; update() pages it forward.
     */
    private int messageScroll;

    private int messageLines;

    /**
     * Lets setHint store cells; set by item 1 and cleared when a swap starts or the board is
     * reset.
     */
    private boolean hintShown = false;

    /**
     * Badge values of cleared cells, one decimal digit each, passed to confirmPlay once the
     * cascade ends.
     */
    private StringBuffer pendingDrops = new StringBuffer();

    private int cellSize = 16;

    /**
     * Cell size plus a 2-pixel gap; every board coordinate is origin plus index times this stride.
     */
    private int cellStride;

    /**
     * One generator per column for new gems; seeding them from the start packet or in practice
     * makes the refill of each column follow that seed.
     */
    private Random[] randoms = new Random[8];

    /**
     * Unseeded generator for the badge chance and for the pattern item 6 clears.
     */
    private Random random = new Random();

    /**
     * Lowest row changed in each column since the last scan, -1 for none; findAllMatches scans
     * rows 0 to this value and then resets all to -1.
     */
    private int[] maxRow = {-1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Cells holding a badge, one char each with the column in the high four bits and the row in
     * the low four, e.g. col 5 row 3 gives 0x53; drawMarked repaints them every phase-3 paint so
     * badges blink.
     */
    private StringBuffer markedCells;

    public GemMatchGame() {
        loadResources();
    }

    private void initLayout() {
        cellSize = cellImage.getHeight();
        cellStride = cellSize + 2;

        if (getScreenWidth() < 130) {
            origin[0] = 10;
            origin[1] = 10;
        } else if (getScreenWidth() < 180) {
            origin[0] = 3;
            origin[1] = 10;
        } else {
            origin[0] = 3;
            origin[1] = 11;
        }

        // Right and bottom edges of the board; e.g. a 16-pixel icon gives stride 18 and a
        // 144-pixel board, so on a screen under 130 wide the board spans 10,10 to 154,154.
        origin[2] = origin[0] + cellStride * 8;
        origin[3] = origin[1] + cellStride * 8;

        // Touch devices start with no cursor cell, so drawCellState skips it until a tap sets one.
        if (MainCanvas.getInstance().pointerSupported) {
            cursor = new int[]{-1, -1};
        }
    }

    public final synchronized void performAction(int item) {
        // Stored before the switch so paint and onKeyAction see it; item 4 does nothing else, and
        // this stored value alone blocks keys.
        activeItem = item;

        switch (item) {
        case 1:
            hintShown = true;
            findPossibleSwap();
            break;

        case 2:
            score += 15;
            break;

        case 3:
            score -= 15;
            break;

        case 4:
        default:
            break;

        case 5:
            stepSize = -1;
            break;

        case 6:
            StringBuffer buffer = new StringBuffer();
            int idx;
            // The remainder of nextInt() by 7 lies in -6..6; negating negatives yields a pattern
            // 0..6.
            if ((idx = random.nextInt() % 7) < 0) {
                idx = -idx;
            }

            // Indices are single digits, so each cell takes two chars, e.g. col 3 row 5 as "35",
            // read back below by subtracting 48, the code of '0'.
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 8; row++) {
                    // 将grid[col][row] 转换后的值判断 并记录相应位置
                    if ((grid[col][row] & 0xf) == idx) {
                        buffer.append(col).append(row);
                    }
                }
            }

            matches = new int[buffer.length() / 2][2];

            for (int i = 0; i < matches.length; i++) {
                matches[i][0] = buffer.charAt(2 * i) - 48;
                matches[i][1] = buffer.charAt(2 * i + 1) - 48;
            }

            // The activeItem is cleared before the animation so the clear-all-of-one-pattern effect
            // is not treated as an active hint.
            activeItem = 0;
            animateMatch(matches);
            break;
        }

    }

    public final void onWidgetAction(Widget widget, int id) {
        // -2 only refreshes the seats; any other id removes the finished widget and undoes its
        // timed effect: 4 ends the key block, 5 restores the normal cursor direction.
        if (id == -2) {
            for (int i = 0; i < TableScreen.slotCount; i++) {
                seats[i].invalidate();
            }

            requestRepaint();
        } else {
            removeControl(widget);
            switch (id) {
            case 4:
                activeItem = 0;
                break;

            case 5:
                stepSize = 1;
                break;
            }

            for (int i = 0; i < TableScreen.slotCount; i++) {
                seats[i].invalidate();
            }

            requestRepaint();
        }
    }

    private void loadResources() {
        messageBar.setSelection(0, 1);
        Image faceImage = null;
        Image panelImage = null;
        Image okImage = null;
        Image tgImage = null;
        Image itemImage = null;

        // If any image fails to load, the exception is printed and every later step here is
        // skipped, leaving those fields null.
        try {
            // 方块图标
            cellImage = Image.createImage("/tubiao.png");
            faceImage = Image.createImage("/1234.png");
            panelImage = Image.createImage("/pg.png");
            okImage = Image.createImage("/ok.png");

            tgImage = Image.createImage("/tg.png");
            itemImage = Image.createImage("/d.png");

            // 选择效果 帧动画
            chooseImages[0] = Image.createImage("/choose1.png");
            chooseImages[1] = Image.createImage("/choose2.png");
            chooseImages[2] = Image.createImage("/choose3.png");

            badgeImage = Image.createImage("/dx.png");
            bombImage = Image.createImage("/bomb2.png");
            missileImage = Image.createImage("/missile.png");
            hitImage = Image.createImage("/re.png");
            effectImage = Image.createImage("/do.png");

            // Track indices played in this class: 0 at game start, 2 for each clear, 3 at game
            // over.
            MusicPlayer.setTracks(new String[]{"/start.mid", "/notice.mid", "/ddpbomb.mid", "/over.mid", "/error.mid"});

            // Created before initLayout and any board fill, since randomGem reads these.
            for (int i = 0; i < 8; i++) {
                randoms[i] = new Random();
            }

            messageBar.icon = itemImage;
            menuItems = new String[]{"提示一对可交换的图案", "增加5%进度", "减少5％进度", "让对方禁手5秒", "让对手的方向键产生反向效果5秒", "消除同花色所有图案"};

            initLayout();

            Image avatarImage = GameUtil.createAvatarImage(MIDMain.playerData.avatar, backgroundColor);

            // The player's own seat sits under the board with first int 0; the other seats get 1
            // upward in the loop below.
            seats[MIDMain.playerData.seat] = new MultiStateControl(4);
            seats[MIDMain.playerData.seat].setItems(new Object[]{avatarImage, faceImage, panelImage, okImage, tgImage});
            seats[MIDMain.playerData.seat].setInts(new int[]{0, 0, 0, 0, backgroundColor, 0});
            seats[MIDMain.playerData.seat].setBounds(origin[0], origin[3] + 8, 0, 0);
            addControl(seats[MIDMain.playerData.seat]);

            // Gap that stacks the other seats down the right side: board height minus the summed
            // heights of the avatar, a sixth of the panel image, a third of the face image and 2
            // pixels, halved.
            int spacing = (cellStride * 8 - (avatarImage.getHeight() + panelImage.getHeight() / 6 + 2 + faceImage.getHeight() / 3)) / 2;
            // Starts at the seat after the player's and advances with nextCycle, so the right
            // column lists the other seats in cyclic order.
            byte seat = GameUtil.nextCycle(MIDMain.playerData.seat);

            for (int i = 1; i < TableScreen.slotCount; i++) {
                seats[seat] = new MultiStateControl(5);
                seats[seat].setBounds(origin[2] + 4, origin[1] - 1 + spacing * (i - 1), 0, 0);
                // An empty seat gets no avatar and ready state 0.
                if (players[seat] == null) {
                    seats[seat].setItems(new Object[]{null, faceImage, panelImage, okImage, tgImage});
                    seats[seat].setInts(new int[]{i, 0, 0, 0, backgroundColor, 0});
                } else {
                    seats[seat].setItems(new Object[]{GameUtil.createAvatarImage(players[seat].avatar, backgroundColor), faceImage, panelImage, okImage, tgImage});
                    seats[seat].setInts(new int[]{i, 0, players[seat].readyState, 0, backgroundColor, 0});
                }

                addControl(seats[seat]);
                seat = GameUtil.nextCycle(seat);
            }

            // Number of item icons, each the icon height plus 7 pixels wide, that fit to the right
            // of the player's avatar and panel; passed as the meter's scroll threshold.
            int capacity = (getScreenWidth() - (origin[0] + avatarImage.getWidth() + panelImage.getWidth() + 7) - 12 - 4) / (itemImage.getHeight() + 7);

            menu = new ProgressMeter(3);
            menu.setItemImage(itemImage, itemImage.getHeight(), itemImage.getHeight());
            menu.setBounds(origin[0] + avatarImage.getWidth() + panelImage.getWidth() + 7, origin[3] + 5, 0, 0);
            menu.setScrollThreshold(capacity);
            menu.setImageIndices(null);
            addControl(menu);
            menu.setPalette(new int[]{0x77DD, 0x55BBFF, 0x88DD, 0x770055, 0xFF99EE, 0xEE33BB, 0x64DCFF});

            // Clock is centred over the board horizontally, with its bottom 2 pixels above the
            // board's bottom edge.
            int clockX = origin[0] + (origin[2] - origin[0] - clockImage.getWidth()) / 2;
            int clockY = origin[3] - clockImage.getHeight() - 2;

            swapAnim = new SpriteAnimator();
            swapAnim.setFrameImage(cellImage, cellSize, cellSize);
            swapAnim.setFrameLayout(SpriteAnimator.FRAMES_ACROSS);
            // Only the swap animator loops; matchAnim runs its timeline without looping set.
            swapAnim.setLooping(true);
            swapAnim.setEnabled(false);
            addControl(swapAnim);

            matchAnim = new SpriteAnimator();
            matchAnim.setFrameImage(bombImage, cellSize, cellSize);
            matchAnim.setFrameLayout(SpriteAnimator.FRAMES_ACROSS);
            matchAnim.setEnabled(false);
            addControl(matchAnim);

            timerView.setBounds(clockX, clockY, clockImage.getWidth(), clockImage.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 下降的动画效果
     * @param g
     *            Graphics
     * @param offset
     *            int
     */
    private void drawBoard(Graphics g, int offset) {
        int px = 0;
        int py = 0;
        // The number of rows drawn grows with the offset: rowsShown = offset/(stride/2), so rows
        // slide in from above the board, bottom rows first.
        int rowsShown = offset / (cellStride / 2);

        for (int col = 0; col < 8; col++) {
            for (int row = 7; row > 7 - rowsShown; row--) {
                px = origin[0] + col * cellStride;
                // Example with stride 18: at offset 36 rows 7 to 4 are drawn and row 7 lands where
                // row 3 rests; at the final 72, py = origin[1] + row*18, the resting place.
                py = origin[1] + row * cellStride - cellStride * 8 + offset * 2;
                drawIcon(g, px + 1, py + 1, grid[col][row] & 0xf);
                // A nonzero high nibble is a badge; drawBadge takes the badge value minus one as
                // its strip index.
                if ((grid[col][row] & 0xf0) >> 4 > 0) {
                    drawBadge(g, px + 1, py + 1, ((grid[col][row] & 0xf0) >> 4) - 1);
                }
            }
        }

    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // A full repaint clears the whole screen and forces the board redraw below.
        if (fullRepaint) {
            GameUtil.fillBorderedRect(g, 0, 0, getScreenWidth(), getScreenHeight(), backgroundColor, highlightColor);
            needRedraw = true;
        }

        // Draws every cell; otherwise phase 3 repaints only the cells that may have changed.
        if (needRedraw) {
            needRedraw = false;
            g.setClip(origin[0], origin[1], origin[2] - origin[0], origin[3] - origin[1]);
            GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x334455, 0x556677, false);
            drawBoard(g, animOffset);
        }

        // States 2 and 3 (practice and networked game) share the board logic; 1 follows the ready
        // toggle and 4 shows the result text.
        switch (state) {
        case 0:
            g.setClip(origin[0], origin[1], origin[2] - origin[0], origin[3] - origin[1]);
            GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x334455, 0x556677, false);
            paintSeatList(g);
            break;

        case 1:
            g.setClip(origin[0], origin[1], origin[2] - origin[0], origin[3] - origin[1]);
            GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x334455, 0x556677, false);
            break;

        case 2:
        case 3:
            // Phase 2 moves the fall-in 4 pixels per paint and switches to phase 3 once animOffset
            // reaches 4*cellStride, clamping any overshoot; with stride 18 that is 8 to 72 in 16
            // paints.
            if (phase == 2) {
                if (animOffset == cellStride * 4) {
                    phase = 3;
                }

                g.setClip(origin[0], origin[1], origin[2] - origin[0], origin[3] - origin[1]);
                GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x334455, 0x556677, false);
                drawBoard(g, animOffset);
                if (animOffset > cellStride * 4 - 1) {
                    animOffset = cellStride * 4;
                    phase = 3;
                    break;
                }
                animOffset += 4;
            } else if (phase == 3) {
                // Repaints only badge cells, hint cells, and the old and new selection and cursor
                // cells; the rest of the board keeps what was last drawn.
                drawMarked(g);
                if (activeItem == 1) {
                    drawCellState(g, hint[0][0], hint[0][1]);
                    drawCellState(g, hint[1][0], hint[1][1]);
                }

                if (MainCanvas.getInstance().pointerSupported) {
                    drawCellState(g, prevSelected[0], prevSelected[1]);
                    drawCellState(g, selected[0], selected[1]);
                } else {
                    drawCellState(g, prevSelected[0], prevSelected[1]);
                    drawCellState(g, prevCursor[0], prevCursor[1]);
                    drawCellState(g, cursor[0], cursor[1]);
                }
            }
            break;

        case 4:
            GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x334455, 0x556677, false);
            drawTextPanel(g);
            break;
        }

        movedSincePaint = false;
        // Seats, menu and animators are painted after the board so they sit on top.
        paintControls(g);
    }

    private void fillCell(Graphics g, int col, int row, int colorEven, int colorOdd) {
        int color;
        // Since 9 is odd, col + row*9 has the parity of col + row, giving a checkerboard; e.g. col
        // 1 row 0 uses colorOdd, the same choice cellColor makes.
        if ((col + row * 9) % 2 == 0) {
            color = colorEven;
        } else {
            color = colorOdd;
        }
        g.setColor(color);
        g.fillRect(col * cellStride + origin[0], row * cellStride + origin[1], cellStride, cellStride);
    }

    private void drawTextPanel(Graphics g) {
        // Clip and frame are inset from the board so the checker pattern shows as a border.
        g.setClip(origin[0] + 3, origin[1] + 8, origin[2] - origin[0] - 6, origin[3] - origin[1] - 16);
        GameUtil.fillCheckerboard(g, origin[0], origin[1], 8, 8, cellStride, cellStride, 0x4FA5C6, 0x58AECE, false);
        g.setColor(0x99DDEE);
        g.drawRoundRect(origin[0] + 3, origin[1] + 8, origin[2] - origin[0] - 6, origin[3] - origin[1] - 16, 10, 10);
        g.drawRoundRect(origin[0] + 4, origin[1] + 9, origin[2] - origin[0] - 8, origin[3] - origin[1] - 18, 8, 8);

        if (message == null) {
            message = "";
        }

        String[] lines = GameUtil.wrapText(message, font, origin[2] - origin[0] - 26);
        // messageLines is the number of lines that fit the panel unless the message is shorter;
        // update() then pages through by this count.
        messageLines = (messageLines >= lines.length) ? lines.length : (origin[3] - origin[1] - 26) / (font.getHeight() + 2);
        // Paging past the last line wraps back to the first page.
        if (lines.length <= messageScroll) {
            messageScroll = 0;
        }

        g.setColor(0xddffff);
        for (int i = 0; i < messageLines; i++) {
            if (i + messageScroll < lines.length) {
                g.drawString(lines[i + messageScroll], origin[0] + 14, origin[1] + 14 + (font.getHeight() + 2) * i, 0);
            }
        }

    }

    private void drawCellState(Graphics g, int col, int row) {
        // -1 marks an unset cell: no selection, no hint, or no cursor on a touch device.
        if (col == -1 || row == -1) {
            return;
        }

        int px = col * cellStride + origin[0];
        int py = row * cellStride + origin[1];
        int blink;

        g.setClip(px, py, cellStride, cellStride);
        // The cell is rebuilt from the background up so old cursor or selection frames vanish.
        fillCell(g, col, row, 0x334455, 0x556677);
        drawIcon(g, px + 1, py + 1, grid[col][row] & 0xf);
        if ((grid[col][row] & 0xf0) >> 4 > 0) {
            drawBadge(g, px + 1, py + 1, ((grid[col][row] & 0xf0) >> 4) - 1);
        }

        g.setClip(px, py, cellStride, cellStride);
        // On keyboard devices the cursor cell shows the blinking cursor frame and no selection
        // frame; every other selected cell gets chooseImages[2].
        if ((cursor[0] != col || cursor[1] != row) || (MainCanvas.getInstance().pointerSupported)) {
            if (col == selected[0] && row == selected[1]) {
                g.drawImage(chooseImages[2], px, py, 20);
            }
        } else {
            // 光标两帧交替，第二帧偏移1像素
            blink = frameCount % 2 == 0 ? 0 : 1;
            g.drawImage(chooseImages[blink], px + blink, py + blink, 20);
        }

        // Hint cells get a white outline one pixel inside the cell.
        if ((col == hint[0][0] && row == hint[0][1]) || (col == hint[1][0] && row == hint[1][1])) {
            g.setColor(0xffffff);
            g.drawRect(px + 1, py + 1, cellSize, cellSize);
        }

    }

    private void wrapCursor(int axis) {
        // stepSize is 1 or -1, so one check per edge is enough: -1 wraps to 7 and 8 to 0.
        if (cursor[axis] < 0) {
            cursor[axis] = 7;
        } else if (cursor[axis] > 7) {
            cursor[axis] = 0;
        }

    }

    protected final boolean onKeyReleased() {
        // Stops the auto-repeat that update() drives.
        holdTicks = -1;
        return true;
    }

    protected final void onKeyAction(int key) {
        // Touch devices use onAreaTap only; keys are ignored.
        if (MainCanvas.getInstance().pointerSupported) {
            return;
        }

        if (activeItem == 4) {
            return;
        }

        // Only phase 3 takes moves, so keys pressed during falls and animations are dropped.
        if (phase == 3) {
            moveCursor(key);
        }
    }

    protected final void onAreaTap(int x, int y) {
        int col = 0;
        int row = 0;

        // Taps are ignored outside phase 3 just like keys.
        if (phase != 3) {
            return;
        }

        if (GameUtil.isPointInRect(x, y, origin[0], origin[1], origin[2], origin[3])) {
            // Example: with origin 10 and stride 18, x = 47 gives col (47-10)/18 = 2.
            col = (x - origin[0]) / cellStride;
            row = (y - origin[1]) / cellStride;

            // Clamped so a point on the board's far edge, which divides to 8, maps to the last
            // cell.
            if (col >= 7) {
                col = 7;
            }

            if (row >= 7) {
                row = 7;
            }

            // First tap selects; a tap on a neighbour becomes the second cell through cursor and
            // starts the swap; any other tap, the same cell included, moves the selection there.
            if (!hasSelection) {
                prevSelected[0] = selected[0];
                prevSelected[1] = selected[1];
                selected[0] = col;
                selected[1] = row;
                hasSelection = true;
            } else if (isAdjacent(selected[0], selected[1], col, row)) {
                // A shown hint is dropped once a swap starts, since the board is about to change.
                if (hint[0][0] != -1) {
                    hintShown = false;
                    hint[0] = new int[]{-1, -1};
                    hint[1] = new int[]{-1, -1};
                }

                cursor[0] = col;
                cursor[1] = row;
                swapDone = true;
                animateSwap(selected[0], selected[1], col, row);
            } else {
                prevSelected[0] = selected[0];
                prevSelected[1] = selected[1];
                selected[0] = col;
                selected[1] = row;
                hasSelection = true;
            }

            requestRepaint();
        }

    }

    private void resetAll() {
        hintShown = false;

        for (int i = 0; i < TableScreen.slotCount; i++) {
            // Keeps each seat's first int and resets the rest before the board is refilled.
            seats[i].setInts(new int[]{seats[i].getInt(0), 0, 0, 0, backgroundColor, 0});
        }

        fillBoard();
    }

    private void moveCursor(int dir) {
        // Only one cursor move is accepted per paint; paint clears movedSincePaint, which limits
        // auto-repeat to the redraw rate.
        if (movedSincePaint) {
            return;
        }

        // The old cursor is kept so phase-3 paint can erase its frame.
        prevCursor[0] = cursor[0];
        prevCursor[1] = cursor[1];

        switch (dir) {
        case Canvas.UP:
            lastDir = dir;
            // Only the first press of a hold starts the count, so a repeated move from update()
            // does not restart it.
            if (holdTicks == -1) {
                holdTicks = 0;
            }

            cursor[1] -= stepSize;
            wrapCursor(1);
            break;

        case Canvas.LEFT:
            lastDir = dir;
            if (holdTicks == -1) {
                holdTicks = 0;
            }

            cursor[0] -= stepSize;
            wrapCursor(0);
            break;

        case Canvas.RIGHT:
            lastDir = dir;
            if (holdTicks == -1) {
                holdTicks = 0;
            }

            cursor[0] += stepSize;
            wrapCursor(0);
            break;

        case Canvas.DOWN:
            lastDir = dir;
            if (holdTicks == -1) {
                holdTicks = 0;
            }

            cursor[1] += stepSize;
            wrapCursor(1);
            break;

        // FIRE selects when nothing is selected, swaps with an adjacent selection, deselects when
        // on the selected cell, and otherwise moves the selection to the cursor.
        case Canvas.FIRE:
            if (!hasSelection) {
                prevSelected[0] = selected[0];
                prevSelected[1] = selected[1];
                selected[0] = cursor[0];
                selected[1] = cursor[1];
                hasSelection = true;
            } else if (isAdjacent(selected[0], selected[1], cursor[0], cursor[1])) {
                if (hint[0][0] != -1) {
                    hintShown = false;
                    hint[0] = new int[]{-1, -1};
                    hint[1] = new int[]{-1, -1};
                }

                swapDone = true;
                animateSwap(selected[0], selected[1], cursor[0], cursor[1]);
            } else if (selected[0] == cursor[0] && selected[1] == cursor[1]) {
                hasSelection = false;
                prevSelected[0] = selected[0];
                prevSelected[1] = selected[1];
                selected[0] = -1;
                selected[1] = -1;
            } else {
                prevSelected[0] = selected[0];
                prevSelected[1] = selected[1];
                selected[0] = cursor[0];
                selected[1] = cursor[1];
            }
            break;
        }

        movedSincePaint = true;
        requestRepaint();
    }

    private void collectMarked() {
        // Rebuilt from grid each time, so it reflects badges added by refills and removed by
        // clears.
        markedCells = new StringBuffer();

        int badge;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                if ((badge = (grid[col][row] & 0xf0) >> 4) > 0) {
                    markedCells.append((char) ((col << 4) + row));
                }
            }
        }

    }

    protected final void onPlayed(int sourceSeat, int targetSeat, int itemId) {
        // An item used on one's own seat takes effect here at once.
        if (sourceSeat == targetSeat) {
            performAction(itemId);
        }

        // Items the player fires at another seat go out as a type 26 packet holding target and
        // item.
        if (sourceSeat == MIDMain.playerData.seat && targetSeat != MIDMain.playerData.seat) {
            Packet p = new Packet(new byte[]{TableScreen.currentMode, 26});
            p.add(new byte[]{(byte) targetSeat, (byte) itemId});
            MIDMain.network.send(p);
        } else {
            // When another player targets this one while the menu is active, the menu is released
            // and the chosen seat's int 3 reset.
            if (sourceSeat != MIDMain.playerData.seat && targetSeat == MIDMain.playerData.seat && menu.isActive()) {
                menu.setPressed(false);
                if (selectedSeat != -1) seats[selectedSeat].setInt(3, 0);
            }
        }

        // For ids 1 to 6 the button flies from source to target seat; the item id goes along only
        // when this player is the target, and the next flag is the negation of isPlayable.
        AnimatedButton button = new AnimatedButton(missileImage, hitImage, effectImage, backgroundColor, effectImage.getWidth(), effectImage.getHeight() / 6);
        button.setFinalLayout(AnimatedButton.FRAMES_DOWN);
        switch (itemId) {
        // Item 1 falls through to the setup of item 6.
        case 1:

        case 6:
            button.setupFrames(spritePos(sourceSeat), spritePos(targetSeat), targetSeat == MIDMain.playerData.seat ? itemId : -1, !isPlayable(itemId), new int[]{0});
            button.startAnimation(AnimatedButton.MODE_COUNTED, 0);
            addControl(button, 4);
            requestRepaint();
            break;

        case 2:
            button.setupFrames(spritePos(sourceSeat), spritePos(targetSeat), targetSeat == MIDMain.playerData.seat ? itemId : -1, !isPlayable(itemId), new int[]{0});
            button.startAnimation(AnimatedButton.MODE_COUNTED, 2);
            addControl(button, 4);
            requestRepaint();
            break;

        case 3:
            button.setupFrames(spritePos(sourceSeat), spritePos(targetSeat), targetSeat == MIDMain.playerData.seat ? itemId : -1, !isPlayable(itemId), new int[]{1});
            button.startAnimation(AnimatedButton.MODE_COUNTED, 2);
            addControl(button, 4);
            requestRepaint();
            break;

        case 4:
            button.setupFrames(spritePos(sourceSeat), spritePos(targetSeat), targetSeat == MIDMain.playerData.seat ? itemId : -1, !isPlayable(itemId), new int[]{2});
            // Items 4 and 5, whose effects onWidgetAction undoes, play in timed mode with 7; the
            // others use counted mode.
            button.startAnimation(AnimatedButton.MODE_TIMED, 7);
            addControl(button, 4);
            requestRepaint();
            break;

        case 5:
            button.setupFrames(spritePos(sourceSeat), spritePos(targetSeat), targetSeat == MIDMain.playerData.seat ? itemId : -1, !isPlayable(itemId), new int[]{3, 4, 5});
            button.startAnimation(AnimatedButton.MODE_TIMED, 7);
            addControl(button, 4);
            requestRepaint();
            break;

        default:
            addControl(button, 4);
            requestRepaint();
            break;
        }

    }

    private int[] spritePos(int seat) {
        int[] pos = new int[2];
        pos[0] = seats[seat].getLeft();
        // Left edge of the seat, with the sprite's bottom level with the seat's bottom, using the
        // icon height.
        pos[1] = seats[seat].getTop() + seats[seat].getHeight() - MIDMain.iconImage.getHeight();
        return pos;
    }

    private void drawIcon(Graphics g, int x, int y, int pattern) {
        g.setClip(x, y, cellSize, cellSize);
        // The cell image is a horizontal strip of patterns; shifting left by pattern*cellSize
        // under a one-cell clip shows that pattern.
        g.drawImage(cellImage, x - pattern * cellSize, y, 20);
    }

    private void drawBadge(Graphics g, int x, int y, int badge) {
        g.setClip(x + cellSize - badgeImage.getHeight() - 1, y + cellSize - badgeImage.getHeight() - 1, badgeImage.getHeight(), badgeImage.getHeight());
        // The badge strip holds 6 badges per frame, and odd frameCount shifts to a second set of 6
        // for the blink.
        g.drawImage(badgeImage, x + cellSize - badgeImage.getHeight() - 1 - badge * badgeImage.getHeight() - badgeImage.getHeight() * 6 * (frameCount % 2), y + cellSize - badgeImage.getHeight() - 1, 20);
    }

    private void drawMarked(Graphics g) {
        if (markedCells == null) {
            return;
        }

        for (int i = 0; i < markedCells.length(); i++) {
            int col = (markedCells.charAt(i) & 0xf0) >> 4;
            int row = markedCells.charAt(i) & 0xf;
            int px = col * cellStride + origin[0];
            int py = row * cellStride + origin[1];

            fillCell(g, col, row, 0x334455, 0x556677);
            drawIcon(g, px + 1, py + 1, grid[col][row] & 0xf);
            drawBadge(g, px + 1, py + 1, ((grid[col][row] & 0xf0) >> 4) - 1);
        }

    }

    private void removeCell(int col, int row) {
        // A cleared badge is stored as its decimal value for confirmPlay after the cascade.
        if ((grid[col][row] & 0xf0) >> 4 > 0) {
            pendingDrops.append((grid[col][row] & 0xf0) / 16);
        }

        // Records the lowest changed row so findAllMatches rescans this column down to it.
        if (maxRow[col] < row) {
            maxRow[col] = row;
        }

        // Example: removing row 5 moves rows 0..4 down to 1..5, and row 0 gets a fresh gem from
        // this column's generator.
        for (int y = row; y > 0; y--) {
            grid[col][y] = grid[col][y - 1];
        }

        grid[col][0] = randomGem(col);
    }

    private static boolean isAdjacent(int x1, int y1, int x2, int y2) {
        // Only orthogonal neighbours count; diagonals and the same cell return false.
        if ((x1 - x2 == -1 && y1 == y2) || (x1 - x2 == 1 && y1 == y2) || (x1 == x2 && y1 - y2 == -1) || (x1 == x2 && y1 - y2 == 1)) {
            return true;
        }

        return false;
    }

    public final void onOptionToggled(boolean practice) {
        if (!practice) {
            // A second ready while already in state 1 returns early, so the ready packet is not
            // resent.
            if (state == 1) {
                return;
            }

            state = 1;

            score = 0;
            removeControl(timerView);
            seats[MIDMain.playerData.seat].setInt(2, 1);
            phase = 1;

            Packet p = new Packet(new byte[]{TableScreen.currentMode, 22});
            // Packet type 22 carries the own seat's int 1.
            p.add(new byte[]{(byte) seats[MIDMain.playerData.seat].getInt(1)});
            MIDMain.network.send(p);
            requestRepaint();
        } else {
            // Practice: a generator seeded with 10 to 19 from the clock seeds each column
            // generator with nextInt() % 8.
            Random rnd = new Random(System.currentTimeMillis() % 10L + 10L);

            for (int i = 0; i < 8; i++) {
                randoms[i].setSeed(rnd.nextInt() % 8);
            }

            // state is set before fillBoard; since it is not 3, the practice board gets no badges,
            // and clears score nothing.
            state = 2;
            fillBoard();
            animOffset = 8;
            phase = 2;
        }

        messageBar.setSelection(0, 1);
    }

    private void setHint(int col1, int row1, int col2, int row2) {
        // Cells are stored only while the hint item is on; findPossibleSwap also runs after each
        // move just to test that a move exists, and then nothing shows.
        if (hintShown) {
            hint[0][0] = col1;
            hint[0][1] = row1;
            hint[1][0] = col2;
            hint[1][1] = row2;
        }

        requestRepaint();
    }

    private void fillBoard() {
        int[][] links;

        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Every cell starts at -1 so horizontalRun and verticalRun stop at unfilled cells;
                // only cells left of and above the current one count.
                grid[col][row] = -1;
            }
        }

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Rerolls until the new gem completes no line; of seven patterns at most two are
                // ruled out, one by the run to the left and one by the run above, so a passing
                // value exists.
                do {
                    // The loop goes row by row, but the gem for column col comes from the Random
                    // of index row; with seeded Randoms, two boards given the same seeds still
                    // come out the same.
                    grid[col][row] = randomGem(row);
                    links = findLinks(col, row);
                } while (links != null);
            }
        }

        // Rebuilds the badge list for the new board.
        collectMarked();
    }

    private int[][] findLinks(int col, int row) {
        int[][] links = null;

        try {
            links = null;
            int value = grid[col][row] & 0xf;
            // 20 slots cover the largest case: a full row run plus a full column run is 16
            // entries.
            int[][] actives = new int[20][2];
            int count = 0;

            int run[];
            // run[1]-run[0] > 1 means three or more cells; e.g. span 2..4 passes, 3..4 does not.
            if ((run = horizontalRun(col, row, value))[1] - run[0] > 1) {
                for (int i = run[0]; i <= run[1]; i++) {
                    actives[count][0] = i;
                    actives[count++][1] = row;
                }
            }

            if ((run = verticalRun(col, row, value))[1] - run[0] > 1) {
                for (int i = run[0]; i <= run[1]; i++) {
                    actives[count][0] = col;
                    actives[count++][1] = i;
                }
            }

            // The crossing cell appears in both runs and addLink drops the second copy, so an L of
            // three plus three gives 5 cells.
            if (count > 2) {
                for (int i = 0; i < count; i++) {
                    links = addLink(links, actives[i][0], actives[i][1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("checkLink error");
            links = null;
        }

        return links;
    }

    private int[] horizontalRun(int col, int row, int value) {
        // Returns the inclusive column span of same-pattern cells through col; a -1 cell ends the
        // run, so unfilled cells never join.
        int[] span = {col, col};

        for (int i = col; i >= 0 && grid[i][row] != -1 && (grid[i][row] & 0xf) == value; i--) {
            span[0] = i;
        }

        for (int i = col; i < 8 && grid[i][row] != -1 && (grid[i][row] & 0xf) == value; i++) {
            span[1] = i;
        }

        return span;
    }

    private int[] verticalRun(int col, int row, int value) {
        int[] span = {row, row};

        for (int i = row; i >= 0 && grid[col][i] != -1 && (grid[col][i] & 0xf) == value; i--) {
            span[0] = i;
        }

        for (int i = row; i < 8 && grid[col][i] != -1 && (grid[col][i] & 0xf) == value; i++) {
            span[1] = i;
        }

        return span;
    }

    /**
     * 添加连接相关信息
     * @param link
     *            int[][] 原来的连接信息
     * @param x
     *            int
     * @param y
     *            int
     * @return int[][] 更新好的连接信息(有重复 则添加失败)
     */
    private static int[][] addLink(int[][] link, int x, int y) {
        // Each accepted cell copies the array into one a slot longer, keeping first-seen order;
        // building n cells costs O(n²) copies.
        try {
            int duplicate = 0;
            if (link == null) {
                link = new int[1][]; //新的
                link[0] = new int[]{x, y};
                return link;
            }

            for (int i = 0; i < link.length; i++) {
                if (link[i][0] == x && link[i][1] == y) {
                    duplicate = 1;
                    break;
                }
            }

            if (duplicate == 0) {
                int[][] temp = new int[link.length + 1][]; // 多一个
                System.arraycopy(link, 0, temp, 0, link.length);
                temp[link.length] = new int[]{x, y}; // 添加新的连接信息
                link = temp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("addLink error");
            link = null;
        }

        return link;
    }

    // 实际上对每一列都掉落 随机
    private byte randomGem(int col) {
        // nextInt() % 14 lies in -13..13; abs and halving give a pattern 0..6, e.g. -9 gives 4.
        byte num = (byte) (Math.abs(randoms[col].nextInt() % 14) / 2);

        // Badges appear only in a networked game: about one new gem in 32 gets one in its high
        // four bits, drawn from the unseeded generator.
        if (state == 3) {
            int roll = Math.abs(random.nextInt() % 32);
            byte badge = (byte) (roll == 0 ? Math.abs(random.nextInt() % 6 + 1) : 0);
            num = (byte) ((badge << 4) + num);
        }

        return num;
    }

    /**
     * 寻找所有 满足的 连接
     * @return boolean 如果已经满足 返回true
     */
    private boolean findAllMatches() {
        // Runs after each clear; scanning rows 0 to maxRow per column suffices, because a new line
        // has to include a shifted cell and findLinks follows its run both ways.
        int[][] linksAll = null;

        try {
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < maxRow[col] + 1; row++) {
                    int[][] links;

                    if ((links = findLinks(col, row)) != null) {
                        for (int i = 0; i < links.length; i++) {
                            linksAll = addLink(linksAll, links[i][0], links[i][1]);
                        }
                    }
                }
            }

            maxRow = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

            if (linksAll != null) {
                matches = linksAll;
                // Each chained clear raises comboCount and starts another clear animation,
                // returning to phase 5.
                comboCount++;

                animateMatch(matches);
                return true;
            }

            // No cascade: the next paint redraws the whole board.
            needRedraw = true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("lookUpAll eror");
        }

        return false;
    }

    // 找寻新连接 可能性
    private boolean findPossibleSwap() {
        // Two passes test each run of three cells for a pattern one swap would complete; in the
        // first pass grid[row][col] puts col on the row axis and row on the column axis, so it
        // checks lines along rows, and the second checks columns. The first hit stops the search.
        boolean hasPossible = false;
        byte num;

        for (int col = 0; col < 8 && !hasPossible; col++) {
            for (int row = 0; row < 6; row++) {
                num = (byte) (grid[row][col] & 0xf);

                // Case AA?: a neighbour of the third cell one row up or down, or the cell after
                // it, matches; e.g. (0,2),(1,2) and (2,3) all 4 gives hint (2,2)-(2,3).
                if (num == (grid[row + 1][col] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[row + 2][col + 1] & 0xf) == num) {
                        setHint(row + 2, col, row + 2, col + 1);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[row + 2][col - 1] & 0xf) == num) {
                        setHint(row + 2, col, row + 2, col - 1);
                        hasPossible = true;
                        break;
                    } else if (row < 5 && (grid[row + 3][col] & 0xf) == num) {
                        setHint(row + 3, col, row + 2, col);
                        hasPossible = true;
                        break;
                    }
                } else if (num == (grid[row + 2][col] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[row + 1][col + 1] & 0xf) == num) {
                        setHint(row + 1, col, row + 1, col + 1);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[row + 1][col - 1] & 0xf) == num) {
                        setHint(row + 1, col, row + 1, col - 1);
                        hasPossible = true;
                        break;
                    } else if (row < 5 && (grid[row + 3][col] & 0xf) == num) {
                        setHint(row, col, row + 1, col);
                        hasPossible = true;
                        break;
                    }
                } else if ((grid[row + 2][col] & 0xf) == (grid[row + 1][col] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[row][col + 1] & 0xf) == (grid[row + 2][col] & 0xf)) {
                        setHint(row, col, row, col + 1);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[row][col - 1] & 0xf) == (grid[row + 2][col] & 0xf)) {
                        setHint(row, col, row, col - 1);
                        hasPossible = true;
                        break;
                    }
                }
            }

        }

        if (hasPossible) {
            return hasPossible;
        }

        // Second pass: the same three cases along each column, with side neighbours to the left
        // and right.
        for (int col = 0; col < 8 && !hasPossible; col++) {
            for (int row = 0; row < 6; row++) {
                num = (byte) (grid[col][row] & 0xf);

                if (num == (grid[col][row + 1] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[col + 1][row + 2] & 0xf) == num) {
                        setHint(col + 1, row + 2, col, row + 2);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[col - 1][row + 2] & 0xf) == num) {
                        setHint(col - 1, row + 2, col, row + 2);
                        hasPossible = true;
                        break;
                    } else if (row < 5 && (grid[col][row + 3] & 0xf) == num) {
                        setHint(col, row + 3, col, row + 2);
                        hasPossible = true;
                        break;
                    }
                } else if (num == (grid[col][row + 2] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[col + 1][row + 1] & 0xf) == num) {
                        setHint(col + 1, row + 1, col, row + 1);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[col - 1][row + 1] & 0xf) == num) {
                        setHint(col - 1, row + 1, col, row + 1);
                        hasPossible = true;
                        break;
                    } else if (row < 5 && (grid[col][row + 3] & 0xf) == num) {
                        setHint(col, row, col, row + 1);
                        hasPossible = true;
                        break;
                    }
                } else if ((grid[col][row + 2] & 0xf) == (grid[col][row + 1] & 0xf)) {
                    if (col >= 0 && col <= 6 && (grid[col + 1][row] & 0xf) == (grid[col][row + 2] & 0xf)) {
                        setHint(col, row, col + 1, row);
                        hasPossible = true;
                        break;
                    } else if (col <= 7 && col >= 1 && (grid[col - 1][row] & 0xf) == (grid[col][row + 2] & 0xf)) {
                        setHint(col, row, col - 1, row);
                        hasPossible = true;
                        break;
                    }
                }
            }

        }

        // false makes finishMatch refill the board.
        return hasPossible;
    }

    private void swapCells(int x1, int y1, int x2, int y2) {
        byte b = grid[x1][y1];

        grid[x1][y1] = grid[x2][y2];
        grid[x2][y2] = b;
    }

    /**
     * 寻找两个不同坐标的连接信息的合并
     * @param x1
     *            int
     * @param y1
     *            int
     * @param x2
     *            int
     * @param y2
     *            int
     * @return int[][]
     */
    private int[][] mergeLinks(int x1, int y1, int x2, int y2) {
        int[][] merged = null;
        // findLinks gives null or at least three cells, so total > 2 holds when either swapped
        // cell completed a line; both lists are joined without removing duplicates.
        int[][] links1 = findLinks(x1, y1);
        int[][] links2 = findLinks(x2, y2);
        int total = 0;

        if (links1 != null) {
            total += links1.length;
        }

        if (links2 != null) {
            total += links2.length;
        }

        if (total > 2) {
            merged = new int[total][2];
            int off = 0;

            if (links1 != null) {
                off = links1.length;
                System.arraycopy(links1, 0, merged, 0, off);
            }

            if (links2 != null) {
                System.arraycopy(links2, 0, merged, off, links2.length);
            }
        }

        return merged;
    }

    protected final boolean isPlayable(int item) {
        // Items 1, 2 and 6 return true; onPlayed passes the negation to the flying animation.
        switch (item) {
        case 1:
        case 2:
        case 6:
            return true;
        }

        return false;
    }

    private static int cellColor(int col, int row) {
        // Same parity rule and colours as fillCell, so sprites are backed by the checker colour of
        // their cell.
        if ((col + row * 9) % 2 == 0) {
            return 0x334455;
        }

        return 0x556677;
    }

    private void animateSwap(int col1, int row1, int col2, int row2) {
        // Two sprites show the patterns of the two cells, each clipped to its own cell.
        swapAnim.setTimeline(SpriteAnimator.MODE_COUNTED, 3, new int[][]{{grid[col1][row1] & 0xf}, {grid[col2][row2] & 0xf}});
        swapAnim.setClipColors(new int[]{cellColor(col1, row1), cellColor(col2, row2)});

        // Each sprite moves toward the other cell a third of the stride per frame; over the 3
        // counted frames that is one stride, e.g. 6 × 3 = 18.
        if (col1 == col2) {
            if (row1 > row2) {
                swapAnim.setVelocities(new int[]{SpriteAnimator.DIR_UP, SpriteAnimator.DIR_DOWN}, new int[]

                                       {cellStride / 3});
            } else {
                swapAnim.setVelocities(new int[]{SpriteAnimator.DIR_DOWN, SpriteAnimator.DIR_UP}, new int[]

                                       {cellStride / 3});
            }
        } else if (row1 == row2) {
            if (col1 > col2) {
                swapAnim.setVelocities(new int[]{SpriteAnimator.DIR_LEFT, SpriteAnimator.DIR_RIGHT}, new int[]

                                       {cellStride / 3});
            } else {
                swapAnim.setVelocities(new int[]{SpriteAnimator.DIR_RIGHT, SpriteAnimator.DIR_LEFT}, new int[]

                                       {cellStride / 3});
            }
        }

        int px1 = col1 * cellStride + origin[0];
        int py1 = row1 * cellStride + origin[1];
        int px2 = col2 * cellStride + origin[0];
        int py2 = row2 * cellStride + origin[1];

        swapAnim.setPositions(new int[]{px1 + 1, px2 + 1}, new int[]{py1 + 1, py2 + 1});
        swapAnim.setClipRects(new int[][]{{px1, py1, cellStride, cellStride}, {px2, py2, cellStride, cellStride}});
        swapAnim.setEnabled(true);
        // Phase 4 makes update() poll finishSwap each tick.
        phase = 4;
    }

    private void animateMatch(int[][] matchesInfo) {
        needRedraw = true;
        // Frames 0,0,1,2 then comboCount+4, so deeper cascades end on a later frame of the strip.
        matchAnim.setTimeline(SpriteAnimator.MODE_COUNTED, 5, new int[][]{{0, 0, 1, 2, comboCount + 4}});

        int[] px = new int[matchesInfo.length];
        int[] py = new int[matchesInfo.length];
        int[] colors = new int[matchesInfo.length];
        int[][] rects = new int[matchesInfo.length][4];

        for (int i = 0; i < matchesInfo.length; i++) {
            px[i] = matchesInfo[i][0] * cellStride + origin[0] + 1;
            py[i] = matchesInfo[i][1] * cellStride + origin[1] + 1;
            colors[i] = cellColor(matchesInfo[i][0], matchesInfo[i][1]);
            rects[i] = new int[]{px[i], py[i], cellStride, cellStride};
        }

        // Scoring: exactly three cells give (comboCount+1)*3, e.g. 3 then 6 in a cascade; larger
        // groups give 2 per cell at combo 0, else comboCount+3 per cell, e.g. 4 cells at combo 1
        // give 16.
        if (state == 3) {
            if (matchesInfo.length == 3) {
                score += (comboCount + 1) * 3;
            } else {
                score += (comboCount == 0 ? 2 : comboCount + 3) * matchesInfo.length;
            }
        }

        // Zero velocities keep every sprite on its cell.
        matchAnim.setVelocities(new int[matchesInfo.length], new int[matchesInfo.length]);
        matchAnim.setClipColors(colors);
        matchAnim.setPositions(px, py);
        matchAnim.setClipRects(rects);
        matchAnim.setEnabled(true);
        // Phase 5 hands control to update(), which polls finishMatch until the animation ends.
        phase = 5;
        MusicPlayer.play(2);
    }

    private void finishMatch() {
        // Until the animation ends, each call only asks for a repaint.
        if (matchAnim.isFinished()) {
            matchAnim.setEnabled(false);

            // Each matched cell is removed by shifting its column down one step and putting a new
            // gem on top; the later entries above it in the same column move down with it.
            for (int i = 0; i < matches.length; i++) {
                removeCell(matches[i][0], matches[i][1]);
                // Example: clearing (3,7),(3,6),(3,5) in that order; after row 7 goes, the other
                // two move to (3,7),(3,6), and so on, so each removal hits a matched gem.
                for (int j = i + 1; j < matches.length; j++) {
                    if (matches[j][0] == matches[i][0] && matches[j][1] < matches[i][1]) matches[j][1]++;
                }
            }

            matches = null;
            tickDelay = 200;
            // Back to phase 3 before the cascade check, which sets phase 5 again if a new line
            // formed.
            phase = 3;

            if (findAllMatches()) {
                return;
            }

            comboCount = 0;
            collectMarked();

            for (int i = 0; i < pendingDrops.length(); i++) {
                // Each stored digit minus 48, the code of '0', is the badge value passed to
                // confirmPlay.
                confirmPlay(pendingDrops.charAt(i) - 48);
            }

            pendingDrops = new StringBuffer();

            // With no move left, the board is refilled and falls in again.
            if (!findPossibleSwap()) {
                fillBoard();
                animOffset = 8;
                phase = 2;
            }
        } else {
            requestRepaint();
        }

    }

    private void finishSwap() {
        // The grid changes only after the animation; a forward swap that forms no line plays the
        // reverse animation, and the next call swaps the cells back.
        if (swapAnim.isFinished()) {
            swapAnim.setEnabled(false);

            if (swapDone) {
                // cursor holds the second cell for both keys and taps.
                swapCells(selected[0], selected[1], cursor[0], cursor[1]);
                matches = mergeLinks(selected[0], selected[1], cursor[0], cursor[1]);

                if (matches != null) {
                    comboCount = 0;
                    // A swap that clears starts the combo count at 0.
                    animateMatch(matches);
                    selected[0] = -1;
                    selected[1] = -1;
                    return;
                }

                swapDone = false;
                animateSwap(selected[0], selected[1], cursor[0], cursor[1]);
            } else {
                swapCells(selected[0], selected[1], cursor[0], cursor[1]);
                phase = 3;
                tickDelay = 200;
                swapDone = true;
                hasSelection = false;
                selected[0] = -1;
                selected[1] = -1;

                // Touch devices drop the cursor so the next tap starts fresh.
                if (MainCanvas.getInstance().pointerSupported) {
                    cursor[0] = -1;
                    cursor[1] = -1;
                }
            }
        } else {
            requestRepaint();
        }

    }

    protected final void onPracticeExit() {
        phase = 0;
        // Forces the next paint to clear the screen and redraw the board.
        fullRepaint = true;
        state = 0;
        messageBar.setSelection(0, 1);
    }

    // 获得开始数据包相应信息
    public final void onRoomPacket(Packet packet) {
        try {
            messageBar.setSelection(0, 8);

            for (int i = 0; i < 8; i++) {
                // Each of the first eight bytes of field 0 seeds one column generator as an
                // unsigned value, so boards built from the same packet get the same patterns.
                randoms[i].setSeed(packet.get(0)[i] & 0xff);
            }

            for (int i = 0; i < TableScreen.slotCount; i++) {
                // Occupied seats, those with an avatar, get int 2 set to 2.
                if (seats[i].getItem(0) != null) {
                    seats[i].setInt(2, 2);
                }
            }

            // The board is filled before state becomes 3, so the opening board has no badges.
            fillBoard();
            state = 3;
            animOffset = 8;
            phase = 2;
            activeItem = 0;
            MusicPlayer.play(0);
            requestRepaint();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onMatchPacket(Packet packet) {
        // Each field is a seat index and a value stored as that seat's int 5.
        int count = packet.fieldCount();

        for (int i = 0; i < count; i++) {
            seats[packet.get(i)[0]].setInt(5, packet.get(i)[1]);
        }

    }

    // 游戏结束时显示消息
    public final void showMessage(String msg) {
        tickDelay = 200;
        MusicPlayer.play(3);
        // resetAll refills the board and clears seat ints before the text panel takes over in
        // state 4.
        resetAll();
        swapAnim.setEnabled(false);
        matchAnim.setEnabled(false);
        message = msg;
        stepSize = 1;
        state = 4;
        phase = 0;
        menu.setImageIndices(null);
        updateControlBar();
        requestRepaint();
    }

    public final void onChoiceChanged(int index, int value) {
        if (index == 1) {
            fullRepaint = true;
            // Value 3 or any change to choice 2 updates the control bar; value 2 in state 4 also
            // returns to state 0.
            if (value != 3) {
                if (value == 2 && state == 4) {
                    state = 0;
                    updateControlBar();
                }
            } else {
                updateControlBar();
            }
        } else if (index == 2) {
            updateControlBar();
        }

        requestRepaint();
    }

    public final void update() {
        // Auto-repeat: once the held key has lasted past one tick, each tick repeats the last
        // direction.
        if (holdTicks != -1) {
            holdTicks++;
            if (holdTicks > 1) {
                moveCursor(lastDir);
            }
        }

        // Phases 2 and 3 repaint every tick: paint advances the fall-in, and the cursor and badges
        // blink on frameCount.
        if (phase == 2 || phase == 3) {
            requestRepaint();
        }

        if (phase == 4) {

            // Swaps run on a 100 tick delay; finishSwap and finishMatch set it back to 200 on
            // return to phase 3.
            tickDelay = 100;
            finishSwap();
        }

        if (phase == 5) {
            finishMatch();
        }

        // When tickCountdown fires, any animation still running is switched off.
        if (tickCountdown()) {
            if (matchAnim.isEnabled()) {
                matchAnim.setEnabled(false);
            }

            if (swapAnim.isEnabled()) {
                swapAnim.setEnabled(false);
            }
        }

        // Score goes out as a type 25 packet holding its decimal string.
        if (state == 3 && isIntervalElapsed(12)) {
            Packet p = new Packet(new byte[]{TableScreen.currentMode, 25});
            p.add(String.valueOf(score));
            MIDMain.network.send(p);
        }

        // Pages the result text forward by one screen every 2 intervals; drawTextPanel wraps back
        // to the start.
        if (state == 4 && isIntervalElapsed(2)) {
            requestRepaint();
            messageScroll += messageLines;
        }

    }
}
