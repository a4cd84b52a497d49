/*
 * Drives CardGameScreen's private static rule methods by reflection: cards() turns protocol card
 * bytes into a CardSet through parseCards, beats() asks canPlayOver whether a play tops the last
 * one, and type() checks the parsed pattern. The mode in TableScreen.currentMode and the room name
 * are static fields read by those rules, so each test sets them before parsing or comparing.
 */
package ixrebex.pock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ixrebex.game.CardGameScreen;
import ixrebex.game.TableScreen;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The play rules the card games rest on, through CardGameScreen's own rule methods: the CardSet
 * each selection makes (parseCards) and whether it beats the last play (canPlayOver).
 * Cards are written as in the protocol: suit 1 diamonds, 2 clubs, 3 hearts, 4 spades; face 1 = A,
 * 11..13 = J Q K; jokers 0x50 and 0x51; a selection is sorted 3 ... K, A, 2, jokers.
 */
public class CardRulesTest {
    private static final int D = 1, C = 2, H = 3, S = 4;

    /**
     * Packs a card with the suit in the high nibble and face − 1 in the low one, since subtraction
     * and shift bind tighter than the or: c(S, 1) is 4 << 4 | 0 = 0x40 and c(D, 13) is 1 << 4 | 12
     * = 0x1C.
     */
    private static int c(int suit, int face) {
        return suit << 4 | face - 1;
    }

    /**
     * Matches by name alone and takes the first declared method found, so an overload would be
     * picked in reflection order. The null receiver requires a static method, and setAccessible
     * lets private rules be reached.
     */
    private static Object rule(String name, Object... args) throws Exception {
        for (Method m : CardGameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Narrows each value to a byte as the protocol carries it; every card used here, jokers
     * included, is below 0x80, so none turns negative.
     */
    private static CardSet cards(int... v) throws Exception {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return (CardSet) rule("parseCards", b);
    }

    private static boolean beats(CardSet last, CardSet play) throws Exception {
        // The mode is read at call time, so currentMode must be set first; last may be null for a
        // lead.
        return (Boolean) rule("canPlayOver", last, play, Byte.valueOf(TableScreen.currentMode));
    }

    /**
     * attachType is 0 for a bare pattern, 1 with singles attached and 2 with pairs attached, as
     * the cases below show.
     */
    private static void type(String type, int rank, int attach, CardSet set) {
        assertEquals(type, set.type);
        assertEquals(rank, set.rank);
        assertEquals(attach, set.attachType);
    }

    @Test
    public void douDizhuHandTypes() throws Exception {
        TableScreen.currentMode = 101;
        // Expected ranks run face − 1 for 3 to K, then 13 for an ace and 14 for a 2: this ace is
        // 13, the sixes below 5, the tens 9.
        type("1", 13, 0, cards(c(S, 1)));
        type("2", 14, 0, cards(c(D, 2), c(S, 2)));
        assertEquals("2W", cards(0x50, 0x51).type);
        type("3", 5, 0, cards(c(D, 6), c(C, 6), c(S, 6)));
        type("4", 9, 0, cards(c(D, 10), c(C, 10), c(H, 10), c(S, 10)));
        type("3+n", 2, 1, cards(c(D, 3), c(C, 3), c(S, 3), c(D, 9)));
        type("3+n", 12, 2, cards(c(D, 9), c(S, 9), c(D, 13), c(C, 13), c(S, 13)));
        CardSet straight = cards(c(D, 9), c(S, 10), c(D, 11), c(H, 12), c(C, 13), c(C, 1));
        assertEquals("1*N", straight.type);
        assertEquals(6, straight.cardCount);
        assertEquals("2*N", cards(c(D, 3), c(S, 3), c(D, 4), c(C, 4), c(H, 5), c(S, 5)).type);
        type("(3+n)*N", 2, 0, cards(c(D, 3), c(C, 3), c(S, 3), c(D, 4), c(C, 4), c(S, 4)));
        // Two threes, 8s and 9s, carry two singles, 5 and Q, and the rank is the lower three's: 8
        // − 1 = 7.
        type("(3+n)*N", 7, 1, cards(c(D, 5), c(D, 8), c(C, 8), c(S, 8), c(D, 9), c(C, 9), c(S, 9), c(S, 12)));
        type("(3+n)*N", 2, 2, cards(c(D, 3), c(C, 3), c(S, 3), c(D, 4), c(C, 4), c(S, 4), c(D, 6), c(S, 6),
                c(H, 12), c(S, 12)));
        type("4+n", 6, 1, cards(c(D, 5), c(D, 7), c(C, 7), c(H, 7), c(S, 7), c(H, 11)));
        type("4+n", 6, 2, cards(c(D, 5), c(S, 5), c(D, 7), c(C, 7), c(H, 7), c(S, 7), c(H, 11), c(S, 11)));
        // no pattern: two singles, a straight through the 2, pairs that do not follow, three with two singles
        assertNull(cards(c(D, 3), c(S, 9)).type);
        // A straight stops at the ace, so J Q K A 2 gets no type.
        assertNull(cards(c(D, 11), c(S, 12), c(D, 13), c(H, 1), c(C, 2)).type);
        assertNull(cards(c(D, 3), c(S, 3), c(D, 5), c(C, 5), c(H, 6), c(S, 6)).type);
        assertNull(cards(c(D, 3), c(C, 3), c(S, 3), c(D, 4), c(H, 9)).type);
    }

    @Test
    public void douDizhuBeats() throws Exception {
        TableScreen.currentMode = 101;
        TableScreen.roomName = "新手房";
        CardSet eight = cards(c(D, 8));
        assertTrue("anything valid leads", beats(null, eight));
        assertTrue(beats(eight, cards(c(C, 9))));
        assertFalse("the same rank does not beat", beats(eight, cards(c(S, 8))));
        assertFalse("a lower single is refused", beats(cards(c(S, 1)), cards(c(H, 13))));
        assertTrue("a 2 beats an ace", beats(cards(c(S, 1)), cards(c(D, 2))));
        assertFalse("another type does not beat", beats(eight, cards(c(D, 9), c(S, 9))));
        assertFalse("no pattern never beats", beats(null, cards(c(D, 3), c(S, 9))));
        CardSet straight5 = cards(c(D, 3), c(S, 4), c(D, 5), c(H, 6), c(C, 7));
        assertFalse("a longer straight does not beat a shorter one",
                beats(straight5, cards(c(D, 4), c(S, 5), c(D, 6), c(H, 7), c(C, 8), c(C, 9))));
        assertTrue(beats(straight5, cards(c(D, 4), c(S, 5), c(D, 6), c(H, 7), c(C, 8))));
        CardSet bomb = cards(c(D, 4), c(C, 4), c(H, 4), c(S, 4));
        assertTrue("a bomb beats a pair of 2s", beats(cards(c(D, 2), c(S, 2)), bomb));
        assertTrue(beats(bomb, cards(c(D, 5), c(C, 5), c(H, 5), c(S, 5))));
        assertFalse(beats(cards(c(D, 5), c(C, 5), c(H, 5), c(S, 5)), bomb));
        assertTrue("the rocket beats a bomb", beats(bomb, cards(0x50, 0x51)));
        assertFalse(beats(cards(0x50, 0x51), bomb));
        CardSet withPair = cards(c(D, 9), c(S, 9), c(D, 13), c(C, 13), c(S, 13));
        CardSet lowWithPair = cards(c(D, 3), c(S, 3), c(D, 12), c(C, 12), c(S, 12));
        assertTrue(beats(lowWithPair, withPair));
        // canPlayOver reads roomName, so the three-with-a-pair that beat in the previous room is
        // refused here, while three with a single still beats.
        TableScreen.roomName = "成都房";
        assertFalse("the Chengdu rooms refuse three with a pair", beats(lowWithPair, withPair));
        assertTrue(beats(cards(c(D, 3), c(C, 12), c(H, 12), c(S, 12)), cards(c(D, 4), c(C, 13), c(H, 13), c(S, 13))));
    }

    @Test
    public void bigTwoHandTypesAndBeats() throws Exception {
        // Mode 103 switches both rules to the five-card hands checked below.
        TableScreen.currentMode = 103;
        CardSet threeD = cards(c(D, 3));
        CardSet threeS = cards(c(S, 3));
        type("1", 2, 0, threeD);
        // suit keeps the protocol suit, so spades (4) beat diamonds (1) at the same rank.
        assertEquals(4, threeS.suit);
        assertTrue("the higher suit beats the same rank", beats(threeD, threeS));
        assertFalse(beats(threeS, threeD));
        assertFalse("a lower single is refused", beats(cards(c(D, 2)), cards(c(S, 1))));
        assertEquals("2", cards(c(D, 9), c(H, 9)).type);
        assertFalse("a pair does not beat a single", beats(threeD, cards(c(D, 9), c(H, 9))));
        assertEquals("3", cards(c(D, 9), c(C, 9), c(H, 9)).type);
        assertEquals("4", cards(c(D, 9), c(C, 9), c(H, 9), c(S, 9)).type);
        CardSet straight = cards(c(D, 4), c(S, 5), c(D, 6), c(H, 7), c(C, 8));
        CardSet flush = cards(c(H, 3), c(H, 5), c(H, 9), c(H, 11), c(H, 12));
        CardSet fullHouse = cards(c(D, 3), c(C, 3), c(D, 7), c(C, 7), c(S, 7));
        CardSet fourAndOne = cards(c(D, 6), c(D, 10), c(C, 10), c(H, 10), c(S, 10));
        CardSet straightFlush = cards(c(C, 4), c(C, 5), c(C, 6), c(C, 7), c(C, 8));
        assertEquals("51", straight.type);
        assertEquals("51", cards(c(D, 3), c(S, 4), c(D, 5), c(H, 1), c(C, 2)).type);
        assertEquals("51", cards(c(D, 3), c(S, 4), c(D, 5), c(H, 6), c(C, 2)).type);
        assertEquals("52", flush.type);
        assertEquals("53", fullHouse.type);
        assertEquals(6, fullHouse.rank);
        assertEquals("54", fourAndOne.type);
        assertEquals("55", straightFlush.type);
        // Four diamonds and a club ace make 10 J Q K A, a straight but not a flush.
        assertEquals("the next suit's ace is no flush", "51", cards(c(D, 10), c(D, 11), c(D, 12), c(D, 13), c(C, 1)).type);
        // Five-card hands beat in the order of their codes, 51 up to 55, even at a lower rank: the
        // straight flush to 8 beats four 10s.
        assertTrue(beats(straight, flush));
        assertTrue(beats(flush, fullHouse));
        assertTrue(beats(fullHouse, fourAndOne));
        assertTrue(beats(fourAndOne, straightFlush));
        assertFalse("a straight does not beat a full house", beats(fullHouse, straight));
        assertTrue(beats(straight, cards(c(D, 5), c(S, 6), c(D, 7), c(H, 8), c(C, 9))));
        assertNull(cards(c(D, 3), c(S, 4), c(D, 5), c(H, 6), c(C, 9)).type);
        assertNull("no hand has six cards", cards(c(D, 3), c(S, 4), c(D, 5), c(H, 6), c(C, 7), c(C, 8)).type);
    }
}
