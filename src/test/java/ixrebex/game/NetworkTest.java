package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.BaseScreen;
import ixrebex.util.GameUtil;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 6: HTTP straight to the server (mode 2) logs in; a refresh due while the MIDlet is paused
 * does not hold up the requests after it resumes; the same account logging in elsewhere ends the
 * session with [0,4], and the dialog's key ends the MIDlet.
 */
public class NetworkTest {

    /** Waits for the mode-0 dialog that ends a session and returns its text. */
    static String endDialog(final BaseScreen screen) throws Exception {
        Emulator.waitFor("the dialog that ends the session", new Callable<Boolean>() {
            public Boolean call() {
                return screen.indexOf(screen.confirmDialog) != -1 && screen.confirmDialog.getMode() == 0;
            }
        });
        return (String) Emulator.get(screen.confirmDialog, "text");
    }

    /** In the lobby (it opens on the home tab), the player asks for the own profile: [0,39]. */
    static void askOwnProfile(BaseScreen lobby) throws Exception {
        Emulator.drawn(lobby);
        Emulator.action(Emulator.FIRE);
    }

    @Test
    public void httpModeLogsInAndLoggingInElsewhereEndsTheSession() throws Exception {
        Emulator.start();
        Emulator.server.register("Kai", "pw");
        Emulator.startMenu(2);
        Emulator.action(Emulator.RIGHT); // 连接1 -> 连接2
        Emulator.action(Emulator.FIRE);
        Emulator.login("Kai", "pw");
        // The server records which transport carried the login, so mode 2 must show up as http.
        assertEquals("http", Emulator.server.transportOf(0, 20));

        MIDletAccess midlet = MIDletBridge.getMIDletAccess(); // a call comes in
        midlet.pauseApp();
        // A start of 1 makes the refresh due at once; the wait ends when the lobby resets the
        // field, meaning the refresh was sent.
        Emulator.set(GameUtil.class, "timerStart", Long.valueOf(1)); // the lobby's refresh is due
        Emulator.waitFor("the refresh while paused", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Long) Emulator.get(GameUtil.class, "timerStart")).longValue() != 1;
            }
        });
        // Gives the refresh's sender time to see the paused state; if the resume came first, the
        // paused path would not be exercised.
        Thread.sleep(500); // its sender sees the pause
        midlet.startApp();

        // The login frame is built by hand: 00 14, the name, FF, the password, then FF FF FF FE,
        // which is the last part's FF followed by the FF FF FE end.
        ByteArrayOutputStream login = new ByteArrayOutputStream(); // another phone, same account
        login.write(new byte[] {0, 20});
        login.write("Kai".getBytes("UTF-8"));
        login.write(0xFF);
        login.write("pw".getBytes("UTF-8"));
        login.write(new byte[] {-1, -1, -1, -2});
        Socket other = new Socket("127.0.0.1", Emulator.server.getSocketPort());
        other.getOutputStream().write(login.toByteArray());
        // Two logins counted means the second one has displaced the first session.
        Emulator.waitFor("the other login", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.server.countReceived(0, 20) == 2;
            }
        });
        BaseScreen lobby = Emulator.screen();
        // The [0,4] comes back only as the answer to the next request, so one is sent.
        askOwnProfile(lobby);
        assertEquals("\u63d0\u793a\n\u8be5\u5e10\u53f7\u5728\u5176\u4ed6\u5730\u65b9\u767b\u5f55", endDialog(lobby));
        // The network is already stopped while the dialog shows; only its key ends the MIDlet and
        // clears MIDMain.instance.
        assertTrue(MIDMain.network.stopped);
        Emulator.key(-7);
        assertTrue(MIDMain.instance == null);
        other.close();
    }
}
