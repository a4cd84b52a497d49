/*
 * Base for the game's screens: it keeps ordinary widgets in a two-dimensional array indexed by
 * layer, then insertion order, and tracks four special widgets (message bar, list popup, message
 * popup, confirm dialog) only through their fields. The constructor always attaches a message bar
 * through initMessageBar. handleKey, handlePointer and handleCommand give the special widgets
 * first claim on input in a fixed order and return false when nothing took the event, so
 * subclasses can fall back to their own handling. Painting draws the layers first and the special
 * widgets after them, guided by the fullRepaint and dirty flags. The static show and close helpers
 * build, size and attach the popups and dialogs on a given screen.
 */
package ixrebex.control;

import ixrebex.comm.Packet;
import ixrebex.game.FriendChat;
import ixrebex.game.MIDMain;
import ixrebex.game.ProfileEditForm;
import ixrebex.util.GameUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for every in-game screen. Owns the layered widget tree plus the
 * four "special" widgets (messageBar, listPopup, messagePopup, confirmDialog).
 */

public class BaseScreen
{
    protected int left = 0;
    protected int top = 0;
    protected int width = 100;
    protected int height = 100;
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Outer index is the layer and inner index is insertion order; a layer slot stays null until
     * something is added to it.
     */
    private Widget[][] widgets = null;
    /**
     * Set whenever the widget tree changes; paintControls clears it together with fullRepaint after
     * a pass.
     */
    protected boolean dirty = false;

    /**
     * addControl copies these palette values into each widget as it is added, so changing them
     * later affects only widgets added afterwards.
     */
    public int backgroundColor = 0x149bf8;
    public int highlightColor = 0x3bc6ff;
    public int textColor = 0x0171b1;
    public int borderColor = 0x0171b1;
    public int accentColor = 0xa7e3fa;
    public int focusColor = 0xffffff;

    protected boolean transparent = false;
    protected boolean fullRepaint = true;
    protected boolean animating = true;

    protected int tickDelay = 200;
    protected int frameCount = 0;
    protected boolean animateInBackground = false;
    /** Widget that MainCanvas hands to onWidgetTimeout after about four seconds on screen. */
    protected Widget timedWidget = null;
    /** The screen's frame timer; GameUtil.returnToRoom stops it on the screen it leaves. */
    public final Ticker ticker = new Ticker();

    /** Stopping it ends the per-frame update() that MainCanvas runs while the screen animates. */
    public final class Ticker {
        public void stop() {
            animating = false;
        }
    }

    /**
     * Any nonzero value makes handleKey and handlePointer swallow input once the popup checks
     * have run.
     */
    public int inputBlock = 0;

    protected boolean friendChatEnabled = false; // screen accepts the global #/* shortcuts
    public MessageBar messageBar = null;
    protected OptionList listPopup = null;
    protected OptionList messagePopup = null;
    public OptionList confirmDialog = null;
    public MultiStateControl overlay = null;

    public BaseScreen() {
        width = MainCanvas.getInstance().getWidth();
        height = MainCanvas.getInstance().getHeight();
        if (confirmDialog != null) {
            confirmDialog = null;
        }
        if (messagePopup != null) {
            messagePopup = null;
        }
        if (listPopup != null) {
            listPopup = null;
        }
        initMessageBar(this);
    }

    public final int getScreenWidth() {
        return width;
    }

    public final int getScreenHeight() {
        return height;
    }

    /**
     * Same as adding to layer 0.
     */
    public final void addControl(Widget widget) {
        addControl(widget, 0);
    }

    /**
     * The layer index is stored in widget.layer, which indexOf and removeControl read back. The
     * value 1000 marks a special widget, which is drawn by paintControls after every layer instead
     * of being stored in the array.
     */
    public final void addControl(Widget widget, int layer) {
        // The layer must be zero or more; a null widget is silently ignored. Each add reallocates
        // the layer array one element larger, and adding a widget at layer 3 to an empty screen
        // creates layers 0 to 2 as null slots. Adding the same widget twice stores it twice.
        if (widget == null)
            return;
        widget.setOwner(this);
        widget.backgroundColor = backgroundColor;
        widget.highlightColor = highlightColor;
        widget.textColor = textColor;
        widget.borderColor = borderColor;
        widget.accentColor = accentColor;
        widget.focusColor = focusColor;
        widget.layer = layer;
        if (widget == listPopup || widget == messageBar || widget == messagePopup || widget == confirmDialog) {
            widget.layer = 1000;
            widget.invalidate();
            return;
        }
        if (widgets == null) {
            widgets = new Widget[layer + 1][];
        } else if (widgets.length < layer + 1) {
            Widget[][] tmp = new Widget[layer + 1][];
            for (int i = 0; i < widgets.length; i++) {
                tmp[i] = widgets[i];
            }
            widgets = tmp;
        }
        if (widgets[layer] == null) {
            widgets[layer] = new Widget[1];
            widgets[layer][0] = widget;
        } else {
            Widget[] tmp = new Widget[widgets[layer].length + 1];
            System.arraycopy(widgets[layer], 0, tmp, 0, widgets[layer].length);
            tmp[widgets[layer].length] = widget;
            widgets[layer] = tmp;
        }
        widget.invalidate();
    }

    /**
     * Returns the widget's position within its own layer, not a screen-wide index, or -1 when it
     * is absent. The search runs from the end, so a duplicate resolves to its last copy.
     */
    public final int indexOf(Widget widget) {
        if (widget == null)
            return -1;
        if (widget.layer < 0)
            return -1;
        if (widget.layer == 1000)
            return 1000;
        if (widgets == null || widgets[widget.layer] == null)
            return -1;
        for (int i = widgets[widget.layer].length - 1; i >= 0; i--) {
            if (widget == widgets[widget.layer][i]) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized void removeControl(Widget widget) {
        if (widget == null)
            return;
        if (widget.layer == -1)
            return;
        // Special widgets are removed only by clearing their field; layer stays 1000, so
        // indexOf still reports them until a new instance replaces the field.
        if (widget.layer == 1000) {
            if (widget == listPopup) {
                listPopup = null;
            }
            if (widget == messagePopup) {
                messagePopup = null;
            }
            if (widget == messageBar) {
                messageBar = null;
            }
            if (widget == confirmDialog) {
                confirmDialog = null;
            }
            fullRepaint = true;
            dirty = true;
            return;
        }
        if (widgets == null)
            return;
        int index;
        if ((index = indexOf(widget)) != -1) {
            // Rebuilds the layer without the entry: for [a, b, c] with b at index 1, a is copied
            // first, then c is shifted down into index 1.
            Widget[] tmp = new Widget[widgets[widget.layer].length - 1];
            System.arraycopy(widgets[widget.layer], 0, tmp, 0, index);
            System.arraycopy(widgets[widget.layer], index + 1, tmp, index, tmp.length - index);
            widgets[widget.layer] = tmp;
            fullRepaint = true;
            dirty = true;
        }
    }

    protected void onKey(int keyCode) {
    }

    /** Per-frame hook, run by the MainCanvas frame loop every tickDelay ms while animating. */
    protected void update() {
    }

    /** Called by an AnimatedButton when its item animation reaches its target. */
    protected void performAction(int action) {
    }

    /** Called once timedWidget has been shown for about four seconds. */
    protected void onWidgetTimeout(Widget widget) {
    }

    /**
     * Default no-op hooks; each returns nothing, so subclasses override only the events they need.
     */
    protected void onWidgetAction(Widget widget, int actionId) {
    }

    /**
     * Drops a whole layer at once; layers outside the current range are ignored.
     */
    public final synchronized void clearLayer(int layer) {
        if (widgets == null)
            return;
        if (layer < 0 || layer >= widgets.length)
            return;
        widgets[layer] = null;
        fullRepaint = true;
        dirty = true;
    }

    /**
     * Maps a raw key code to a Canvas game action through the shared MainCanvas.
     */
    public static int gameAction(int keyCode) {
        return MainCanvas.getInstance().getGameAction(keyCode);
    }

    /**
     * Checks, in order: a mode-0 confirm dialog (every key goes to the message bar), an open
     * message popup (any key closes it and clears inputBlock), inputBlock, the message bar, a
     * mode-6 dialog, the list popup, and the global chat shortcuts. Returning false means no
     * built-in widget consumed the key.
     */
    protected boolean handleKey(int keyCode) {
        if (indexOf(confirmDialog) != -1 && confirmDialog.getMode() == 0) {
            messageBar.handleKey(this, keyCode);
            return true;
        }
        if (indexOf(messagePopup) != -1) {
            inputBlock = 0;
            removeControl(messagePopup);
            requestRepaint();
            return true;
        }
        if (inputBlock != 0)
            return true;
        if (indexOf(messageBar) != -1 && messageBar.handleKey(this, keyCode)) {
            return true;
        }
        if (confirmDialog != null && indexOf(confirmDialog) != -1 && confirmDialog.getMode() == 6) {
            if (gameAction(keyCode) == Canvas.UP) {
                confirmDialog.moveSelection(true);
                return true;
            }
            if (gameAction(keyCode) == Canvas.DOWN) {
                confirmDialog.moveSelection(false);
                return true;
            }
            // A mode-6 dialog is modal and swallows every other key besides UP and DOWN.
            return true;
        }
        if (indexOf(listPopup) != -1 && listPopup.isEnabled()) {
            // FIRE reports the popup's current row through onSelect; every other key moves within
            // the list.
            if (gameAction(keyCode) == Canvas.FIRE) {
                onSelect(listPopup.getSelectedIndex());
                return true;
            }
            listPopup.handleKey(keyCode);
            return true;
        }
        if (friendChatEnabled) {
            if (keyCode == Canvas.KEY_STAR) {
                FriendChat.openPendingMessage(this);
                return true;
            }
            if (keyCode == Canvas.KEY_POUND && !(this instanceof FriendChat)) {
                MainCanvas.getInstance().showScreen(new FriendChat(0), 0);
                return true;
            }
        }
        return false;
    }

    protected boolean handleCommand(int command) {
        // While a mode-0 dialog is shown, any command exits the application.
        if (indexOf(confirmDialog) != -1 && confirmDialog.getMode() == 0) {
            MIDMain.exitApp(true);
            return true;
        }
        if (indexOf(confirmDialog) != -1 && confirmDialog.getMode() == 6) {
            // For a mode-6 dialog, command 9 opens the profile form for the dialog's label and
            // command 10 sends a request carrying that label unless the friend cache is missing or
            // full. The dialog is removed afterwards whatever the command was.
            messageBar.refresh();
            if (command == 9) {
                MIDMain.setDisplay(new ProfileEditForm(0, confirmDialog.label));
            } else if (command != 3 && command == 10) {
                if (FriendChat.friendCaches[0] == null || FriendChat.friendCaches[0].size() >= FriendChat.maxFriends) {
                    showMessage(this, "提示", "您的好友数目过多,请删除部分好友。");
                } else {
                    Packet msg = new Packet(new byte[]{0, 35});
                    msg.add(confirmDialog.label);
                    MIDMain.network.send(msg);
                    // add friend request
                }
            }
            removeControl(confirmDialog);
            return true;
        }
        return false;
    }

    protected void onSelect(int selectedId) {
    }

    protected boolean onKeyReleased() {
        return false;
    }

    protected boolean handlePointer(int x, int y) {
        // Any tap closes an open message popup, wherever it lands, before other widgets see it.
        if (indexOf(messagePopup) != -1) {
            inputBlock = 0;
            removeControl(messagePopup);
            requestRepaint();
            return true;
        }
        if (inputBlock != 0)
            return true;
        // A tap in the message bar's text area opens the pending friend message, except while a
        // mode-6 dialog holds the screen.
        if (indexOf(messageBar) != -1 && hitsWidget(messageBar, x, y)) {
            if (messageBar.handlePointer(this, x, y)) {
                return true;
            }
            if (messageBar.isInTextArea(x, y)) {
                if (confirmDialog != null && indexOf(confirmDialog) != -1 && confirmDialog.getMode() == 6) {
                    return true;
                }
                FriendChat.openPendingMessage(this);
                return true;
            }
        }
        // The popup's own pointer handling runs first; onSelect fires only when that tap left the
        // list in the pressed state.
        if (indexOf(listPopup) != -1 && listPopup.isEnabled() && hitsWidget(listPopup, x, y)) {
            listPopup.handlePointer(x, y);
            if (listPopup.isPressed()) {
                onSelect(listPopup.getSelectedIndex());
            }
            return true;
        }
        return false;
    }

    protected void onPointerReleased(int x, int y) {
    }

    /**
     * The left and top pixels are inside the widget; its right and bottom edges are not.
     */
    public static boolean hitsWidget(Widget widget, int x, int y) {
        if (widget == null || widget.left > x || widget.top > y || x >= widget.left + widget.width || y >= widget.top + widget.height) {
            return false;
        }
        return true;
    }

    public static Graphics getGraphics() {
        return MainCanvas.getInstance().g;
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        // Skipping the fill when fullRepaint is false lets dirty widgets repaint over the previous
        // frame.
        if (fullRepaint && !transparent) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(left, top, width, height);
        }
        paintControls(graphics);
    }

    /**
     * Layers draw in ascending order, so higher layers cover lower ones. Within a layer, widgets
     * draw in insertion order. Ordinary widgets and the message bar are skipped unless fullRepaint
     * is set or they are dirty. The three popups redraw on every pass, so they stay above any
     * widget repainted beneath them.
     */
    protected void paintControls(Graphics graphics) {
        if (widgets != null) {
            for (int i = 0; i < widgets.length; i++) {
                if (widgets[i] != null) {
                    for (int j = 0; j < widgets[i].length; j++) {
                        if (widgets[i][j].isEnabled() && (fullRepaint || widgets[i][j].dirty)) {
                            widgets[i][j].render(graphics);
                        }
                    }
                }
            }
        }
        if (indexOf(messageBar) != -1 && messageBar.enabled && (fullRepaint || messageBar.dirty)) {
            messageBar.render(graphics);
        }
        if (indexOf(listPopup) != -1 && listPopup.enabled) {
            listPopup.render(graphics);
        }
        if (indexOf(messagePopup) != -1 && messagePopup.enabled) {
            messagePopup.render(graphics);
        }
        if (indexOf(confirmDialog) != -1 && confirmDialog.enabled) {
            confirmDialog.render(graphics);
        }
        // Restores the full-screen clip, since widget rendering can leave a narrower clip behind,
        // then clears both repaint flags.
        graphics.setClip(left, top, width, height);
        fullRepaint = false;
        dirty = false;
    }

    /**
     * Creates the mode-1 list popup on first use and attaches it only once. The screen must
     * already have a message bar, because the bar's selection is updated here.
     */
    public static void showMenu(BaseScreen screen, String[] items) {
        if (screen.listPopup == null) {
            screen.listPopup = new OptionList(1);
        }
        if (screen.indexOf(screen.listPopup) == -1) {
            screen.addControl(screen.listPopup);
        }
        screen.listPopup.setItems(items);
        screen.listPopup.setEnabled(true);
        screen.messageBar.setSelection(2, 3);
        screen.requestRepaint();
    }

    public static void initMessageBar(BaseScreen screen) {
        if (screen.messageBar == null) {
            screen.messageBar = new MessageBar();
        }
        if (screen.indexOf(screen.messageBar) == -1) {
            screen.addControl(screen.messageBar);
        }
        // The bar is pinned to the bottom, barHeight tall and one pixel narrower than the screen.
        // The second addControl only reapplies the palette and invalidates, because the bar is a
        // special widget.
        screen.messageBar.setBounds(0, screen.getScreenHeight() - MessageBar.barHeight, screen.getScreenWidth() - 1, MessageBar.barHeight);
        screen.addControl(screen.messageBar);
        screen.messageBar.setColors(0x1199ff, 0x66ccff, 0xffee88, 0x66aa);
    }

    /**
     * Marking dirty always happens; the actual repaint is requested only while MainCanvas is both
     * the current display and shown. Otherwise the next paint picks the change up.
     */
    public void requestRepaint() {
        dirty = true;
        if (GameUtil.display.getCurrent() instanceof MainCanvas
                && MainCanvas.getInstance().isShown()) {
            MainCanvas.getInstance().repaint();
        }
    }

    protected void activate() {
    }

    /**
     * The title, when present, becomes the first line of the text. The text is wrapped to the
     * screen width minus 56. The popup gets room for at least two lines plus 24 pixels, and is
     * centred above a 20-pixel bottom strip. For example, one wrapped line with a font height of
     * 14 gives 2 × 16 + 24 = 56 pixels; on a 320-pixel screen that places it at y = (320 − 20 −
     * 56) / 2 = 122. It closes on the next key or tap.
     */
    public static void showMessage(BaseScreen screen, String title, String message) {
        if (message == null) {
            message = "";
        }
        message = title == null ? message : title + "\n" + message;
        String[] lines = GameUtil.wrapText(message, screen.font, screen.getScreenWidth() - 56);
        if (screen.messagePopup == null) {
            screen.messagePopup = new OptionList(2);
        }
        int lineCount = lines.length < 2 ? lines.length + 1 : lines.length;
        int popupHeight = lineCount * (screen.font.getHeight() + 2) + 24;
        int popupY = (screen.getScreenHeight() - 20 - popupHeight) / 2;
        screen.messagePopup.setBounds(20, popupY, screen.getScreenWidth() - 40, popupHeight);
        screen.messagePopup.setVisible(false);
        screen.messagePopup.enableFrame();
        screen.messagePopup.setText(message);
        screen.addControl(screen.messagePopup);
    }

    /**
     * Opens the confirm dialog with mode 2 when no dialog instance exists yet.
     */
    public static boolean showConfirm(BaseScreen screen, String title, String message) {
        return showConfirmDialog(screen, title, message, 2);
    }

    /**
     * An existing dialog instance is reused with its original mode, so dialogType matters only on
     * first creation, with -1 mapped to 0. Returns false and changes nothing while a mode-0 dialog
     * exists.
     */
    public static boolean showConfirmDialog(BaseScreen screen, String title, String message, int dialogType) {
        if (screen.confirmDialog == null) {
            screen.confirmDialog = new OptionList(dialogType == -1 ? 0 : dialogType);
        } else if (screen.confirmDialog.getMode() == 0) {
            return false;
        }
        if (message == null) {
            message = "";
        }
        message = title == null ? message : title + "\n" + message;
        String[] lines = GameUtil.wrapText(message, screen.font, screen.getScreenWidth() - 16);
        int dialogHeight = lines.length * (screen.font.getHeight() + 2) + 24;
        int dialogY;
        // The dialog sits just above the message bar. If it would start above y 40, it is pinned
        // at 40 and shrunk to fit, and the scrollbar covers the overflow. For example, with a
        // 320-pixel screen, a 20-pixel bar and 20 lines of 16 pixels, the dialog needs 344 pixels,
        // so it becomes y 40 with a height of 260.
        if ((dialogY = screen.getScreenHeight() - MessageBar.barHeight - dialogHeight) < 40) {
            dialogY = 40;
            dialogHeight = screen.getScreenHeight() - 40 - MessageBar.barHeight;
        }
        screen.confirmDialog.setBounds(0, dialogY, screen.getScreenWidth(), dialogHeight);
        screen.confirmDialog.setVisible(false);
        screen.confirmDialog.enableScrollbar();
        screen.confirmDialog.enableFrame();
        screen.confirmDialog.setText(message);
        screen.addControl(screen.confirmDialog);
        return true;
    }

    public static void closeDialog(BaseScreen screen) {
        if (screen.indexOf(screen.confirmDialog) != -1) {
            if (screen.confirmDialog.getMode() == 6) {
                screen.messageBar.refresh();
            }
            // Mode-0 dialogs are never closed here; only handleCommand acts on them.
            if (screen.confirmDialog.getMode() != 0) {
                screen.removeControl(screen.confirmDialog);
            }
        }
    }
}
