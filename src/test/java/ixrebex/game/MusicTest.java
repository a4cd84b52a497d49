package ixrebex.game;

import static org.junit.Assert.assertEquals;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 17: a game screen plays its own tracks (start, drop, over), and none once sound is off in the settings. */
public class MusicTest {
    @Test
    public void tracksPlayAndNoneWhenSoundIsOff() throws Exception {
        // The loop at the end relies on state 3 lasting while pieces fall.
        final PuzzleGameScreen game = (PuzzleGameScreen) RoomPlay.join("listener", 105);
        Emulator.action(Emulator.FIRE);
        RoomPlay.waitState(game, 3);
        assertEquals("the start track", 0, track());
        // A hard drop switches to track 2.
        Emulator.action(Emulator.FIRE);
        assertEquals("the drop track", 2, track());
        // Settings from the room menu: sound off.
        RoomPlay.leftSoftKey();
        Emulator.waitFor("the menu shown", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emulator.get(Emulator.get(game, "listPopup"), "itemTotal")) == 5;
            }
        });
        // Three steps down reach the settings entry of the five-item menu; RIGHT then turns sound
        // off and FIRE confirms.
        for (int i = 0; i < 3; i++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        assertEquals(game, Emulator.screen());
        // The choice is saved under "musicset" as "1".
        assertEquals("1", ixrebex.util.GameUtil.loadString("musicset"));
        // Topping out ends the round: the result plays no "over" track.
        while (RoomPlay.state(game) == 3) {
            Emulator.action(Emulator.FIRE);
            Thread.sleep(100);
        }
        RoomPlay.waitLong("the result text", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((String) Emulator.get(game, "message")).startsWith("[比赛结束]");
            }
        });
        // Still track 2: with sound off, the end of the round leaves currentTrack unchanged.
        assertEquals(2, track());
    }

    private static int track() throws Exception {
        return (Integer) Emulator.get(MusicPlayer.class, "currentTrack");
    }
}
