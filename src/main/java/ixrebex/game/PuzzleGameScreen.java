/*
 * Runs a networked falling-block puzzle on an 18-row by 12-column byte grid, with each opponent
 * shown as a small grid beside the playfield. Keys and taps go through dispatchAction to move,
 * rotate or drop the current piece, while update adds gravity, key repeat, polling of the clear
 * animation and a periodic status packet. placePiece writes the piece into the grid and marks full
 * rows, and busy blocks input until finishClear shifts rows, grants special blocks, sends attacks
 * and spawns the next piece. Room, match and extra packets start rounds, fill the opponent grids,
 * deliver attack rows and report eliminations. The state field moves between idle (0 and 5),
 * waiting (1), practice (2 and 6), networked play (3) and game over (4).
 */
package ixrebex.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.comm.Packet;
import ixrebex.control.AnimatedButton;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.control.ProgressMeter;
import ixrebex.control.SpriteAnimator;
import ixrebex.control.Widget;
import ixrebex.util.GameUtil;

/**
 * Board cells hold 0 for empty, the shape index plus one for placed pieces, 8 for garbage, and 11
 * or 12 for special blocks that grant an item when their row is cleared.
 */
public final class PuzzleGameScreen extends GameRoom {

    private static final int PLAYFIELD_ROWS = 18;
    private static final int PLAYFIELD_COLS = 12;

    /**
     * Strip of cell tiles laid side by side; its height sets cellSize, and paintCell picks tile n
     * by shifting the strip n cells to the left under a one-cell clip.
     */
    Image tileImage = null;
    /**
     * Second tile strip, used for cell codes 11 and 12 (blockType 10 and 11 after the minus-one in
     * paintBoard).
     */
    Image altTileImage = null;
    private Image missileImage = null;

    private SpriteAnimator clearAnim;
    /**
     * Indexed by seat number; opponent entries hold the encoded grid bytes from match packets, and
     * the player's own entry is created disabled only so that loops over all seats find an object.
     */
    private MultiStateControl[] miniBoards = new MultiStateControl[TableScreen.slotCount];
    /**
     * Next-piece preview; int 0 is the first rotation mask of the queued shape (0 hides it) and
     * int 1 is its shape index.
     */
    private MultiStateControl nextPieceControl = new MultiStateControl(8);
    private MultiStateControl arrowControl = null;

    private Image hitImage = null;
    private int rows = PLAYFIELD_ROWS;
    private int cols = PLAYFIELD_COLS;
    private int cellSize = 0;
    private int miniCellSize = 0;
    /**
     * colors[0] fills empty cells and erases the piece's old cells during incremental drawing.
     */
    int[] colors = {13141, 13158};
    /**
     * Each row is one shape, and entries 0 to 3 are its four rotations as 16-bit masks. Bit b
     * marks the cell at column b % 4 and row b / 4 of a 4 by 4 box; for example, bit 9 is column
     * 1, row 2. Row 7 is never chosen by newPiece, but garbage cells (code 8) draw its tile.
     */
    int[][] shapes = {
        {1632, 1632, 1632, 1632, 21913, 7846911},
        {8800, 1136, 1604, 3616, 8913083, 14518527},
        {17504, 1856, 1570, 736, 34901, 2289339},
        {240, 8738, 240, 8738, 10027093, 15628219},
        {3168, 9792, 3168, 9792, 4469725, 12303359},
        {1728, 17952, 1728, 17952, 5605376, 10088004},
        {3648, 19520, 19968, 17984, 8939008, 15654212},
        {0, 0, 0, 0, 8947848, 13421772}
    };
    // {shape, col, row, drawn col, drawn row, rotation, drawn rotation}
    int[] currentPiece = {-1, 3, 0, 0, 0, 0, 0};
    /**
     * Row 0 is the top of the playfield. Rows are replaced rather than copied during shifts, so
     * two grids can share row arrays for a moment.
     */
    byte[][] board = new byte[PLAYFIELD_ROWS][PLAYFIELD_COLS];
    /**
     * Reseeded from each room packet, so clients that get the same seed byte draw the same piece
     * sequence from newPiece.
     */
    Random random = new Random();
    /**
     * Handed to the preview and to the opponent grids so they can colour cells by shape.
     */
    int[][] pieceColors = {
        {9291762, 21394, 3837675},
        {15566590, 7668087, 14103769},
        {2220467, 24899, 44152},
        {16666284, 8192075, 14418052},
        {13419262, 4731568, 8546557},
        {11664793, 3109642, 4049937},
        {15522092, 6835968, 13479168},
        {13290186, 6052956, 9802643}
    };
    /**
     * Running total of cleared rows in a round; it is sent as text in the periodic status packet
     * and also drives the special-block reward in advanceCounter.
     */
    int linesCleared;
    /**
     * The queued piece; null means spawnPiece must draw two pieces, one to play and one to queue.
     */
    int[] nextPiece = null;

    // top-most occupied row in the playfield grid
    int topFilledRow = 0;
    // tracks which rows contain full lines during gravity processing
    boolean[] clearedRows = new boolean[PLAYFIELD_ROWS];
    /**
     * Number of full rows found by the last placement; it stays set until finishClear has used it
     * for shifting, rewards and attacks.
     */
    int clearCount = 0;
    private String message = "游戏结束";
    /**
     * True while a clear animation runs; key input, taps, automatic drops and piece painting are
     * skipped until finishClear resets it.
     */
    private boolean busy = false;
    /**
     * Last left, right or down action; update repeats it while actionTimer is running.
     */
    private int pendingAction = 0;
    /**
     * -1 means no key is held; otherwise update counts ticks since the press to start auto-repeat.
     */
    private int actionTimer = -1;
    /**
     * Requests one full repaint of the background and every grid cell on the next paint.
     */
    private boolean needRedraw = false;
    /**
     * Set during a hard drop so that dropPiece does not place a blocked piece a second time;
     * normal placement and resetBoard clear it.
     */
    private boolean finishing = false;

    public PuzzleGameScreen() {
        this.loadResources();
    }

    /**
     * Places the playfield rectangle in origin as left, top, right and bottom. Screens 180 to 209
     * pixels wide get a top of 7, other widths a top of 9, and a width of exactly 210 keeps
     * whatever left and top origin already holds. For example, with 10-pixel tiles at width 176
     * the field spans x 5 to 125 and y 9 to 189.
     */
    private void computeBounds() {
        this.cellSize = this.tileImage.getHeight();
        if (this.getScreenWidth() < 180 || this.getScreenWidth() > 210) {
            this.origin[0] = 5;
            this.origin[1] = 9;
            this.origin[2] = this.origin[0] + this.cellSize * this.cols;
            this.origin[3] = this.origin[1] + this.cellSize * this.rows;
        } else if (this.getScreenWidth() < 210) {
            this.origin[0] = 5;
            this.origin[1] = 7;
            this.origin[2] = this.origin[0] + this.cellSize * this.cols;
            this.origin[3] = this.origin[1] + this.cellSize * this.rows;
        } else {
            this.origin[2] = this.origin[0] + this.cellSize * this.cols;
            this.origin[3] = this.origin[1] + this.cellSize * this.rows;
        }
    }

    /**
     * Loads the images, sets the music tracks and item names, then builds every control relative
     * to the playfield bounds. computeBounds must run first because each later position uses
     * origin and cellSize. A failed image load is only printed, so later calls such as
     * itemImage.getHeight() depend on those images being present.
     */
    private void loadResources() {
        messageBar.setColors(15636787, 16763972, 16772744, 26282);
        messageBar.setSelection(0, 1);
        Image burstImage = null;
        Image itemImage = null;
        Image nextImage = null;
        Image loseImage = null;
        Image faceImage = null;
        Image checkImage = null;
        Image targetImage = null;
        Image arrowImage = null;
        Image arrowBgImage = null;
        try {
            this.tileImage = Image.createImage("/els.png");
            burstImage = Image.createImage("/eb.png");
            this.altTileImage = Image.createImage("/elsp.png");
            itemImage = Image.createImage("/elsps.png");
            nextImage = Image.createImage("/next.png");
            loseImage = Image.createImage("/over.png");
            faceImage = Image.createImage("/1234.png");
            checkImage = Image.createImage("/ok.png");
            targetImage = Image.createImage("/tg.png");
            this.missileImage = Image.createImage("/missile.png");
            this.hitImage = Image.createImage("/re.png");
            // The arrow pad images are only needed on touch devices, where arrowControl is created
            // at the end of this method.
            if (MainCanvas.pointerSupported) {
                arrowImage = Image.createImage("/arr.png");
                arrowBgImage = Image.createImage("/arrbg.png");
            }
        } catch (Exception loadError) {
            loadError.printStackTrace();
        }
        messageBar.icon = itemImage;
        MusicPlayer.setTracks(new String[]{"/start.mid", "/notice.mid", "/elsdrop.mid", "/over.mid", "/error.mid"});
        this.menuItems = new String[]{"砖头  给对手增加1层", "强化砖  给对手增加2层"};
        this.computeBounds();
        Image portraitImage = GameUtil.createAvatarImage(MIDMain.playerData.avatar, borderColor);

        // The player's own seat sits under the playfield; its ints are display index, team, ready
        // state, target highlight and border colour.
        seats[MIDMain.playerData.seat] = new MultiStateControl(9);
        seats[MIDMain.playerData.seat].setInts(new int[]{0, 0, 0, 0, borderColor});
        seats[MIDMain.playerData.seat].setItems(new Object[]{portraitImage, faceImage, checkImage, targetImage});
        seats[MIDMain.playerData.seat].setBounds(this.origin[0], this.origin[3] + 2, 0, 0);
        this.addControl(seats[MIDMain.playerData.seat]);
        // Opponent seats are visited in nextCycle order starting after the player's seat, so
        // seatNum 1, 2 and so on give their display order down the right-hand column.
        byte seatIndex = GameUtil.nextCycle(MIDMain.playerData.seat);
        // Height available for the opponent column, from the playfield top to below the item bar.
        // For example, with the field from y 9 to 189 and 16-pixel item icons it is 189 + 7 + 16 +
        // 10 - 9 = 213.
        int panelHeight = this.origin[3] + 7 + itemImage.getHeight() + 10 - this.origin[1];
        // Opponent grids use 3-pixel cells, or 4-pixel cells when the main tiles are 12 pixels.
        this.miniCellSize = 3;
        if (this.cellSize == 12) {
            this.miniCellSize = 4;
        }
        // Vertical spacing for the opponent mini boards, which use miniCellSize pixels per cell;
        // with 18 rows and 3 pixel cells each board is 54 pixels high.
        int rowGap = (panelHeight - this.miniCellSize * this.rows * 3) / 2;
        // Horizontal margin for the opponent seat icons in the space between the playfield's right
        // edge and a mini grid plus the portrait.
        int colGap = (this.getScreenWidth() - this.origin[2] - this.miniCellSize * this.cols - 2 - portraitImage.getWidth()) / 2;
        // Vertical step between opponent seat icons; it is what remains of the playfield height
        // after the preview and one portrait with its face strip, split in two.
        int seatSpacing = (this.cellSize * this.rows - nextImage.getWidth() - 2 - (portraitImage.getHeight() + faceImage.getHeight() / 3)) / 2;
        for (int seatNum = 1; seatNum < TableScreen.slotCount; seatNum++) {
            this.seats[seatIndex] = new MultiStateControl(9);
            this.seats[seatIndex].setBounds(this.origin[2] + colGap, this.origin[1] + 2 + nextImage.getWidth() + seatSpacing * (seatNum - 1), 0, 0);
            // An empty seat keeps a null portrait, and later code tests getItem(0) against null to
            // tell whether a seat is occupied.
            if (this.players[seatIndex] == null) {
                this.seats[seatIndex].setItems(new Object[]{null, faceImage, checkImage, targetImage});
                this.seats[seatIndex].setInts(new int[]{seatNum, 0, 0, 0, borderColor});
            } else {
                this.seats[seatIndex].setItems(new Object[]{GameUtil.createAvatarImage(this.players[seatIndex].avatar, borderColor), faceImage, checkImage, targetImage});
                this.seats[seatIndex].setInts(new int[]{seatNum, 0, this.players[seatIndex].readyState, 0, borderColor});
            }
            this.addControl(this.seats[seatIndex]);
            seatIndex = GameUtil.nextCycle(seatIndex);
        }
        // Burst animation used when rows clear: three frames laid across burstImage, each one cell
        // in size, played a counted number of times and kept disabled until showClearAnimation
        // fills it.
        this.clearAnim = new SpriteAnimator();
        this.clearAnim.setFrameImage(burstImage, this.cellSize, this.cellSize);
        this.clearAnim.setFrameLayout(SpriteAnimator.FRAMES_ACROSS);
        this.clearAnim.setEnabled(false);
        this.clearAnim.setTimeline(SpriteAnimator.MODE_COUNTED, 3, new int[][]{{0, 1, 2}});
        this.addControl(this.clearAnim);
        // Centres the preview horizontally in the same right-hand space as the mini grids, just
        // above the playfield top.
        int previewGap = (this.getScreenWidth() - this.origin[2] - this.miniCellSize * this.cols - 2 - nextImage.getWidth()) / 2;
        this.nextPieceControl.setItems(new Object[]{nextImage, this.pieceColors});
        // Int 2 is the preview cell size: the preview image width minus a 2-pixel border, divided
        // by 4 for a 4-cell box.
        this.nextPieceControl.setInts(new int[]{0, 0, (nextImage.getWidth() - 2) / 4});
        this.nextPieceControl.setBounds(this.origin[2] + previewGap, this.origin[1] - nextImage.getHeight(), 0, 0);
        this.addControl(this.nextPieceControl);
        seatIndex = GameUtil.nextCycle(MIDMain.playerData.seat);
        // Mini grids are right-aligned with the same margin as the playfield's left edge; each is
        // cols * miniCellSize wide.
        int miniBoardX = this.getScreenWidth() - this.origin[0] - this.cols * this.miniCellSize;
        for (int seatNum = 1; seatNum < TableScreen.slotCount; seatNum++) {
            this.miniBoards[seatIndex] = new MultiStateControl(7);
            this.miniBoards[seatIndex].setItems(new Object[]{this.pieceColors, loseImage});
            this.miniBoards[seatIndex].setBytes(null);
            // Ints are columns, rows, an eliminated flag (set to 1 when a lose packet arrives) and
            // cell size.
            this.miniBoards[seatIndex].setInts(new int[]{this.cols, this.rows, 0, this.miniCellSize});
            this.miniBoards[seatIndex].setBounds(miniBoardX, this.origin[1] + (this.miniCellSize * this.rows + rowGap) * (seatNum - 1), 0, 0);
            this.addControl(this.miniBoards[seatIndex]);
            seatIndex = GameUtil.nextCycle(seatIndex);
        }
        // Number of item icons that fit in the bar between the player's portrait and the mini grid
        // column, each icon taking its height plus 7 pixels.
        int menuSegments = (miniBoardX - (this.origin[0] + portraitImage.getWidth() + 7) - 12 - 4) / (itemImage.getHeight() + 7);
        this.menu = new ProgressMeter(3);
        this.menu.setItemImage(itemImage, itemImage.getHeight(), itemImage.getHeight());
        this.menu.setBounds(this.origin[0] + portraitImage.getWidth() + 7, this.origin[3] + 7, 0, 0);
        this.menu.setScrollThreshold(menuSegments);
        this.menu.setImageIndices(null);
        this.addControl(this.menu);
        this.menu.setPalette(new int[]{13399825, 16763972, 15632418, 30464, 11206570, 5627204, 16769947});
        this.miniBoards[MIDMain.playerData.seat] = new MultiStateControl(7);
        this.miniBoards[MIDMain.playerData.seat].setEnabled(false);
        // Centres the clock horizontally over the playfield and places it just above the bottom
        // edge.
        this.timerView.setBounds(this.origin[0] + (this.origin[2] - this.origin[0] - this.clockImage.getWidth()) / 2, this.origin[3] - this.clockImage.getHeight() - 2, this.clockImage.getWidth(), this.clockImage.getHeight());
        if (MainCanvas.pointerSupported) {
            this.arrowControl = new MultiStateControl(23);
            this.arrowControl.setItems(new Object[]{arrowImage, arrowBgImage});
            this.arrowControl.setInts(new int[]{0, 0});
            // Byte 1 holds the arrow that was hit, read by onAreaTap; -1 means none.
            this.arrowControl.setBytes(new byte[]{-1, -1});
            this.arrowControl.setBounds(this.origin[0] + 11, this.origin[3] + 4 + portraitImage.getHeight() + faceImage.getHeight() / 3, 0, 0);
            this.addControl(this.arrowControl);
        }
    }

    /**
     * Paints in layers: an optional full-screen frame, an optional full grid redraw, then
     * state-specific drawing, with the controls always on top. During play only the moving piece
     * is redrawn each frame, which is why needRedraw is raised whenever grid cells change.
     */
    public final void paint(Graphics gfx) {
        gfx.setFont(this.font);
        if (this.fullRepaint) {
            GameUtil.fillBorderedRect(gfx, 0, 0, this.getScreenWidth(), this.getScreenHeight(), borderColor, highlightColor);
            this.needRedraw = true;
        }
        if (this.needRedraw) {
            this.paintBackground(gfx);
            this.paintBoard(gfx);
            this.needRedraw = false;
        }
        switch (this.state) {
            case 0:
            case 5:
                this.paintBackground(gfx);
                // During the countdown before a round the grid is cleared and shown empty on every
                // frame.
                if (this.countingDown) {
                    this.clearBoard();
                    this.paintBoard(gfx);
                }
                this.paintSeatList(gfx);
                break;
            case 1:
                this.paintBackground(gfx);
                break;
            case 2:
            case 3:
            case 6:
                // Painting the piece while busy could draw it over rows that are still waiting to
                // be removed.
                if (!this.busy) {
                    this.paintPiece(gfx);
                    break;
                }
                break;
            case 4:
                this.paintBackground(gfx);
                this.paintGameOver(gfx);
                break;
        }
        super.paintControls(gfx);
    }

    /**
     * Draws the end message in a rounded box centred near the upper half of the playfield. The box
     * top is half of the space left above the text block; for example, bottom 189, font height 12
     * and one line give (189 - 15 - 11) / 2 = 81, with a box height of 15 + 5 = 20.
     */
    private void paintGameOver(Graphics gfx) {
        String[] wrappedLines = GameUtil.wrapText(this.message, this.font, this.origin[2] - this.origin[0] - 28);
        int boxTop = this.origin[3] - (this.font.getHeight() + 3) * wrappedLines.length - 11;
        int boxMidY = boxTop / 2;
        gfx.setColor(8934690);
        gfx.fillRoundRect(this.origin[0] + 10, boxMidY, this.origin[2] - this.origin[0] - 20, (this.font.getHeight() + 3) * wrappedLines.length + 5, 10, 10);
        gfx.setColor(15636787);
        gfx.drawRoundRect(this.origin[0] + 10, boxMidY, this.origin[2] - this.origin[0] - 20, (this.font.getHeight() + 3) * wrappedLines.length + 5, 10, 10);
        gfx.setColor(16777215);
        for (int lineIdx = 0; lineIdx < wrappedLines.length; lineIdx++) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; each line steps down by font height plus
            // 3.
            gfx.drawString(wrappedLines[lineIdx], this.origin[0] + 14, boxMidY + (this.font.getHeight() + 3) * lineIdx + 4, 20);
        }
    }

    private void paintBackground(Graphics gfx) {
        gfx.setColor(this.colors[0]);
        gfx.fillRect(this.origin[0], this.origin[1], this.cellSize * this.cols, this.cellSize * this.rows);
    }

    /**
     * Draws the piece incrementally. Only when its column, row or rotation differs from the last
     * drawn values does it erase the old cells with the background colour and draw the new ones. A
     * drawn rotation of -1, which newPiece sets, skips the erase so that a fresh piece is only
     * drawn.
     */
    private void paintPiece(Graphics gfx) {
        if (this.currentPiece == null) {
            return;
        }
        if (this.currentPiece[6] != this.currentPiece[5] || this.currentPiece[3] != this.currentPiece[1] || this.currentPiece[4] != this.currentPiece[2]) {
            if (this.currentPiece[6] > -1) {
                int shapeBits = this.shapes[this.currentPiece[0]][this.currentPiece[6]];
                for (int bitPos = 15; bitPos >= 0; bitPos--) {
                    if ((shapeBits >> bitPos & 1) == 1) {
                        gfx.setColor(this.colors[0]);
                        gfx.setClip(this.origin[0] + (this.currentPiece[3] + bitPos % 4) * this.cellSize, this.origin[1] + (this.currentPiece[4] + bitPos / 4) * this.cellSize, this.cellSize, this.cellSize);
                        gfx.fillRect(this.origin[0] + (this.currentPiece[3] + bitPos % 4) * this.cellSize, this.origin[1] + (this.currentPiece[4] + bitPos / 4) * this.cellSize, this.cellSize, this.cellSize);
                    }
                }
            }
            // The drawn copies must be updated before drawing, or the next frame would erase the
            // wrong cells.
            this.currentPiece[6] = this.currentPiece[5];
            this.currentPiece[3] = this.currentPiece[1];
            this.currentPiece[4] = this.currentPiece[2];
            // The erase loop left the clip on one cell, so it is reset to the whole screen before
            // paintCell sets its own clip.
            gfx.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
            int activeBits = this.shapes[this.currentPiece[0]][this.currentPiece[5]];
            for (int bitPos = 15; bitPos >= 0; bitPos--) {
                if ((activeBits >> bitPos & 1) == 1) {
                    this.paintCell(gfx, this.origin[0] + (this.currentPiece[1] + bitPos % 4) * this.cellSize, this.origin[1] + (this.currentPiece[2] + bitPos / 4) * this.cellSize, this.currentPiece[0]);
                }
            }
        }
    }

    /**
     * Clips to one cell and offsets the tile strip so that only tile blockType shows; for example,
     * with 10-pixel cells tile 3 is drawn from posX - 30. Codes above 9 select the second strip,
     * counted from 10.
     */
    private void paintCell(Graphics gfx, int posX, int posY, int blockType) {
        gfx.setClip(posX, posY, this.cellSize, this.cellSize);
        if (blockType > 9) {
            gfx.drawImage(this.altTileImage, posX - (blockType - 10) * this.cellSize, posY, 0);
        } else {
            gfx.drawImage(this.tileImage, posX - blockType * this.cellSize, posY, 0);
        }
    }

    /**
     * Repaints every cell from the bottom row up; a stored code v draws tile v - 1, so a placed
     * shape s (stored as s + 1) uses tile s and garbage code 8 uses tile 7.
     */
    private void paintBoard(Graphics gfx) {
        int cx = 0;
        int cy = 0;
        for (int row = this.rows - 1; row >= 0; row--) {
            for (int col = 0; col < this.cols; col++) {
                cx = this.origin[0] + col * this.cellSize;
                cy = this.origin[1] + row * this.cellSize;
                if (this.board[row][col] != 0) {
                    this.paintCell(gfx, cx, cy, this.board[row][col] - 1);
                } else {
                    gfx.setColor(this.colors[0]);
                    gfx.fillRect(cx, cy, this.cellSize, this.cellSize);
                }
            }
        }
    }

    /**
     * Pushes count checkered rows in from the bottom one at a time; the offset passed on lets
     * consecutive rows get a different parity input.
     */
    private void addGarbageRows(int count) {
        if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
                this.placePiece(true, idx);
            }
        }
    }

    /**
     * Leaves a practice round: from 6 it returns to 5, otherwise to 0. It stops any running clear,
     * empties the item bar and the grid, and asks for a full-screen repaint.
     */
    protected final void onPracticeExit() {
        this.state = this.state == 6 ? 5 : 0;
        this.nextPieceControl.setInt(0, 0);
        this.busy = false;
        if (this.clearAnim.isEnabled()) {
            this.clearAnim.setEnabled(false);
        }
        this.menu.setImageIndices(null);
        this.clearBoard();
        this.fullRepaint = true;
        messageBar.setSelection(0, 1);
    }

    /**
     * Handles game-specific commands, ignoring packets whose mode byte differs from the current
     * table mode. Command 24 is an incoming attack of N garbage rows, 27 ends the round for
     * everyone, and 29 marks the seat in field 0 as eliminated.
     */
    protected final void onExtraPacket(Packet p) {
        if (p.getHeader()[0] != TableScreen.currentMode) {
            return;
        }
        byte seatIdx;
        switch (p.getHeader()[1] & 0xff) {
            case 24:
                if (this.state == 3) {
                    // Attack rows only apply during a networked round; in practice or idle states
                    // they are dropped.
                    this.addGarbageRows(p.get(0)[0]);
                    break;
                }
                break;
            case 27:
                // Clears the eliminated flag on every opponent grid so the next round starts
                // without lose markers.
                for (int idx = 0; idx < this.miniBoards.length; idx++) {
                    if (idx != MIDMain.playerData.seat) {
                        this.miniBoards[idx].setInt(2, 0);
                    }
                }
                this.state = 0;
                this.updateControlBar();
                break;
            case 29:
                seatIdx = p.get(0)[0];
                // Ready state 3 marks the seat as out, and the grid is emptied before its lose
                // flag is set.
                this.seats[seatIdx].setInt(2, 3);
                this.miniBoards[seatIdx].setBytes(null);
                this.miniBoards[seatIdx].setInt(2, 1);
                break;
        }
    }

    /**
     * Starts a networked round. The seed comes from the first byte of field 0, masked to 0 to 255.
     * Occupied seats are marked as playing (ready state 2), and the grid is cleared before
     * spawnPiece so that both the current and the queued piece come from the new seed.
     */
    public final void onRoomPacket(Packet p) {
        this.random.setSeed(p.get(0)[0] & 0x0ff);
        for (int idx = 0; idx < TableScreen.slotCount; idx++) {
            if (this.seats[idx].getItem(0) != null) {
                this.seats[idx].setInt(2, 2);
            }
        }
        MusicPlayer.play(0);
        this.linesCleared = 0;
        this.needRedraw = true;
        this.state = 3;
        this.busy = false;
        this.clearBoard();
        this.spawnPiece();
        messageBar.setSelection(0, 8);
    }

    /**
     * Each field is one seat's snapshot: byte 0 is the seat number and the remaining bytes are
     * that seat's encodeBoard output, which goes straight to its mini grid. The player's own seat
     * is skipped because it is drawn full size.
     */
    public final void onMatchPacket(Packet p) {
        if (this.state == 0) {
            return;
        }
        for (int idx = 0; idx < p.fieldCount(); idx++) {
            byte seatIdx = p.get(idx)[0];
            if (seatIdx == MIDMain.playerData.seat) {
                continue;
            }
            byte[] boardData = new byte[p.get(idx).length - 1];
            System.arraycopy(p.get(idx), 1, boardData, 0, boardData.length);
            this.miniBoards[seatIdx].setBytes(boardData);
        }
    }

    /**
     * An item value counts garbage rows to add to this player's grid: item 1 adds one row, item 2
     * adds two, and -1 means nothing was chosen.
     */
    public final void performAction(int item) {
        if (item == -1) {
            return;
        }
        this.addGarbageRows(item);
    }

    /**
     * Id -2 only asks for the seats to be redrawn; any other id means the widget is finished, such
     * as a missile animation, so it is removed before the redraw.
     */
    public final void onWidgetAction(Widget widget, int id) {
        if (id == -2) {
            for (int i = 0; i < TableScreen.slotCount; i++) {
                this.seats[i].invalidate();
            }
            requestRepaint();
            return;
        }
        removeControl(widget);
        for (int i = 0; i < TableScreen.slotCount; i++) {
            this.seats[i].invalidate();
        }
        requestRepaint();
    }

    /**
     * Picks the seat that an item will target and highlights it. Without a team (team 0) it first
     * looks for a playing, occupied opponent whose mini grid has data, then falls back to any
     * playing, occupied opponent. With a team it takes the first playing, occupied seat on another
     * team, whether or not its grid has data. -1 means no target.
     */
    protected final void selectNextSeat() {
        int candidate = -1;
        if (this.seats[MIDMain.playerData.seat].getInt(1) == 0) {
            for (int idx = 0; idx < TableScreen.slotCount; idx++) {
                if (idx == MIDMain.playerData.seat || this.seats[idx].getInt(2) != 2 || this.seats[idx].getItem(0) == null
                        || this.miniBoards[idx].getBytes() == null || -1 >= this.miniBoards[idx].getBytes().length) {
                    continue;
                }
                candidate = idx;
                break;
            }
            if (candidate == -1) {
                for (int idx = 0; idx < TableScreen.slotCount; idx++) {
                    if (idx == MIDMain.playerData.seat || this.seats[idx].getInt(2) != 2 || this.seats[idx].getItem(0) == null) {
                        continue;
                    }
                    candidate = idx;
                    break;
                }
            }
        } else {
            for (int idx = 0; idx < TableScreen.slotCount; idx++) {
                if (idx == MIDMain.playerData.seat || this.seats[idx].getInt(1) == this.seats[MIDMain.playerData.seat].getInt(1)
                        || this.seats[idx].getInt(2) != 2 || this.seats[idx].getItem(0) == null) {
                    continue;
                }
                if (this.miniBoards[idx].getBytes() == null) {
                    candidate = idx;
                    break;
                }
                if (this.miniBoards[idx].getBytes() != null && -1 < this.miniBoards[idx].getBytes().length) {
                    candidate = idx;
                    break;
                }
            }
        }
        this.selectedSeat = candidate;
        if (this.selectedSeat != -1) this.seats[this.selectedSeat].setInt(3, 1);
    }

    /**
     * Ends the round for this player and shows text in the game-over box. resetBoard puts the
     * default message back, so the new text must be stored after it. The one-second sleep holds
     * the calling thread with the box visible.
     */
    public final void showMessage(String text) {
        this.menu.setPressed(false);
        this.state = 4;
        this.resetBoard();
        MusicPlayer.play(3);
        this.message = text;
        this.busy = false;
        this.menu.setImageIndices(null);
        messageBar.setSelection(2, -1);
        GameUtil.sleep(1000);
    }

    /**
     * Index 1 is the control bar choice: value 3 rebuilds the bar, and value 2 after game over
     * moves to state 5 so a new round can be offered. Index 2 also rebuilds the bar.
     */
    public final void onChoiceChanged(int index, int value) {
        if (index == 1) {
            this.fullRepaint = true;
            if (value == 3) {
                this.updateControlBar();
            } else if (value == 2 && this.state == 4) {
                this.state = 5;
            }
        }
        if (index == 2) {
            this.updateControlBar();
        }
        requestRepaint();
    }

    /**
     * Releasing the key stops auto-repeat of the held action.
     */
    protected final boolean onKeyReleased() {
        this.actionTimer = -1;
        return true;
    }

    protected final void onKeyAction(int action) {
        if (!this.busy) {
            this.dispatchAction(action);
        }
    }

    /**
     * Turns a tap on the arrow pad into a key action: arrow 0 moves left, 1 rotates, 2 hard-drops
     * and 3 moves right. While busy the tap is ignored, like a key press.
     */
    protected final void onAreaTap(int x, int y) {
        int action = -1;
        this.arrowControl.handlePointer(x, y);
        switch (this.arrowControl.getByte(1)) {
            case 0: action = Canvas.LEFT; break;
            case 1: action = Canvas.UP; break;
            case 2: action = Canvas.FIRE; break;
            case 3: action = Canvas.RIGHT; break;
        }
        if (action != -1 && !this.busy) {
            this.dispatchAction(action);
        }
    }

    public final void onPointerReleased(int x, int y) {
        this.actionTimer = -1;
    }

    /**
     * Builds one burst particle per cell of each cleared row, packed row after row in the order
     * the rows appear. For example, with 12 columns the third cell of the second cleared row goes
     * to index 1 * 12 + 2 = 14. Velocities are all zero, so every burst plays in place over its
     * cell.
     */
    private void showClearAnimation() {
        try {
            int[] particleColors;
            int idx = 0;
            // The arrays are sized from clearCount, so clearedRows must hold exactly clearCount
            // true entries or the writes run past the end and the exception is only printed.
            particleColors = new int[this.clearCount * this.cols];
            int[] particleXs;
            int[] particleYs;
            int[][] particleRects;
            particleXs = new int[particleColors.length];
            particleYs = new int[particleColors.length];
            particleRects = new int[particleColors.length][4];
            for (int row = 0; row < this.clearedRows.length; row++) {
                if (this.clearedRows[row]) {
                    for (int col = 0; col < this.cols; col++) {
                        particleColors[idx * this.cols + col] = this.colors[0];
                        particleXs[idx * this.cols + col] = this.origin[0] + this.cellSize * col;
                        particleYs[idx * this.cols + col] = this.origin[1] + this.cellSize * row;
                        particleRects[idx * this.cols + col] = new int[]{particleXs[idx * this.cols + col], particleYs[idx * this.cols + col], this.cellSize, this.cellSize};
                    }
                    idx++;
                }
            }
            this.clearAnim.setVelocities(new int[particleColors.length], new int[particleColors.length]);
            this.clearAnim.setClipColors(particleColors);
            this.clearAnim.setPositions(particleXs, particleYs);
            this.clearAnim.setClipRects(particleRects);
            this.clearAnim.setEnabled(true);
        } catch (Exception animErr) {
            animErr.printStackTrace();
        }
    }

    /**
     * Maps game actions to piece changes and then requests a repaint. Left, right and down also
     * arm auto-repeat through pendingAction and actionTimer. Fire is a hard drop: the piece falls
     * until canDrop fails and is placed at once.
     */
    private void dispatchAction(int action) {
        switch (action) {
            case Canvas.UP:
                this.rotatePiece();
                break;
            case Canvas.LEFT:
                this.pendingAction = action;
                if (this.actionTimer == -1) {
                    this.actionTimer = 0;
                }
                // Direction 1 is left (column minus one) and 2 is right; movePiece only changes
                // the column after canMove has approved it.
                if (this.canMove(1)) {
                    this.movePiece(1);
                }
                break;
            case Canvas.RIGHT:
                this.pendingAction = action;
                if (this.actionTimer == -1) {
                    this.actionTimer = 0;
                }
                if (this.canMove(2)) {
                    this.movePiece(2);
                }
                break;
            case Canvas.DOWN:
                this.pendingAction = action;
                if (this.actionTimer == -1) {
                    this.actionTimer = 0;
                }
                this.dropPiece();
                break;
            case Canvas.FIRE:
                this.finishing = true;
                MusicPlayer.play(2);
                while (this.canDrop()) {
                    this.movePiece(3);
                }
                this.placePiece(false, 0);
                break;
        }
        requestRepaint();
    }

    /**
     * Clears everything tied to a finished round: counters, the clear animation, the preview, the
     * grid and the message. Each seat keeps only its display index, and each mini grid is emptied
     * and loses its eliminated flag.
     */
    private void resetBoard() {
        this.finishing = false;
        this.linesCleared = 0;
        this.clearAnim.setEnabled(false);
        this.nextPieceControl.setInt(0, 0);
        this.clearBoard();
        this.message = "游戏结束";
        for (int idx = 0; idx < this.seats.length; idx++) {
            this.seats[idx].setInts(new int[]{this.seats[idx].getInt(0), 0, 0, 0, borderColor});
            if (idx < this.miniBoards.length) {
                this.miniBoards[idx].setBytes(null);
                this.miniBoards[idx].setInt(2, 0);
            }
        }
    }

    /**
     * Moves by one cell only, with no checks; 1 means left, 2 right and 3 down. Callers test
     * canMove or canDrop first.
     */
    private void movePiece(int direction) {
        switch (direction) {
            case 1:
                this.currentPiece[1]--;
                break;
            case 2:
                this.currentPiece[1]++;
                break;
            case 3:
                this.currentPiece[2]++;
                break;
        }
        requestRepaint();
    }

    /**
     * One gravity step: fall one row if possible, otherwise lock the piece in place.
     */
    private void dropPiece() {
        if (this.canDrop()) {
            this.movePiece(3);
        } else {
            if (this.finishing) {
                return;
            }
            this.placePiece(false, 0);
        }
    }

    /**
     * Two modes share this method. With garbage it scrolls the grid up one row, dropping row 0,
     * and appends a row whose cells alternate between empty and code 8, starting empty or filled
     * at random. Otherwise it locks the current piece into the grid.
     */
    private synchronized void placePiece(boolean garbage, int offset) {
        if (garbage) {
            byte[] garbageRow = new byte[this.cols];
            Random randomGen = new Random();
            // garbageSpacing is 0 or 1; with 0, columns 0, 2, 4 and so on stay empty and the odd
            // columns get code 8.
            int garbageSpacing = Math.abs((randomGen.nextInt() + (offset % 2)) % 2);
            for (int col = 0; col < this.cols; col++) {
                garbageRow[col] = (byte) (((garbageSpacing + col) % 2) * 8);
            }
            byte[][] newBoard = new byte[this.board.length][this.board[0].length];
            // Row arrays are moved by reference, so each row shifts up one place without copying
            // cells.
            for (int dst = 0; dst < newBoard.length - 1; dst++) {
                newBoard[dst] = this.board[dst + 1];
            }
            newBoard[newBoard.length - 1] = garbageRow;
            this.board = newBoard;
            this.needRedraw = true;
            return;
        }
        // Normal placement writes the current piece into the board, then counts full rows; a new
        // piece is only spawned here when nothing cleared, otherwise the spawn waits until the
        // clear animation ends in finishClear.
        if (this.shapes != null && this.currentPiece != null) {
            int shapeBits = this.shapes[this.currentPiece[0]][this.currentPiece[5]];
            int boardRow = 0;
            for (int bitPos = 15; bitPos >= 0; bitPos--) {
                if ((shapeBits >> bitPos & 1) == 1) {
                    boardRow = this.currentPiece[2] + bitPos / 4;
                    // Cells above the top edge (negative rows) are not written, so a piece locked
                    // partly off-screen keeps only its visible cells.
                    if (boardRow > -1 && boardRow < this.rows) {
                        // The stored code is the shape index plus one, so 0 can stay reserved for
                        // empty.
                        this.board[boardRow][this.currentPiece[1] + bitPos % 4] = (byte) (this.currentPiece[0] + 1);
                        if (this.topFilledRow > boardRow) {
                            this.topFilledRow = boardRow;
                        }
                    }
                }
            }
            this.clearCount = this.clearFullRows();
            if (this.clearCount == 0) {
                this.spawnPiece();
            }
            this.topFilledRow += this.clearCount;
            this.needRedraw = true;
            if (this.clearCount > 0) {
                this.showClearAnimation();
                // busy stays true until finishClear sees the animation finish; meanwhile key input
                // and automatic drops are ignored.
                this.busy = true;
            }
            this.finishing = false;
        }
    }

    /**
     * false sends this player's ready request with the team value; true starts a local round
     * in state 2, or 6 when coming from 5.
     */
    public final void onOptionToggled(boolean practice) {
        if (!practice) {
            // A repeated request while already waiting is ignored, so only one ready packet is
            // sent.
            if (this.state == 1) {
                return;
            }
            this.state = 1;
            this.message = "游戏结束";
            removeControl(this.timerView);
            Packet readyPacket = new Packet(new byte[]{TableScreen.currentMode, 22});
            // The ready packet (command 22) carries this player's team value from seat int 1.
            readyPacket.add(new byte[]{(byte) this.seats[MIDMain.playerData.seat].getInt(1)});
            MIDMain.network.send(readyPacket);
            this.seats[MIDMain.playerData.seat].setInt(2, 1);
            requestRepaint();
        } else {
            this.needRedraw = true;
            this.state = this.state == 5 ? 6 : 2;
            this.clearBoard();
            this.nextPiece = null;
            this.spawnPiece();
            this.linesCleared = 0;
        }
        messageBar.setSelection(0, 1);
    }

    /**
     * A new piece starts at column 4, row 0 and rotation 0. Its drawn rotation is -1 so that the
     * first paint skips erasing. The preview is updated at once, since every new piece becomes the
     * queued one.
     */
    private int[] newPiece() {
        int[] piece = new int[]{
            Math.abs(this.random.nextInt()) % 7,
            4,
            0,
            0, 0, 0, -1
        };
        this.nextPieceControl.setInt(0, this.shapes[piece[0]][0]);
        this.nextPieceControl.setInt(1, piece[0]);
        return piece;
    }

    /**
     * Promotes the queued piece and draws a new queued piece, then checks the spawn position. If
     * the new piece overlaps the grid, the round ends: the grid is cleared, the timer widget
     * stops, and the state drops back according to the mode. A fresh piece at row 0 becomes row -1
     * here, which passes the -4 test.
     */
    private void spawnPiece() {
        if (this.nextPiece == null) {
            this.nextPiece = this.newPiece();
        }
        try {
            this.currentPiece = this.nextPiece;
            this.nextPiece = this.newPiece();
            if (!this.collides()) {
                return;
            }
            this.currentPiece[2]--;
            if (this.currentPiece[2] >= -4) {
                this.currentPiece = null;
                this.clearBoard();
                if (this.timedWidget != null) {
                    this.timedWidget.setEnabled(false);
                }
                this.nextPieceControl.setInt(0, 0);
                if (this.state == 3) {
                    // Command 28 tells the server that this player has topped out in a networked
                    // round.
                    Packet packet = new Packet(new byte[]{TableScreen.currentMode, 28});
                    MIDMain.network.send(packet);
                    if (this.state != 6) {
                        this.state = 4;
                        this.setState(4);
                        messageBar.setSelection(2, -1);
                    }
                } else if (this.state == 6) {
                    this.state = 5;
                    messageBar.setSelection(0, 1);
                } else if (this.state == 2) {
                    this.state = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For left (1) or right (2), checks that every occupied cell's neighbour column is inside the
     * grid and empty. Any other direction passes, and a missing piece fails. Rows are not
     * bounds-checked, so the piece is expected to be inside the grid vertically.
     */
    private boolean canMove(int direction) {
        if (this.shapes != null && this.currentPiece != null) {
            int shapeBits = this.shapes[this.currentPiece[0]][this.currentPiece[5]];
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row <= 3; row++) {
                    if ((shapeBits >> (4 * row + col) & 1) == 1) {
                        int targetCol;
                        if (direction == 1) {
                            targetCol = this.currentPiece[1] + col - 1;
                            if (targetCol < 0 || this.board[this.currentPiece[2] + row][targetCol] != 0) {
                                return false;
                            }
                        } else if (direction == 2) {
                            targetCol = this.currentPiece[1] + col + 1;
                            if (targetCol >= this.cols || this.board[this.currentPiece[2] + row][targetCol] != 0) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when any piece cell would reach the floor or a filled cell one row down;
     * columns outside the board are ignored, and an exception is treated as blocked.
     */
    private boolean canDrop() {
        if (this.shapes != null && this.currentPiece != null) {
            try {
                int shapeBits = this.shapes[this.currentPiece[0]][this.currentPiece[5]];
                for (int row = 3; row >= 0; row--) {
                    for (int col = 0; col < 4; col++) {
                        if ((shapeBits >> (4 * row + col) & 1) == 1) {
                            int dropRow = this.currentPiece[2] + row + 1;
                            int dropCol = this.currentPiece[1] + col;
                            if (dropRow >= this.rows) {
                                return false;
                            }
                            if (dropCol > -1 && dropCol < this.cols && this.board[dropRow][dropCol] != 0) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Rotation cycles 0 to 3; the new orientation is accepted only if every cell stays within the
     * board and lands on empty cells, otherwise the piece keeps its rotation.
     */
    private void rotatePiece() {
        if (this.currentPiece == null) {
            return;
        }
        int nextOrientation = this.currentPiece[5] + 1;
        if (nextOrientation == 4) {
            nextOrientation = 0;
        }
        boolean valid = true;
        int shapeBits = this.shapes[this.currentPiece[0]][nextOrientation];
        for (int bitPos = 15; bitPos >= 0; bitPos--) {
            if ((shapeBits >> bitPos & 1) == 1) {
                int boardRow = this.currentPiece[2] + bitPos / 4;
                int boardCol = this.currentPiece[1] + bitPos % 4;
                if (boardCol < 0 || boardCol >= this.cols || boardRow >= this.rows) {
                    valid = false;
                    break;
                }
                if (this.board[boardRow][boardCol] != 0) {
                    valid = false;
                    break;
                }
            }
        }
        if (valid) {
            this.currentPiece[5] = nextOrientation;
        }
    }

    /**
     * Adds the rows just cleared to the running total. It grants a special block only for a double
     * clear that leaves the total even. For example, a total of 4 plus 2 gives 6, which is true; a
     * total of 3 plus 2 gives 5, which is false.
     */
    private boolean advanceCounter(int amount) {
        this.linesCleared += amount;
        if (amount == 2 && this.linesCleared % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the up to four rows the piece can cover, starting from its top row and stopping
     * at the grid bottom, since other rows cannot have been completed by this placement. It
     * records each checked row in clearedRows and returns how many were full.
     */
    private int clearFullRows() {
        if (this.shapes != null && this.currentPiece != null) {
            int count = 0;
            try {
                int lastRow;
                lastRow = this.currentPiece[2] + 4;
                if (lastRow > this.rows) {
                    lastRow = this.rows;
                }
                StringBuffer effectSeq = new StringBuffer(this.cols);
                for (int row = this.currentPiece[2]; row < lastRow; row++) {
                    int isFull = 1;
                    // The buffer is emptied for each row; it collects a digit for every special
                    // block in the row, for example "12" for one code-11 and one code-12 cell.
                    effectSeq.delete(0, this.cols);
                    for (int col = 0; col < this.cols; col++) {
                        if (this.board[row][col] == 0) {
                            isFull = 0;
                            break;
                        }
                        if (this.board[row][col] > 9) {
                            effectSeq.append(this.board[row][col] - 10);
                        }
                    }
                    if (isFull != 0) {
                        // clearedRows is read later by the animation and by finishClear, so every
                        // row in the checked range is set explicitly to true or false.
                        this.clearedRows[row] = true;
                        for (int idx = 0; idx < effectSeq.length(); idx++) {
                            // Subtracting 48 turns each digit character back into its number, so
                            // code 11 grants item 1 and code 12 grants item 2, but only when the
                            // row is actually full.
                            this.confirmPlay(effectSeq.charAt(idx) - 48);
                        }
                        count++;
                    } else {
                        this.clearedRows[row] = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }
        return 0;
    }

    /**
     * Packs the grid for the network from the bottom row upward, cols bytes per row, and stops at
     * the first empty row. For example, if rows 17 and 16 hold cells and row 15 is empty, the
     * result is 24 bytes, row 17 first. Null means the bottom row is empty.
     */
    private byte[] encodeBoard() {
        boolean isEmpty = true;
        byte[] encoded = new byte[0];
        byte[] temp;
        for (int row = this.rows - 1; row > -1; row--) {
            int colCount = 0;
            for (int col = 0; col < this.cols; col++) {
                if (this.board[row][col] != 0) {
                    colCount++;
                }
            }
            if (colCount == 0) {
                break;
            }
            isEmpty = false;
            temp = new byte[encoded.length + this.cols];
            System.arraycopy(encoded, 0, temp, 0, encoded.length);
            System.arraycopy(this.board[row], 0, temp, encoded.length, this.cols);
            encoded = temp;
        }
        if (isEmpty) {
            encoded = null;
        }
        return encoded;
    }

    /**
     * True when any cell of the current piece lies above the top edge or on a filled cell; an
     * exception, such as a column outside the grid, counts as no collision.
     */
    private boolean collides() {
        try {
            int shapeBits = this.shapes[this.currentPiece[0]][this.currentPiece[5]];
            int bitIdx = 15;
            boolean blocked = false;
            int boardRow = 0;
            for (bitIdx = 15; bitIdx >= 0; bitIdx--) {
                if ((shapeBits >> bitIdx & 1) == 1) {
                    boardRow = this.currentPiece[2] + bitIdx / 4;
                    if (boardRow < 0 || this.board[boardRow][this.currentPiece[1] + bitIdx % 4] > 0) {
                        blocked = true;
                        break;
                    }
                }
            }
            return blocked;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also drops the queued piece, so the next spawnPiece draws two fresh pieces from the current
     * random state.
     */
    private void clearBoard() {
        this.nextPiece = null;
        for (int row = this.rows - 1; row >= 0; --row) {
            for (int col = this.cols - 1; col >= 0; --col) {
                this.board[row][col] = 0;
            }
        }
    }

    /**
     * Removes one row: rows below it keep their arrays, rows above move down by one, and row 0
     * becomes a new empty row. For example, removing row 10 keeps rows 11 to 17, moves old rows 0
     * to 9 into rows 1 to 10, and clears row 0.
     */
    private synchronized void shiftRows(int clearedRowIdx) {
        byte[][] shifted = new byte[this.rows][this.cols];
        for (int row = this.rows - 1; row > clearedRowIdx; row--) {
            shifted[row] = this.board[row];
        }
        System.arraycopy(this.board, 0, shifted, 1, clearedRowIdx);
        this.board = shifted;
    }

    /**
     * Turns a random filled cell into a special block, code 11 or 12 depending on whether its cell
     * index is even or odd. For example, index 25 with 12 columns is row 2, column 1, and gets
     * code 12. The loop only ends once it finds a filled cell, so the grid must hold at least one.
     */
    private void addRandomBlock() {
        Random rng = new Random();
        int randCell;
        do
            randCell = Math.abs(rng.nextInt() % (this.cols * this.rows));
        while (this.board[randCell / this.cols][randCell % this.cols] == 0);
        this.board[randCell / this.cols][randCell % this.cols] = (byte) (11 + randCell % 2);
    }

    /**
     * Called from update while busy; until the burst animation reports finished it only requests
     * repaints.
     */
    private void finishClear() {
        if (this.clearAnim.isFinished()) {
            this.clearAnim.setEnabled(false);
            // Rows are removed top to bottom; each shift only moves rows above the removed one, so
            // the indices of the cleared rows still to come stay valid.
            for (int row = 0; row < this.clearedRows.length; row++) {
                if (this.clearedRows[row]) {
                    this.shiftRows(row);
                }
            }
            // advanceCounter returns true only when exactly two rows were cleared and the running
            // counter becomes even; an emptied board has no cell to turn into a special block.
            if (this.state == 3 && this.advanceCounter(this.clearCount) && this.encodeBoard() != null) {
                this.addRandomBlock();
            }
            // Clearing three or more rows at once in a networked round sends command 24 carrying
            // the row count, which adds that many garbage rows on the receiving side.
            if (this.clearCount > 2 && this.state == 3) {
                Packet attack = new Packet(new byte[]{TableScreen.currentMode, 24});
                attack.add(new byte[]{(byte) this.clearCount});
                MIDMain.network.send(attack);
            }
            this.clearedRows = new boolean[this.rows];
            this.clearCount = 0;
            this.needRedraw = true;
            // The tick delay returns to 200 after the faster 100 used while polling the animation.
            this.tickDelay = 200;
            this.busy = false;
            this.spawnPiece();
        } else {
            requestRepaint();
        }
    }

    /**
     * Reacts to an item being played. An item played from a seat onto itself is applied here as
     * garbage rows. When this player targets someone else, a command 26 packet with target and
     * item is sent. When someone else targets this player, the item menu closes and the target
     * highlight is cleared. For items 1 and 2 a missile animation flies between the two seats.
     */
    protected final void onPlayed(int fromSeat, int targetSeat, int itemType) {
        if (fromSeat == targetSeat) {
            this.performAction(itemType);
        }
        if (fromSeat == MIDMain.playerData.seat && targetSeat != MIDMain.playerData.seat) {
            Packet penaltyPacket = new Packet(new byte[]{TableScreen.currentMode, 26});
            penaltyPacket.add(new byte[]{(byte) targetSeat, (byte) itemType});
            MIDMain.network.send(penaltyPacket);
        } else if (fromSeat != MIDMain.playerData.seat && targetSeat == MIDMain.playerData.seat && this.menu.isActive()) {
            this.menu.setPressed(false);
            if (this.selectedSeat != -1) this.seats[this.selectedSeat].setInt(3, 0);
        }
        AnimatedButton penaltyAnim = new AnimatedButton(this.missileImage, this.hitImage, null, borderColor, 20, 16);
        penaltyAnim.setFinalLayout(AnimatedButton.FRAMES_DOWN);
        switch (itemType) {
            case 1:
            case 2:
                // The item number is only passed when this player is hit, so the animation shows
                // the effect on the local seat; other targets get -1.
                penaltyAnim.setupFrames(this.seatPosition(fromSeat), this.seatPosition(targetSeat), (targetSeat == MIDMain.playerData.seat) ? itemType : -1, !this.isPlayable(itemType), new int[]{0});
                penaltyAnim.startAnimation(AnimatedButton.MODE_COUNTED, 0);
                break;
        }
        this.addControl(penaltyAnim, 4);
        this.requestRepaint();
    }

    /**
     * Start or end point for the missile: the seat's left edge, raised by one icon height from its
     * bottom.
     */
    private int[] seatPosition(int seatIdx) {
        int[] pos = new int[2];
        pos[0] = this.seats[seatIdx].getLeft();
        pos[1] = this.seats[seatIdx].getTop() + this.seats[seatIdx].getHeight() - MIDMain.iconImage.getHeight();
        return pos;
    }

    /**
     * Called once per tick. It handles key repeat, gravity, polling of the clear animation,
     * countdown cleanup and the periodic status broadcast.
     */
    public final void update() {
        // Auto-repeat starts on the second tick after a press: the timer goes 0 to 1 without
        // repeating, then 2 and beyond repeat the held action each tick.
        if (this.actionTimer != -1 && ++this.actionTimer > 1 && !this.busy) {
            this.dispatchAction(this.pendingAction);
        }
        if ((this.state == 3 || this.state == 2 || this.state == 6) && !this.busy) {
            // Gravity moves the piece down one row every third frame; for example, frames 2, 5 and
            // 8 drop.
            if ((this.frameCount + 1) % 3 == 0) {
                dropPiece();
            }
            requestRepaint();
        }
        if (this.busy) {
            this.tickDelay = 100;
            this.finishClear();
        }
        if (this.tickCountdown()) {
            // A countdown of 4 or more leaves the board empty and the preview hidden before the
            // round starts.
            if (this.countdown >= 4) {
                this.clearBoard();
                this.nextPieceControl.setInt(0, 0);
            }
            if (this.clearAnim.isEnabled()) {
                this.clearAnim.setEnabled(false);
            }
        }
        // During a networked round, every 12-unit interval sends command 25 with the cleared-row
        // total as text and, when present, the encoded grid that opponents show in their mini
        // grids.
        if (this.state == 3 && this.isIntervalElapsed(12)) {
            Packet tickPacket = new Packet(new byte[]{TableScreen.currentMode, 25});
            tickPacket.add(String.valueOf(this.linesCleared));
            byte[] boardData;
            if (this.state == 3 && (boardData = this.encodeBoard()) != null) {
                tickPacket.add(boardData);
            }
            MIDMain.network.send(tickPacket);
        }
    }
}
