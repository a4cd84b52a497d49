package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the room games rest on, through the games' own methods: gem runs and points, Tetris
 * line clears and rotation limits, link paths of at most two turns and the deal, and an item kept
 * in the bar while it has no target.
 */
public class RoomRulesTest {
    @BeforeClass
    public static void seated() throws Exception {
        // Mode 104's room. The seat sets playerData.seat, which opponent() and the teams below
        // read.
        RoomPlay.join("rules", 104); // a seat gives the games their player and table
    }

    @Test
    public void gemRunsOfThreeOrMoreScoreByLengthAndCombo() throws Exception {
        GemMatchGame g = new GemMatchGame();
        byte[][] grid = (byte[][]) Emulator.get(g, "grid");
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // A row neighbour differs by 1 and a column neighbour by 2 (mod 6), so no two
                // neighbours match. Colours are 0..5, leaving 6 free for the runs set up here.
                grid[c][r] = (byte) ((c + 2 * r) % 6); // no run anywhere
            }
        }
        // Swapping (2,0) with (2,1) brings the third 6 into row 0 beside (0,0) and (1,0).
        grid[0][0] = grid[1][0] = grid[2][1] = 6;
        Emulator.invoke(g, "swapCells", 2, 0, 2, 1);
        int[][] three = (int[][]) Emulator.invoke(g, "mergeLinks", 2, 0, 2, 1);
        assertEquals("a swap that lines up three", 3, three.length);
        Emulator.invoke(g, "swapCells", 5, 5, 6, 5);
        assertNull("a swap that lines up nothing goes back", Emulator.invoke(g, "mergeLinks", 5, 5, 6, 5));
        // Row 3 from column 4 to 6 and column 6 from row 3 to 5 share (6,3), giving 5 gems, not 6.
        grid[4][3] = grid[5][3] = grid[6][3] = grid[6][4] = grid[6][5] = 6;
        int[][] corner = (int[][]) Emulator.invoke(g, "findLinks", 6, 3);
        assertEquals("a row and a column through one gem count it once", 5, corner.length);
        // Points, online only: 3 gems 3*(combo+1); more gems 2 each at combo 0, else combo+3 each.
        Emulator.set(g, "state", 3);
        // Pairs of combo and gain: 3 gems at combo 0 give 3*1 = 3; 5 at combo 0 give 2*5 = 10; 3
        // at combo 2 give 3*3 = 9; 4 at combo 1 give 4*(1+3) = 16.
        int[] comboAndExpected = {0, 3, 0, 10, 2, 9, 1, 16};
        int[][][] runs = {three, corner, three, {corner[0], corner[1], corner[2], corner[3]}};
        int score = 0;
        for (int i = 0; i < 4; i++) {
            Emulator.set(g, "comboCount", comboAndExpected[2 * i]);
            Emulator.invoke(g, "animateMatch", (Object) runs[i]);
            score += comboAndExpected[2 * i + 1];
            assertEquals(score, Emulator.get(g, "score"));
        }
        // One item 2 and two item 3s: +15 - 15 - 15 = -15 in all.
        g.performAction(2);
        g.performAction(3);
        g.performAction(3);
        assertEquals("badge items 2 (+15) and 3 (-15)", score - 15, Emulator.get(g, "score"));
        // A cleared gem with a badge queues its item; the column above falls one row.
        byte above = grid[3][4];
        // Setting bit 0x20 adds the badge and keeps the gem's colour in the low bits.
        grid[3][5] = (byte) (0x20 | grid[3][5]);
        Emulator.invoke(g, "removeCell", 3, 5);
        assertEquals("2", Emulator.get(g, "pendingDrops").toString());
        // The gem from (3,4) falls into the cleared (3,5).
        assertEquals(above, grid[3][5]);
        // A row with a column up from its middle gem lists that lower gem first: all five go,
        // and the three gems above the column fall three rows.
        g = new GemMatchGame();
        grid = (byte[][]) Emulator.get(g, "grid");
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                grid[c][r] = (byte) ((c + 2 * r) % 6);
            }
        }
        grid[0][6] = grid[1][6] = grid[2][7] = 6; // a swap left, so the board is not dealt anew
        byte[] top = {grid[5][0], grid[5][1], grid[5][2]};
        // Row 5 from column 4 to 6, plus column 5 rising from its middle gem at rows 4 and 3. The
        // gems at rows 0..2 should end at rows 3..5.
        grid[4][5] = grid[5][5] = grid[6][5] = grid[5][4] = grid[5][3] = 6;
        int[][] cross = (int[][]) Emulator.invoke(g, "findLinks", 5, 5);
        // matches is set so the loop below can see when finishMatch replaces it.
        Emulator.set(g, "matches", cross);
        Emulator.invoke(g, "animateMatch", (Object) cross);
        // This compares references: the loop ends once finishMatch swaps in another matches value.
        while (Emulator.get(g, "matches") == cross) { // the burst plays, then the gems go
            // Each paint moves the burst animation on.
            Emulator.paint(g);
            Emulator.invoke(g, "finishMatch");
        }
        assertArrayEquals(top, new byte[] {grid[5][3], grid[5][4], grid[5][5]});
    }

    @Test
    public void anItemForAnOpponentStaysInTheBarWhenOnlyATeammateIsLeft() throws Exception {
        LinkGameScreen l = new LinkGameScreen();
        int me = MIDMain.playerData.seat;
        int mate = RoomPlay.opponent(l); // the stand-in's bot, here on the player's team
        // Field 1 is the team, so both seats are on team 1 and no opponent is left.
        l.seats[me].setInt(1, 1);
        l.seats[mate].setInt(1, 1);
        l.setState(3);
        GameRoom.autoUseItems = false;
        l.confirmPlay(3); // lock: for an opponent
        // Input is unblocked so the keys sent through handleKey are not dropped.
        l.inputBlock = 0;
        // The [104,26] count before the keys; an item that is sent would raise it.
        int sent = Emulator.server.countReceived(104, 26);
        int[] keys = {CardPlay.RIGHT_SOFT, key(Emulator.RIGHT), key(Emulator.FIRE), CardPlay.LEFT_SOFT,
            CardPlay.RIGHT_SOFT};
        for (int i = 0; i < keys.length; i++) { // open the bar, move, fire, OK, close
            Emulator.invoke(l, "handleKey", keys[i]);
        }
        assertFalse(l.menu.isActive());
        assertArrayEquals(new int[] {3}, (int[]) Emulator.get(l.menu, "itemImageIndices"));
        assertEquals(sent, Emulator.server.countReceived(104, 26));
    }

    private static int key(int action) {
        // handleKey takes raw key codes, so the game actions are mapped through the canvas.
        return ixrebex.control.MainCanvas.getInstance().getKeyCode(action);
    }

    @Test
    public void tetrisClearsFullRowsAndRotatesOnlyWhereThePieceFits() throws Exception {
        PuzzleGameScreen p = new PuzzleGameScreen();
        byte[][] board = (byte[][]) Emulator.get(p, "board");
        int[] piece = {3, 10, 5, 0, 0, 1, -1}; // the long piece upright in the last column
        Emulator.set(p, "currentPiece", piece);
        Emulator.invoke(p, "rotatePiece");
        assertEquals("lying down would leave the board", 1, piece[5]);
        piece[1] = 5;
        // A block at row 6, column 7 lies in the path of the lying-down piece when it sits at
        // column 5.
        board[6][7] = 8;
        Emulator.invoke(p, "rotatePiece");
        assertEquals("lying down would hit a block", 1, piece[5]);
        board[6][7] = 0;
        Emulator.invoke(p, "rotatePiece");
        assertEquals(2, piece[5]);
        piece[2] = 16; // lying on the floor
        Emulator.invoke(p, "rotatePiece");
        assertEquals("standing up would go through the floor", 2, piece[5]);
        piece[2] = 5;
        // In the first column, one move is blocked by the wall and the other is open.
        piece[1] = -1;
        piece[5] = 1; // upright in the first column
        assertEquals(Boolean.FALSE, Emulator.invoke(p, "canMove", 1));
        assertEquals(Boolean.TRUE, Emulator.invoke(p, "canMove", 2));
        // Four rows full but for the first column; one row holds a special block (item 1).
        for (int r = 14; r < 18; r++) {
            for (int c = 1; c < 12; c++) {
                board[r][c] = (byte) (r == 15 && c == 5 ? 11 : 8);
            }
        }
        // The block above the full rows drops four rows, from 13 to 17.
        board[13][3] = 8;
        // Items are used by hand here, so the special block's item stays in the bar where it can
        // be read.
        GameRoom.autoUseItems = false;
        piece[2] = 14;
        Emulator.invoke(p, "placePiece", Boolean.FALSE, 0);
        assertEquals(4, Emulator.get(p, "clearCount"));
        assertArrayEquals("the special block's item goes to the item bar", new int[] {1},
                (int[]) Emulator.get(p.menu, "itemImageIndices"));
        while ((Boolean) Emulator.get(p, "busy")) { // the burst plays, then the rows go
            Emulator.paint(p);
            Emulator.invoke(p, "finishClear");
        }
        board = (byte[][]) Emulator.get(p, "board");
        assertEquals("the rows above fall", 8, board[17][3]);
        assertEquals(0, board[16][3]);
    }

    @Test
    public void linkPathsTurnAtMostTwiceInsideTheBoard() throws Exception {
        LinkGameScreen l = new LinkGameScreen();
        int[][] board = new int[8][8];
        for (int[] row : board) {
            // Every cell holds 15, so the only empty cells are the ones each case clears.
            java.util.Arrays.fill(row, 15);
        }
        Emulator.set(l, "board", board);
        l.performAction(2); // the pair item before any pair was ever linked: a pair goes
        assertEquals(2, Emulator.get(l, "removedCount"));
        for (int[] row : board) {
            java.util.Arrays.fill(row, 15);
        }
        // Each case lists a's column and row, b's column and row, then the linked flag, then the
        // empty cells as column and row pairs. For example, {2,2,3,2,1} is two neighbours, linked,
        // with nothing cleared.
        int[][] cases = { // a, b (col, row), the empty cells between, linked?
            {2, 2, 3, 2, 1}, // side by side
            {1, 1, 4, 3, 1, 2, 1, 3, 1, 4, 1, 4, 2}, // one turn
            {1, 5, 4, 7, 1, 1, 6, 2, 6, 3, 6, 4, 6}, // two turns
            {0, 0, 2, 2, 0, 1, 0, 1, 1, 2, 1}, // three turns
            {0, 7, 7, 7, 0}, // only around the outside of the board
        };
        // The last case shows a path may not leave the board even when the outside is free.
        for (int[] k : cases) {
            board[k[1]][k[0]] = board[k[3]][k[2]] = 5;
            for (int i = 5; i < k.length; i += 2) {
                board[k[i + 1]][k[i]] = 0;
            }
            // findLink returns 0 for a link and 1 otherwise.
            assertEquals(java.util.Arrays.toString(k), k[4] == 1 ? 0 : 1,
                    Emulator.invoke(l, "findLink", k[0], k[1], k[2], k[3], Boolean.TRUE));
            // A used pair becomes 9 so it cannot link with the 5s of later cases.
            board[k[1]][k[0]] = board[k[3]][k[2]] = 9;
        }
        board[0][0] = 4;
        board[0][1] = 5;
        assertEquals("different tiles never link", 1, Emulator.invoke(l, "findLink", 0, 0, 1, 0, Boolean.FALSE));
        // The deal: pairs of plain tiles 1..15, then 2-4 item pairs, the first for an opponent (3 or 4).
        int[] tiles = (int[]) Emulator.invoke(l, "createTiles", 56, Boolean.FALSE);
        int items = 0;
        for (int i = 0; i < 56; i += 2) {
            assertEquals(tiles[i], tiles[i + 1]);
            items += tiles[i] > 15 ? 1 : 0;
        }
        assertTrue(items >= 2 && items <= 4);
        // Item pairs come last. With 3 item pairs, the first item tile is at 56 - 6 = 50.
        assertTrue(tiles[56 - 2 * items] == 18 || tiles[56 - 2 * items] == 19);
    }
}
