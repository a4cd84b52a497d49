package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.MultiStateControl;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows the splash logo and then the start menu, which takes keys. */
public class StartTest {
    @Test
    public void startMenuIsShownDrawnAndMovesOnAKey() throws Exception {
        Emulator.start();
        assertTrue(Emulator.screen() instanceof LoginScreen);
        final LoginScreen start = (LoginScreen) Emulator.screen();
        // A start screen's first paint is the splash: the logo centred on white.
        int[] splash = Emulator.paint(new LoginScreen());
        // The alpha bits are masked off before comparing with white.
        assertEquals(0xffffff, splash[0] & 0xffffff);
        // Index y * 240 + x: row 160, column 120 lies at the centre, where the logo is.
        assertTrue(0xffffff != (splash[160 * 240 + 120] & 0xffffff));
        Emulator.waitFor("menu enabled after the splash", new Callable<Boolean>() {
            public Boolean call() {
                return start.menu.isEnabled();
            }
        });
        int[] menu = Emulator.paint();
        // More than two colours means more than background and text.
        assertTrue("start menu drawn", Emulator.distinctColours(menu) > 2);
        MultiStateControl entries = start.menu;
        assertEquals(0, entries.getByte(0));
        Emulator.action(Emulator.DOWN);
        assertEquals(1, entries.getByte(0));
        Emulator.action(Emulator.UP);
        // Two UPs from entry 0 pass through the first wrap to end on entry 4.
        Emulator.action(Emulator.UP);
        assertEquals("the selection wraps to the last of the five entries", 4, entries.getByte(0));
    }
}
