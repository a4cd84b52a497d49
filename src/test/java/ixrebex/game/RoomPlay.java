package ixrebex.game;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

/** Test helper for the room games: a player reaches a table of a game the program's own way. */
final class RoomPlay {
    private RoomPlay() {
    }

    /** Registers and logs in, picks the game's tab in the lobby, enters its room and joins the first table. */
    static GameRoom join(String name, final int mode) throws Exception {
        Emulator.start();
        // The account is made directly on the server, so each join starts at login rather than
        // going through the register form.
        Emulator.server.register(name, "pw1234");
        Emulator.login(name, "pw1234");
        enterRoom(mode);
        // Keys pressed while the screen blocks input are dropped, so each action here first waits
        // for the block to lift.
        idle();
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the game room", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof GameRoom;
            }
        });
        return (GameRoom) Emulator.screen();
    }

    /** In the lobby: steps to the game's tab and enters its first room, whose table list shows. */
    private static void enterRoom(int mode) throws Exception {
        final MainMenuScreen lobby = (MainMenuScreen) Emulator.screen();
        // The last three tabs hold no game. With 7 tabs, for example, only indices 0..4 can end
        // the loop.
        int games = (Integer) Emulator.get(lobby, "tabCount") - 3;
        // The loop steps right until a game tab is selected whose mode matches the one asked for.
        while (MainMenuScreen.selectedTab > games || TableScreen.currentMode != mode) {
            idle();
            Emulator.action(Emulator.RIGHT);
            // Waiting for tabChanged to clear keeps the next RIGHT from arriving before the new
            // tab is drawn.
            Emulator.waitFor("the tab drawn", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !(Boolean) Emulator.get(lobby, "tabChanged");
                }
            });
        }
        idle();
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the table list", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof TableScreen;
            }
        });
    }

    /** Waits until the screen takes keys again (its input block is lifted). */
    static void idle() throws Exception {
        Emulator.waitFor("input open", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emulator.get(Emulator.screen(), "inputBlock")) == 0;
            }
        });
    }

    /** The first other seat with a player in it (the stand-in's bot). */
    static int opponent(GameRoom room) {
        for (int i = 0; i < room.seats.length; i++) {
            // A seat counts as taken when its first item is present. Returns -1 when no other seat
            // is taken.
            if (i != MIDMain.playerData.seat && room.seats[i].getItem(0) != null) {
                return i;
            }
        }
        return -1;
    }

    static int state(GameRoom room) {
        return room.state;
    }

    /**
     * This goes through waitLong because state changes come as server pushes.
     */
    static void waitState(final GameRoom room, final int state) throws Exception {
        waitLong("room state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return room.state == state;
            }
        });
    }

    /** Waits up to 30 s: a server push reaches an HTTP client with its next poll, up to 10 s later. */
    static void waitLong(String what, Callable<Boolean> condition) throws Exception {
        // Waits 30000 ms, which leaves room for a 10 s poll gap plus the round trip.
        Emulator.waitFor(what, 30000, condition);
    }

    /**
     * Link: taps the two ends of a pair that links, of a tile from min to max (16..19 carry the
     * items 1..4); false when there is none.
     */
    static boolean linkPair(final LinkGameScreen game, int min, int max) throws Exception {
        // Cells read while a path is still animating may be about to clear, so the path and its
        // pending steps must finish first.
        Emulator.waitFor("the last path drawn", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) Emulator.get(game, "pathDrawn") && !(Boolean) Emulator.get(game, "pendingPathEnd")
                        && !(Boolean) Emulator.get(game, "pendingPathStep");
            }
        });
        int[][] board = (int[][]) Emulator.get(game, "board");
        // Cell index a runs over the 8x8 board as row a / 8, column a % 8. For example, a = 19 is
        // row 2, column 3.
        for (int a = 0; a < 64; a++) {
            for (int b = 0; b < 64; b++) {
                // Only the first tile's range is checked here; findLink rejects pairs of different
                // tiles itself.
                if (a != b && board[a / 8][a % 8] >= min && board[a / 8][a % 8] <= max
                        && (Integer) Emulator.invoke(game, "findLink", a % 8, a / 8, b % 8, b / 8, Boolean.FALSE) == 0) {
                    tapCell(game, a % 8, a / 8);
                    tapCell(game, b % 8, b / 8);
                    return true;
                }
            }
        }
        return false;
    }

    private static void tapCell(final LinkGameScreen game, int col, int row) throws Exception {
        int cell = (Integer) Emulator.get(game, "cellWidth");
        // This taps the cell's centre. With cellWidth 20 and origin (10, 30), column 2, row 1 is
        // (60, 60).
        Emulator.tap(game.origin[0] + col * cell + cell / 2, game.origin[1] + row * cell + cell / 2);
        // The second tap must not land before the first selection has been handled.
        Emulator.waitFor("the tap handled", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) Emulator.get(game, "selectionDirty");
            }
        });
    }

    /** The right soft key (chat / items / cancel). */
    static void rightSoftKey() throws Exception {
        Emulator.key(-7);
    }

    /** The left soft key (menu / OK). */
    static void leftSoftKey() throws Exception {
        Emulator.key(-6);
    }
}
