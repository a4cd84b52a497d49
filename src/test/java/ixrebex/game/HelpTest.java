/*
 * Runs the start menu's help entry and its exit entry in name order, so the exit test finds the
 * emulator already started and the start screen showing again. The help test opens entry 3 and
 * checks the title bar and the first and last lines of the content list. It then goes back and
 * expects the very start screen it left. The exit test picks entry 4 and checks that the MIDlet
 * instance, the current MIDlet and the MIDlet's context are all gone.
 */
package ixrebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.BaseScreen;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: the start menu's help (InfoScreen 0) and back; job 6: exit from the start menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    @Test
    public void a_helpShowsItsTextAndGoesBack() throws Exception {
        Emulator.start();
        // Kept so the return can be checked by identity, which would fail if back built a new
        // start screen.
        BaseScreen start = Emulator.screen();
        Emulator.startMenu(3);
        InfoScreen help = (InfoScreen) Emulator.screen();
        assertEquals("\u6e38\u620f\u5e2e\u52a9", ((MultiStateControl) Emulator.get(help, "titleBar")).getItem(0));
        Emulator.paint(help);
        OptionList text = (OptionList) Emulator.get(help, "contentList");
        assertTrue(text.getItems()[0].startsWith("\u6349\u9c7c\u6e38\u4e50\u56ed"));
        assertTrue(text.getItems()[text.getItemCount() - 1].startsWith("000-"));
        // Key code -7 is the back key in these tests.
        Emulator.key(-7);
        assertSame(start, Emulator.screen());
    }

    @Test
    public void b_exitFromTheStartMenuEndsTheMIDlet() throws Exception {
        // Taken before the exit, because exiting sets MIDMain.instance to null.
        MIDMain midlet = MIDMain.instance;
        // A context exists now, so the null context after the exit shows the exit removed it.
        assertTrue(org.microemu.MIDletBridge.getMIDletContext(midlet) != null);
        Emulator.startMenu(4);
        assertTrue(MIDMain.instance == null);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
    }
}
