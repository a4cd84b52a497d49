package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 16: a link round against the stand-in's bot: the dealt board is cleared pair by pair, then the result. */
public class LinkTest {
    @Test
    public void boardIsClearedByTapsAndTheResultShown() throws Exception {
        final LinkGameScreen game = (LinkGameScreen) RoomPlay.join("linker", 106);
        Emulator.action(Emulator.FIRE);
        RoomPlay.waitState(game, 3);
        // Pairs are linked by taps, item pairs first: the items (auto use) go out at once.
        while (RoomPlay.state(game) == 3) {
            // If this pair cannot be linked, the second pair is tried on the same pass.
            if (!RoomPlay.linkPair(game, 18, 19)) {
                RoomPlay.linkPair(game, 1, 19);
            }
        }
        Emulator.waitFor("the final report: the removed count and the best streak", new Callable<Boolean>() {
            public Boolean call() {
                // The final [106,25] has two fields: the removed count and the best streak.
                return Emulator.server.lastReceived(106, 25).length == 2;
            }
        });
        // The removed count is sent as the first field's first byte.
        assertEquals(Emulator.get(game, "tileCount"), (int) Emulator.server.lastReceived(106, 25)[0][0]);
        // [106,26] is the item use; at least one must have gone to the bot.
        assertTrue("an attack item used on the bot", Emulator.server.countReceived(106, 26) > 0);
        RoomPlay.waitLong("the result text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "[比赛结束]".equals(((String[]) Emulator.get(game, "messages"))[0]);
            }
        });
        assertEquals(4, RoomPlay.state(game));
        RoomPlay.leftSoftKey();
        RoomPlay.waitState(game, 0);
    }
}
