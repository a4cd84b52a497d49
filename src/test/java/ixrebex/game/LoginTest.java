/*
 * Three tests share one emulator session and must run in name order. Test a starts the emulator
 * and leaves the form by its back command. Test b reuses that start screen, logs in once with a
 * wrong password and then with the right one, and ends in the lobby. Test c exits from that lobby,
 * restarts, and reads the remembered name and password from the new login form. The helpers work
 * for any test here: popup reads the screen's message popup, and alert reads and dismisses an
 * Alert.
 */
package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 3: log in from the start menu; the form's own checks; a wrong password; remember password. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    /** The text of the message popup the screen shows (BaseScreen.showMessage), or null. */
    static String popup(ixrebex.control.BaseScreen screen) throws Exception {
        ixrebex.control.Widget popup = (ixrebex.control.Widget) Emulator.get(screen, "messagePopup");
        // The popup object stays in the field after it closes, so it counts as shown only while
        // the screen still holds it; if indexOf gives -1, the result is null.
        return screen.indexOf(popup) == -1 ? null : (String) Emulator.get(popup, "text");
    }

    /** Waits for an Alert on the display, returns its text, dismisses it and waits for the form. */
    static String alert(final javax.microedition.lcdui.Displayable form) throws Exception {
        Emulator.waitFor("an alert", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.displayed() instanceof Alert;
            }
        });
        String text = ((Alert) Emulator.displayed()).getString();
        // The Alert is dismissed through its command label, because Emulator.command looks up
        // commands by label.
        Emulator.command(Emulator.displayed(), Alert.DISMISS_COMMAND.getLabel());
        // Waiting for the form to come back means the caller's next command reaches the form and
        // not the alert.
        Emulator.waitFor("the alert to go back to the form", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.displayed() == form;
            }
        });
        return text;
    }

    @Test
    public void a_formRefusesAnEmptyNameAndABadCharacter() throws Exception {
        Emulator.start();
        LoginScreen start = (LoginScreen) Emulator.screen();
        Emulator.startMenu(0);
        start.nameField.setString("");
        Emulator.command(Emulator.form(), "\u767b\u5f55");
        assertEquals("\u767b\u5f55\u540d\u4e0d\u80fd\u4e3a\u7a7a", alert(start.loginForm));
        start.nameField.setString("a'b");
        Emulator.command(start.loginForm, "\u767b\u5f55");
        assertEquals("\u5bf9\u4e0d\u8d77,\u4f60\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", alert(start.loginForm));
        // Both refusals happen in the form itself: the server has still counted no [0,10] packet.
        assertEquals(0, Emulator.server.countReceived(0, 10));
        // Back to the start screen, where test b expects to open entry 0 again.
        Emulator.command(start.loginForm, "\u8fd4\u56de");
    }

    @Test
    public void b_wrongPasswordIsRefusedWithTheServersMessageThenTheRightOneReachesTheLobby() throws Exception {
        String id = Emulator.server.register("Lina", "pw1");
        final LoginScreen start = (LoginScreen) Emulator.screen();
        Emulator.startMenu(0);
        start.nameField.setString("Lina");
        start.passwordField.setString("pw2");
        Emulator.command(Emulator.form(), "\u767b\u5f55");
        Emulator.waitFor("the server's refusal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return popup(Emulator.screen()) != null;
            }
        });
        assertEquals("\u63d0\u793a\n\u5bc6\u7801\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165", popup(Emulator.screen()));
        assertTrue(MIDMain.playerData == null);
        // The first -7 closes the refusal popup; the second leaves the screen for the form.
        Emulator.key(-7); // closes the message
        Emulator.key(-7); // back, to the login form
        Emulator.waitFor("the login form again", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.displayed() == start.loginForm;
            }
        });
        start.passwordField.setString("pw1");
        Emulator.command(start.loginForm, "\u767b\u5f55");
        Emulator.waitFor("the lobby", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof MainMenuScreen;
            }
        });
        // Two [0,10] packets: one for the wrong password, one for the right one. Test a sent none.
        assertEquals(2, Emulator.server.countReceived(0, 10));
        // The second field of the last [0,20] packet holds the password that was accepted.
        assertEquals("pw1", new String(Emulator.server.lastReceived(0, 20)[1], "UTF-8"));
        assertEquals("Lina", MIDMain.playerData.nickname);
        assertEquals(id, MIDMain.playerData.userId);
        assertNotNull(MIDMain.iconImage);
        assertNotNull(MainMenuScreen.menuData);
    }

    @Test
    public void c_rememberedPasswordFillsTheFormAtTheNextStart() throws Exception {
        // The lobby's -7 asks before exiting, and -6 confirms.
        Emulator.key(-7); // the lobby's exit, confirmed
        Emulator.key(-6);
        assertTrue(MIDMain.instance == null);
        // From here the test uses the display that restart returns.
        final org.microemu.DisplayAccess display = Emulator.restart();
        Emulator.waitFor("the new start's menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object canvas = display.getCurrent();
                // The key is sent only once the start screen's menu is enabled.
                return Emulator.get(Emulator.get(Emulator.get(canvas, "current"), "menu"), "enabled") == Boolean.TRUE;
            }
        });
        // keyPressed takes a key code, so the FIRE game action is first turned into the canvas's
        // code for it.
        display.keyPressed(((javax.microedition.lcdui.Canvas) display.getCurrent()).getKeyCode(Emulator.FIRE));
        Emulator.waitFor("the login form", new Callable<Boolean>() {
            public Boolean call() {
                return display.getCurrent() instanceof Form;
            }
        });
        Form form = (Form) display.getCurrent();
        // Form fields 0 and 1 hold the name and the password saved by test b's successful login.
        assertEquals("Lina", ((TextField) form.get(0)).getString());
        assertEquals("pw1", ((TextField) form.get(1)).getString());
    }
}
