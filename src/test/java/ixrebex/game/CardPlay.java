package ixrebex.game;

import ixrebex.Emulator;
import ixrebex.comm.Connection;
import ixrebex.control.BaseScreen;
import ixrebex.control.OptionList;
import ixrebex.pock.ItemPicker;

/**
 * Test helper for the card games: a player sits at a card table the program's own way and takes
 * the turns. The stand-in's bots move every 50 ms; the player uses the socket (network 连接3, the
 * settings' choice, kept in memory here so the other test classes keep their own).
 */
final class CardPlay {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private CardPlay() {
    }

    /** Logs in, opens the lobby's game tab (1 Dou Dizhu, 2 Big Two), its first room and the first free table. */
    static CardGameScreen sit(String name, int tab) throws Exception {
        list(name, tab);
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the card table", () -> Emulator.screen() instanceof CardGameScreen);
        return (CardGameScreen) Emulator.screen();
    }

    /** Logs in, steps right from the lobby's last tab to the game's tab and enters its first room. */
    static TableScreen list(String name, final int tab) throws Exception {
        System.setProperty("gameserver.botDelay", "50");
        Emulator.start();
        Connection.mode = 3;
        Emulator.server.register(name, "pw1234");
        Emulator.login(name, "pw1234");
        for (int i = 0; i < tab; i++) {
            RoomPlay.idle();
            Emulator.action(Emulator.RIGHT);
        }
        // Tab 1 shows mode 101, and any other tab 103.
        Emulator.waitFor("the game's tab", () -> TableScreen.currentMode == (tab == 1 ? 101 : 103));
        RoomPlay.idle();
        Emulator.action(Emulator.FIRE);
        Emulator.waitFor("the table list", () -> Emulator.screen() instanceof TableScreen);
        RoomPlay.idle();
        return (TableScreen) Emulator.screen();
    }

    static ItemPicker hand(CardGameScreen g) throws Exception {
        // The seat array is indexed by mySeat, a Byte unboxed to the index.
        return ((ItemPicker[]) Emulator.get(g, "seats"))[(Byte) Emulator.get(g, "mySeat")];
    }

    static int left(BaseScreen s) {
        return s.messageBar.getLeftSelection();
    }

    static int right(BaseScreen s) {
        return s.messageBar.getIndex(false);
    }

    /** The text of the open message popup or dialog ("" when none). */
    static String dialog(BaseScreen s) throws Exception {
        StringBuffer b = new StringBuffer();
        String[] names = {"messagePopup", "confirmDialog"};
        for (int i = 0; i < names.length; i++) {
            OptionList d = (OptionList) Emulator.get(s, names[i]);
            // A popup field can hold a control that is not shown; indexOf tells whether it is on
            // the screen now.
            if (d != null && s.indexOf(d) != -1) {
                // Painted first, since some controls fill their items as they paint.
                Emulator.paint();
                b.append(java.util.Arrays.toString(d.getItems()));
            }
        }
        return b.toString();
    }

    /** Waits until the player is to bid or play, or the round's result shows; true for the result. */
    static boolean awaitTurn(final CardGameScreen g) throws Exception {
        // Waits out message handling, then for a play (left 15), a bid box, or the result (right
        // 14).
        Emulator.waitFor("the player's turn or the result", () -> !(Boolean) Emulator.get(g, "handlingMessage")
                && (left(g) == 15 || Emulator.get(g, "choiceBox") != null || right(g) == 14));
        return right(g) == 14;
    }

    /** Taps the card at index i of the hand, as drawn last. */
    static void tapCard(CardGameScreen g, int i) throws Exception {
        // Painted first, so positions hold the current layout; the tap lands just inside the
        // card's top-left corner.
        Emulator.paint();
        int[] at = ((int[][]) Emulator.get(hand(g), "positions"))[i];
        Emulator.tap(at[0] + 2, at[1] + 10);
    }

    /**
     * Plays to the round's result: bids the first option, leads the highest card by a tap (the
     * diamond three when it must open), passes when it may, and plays the highest card when the
     * pass is refused. Returns the refusals' messages.
     */
    static String toResult(CardGameScreen g) throws Exception {
        String refused = "";
        while (!awaitTurn(g)) {
            if (Emulator.get(g, "choiceBox") != null) {
                Emulator.paint();
                Emulator.action(Emulator.FIRE);
            } else if (right(g) == 16) {
                Emulator.key(RIGHT_SOFT);
                if (dialog(g).length() > 0) {
                    refused += dialog(g);
                    Emulator.action(Emulator.FIRE);
                    tapCard(g, hand(g).getCount() - 1);
                    Emulator.action(Emulator.FIRE);
                }
            } else {
                // bigCardState 1 means the player must open, so index 0, the diamond three;
                // otherwise the last card.
                tapCard(g, (Integer) Emulator.get(g, "bigCardState") == 1 ? 0 : hand(g).getCount() - 1);
                Emulator.action(Emulator.FIRE);
            }
            // Waits until the turn has left the screen, so the next awaitTurn does not see the
            // same turn again.
            Emulator.waitFor("the turn sent", () -> left(g) != 15 && Emulator.get(g, "choiceBox") == null);
        }
        return refused;
    }
}
