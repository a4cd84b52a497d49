package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.BaseScreen;
import ixrebex.control.GridSelector;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.util.GameUtil;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: "my profile" sends [0,39] and shows InfoScreen 901; an edited line goes out as [0,15],
 * the stand-in keeps it and the next [0,39] shows it. Then the editors the lines open, and an
 * answer that comes after the player has left the profile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    @Test
    public void a_editedLineComesBackInTheNextProfile() throws Exception {
        // On the first call this registers and logs in profA; the later tests reuse that session.
        InfoScreen profile = ownProfile();
        // The first part of [0,39] is the user id.
        assertEquals(MIDMain.playerData.userId, new String(Emulator.server.lastReceived(0, 39)[0], "UTF-8"));
        assertEquals("profA", ((MultiStateControl) Emulator.get(profile, "titleBar")).getItem(1));
        OptionList lines = (OptionList) Emulator.get(profile, "contentList");
        // Item 7 is the region line, which starts unset.
        assertEquals("地区:未填", lines.getItems()[7]);
        for (int i = 0; i < 7; i++) {
            Emulator.action(Emulator.DOWN);
        }
        // Index 11 of the message bar is the edit key; test b expects -1 on lines that cannot be
        // edited.
        assertEquals("edit", 11, Emulator.invoke(profile.messageBar, "getIndex", true));
        Emulator.action(Emulator.FIRE);
        Form region = Emulator.form();
        assertEquals("地区", region.getTitle());
        assertEquals("未填", ((TextField) region.get(0)).getString());
        ((TextField) region.get(0)).setString("上海");
        Emulator.command(region, "确定");
        waitForMessage(profile, "修改成功");
        assertEquals("地区:上海", lines.getItems()[7]);
        byte[][] sent = Emulator.server.lastReceived(0, 15);
        // The first part of [0,15] is the field code, 4 for the region; the second part is the new
        // value.
        assertEquals(4, sent[0][0]);
        assertEquals("上海", new String(sent[1], "UTF-8"));

        // Two presses leave the profile, so the next ownProfile() builds a new InfoScreen.
        Emulator.key(-7); // the message
        Emulator.key(-7); // back to the lobby
        InfoScreen again = ownProfile();
        assertTrue(again != profile);
        assertEquals("地区:上海", ((OptionList) Emulator.get(again, "contentList")).getItems()[7]);
    }

    /** Lines 0,1,2,7,8,9 open their editors (the avatar grid, then forms); the others nothing. */
    @Test
    public void b_eachEditableLineOpensItsEditor() throws Exception {
        final InfoScreen profile = ownProfile();
        OptionList lines = (OptionList) Emulator.get(profile, "contentList");
        GridSelector avatars = (GridSelector) Emulator.get(profile, "avatarPicker");
        lines.setScrollPosition(0, 0);
        Emulator.action(Emulator.FIRE);
        assertTrue(avatars.isEnabled());
        // Three RIGHT presses move the grid to avatar 3, and the left soft key confirms it.
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.RIGHT);
        Emulator.key(-6);
        waitForMessage(profile, "修改成功");
        assertEquals(3, Emulator.server.lastReceived(0, 15)[1][0]);
        assertEquals("头像:3", lines.getItems()[0]);
        assertEquals(3, MIDMain.playerData.avatar);
        // Closes the success message before the line loop.
        Emulator.key(-7);

        String[] titles = {null, "修改性别", "修改密码", null, null, null, null, "地区", "签名", null};
        for (int line = 1; line < 10; line++) {
            Emulator.action(Emulator.DOWN);
            Emulator.action(Emulator.FIRE);
            if (line == 9) {
                ChoiceGroup zodiac = (ChoiceGroup) Emulator.form().get(0);
                assertEquals("星座", zodiac.getLabel());
                assertEquals("偶不告诉你", zodiac.getString(zodiac.getSelectedIndex()));
            } else if (titles[line] != null) {
                assertEquals(titles[line], Emulator.form().getTitle());
            } else {
                // A line with nothing to edit keeps the canvas displayed and shows no edit key, so
                // there is no form to close.
                assertTrue("line " + line, Emulator.displayed() == MainCanvas.getInstance());
                assertEquals("no edit key", -1, Emulator.invoke(profile.messageBar, "getIndex", true));
                continue;
            }
            // The next DOWN must go to the profile canvas, so the test waits until the form is
            // gone.
            Emulator.command(Emulator.form(), "返回");
            Emulator.waitFor("the profile again", new Callable<Boolean>() {
                public Boolean call() {
                    return Emulator.displayed() == MainCanvas.getInstance();
                }
            });
        }
        // Confirming the avatar earlier turned the grid off again.
        assertFalse(avatars.isEnabled());
    }

    /** A new password is saved with the login name (not the id) in the remembered login. */
    @Test
    public void c_passwordChangeKeepsTheLoginName() throws Exception {
        InfoScreen profile = ownProfile();
        ((OptionList) Emulator.get(profile, "contentList")).setScrollPosition(0, 0);
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Form form = Emulator.form();
        assertEquals("修改密码", form.getTitle());
        ((TextField) form.get(0)).setString("pw");
        ((TextField) form.get(1)).setString("pw2");
        Emulator.command(form, "确定");
        waitForMessage(profile, "修改成功");
        // The third part of [0,15] holds the old password.
        assertEquals("pw", new String(Emulator.server.lastReceived(0, 15)[2], "UTF-8"));
        // The remembered login is saveStoreName, a NUL, the login name, a newline and the new
        // password.
        assertEquals(GameUtil.saveStoreName + "\0profA\npw2", GameUtil.loadString("u-p"));
        // Only the message is closed, so the profile stays up for test d.
        Emulator.key(-7); // the message
    }

    /** An edit answered after the player has gone back to the lobby shows its message there. */
    @Test
    public void d_editAnsweredAfterLeavingTheProfile() throws Exception {
        InfoScreen profile = ownProfile();
        ((OptionList) Emulator.get(profile, "contentList")).setScrollPosition(0, 0);
        Emulator.action(Emulator.FIRE); // the avatar grid
        Emulator.action(Emulator.RIGHT);
        Emulator.key(-6);
        // Leaving before the answer arrives means the popup appears on the lobby, which is why
        // waitForMessage watches Emulator.screen().
        Emulator.key(-7); // back before the answer
        assertTrue(Emulator.screen() instanceof MainMenuScreen);
        waitForMessage(Emulator.screen(), "修改成功");
    }

    /** Logs in once, then opens "my profile" from the lobby (it starts on my home, on that entry). */
    private static InfoScreen ownProfile() throws Exception {
        Emulator.start();
        // playerData is null only before the first login in this run.
        if (MIDMain.playerData == null) {
            Emulator.server.register("profA", "pw");
            Emulator.login("profA", "pw");
        }
        if (Emulator.screen() instanceof InfoScreen) {
            return (InfoScreen) Emulator.screen();
        }
        Emulator.paint(); // the lobby's list is built when it is drawn
        // The lobby opens with the profile entry selected.
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("my profile", new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.screen() instanceof InfoScreen;
            }
        });
        // Painting lays out the profile's lists before any key is sent to it.
        Emulator.paint();
        return (InfoScreen) Emulator.screen();
    }

    /**
     * endsWith allows text in front of the message inside the popup.
     */
    private static void waitForMessage(final BaseScreen screen, final String text) throws Exception {
        Emulator.waitFor(text, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                OptionList popup = (OptionList) Emulator.get(screen, "messagePopup");
                return screen.indexOf(popup) != -1 && ((String) Emulator.get(popup, "text")).endsWith(text);
            }
        });
    }
}
