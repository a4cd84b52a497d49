/*
 * Registers and logs in an account with the default connection mode, checks that the login request
 * went through the HTTP gateway, then expires the session on the server and checks that the
 * client's next request ends with a dialog and a stopped network.
 */
package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.BaseScreen;

import org.junit.Test;

/** Job 6: through the WAP gateway (mode 1, the default) the client logs in; [0,3] ends the session. */
public class SessionExpiryTest {
    @Test
    public void gatewayModeLogsInAndAnExpiredSessionEndsIt() throws Exception {
        Emulator.start();
        Emulator.server.register("Ivy", "pw");
        Emulator.login("Ivy", "pw");
        assertEquals("gateway 127.0.0.1:" + Emulator.server.getHttpPort(), Emulator.server.transportOf(0, 20));
        assertTrue(Emulator.server.expireSession("Ivy"));
        BaseScreen lobby = Emulator.screen();
        // After the expiry the client learns of it only when it next sends something, so asking
        // for its own profile is what brings up the dialog.
        NetworkTest.askOwnProfile(lobby);
        assertEquals("\u63d0\u793a\n\u4f1a\u8bdd\u8d85\u65f6,\u8bf7\u91cd\u65b0\u767b\u5f55", NetworkTest.endDialog(lobby));
        assertTrue(MIDMain.network.stopped);
    }
}
