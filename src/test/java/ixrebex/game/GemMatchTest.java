package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: a gem match round against the stand-in's bot, from the table to the result. */
public class GemMatchTest {
    @BeforeClass
    public static void shortRound() { // the stand-in ends a gem round when a player reaches this score
        // 80 keeps the round short. It is set before any test so that the round ends on it.
        System.setProperty("gameserver.gemTarget", "80");
    }

    @Test
    public void roundRunsFromReadyToTheResult() throws Exception {
        final GemMatchGame game = (GemMatchGame) RoomPlay.join("gemmer", 104);
        Emulator.action(Emulator.FIRE); // team "none": ready
        RoomPlay.waitState(game, 3);
        // The first byte of the ready is the team; 0 is "none".
        assertEquals(0, Emulator.server.lastReceived(104, 22)[0][0]);
        Emulator.waitFor("the board dropped in", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Phase 3 means the board has finished dropping in and takes input.
                return ((Integer) Emulator.get(game, "phase")) == 3;
            }
        });
        // A swap the game's own hint search finds, made by two taps (a pointer device moves no cursor by keys).
        Emulator.set(game, "hintShown", Boolean.TRUE);
        assertTrue((Boolean) Emulator.invoke(game, "findPossibleSwap"));
        int[][] hint = (int[][]) Emulator.get(game, "hint");
        int stride = (Integer) Emulator.get(game, "cellStride");
        int[] origin = (int[]) Emulator.get(game, "origin");
        for (int i = 0; i < 2; i++) {
            // Each tap hits the centre of a hint cell: origin plus column times stride plus half a
            // stride. With origin x 10, stride 20 and column 2, that gives 10 + 40 + 10 = 60.
            Emulator.tap(origin[0] + hint[i][0] * stride + stride / 2, origin[1] + hint[i][1] * stride + stride / 2);
        }
        Emulator.waitFor("points for the match", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emulator.get(game, "score")) > 0;
            }
        });
        RoomPlay.waitLong("the result text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((String) Emulator.get(game, "message")).startsWith("[比赛结束]");
            }
        });
        // State 4 is the result; the left soft key then returns to state 0.
        assertEquals(4, RoomPlay.state(game));
        RoomPlay.leftSoftKey();
        RoomPlay.waitState(game, 0);
    }
}
