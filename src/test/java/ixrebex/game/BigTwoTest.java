package ixrebex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixrebex.Emulator;
import ixrebex.pock.ItemPicker;

import org.junit.Test;

/**
 * Job 13, Big Two (mode 103): four seats, the deal, the opening play that must hold the diamond
 * three, cards picked by taps, passes, the last-card rule, and the round's result, against the
 * stand-in's bots. The stand-in deals by a fixed seed: the player's hand holds the diamond three,
 * and once the next player is down to one card the player may not pass a single it can beat.
 */
public class BigTwoTest {
    @Test
    public void aRoundOpensWithTheDiamondThreeAndRunsToItsResult() throws Exception {
        System.setProperty("gameserver.seed", "36");
        final CardGameScreen g = CardPlay.sit("bt1", 2);
        CardPlay.awaitTurn(g);
        ItemPicker hand = CardPlay.hand(g);
        assertEquals(13, hand.getCount());
        assertEquals("the diamond three", 0x12, hand.getValue(0));
        assertEquals("must open: no pass", 1, CardPlay.right(g));

        // Counted before playing, so the wait below sees exactly the one play sent.
        int plays = Emulator.server.countReceived(103, 25);
        // Index 1 alone leaves out the diamond three at index 0, so the play is refused with a
        // dialog.
        CardPlay.tapCard(g, 1);
        Emulator.action(Emulator.FIRE);
        assertEquals("[提示, 牌型不正确,需含方块3]", CardPlay.dialog(g));
        // Closes the dialog.
        Emulator.action(Emulator.FIRE);
        // The second tap on index 1 unselects it, leaving the diamond three alone as the play
        // sent.
        CardPlay.tapCard(g, 1);
        CardPlay.tapCard(g, 0);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the opening play", () -> Emulator.server.countReceived(103, 25) == plays + 1);
        assertArrayEquals(new byte[] {0x12}, Emulator.server.lastReceived(103, 25)[0]);

        assertEquals("a pass refused while the next player holds one card, and the highest card played",
                "[提示, 必须选择牌,且为最大牌]", CardPlay.toResult(g));
        String result = CardPlay.dialog(g);
        assertTrue(result, result.matches("\\[本局结束!, bt1 [-+]\\d+分, .*"));
        assertEquals("返回 + 开始", 5, CardPlay.left(g));
        // A hand part whose cards follow a later zero byte: the hand is those cards.
        Emulator.invoke(g, "setMyCards", (Object) new byte[] {0, 0x21, 0, 0x12, 0x23});
        assertEquals(2, hand.getCount());
        assertEquals(0x23, hand.getValue(1));
    }
}
