package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.BaseScreen;
import ixrebex.util.GameUtil;

import org.junit.Test;

/**
 * Job 4: the network mode from the start menu, sound and item use from the lobby; each is saved,
 * used, and read back at the next start.
 */
public class SettingsTest {
    @Test
    public void settingsAreSavedUsedAndReadAtTheNextStart() throws Exception {
        Emulator.start();
        Emulator.server.register("Sol", "pw");
        // Start menu entry 2 is the network mode.
        Emulator.startMenu(2);
        // Two steps right from the default mode 1 give mode 3, which is saved under "cm".
        Emulator.action(Emulator.RIGHT); // 连接1 -> 连接2 -> 连接3
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        assertTrue(Emulator.screen() instanceof LoginScreen);
        assertEquals("3", GameUtil.loadString("cm"));
        Emulator.login("Sol", "pw");
        // Mode 3 sends the login over a socket instead of the gateway.
        assertEquals("socket", Emulator.server.transportOf(0, 20));

        BaseScreen lobby = Emulator.screen();
        // The lobby must be drawn before the DOWN keys can move through its entries.
        Emulator.drawn(lobby); // on the home tab: its fourth entry is settings
        for (int i = 0; i < 3; i++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
        assertTrue(Emulator.screen() instanceof SettingsScreen);
        Emulator.action(Emulator.RIGHT); // sound: 开 -> 关
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.LEFT); // item use: 自动 -> 手动
        Emulator.action(Emulator.FIRE);
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
        assertFalse(MusicPlayer.musicEnabled);
        assertFalse(GameRoom.autoUseItems);
        // With sound off, "musicset" is "1"; with items by hand, "prop" is "0".
        assertEquals("1", GameUtil.loadString("musicset"));
        assertEquals("0", GameUtil.loadString("prop"));

        Emulator.key(-7); // the lobby's exit, confirmed
        Emulator.key(-6);
        // The restart loads the classes again, so only the saved records can carry the settings
        // across.
        Emulator.restart();
        // Statics are read through the new MIDlet's loader, not the loader this class came from.
        ClassLoader next = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        assertEquals(Integer.valueOf(3), Emulator.get(next.loadClass("ixrebex.comm.Connection"), "mode"));
        assertEquals(Boolean.FALSE, Emulator.get(next.loadClass("ixrebex.game.MusicPlayer"), "musicEnabled"));
    }
}
