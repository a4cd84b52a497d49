package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 9: the rankings page (InfoScreen 2) sends [0,40] with the kind, and for the score ranking
 * the game, shows the stand-in's list, and back returns one level at a time.
 */
public class RankingTest {
    @Test
    public void rankingsAskTheServerAndBackReturnsALevel() throws Exception {
        Emulator.start();
        Emulator.server.register("rankA", "pw");
        Emulator.login("rankA", "pw");
        MainMenuScreen lobby = (MainMenuScreen) Emulator.screen();
        // LobbyTest.turn moves one tab to the left; DOWN then picks that tab's second entry.
        LobbyTest.turn(Emulator.LEFT); // the interaction centre: its second entry
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        final InfoScreen page = (InfoScreen) Emulator.screen();
        Emulator.paint(); // a device draws the page before the next key
        OptionList menu = (OptionList) Emulator.get(page, "menuList");
        MultiStateControl title = (MultiStateControl) Emulator.get(page, "titleBar");
        String[] top = {"积分榜", "富豪榜", "在线时长榜", "公会排行榜"};
        assertArrayEquals(top, menu.getItems());

        // FIRE on the first entry replaces the menu with that ranking's per-game entries and
        // changes the title.
        Emulator.action(Emulator.FIRE);
        Emulator.paint();
        assertEquals("积分榜", title.getItem(0));
        assertEquals("连连看积分榜", menu.getItems()[4]);
        // Four DOWN presses reach entry 4, the score list for the link game.
        for (int i = 0; i < 4; i++) {
            Emulator.action(Emulator.DOWN);
        }
        Emulator.action(Emulator.FIRE);
        OptionList list = showsList(page, "暂无排名");
        assertArrayEquals(new byte[][] {{0}, {106}}, Emulator.server.lastReceived(0, 40));
        assertEquals("连连看积分榜", title.getItem(0));

        // The first back hides the list and shows the submenu again; the second back restores the
        // top-level title and entries.
        Emulator.key(-7);
        assertFalse(list.isEnabled());
        assertTrue(menu.isEnabled());
        assertEquals("积分榜", title.getItem(0));
        Emulator.key(-7);
        assertEquals("排行榜", title.getItem(0));
        assertArrayEquals(top, menu.getItems());
        Emulator.paint();

        // The second top-level entry sends only its kind, 1, with no game part.
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        showsList(page, "1. rankA 1000J币");
        assertArrayEquals(new byte[][] {{1}}, Emulator.server.lastReceived(0, 40));
        Emulator.key(-7);
        assertEquals("排行榜", title.getItem(0));
        // Back from the top level returns to the same lobby instance, not a new one.
        Emulator.key(-7);
        assertTrue(Emulator.screen() == lobby);
    }

    private static OptionList showsList(final InfoScreen page, final String first) throws Exception {
        Emulator.waitFor("the ranking " + first, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                OptionList l = (OptionList) Emulator.get(page, "contentList");
                return l.isEnabled() && first.equals(l.getItems()[0]);
            }
        });
        // Returns the list that satisfied the wait.
        return (OptionList) Emulator.get(page, "contentList");
    }
}
