package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 15: a Tetris battle round against the stand-in's bot: four rows cleared go to the bot, its row
 * comes back, its small board shows them, topping out loses, the result, then the next round.
 */
public class PuzzleTest {
    @Test
    public void roundRunsToTheLossTheResultAndTheNextRound() throws Exception {
        final PuzzleGameScreen game = (PuzzleGameScreen) RoomPlay.join("tetris", 105);
        Emulator.action(Emulator.FIRE);
        RoomPlay.waitState(game, 3);
        // Four rows full but for the first column, and the long piece upright above it: a hard drop
        // clears them and sends the four rows to the opponent, whose row back rises from the bottom.
        byte[][] board = new byte[18][12];
        // Rows 14 to 17 are filled from column 1 to 11, leaving column 0 empty.
        for (int r = 14; r < 18; r++) {
            java.util.Arrays.fill(board[r], 1, 12, (byte) 8);
        }
        Emulator.set(game, "board", board);
        Emulator.set(game, "currentPiece", new int[] {3, -1, 0, 0, 0, 1, -1});
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the attack sent", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(105, 24) == 1;
            }
        });
        // The first byte of the attack is the number of rows sent, 4.
        assertEquals(4, Emulator.server.lastReceived(105, 24)[0][0]);
        RoomPlay.waitLong("a garbage row at the bottom", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                byte[] bottom = ((byte[][]) Emulator.get(game, "board"))[17];
                // A garbage row has one gap, so column 0 or column 1 is filled.
                return bottom[0] == 8 || bottom[1] == 8;
            }
        });
        final int bot = RoomPlay.opponent(game);
        RoomPlay.waitLong("the bot's small board: four rows or more", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 48 bytes are four rows of 12 cells.
                return ((ixrebex.control.MultiStateControl[]) Emulator.get(game, "miniBoards"))[bot].getBytes().length >= 48;
            }
        });
        // Its bottom row lies inside it, one cell above its bottom edge: a cell's top edge, then its inside.
        ixrebex.control.MultiStateControl small = ((ixrebex.control.MultiStateControl[]) Emulator.get(game, "miniBoards"))[bot];
        byte[] cells = small.getBytes();
        int[] rgb = Emulator.paint();
        int c = 0;
        // The first filled byte; with only bottom rows filled, its index is used as the column.
        while (cells[c] == 0) {
            c++;
        }
        // Cells above 9 take colour set 2, the others their value minus one, e.g. 8 gives set 7.
        int[] colours = ((int[][]) Emulator.get(game, "pieceColors"))[cells[c] > 9 ? 2 : cells[c] - 1];
        // With cell size s, column c starts at left + c*s and its inside at one pixel more; y is
        // one cell above the bottom edge.
        int x = small.getLeft() + c * small.getInt(3) + 1, y = small.getTop() + small.getHeight() - small.getInt(3);
        // The frame is 240 pixels wide: the cell's top edge has colour 0, and the pixel below it
        // has colour 2.
        assertEquals(colours[0], rgb[y * 240 + x] & 0xffffff);
        assertEquals(colours[2], rgb[(y + 1) * 240 + x] & 0xffffff);
        // Two rows cleared (the lines count goes from 4 to an even 6) that empty the board: there is
        // no block left to turn special, and the next piece comes.
        board = new byte[18][12];
        // Two rows filled from column 2 to 11; the piece fills the two columns left open.
        for (int r = 16; r < 18; r++) {
            java.util.Arrays.fill(board[r], 2, 12, (byte) 8);
        }
        Emulator.set(game, "board", board);
        Emulator.set(game, "currentPiece", new int[] {0, -1, 0, 0, 0, 0, -1});
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the two rows gone and the next piece", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The count goes from 4 to 6, and busy going false shows the next piece has come.
                return (Integer) Emulator.get(game, "linesCleared") == 6 && !(Boolean) Emulator.get(game, "busy");
            }
        });
        for (byte[] row : (byte[][]) Emulator.get(game, "board")) {
            for (byte cell : row) {
                // Values of 11 and above are special blocks, like the 11 placed below.
                assertTrue("no special block", cell < 11);
            }
        }
        // While a row with a special block bursts, neither a tap on the drop arrow after a hard drop
        // nor a held soft drop places the landed piece again: the block's item (items kept by hand)
        // goes to the item bar once.
        GameRoom.autoUseItems = false;
        ixrebex.control.MultiStateControl arrows = (ixrebex.control.MultiStateControl) Emulator.get(game, "arrowControl");
        int arrow = ((javax.microedition.lcdui.Image) arrows.getItem(1)).getWidth();
        int down = ixrebex.control.MainCanvas.getInstance().getKeyCode(Emulator.DOWN);
        for (int held = 0; held < 2; held++) {
            final int items = held + 1;
            board = new byte[18][12];
            java.util.Arrays.fill(board[17], 1, 12, (byte) 8);
            board[17][5] = 11;
            Emulator.set(game, "board", board);
            Emulator.set(game, "currentPiece", new int[] {3, -1, 0, 0, 0, 1, -1});
            if (held == 0) {
                Emulator.action(Emulator.FIRE);
                // Taps the middle of the third arrow; arrows are w wide and spaced 2 apart, so x
                // is left + 2*(w+2) + w/2.
                Emulator.tap(arrows.getLeft() + 2 * (arrow + 2) + arrow / 2, arrows.getTop() + arrows.getHeight() / 2);
            } else {
                // A press without a release stands for holding soft drop; the release comes after
                // the wait.
                Emulator.invoke(ixrebex.control.MainCanvas.getInstance(), "keyPressed", down);
            }
            Emulator.waitFor("the item in the bar and the row gone", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ((int[]) Emulator.get(game.menu, "itemImageIndices")).length >= items && !(Boolean) Emulator.get(game, "busy");
                }
            });
            // Releases the held key so it does not carry into the next pass or the hard drops
            // below.
            Emulator.invoke(ixrebex.control.MainCanvas.getInstance(), "keyReleased", down);
            assertEquals(items, ((int[]) Emulator.get(game.menu, "itemImageIndices")).length);
        }
        // Hard drops stack the pieces in the middle until a new piece has no room.
        while (RoomPlay.state(game) == 3) {
            Emulator.action(Emulator.FIRE);
            Thread.sleep(100);
        }
        Emulator.waitFor("the loss reported", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(105, 28) == 1;
            }
        });
        RoomPlay.waitLong("the result text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((String) Emulator.get(game, "message")).startsWith("[比赛结束]");
            }
        });
        // State 4 shows the result; the left soft key moves to 5, and [105,27] brings back 0.
        assertEquals(4, RoomPlay.state(game));
        RoomPlay.leftSoftKey();
        assertEquals(5, RoomPlay.state(game));
        RoomPlay.waitState(game, 0); // [105,27]: ready for the next round
    }
}
