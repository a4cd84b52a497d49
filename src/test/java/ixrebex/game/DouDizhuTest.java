package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.pock.ItemPicker;

import org.junit.Test;

/**
 * Job 13, Dou Dizhu (mode 101): ready on sitting down, the deal, the bid list, emotes, a play the
 * rules refuse, a play, the turn clock, the round's result and the next round, against the
 * stand-in's bots.
 */
public class DouDizhuTest {
    @Test
    public void aRoundRunsFromTheBidToItsResultAndTheNextRound() throws Exception {
        // The table is entered with mode 101, so the ready and the bid below are counted under
        // [101,22] and [101,25].
        final CardGameScreen g = CardPlay.sit("ddz1", 1);
        Emulator.waitFor("ready on sitting down", () -> Emulator.server.countReceived(101, 22) == 1);
        CardPlay.awaitTurn(g);
        ItemPicker hand = CardPlay.hand(g);
        // The deal gives 17 cards to each seat.
        assertEquals(17, hand.getCount());
        OptionList bids = (OptionList) Emulator.get(g, "choiceBox");
        Emulator.paint();
        assertEquals("[1分, 2分, 3分, 不叫]", java.util.Arrays.toString(bids.getItems()));
        // Two RIGHTs from the first entry select the third, 3分, which is the bid the server must
        // receive.
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.RIGHT);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the bid", () -> Emulator.server.countReceived(101, 25) == 1);
        assertEquals("3分", new String(Emulator.server.lastReceived(101, 25)[0], "UTF-8"));

        // the landlord takes the three bottom cards and leads, on the clock
        CardPlay.awaitTurn(g);
        // 17 dealt plus the three bottom cards makes 20, so this seat won the bid and leads.
        assertEquals(20, hand.getCount());
        assertEquals("出牌 + 表情", 1, CardPlay.right(g));
        MultiStateControl clock = (MultiStateControl) Emulator.get(g, "clockList");
        // The clock counts down, so a reading from 21 to 25 means the turn has only just started.
        assertTrue(clock.isEnabled() && clock.getInt(0) <= 25 && clock.getInt(0) > 20);
        Emulator.key(CardPlay.RIGHT_SOFT);
        Emulator.paint();
        Emulator.action(Emulator.DOWN);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the emote", () -> Emulator.server.countReceived(0, 30) == 1);
        assertArrayEquals(new byte[] {0, 0}, Emulator.server.lastReceived(0, 30)[2]);

        // the lowest and the highest card make no pattern: refused, nothing sent
        int plays = Emulator.server.countReceived(101, 25);
        Emulator.action(Emulator.UP);
        Emulator.action(Emulator.LEFT);
        Emulator.action(Emulator.LEFT);
        Emulator.action(Emulator.UP);
        assertEquals(2, hand.getSelected().length);
        Emulator.action(Emulator.FIRE);
        assertEquals("[提示, 牌型不正确!]", CardPlay.dialog(g));
        Emulator.action(Emulator.FIRE);
        // DOWN lowers one of the two raised cards. The play sent must be the card at index 19, the
        // last of the 20, so that is the one left raised.
        Emulator.action(Emulator.DOWN);
        byte highest = hand.getValue(19);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the play", () -> Emulator.server.countReceived(101, 25) == plays + 1);
        assertArrayEquals(new byte[] {highest}, Emulator.server.lastReceived(101, 25)[0]);
        // 20 minus the one card played leaves 19.
        assertEquals(19, hand.getCount());

        CardPlay.toResult(g);
        String result = CardPlay.dialog(g);
        // Either side may win; the line must show ddz1's score change with its sign.
        assertTrue(result, result.matches("\\[(地主|农民)胜利!, .*ddz1 [-+]\\d+分.*"));
        assertEquals("返回 + 开始", 5, CardPlay.left(g));
        Emulator.key(CardPlay.RIGHT_SOFT);
        // a tap on the hand, emptied for the next deal, does nothing
        Emulator.tap(hand.getLeft() + hand.getWidth() / 2, hand.getTop() + hand.getHeight() / 2);
        // The second [101,22] is the ready for the next round.
        Emulator.waitFor("ready again", () -> Emulator.server.countReceived(101, 22) == 2);
        Emulator.waitFor("the next deal", () -> hand.getCount() == 17);
    }
}
