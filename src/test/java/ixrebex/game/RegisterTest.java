/*
 * Fills the register form opened from the start menu and sends it. The test then waits until the
 * client logs itself in and reaches the lobby. It checks the [0,14] register frame, the [0,20]
 * login frame that followed with the same name and password, and the player data.
 */
package ixrebex.game;

import static org.junit.Assert.assertEquals;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 2: register from the start menu, then the client logs in with the new account by itself. */
public class RegisterTest {
    @Test
    public void registeredAccountLogsInAndReachesTheLobby() throws Exception {
        Emulator.start();
        LoginScreen start = (LoginScreen) Emulator.screen();
        // Start menu entry 1 opens the register form.
        Emulator.startMenu(1);
        start.nicknameField.setString("Momo");
        start.registerPasswordField.setString("abc123");
        start.genderGroup.setSelectedIndex(1, true);
        Emulator.command(Emulator.form(), "\u6ce8\u518c");
        Emulator.waitFor("the lobby", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof MainMenuScreen;
            }
        });
        byte[][] sent = Emulator.server.lastReceived(0, 14);
        assertEquals("Momo", new String(sent[0], "UTF-8"));
        assertEquals("abc123", new String(sent[1], "UTF-8"));
        // The gender goes out as text, not as an index.
        assertEquals("\u7537", new String(sent[2], "UTF-8"));
        assertEquals("Momo", new String(Emulator.server.lastReceived(0, 20)[0], "UTF-8"));
        assertEquals("abc123", new String(Emulator.server.lastReceived(0, 20)[1], "UTF-8"));
        assertEquals("Momo", MIDMain.playerData.nickname);
        // Choice index 1 becomes gender 2 in the player data.
        assertEquals(2, MIDMain.playerData.gender);
    }
}
