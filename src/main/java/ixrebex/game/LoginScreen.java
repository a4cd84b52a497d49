/*
 * Shows a centred logo as a splash, then draws a tiled background with decorative images around an
 * image-based menu that stays disabled until GameUtil reports a timeout. The menu's byte 0 picks
 * the action: a login form, a register form, a settings screen, an info screen or exit. Both forms
 * send their commands to commandAction. On device types 120 to 130 that listener is attached later
 * through the static pendingListenerMode, which update() polls. Login and register both validate
 * their text fields, then hand the values to LoginScreen2.performAction, login with an action code
 * chosen from the saved stage and register with code 14.
 */
package ixrebex.game;

import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so the same object receives commands from both forms it builds and
 * can route them by identity.
 */
public final class LoginScreen extends BaseScreen implements CommandListener {

    /**
     * backCommand is added to both forms, so either form returns to this screen through the same
     * branch of commandAction.
     */
    Command loginCommand = new Command("\u767b\u5f55", 4, 0);
    Command backCommand = new Command("\u8fd4\u56de", 4, 5);
    Form loginForm;
    Form registerForm;
    public TextField nameField;
    public TextField nicknameField;
    public TextField passwordField;
    public TextField registerPasswordField;
    ChoiceGroup genderGroup;
    public ChoiceGroup rememberGroup;
    Command registerCommand;
    /**
     * Holds the user name read from the record store the first time the login form is built.
     */
    private String savedUsername;
    MultiStateControl menu;
    private int menuX;
    private int menuY;
    Image topBarImage;
    Image bottomImage;
    Image logoImage;
    Image topImage;
    Image freeImage;
    Image sprite1Image;
    Image sprite2Image;
    Image sprite3Image;
    Image vImage;
    /**
     * Set at the end of the constructor so the first paint draws only the logo; that paint clears
     * it, so later repaints draw the full scene.
     */
    private boolean splashPending;
    /**
     * Is 1 or 2 while the login or register form waits for its listener, then moves to 3 or 4 once
     * attached; no case matches those values, so update() stops touching the forms.
     */
    public static int pendingListenerMode = 0;

    /**
     * Fields are set before initMenu, which loads the images that paint needs before the splash
     * repaint is requested.
     */
    public LoginScreen() {
        loginForm = null;
        registerForm = null;
        nameField = new TextField("\u7528\u6237\u540d", "", 20, 0);
        nicknameField = new TextField("\u6635\u79f0(7\u4e2a\u6c49\u5b57\u4ee5\u5185)", "", 7, 0);
        passwordField = new TextField("\u5bc6 \u7801", "", 20, 65536);
        registerPasswordField = new TextField("\u5bc6\u7801(\u5b57\u6bcd,\u6570\u5b57)", "", 20, 65536);
        // Created but never used
        new TextField("\u91cd\u590d\u5bc6\u7801", "", 20, 65536);
        genderGroup = new ChoiceGroup("\u6027\u522b ", Choice.EXCLUSIVE, new String[]{"\u5973", "\u7537"}, null);
        rememberGroup = new ChoiceGroup("\u8bb0\u4f4f\u5bc6\u7801", Choice.EXCLUSIVE, new String[]{"\u662f", "\u5426"}, null);
        registerCommand = new Command("\u6ce8\u518c", 4, 0);
        menu = null;
        splashPending = false;
        // Matches the white fill of the splash frame.
        backgroundColor = 0xffffff;
        MusicPlayer.applyMusicSetting();
        initMenu();
        splashPending = true;
        requestRepaint();
    }

    /**
     * Images load in their own try block, so a failed load there still lets the menu be built.
     */
    private void initMenu() {
        try {
            logoImage = Image.createImage("/lo.png");
            bottomImage = Image.createImage("/6in1.png");
            topBarImage = Image.createImage("/topB.png");
            topImage = Image.createImage("/top.png");
            freeImage = Image.createImage("/free.png");
            sprite1Image = Image.createImage("/popo1.png");
            sprite2Image = Image.createImage("/popo2.png");
            sprite3Image = Image.createImage("/popo3.png");
            vImage = Image.createImage("/v.png");
        } catch (Exception exception) {
        }
        try {
            menu = new MultiStateControl(3);
            Image selectedImage = Image.createImage("/bm.png");
            Image itemImage = Image.createImage("/sm.png");
            // Item 0 is the plain item image, whose height onPointerReleased uses, and item 1 is
            // the selected image, whose width sizes the menu.
            menu.setItems(new Object[]{
                itemImage, selectedImage, Image.createImage("/line1.png")
            });
            // Byte 0 is read as the current selection in onMenuSelected, and byte 1 scales the
            // touch area in onPointerReleased.
            menu.setBytes(new byte[]{
                0, 5, 0
            });
            // Int 0 is padding added on both sides of the menu, and int 1 is multiplied by 6 for
            // extra height; wider item images get a larger int 1 (over 70 px gives 8, over 60 px
            // gives 4).
            menu.setInts(new int[]{
                9, 3
            });
            if (itemImage.getWidth() > 70) {
                menu.setInts(new int[]{
                    9, 8
                });
            } else if (itemImage.getWidth() > 60) {
                menu.setInts(new int[]{
                    9, 4
                });
            }
            // Right-aligns the menu with a 14 px margin; for example, screen width 240, selected
            // width 100 and padding 9 give 240 - 14 - 100 - 18 = 108.
            menuX = getScreenWidth() - 14 - selectedImage.getWidth() - menu.getInt(0) * 2;
            // Places the menu under the top and free images with 8 px gaps, matching where paint
            // draws freeImage.
            menuY = topImage.getHeight() + 8 + freeImage.getHeight() + 8;
            // Height is item height plus twice the padding plus 6 times int 1; an item height of
            // 20 with ints 9 and 3 gives 20 + 18 + 18 = 56.
            menu.setBounds(menuX, menuY, selectedImage.getWidth() + menu.getInt(0) * 2, itemImage.getHeight() + menu.getInt(0) * 2 + 6 * menu.getInt(1));
            addControl(menu);
            // Starts disabled so input is ignored until update() sees the timeout.
            menu.setEnabled(false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void update() {
        // The isEnabled check makes this run once, so the repaint is not requested on every frame.
        if (GameUtil.hasTimedOut(1) && !menu.isEnabled()) {
            menu.setEnabled(true);
            requestRepaint();
        }
        // Attach the pending form's command listener a few frames after it was shown
        if (pendingListenerMode != 0 && (frameCount + 1) % 5 == 0) {
            switch (pendingListenerMode) {
                case 1:
                    loginForm.setCommandListener(this);
                    pendingListenerMode = 3;
                    break;

                case 2:
                    registerForm.setCommandListener(this);
                    pendingListenerMode = 4;
                    break;
            }
        }
    }

    /**
     * Controls are painted in every branch, so the menu is drawn on the splash frame and on
     * partial repaints as well.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
        if (splashPending) {
            splashPending = false;
            g.setColor(0xffffff);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            // Anchor 20 is TOP|LEFT, so subtracting the image size from the screen size and
            // halving centres the logo.
            g.drawImage(logoImage, (getScreenWidth() - logoImage.getWidth()) / 2, (getScreenHeight() - logoImage.getHeight()) / 2, 20);
        } else if (fullRepaint) {
            g.setColor(6274302);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            // Adding one tile covers the remainder; a 240 px screen with 50 px tiles gives 4 + 1 =
            // 5 tiles, spanning 250 px.
            int tileCount = getScreenWidth() / topBarImage.getWidth() + 1;
            for (int j = 0; j < tileCount; j++) {
                g.drawImage(topBarImage, topBarImage.getWidth() * j, 0, 20);
            }

            g.drawImage(bottomImage, 2, getScreenHeight() - bottomImage.getHeight() - 4, 20);
            g.drawImage(topImage, 4, 7, 20);
            g.drawImage(vImage, topImage.getWidth() - 6, 7 + topImage.getHeight() - vImage.getHeight() - 2, 20);
            g.drawImage(freeImage, 6, topImage.getHeight() + 8, 20);
            // Sprite positions are offsets from menuX and menuY, so the decorations follow the
            // menu when its size changes.
            g.drawImage(sprite1Image, menuX + 56, menuY - 6, 20);
            g.drawImage(sprite2Image, menuX - 26, menuY + 12, 20);
            g.drawImage(sprite2Image, menuX - 60, menuY + 63, 20);
            g.drawImage(sprite3Image, menuX - 57, menuY + 32, 20);
            g.drawImage(sprite3Image, menuX - 28, menuY + 82, 20);
            g.drawImage(sprite3Image, menuX + 70, menuY + 10 + menu.getHeight(), 20);
        }
        paintControls(g);
    }

    /**
     * The form is built only once, so typed values stay between visits; adding a command it
     * already holds has no effect under MIDP.
     */
    private void showRegisterForm() {
        if (registerForm == null) {
            registerForm = new Form("\u6ce8\u518c");
            registerForm.append(nicknameField);
            registerForm.append(registerPasswordField);
            registerForm.append(genderGroup);
        }

        registerForm.addCommand(registerCommand);
        registerForm.addCommand(backCommand);
        // Inside this device type range the listener is deferred to update(), which attaches it on a
        // frame where (frameCount + 1) is a multiple of 5.
        if ((MIDMain.deviceType >= 120) && (MIDMain.deviceType <= 130)) {
            pendingListenerMode = 2;
        } else {
            registerForm.setCommandListener(this);
        }
        MIDMain.setDisplay(registerForm);

    }

    /**
     * Saved credentials are read only when the form is first created; later visits keep whatever
     * is in the fields.
     */
    private void showLoginForm() {
        if (loginForm == null) {
            loginForm = new Form("\u7528\u6237\u767b\u5f55");
            String saved;
            if ((saved = GameUtil.loadString("u-p")) != null) {
                // Stored as an optional 5-char store name prefix, then "user\npassword"
                if (saved.indexOf(0) != -1) {
                    GameUtil.saveStoreName = saved.substring(0, 5);
                    saved = saved.substring(6);
                }
                // For "user\npass", the name becomes "user" and the password field gets "pass".
                savedUsername = saved.substring(0, saved.indexOf("\n"));
                nameField.setString(savedUsername);
                passwordField.setString(saved.substring(saved.indexOf("\n") + 1));
            }
            loginForm.append(nameField);
            loginForm.append(passwordField);
            loginForm.append(rememberGroup);
            loginForm.append("exampleplay\u6ce8\u518c\u7528\u6237\u8bf7\u76f4\u63a5\u767b\u5f55");
        }
        loginForm.addCommand(loginCommand);
        loginForm.addCommand(backCommand);
        if ((MIDMain.deviceType >= 120) && (MIDMain.deviceType <= 130)) {
            pendingListenerMode = 1;
        } else {
            loginForm.setCommandListener(this);
        }
        MIDMain.setDisplay(loginForm);
    }

    /**
     * Commands are matched by object identity against the fields, so only Command objects created
     * in this class take any branch.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == loginCommand) {
            String name;
            if ((name = nameField.getString()) == null || "".equals(name)) {
                MIDMain.setDisplay(new Alert("\u63d0\u793a", "\u767b\u5f55\u540d\u4e0d\u80fd\u4e3a\u7a7a", null, AlertType.WARNING));
                return;
            }
            // The name is checked with the flag true and the password with false, the same pairing
            // the register branch uses for nickname and password.
            if (GameUtil.containsInvalidChar(name, true) || GameUtil.containsInvalidChar(passwordField.getString(), false)) {
                MIDMain.setDisplay(new Alert("\u63d0\u793a", "\u5bf9\u4e0d\u8d77,\u4f60\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", null, AlertType.WARNING));
                return;
            }
            // The bounds here are exclusive (121..129) while the show methods use 120..130, so
            // device types 120 and 130 keep the listener.
            if ((MIDMain.deviceType > 120) && (MIDMain.deviceType < 130)) {
                loginForm.setCommandListener(null);
            }
            // The next screen gets its credentials and stored message before initLayout and before
            // it is shown, and only then is the action started.
            LoginScreen2 nextScreen = new LoginScreen2();
            nextScreen.userName = name;
            nextScreen.password = passwordField.getString();
            nextScreen.rememberPassword = rememberGroup.isSelected(0);
            nextScreen.message = GameUtil.loadString("0_128");
            nextScreen.initLayout();
            MIDMain.showScreen(nextScreen);
            MIDMain.setDisplay(MainCanvas.getInstance());
            int action;
            // Only the account whose player data is loaded goes on from its stage; any other name
            // logs in afresh.
            if (MIDMain.playerData != null && GameUtil.stringsEqual(name, MIDMain.playerData.account)) {
                // For the loaded account, stage 0 gives action 0, stages 1 and 2 give action 1,
                // and stage 3 or more gives action 3.
                if (LoginScreen2.stage < 1) {
                    action = 0;
                } else if (LoginScreen2.stage < 3) {
                    action = 1;
                } else {
                    action = 3;
                }
            } else {
                action = 0;
            }
            LoginScreen2.performAction(nextScreen, action, name, passwordField.getString(), null, rememberGroup.isSelected(0));
        } else if (command == backCommand) {
            // Shows this screen again on the shared canvas and leaves any form text in place.
            MIDMain.showScreen(this);
            MIDMain.setDisplay(MainCanvas.getInstance());
        } else if (command == registerCommand) {
            // TextField.getString never returns null under MIDP, so comparing its result with ""
            // is enough to catch empty input.
            if (nicknameField.getString().equals("") || registerPasswordField.getString().equals("")) {
                MIDMain.setDisplay(new Alert("\u63d0\u793a", "\u8f93\u5165\u4fe1\u606f\u4e3a\u7a7a", null, AlertType.WARNING));
                return;
            }
            if (GameUtil.containsInvalidChar(nicknameField.getString(), true) || GameUtil.containsInvalidChar(registerPasswordField.getString(), false)) {
                MIDMain.setDisplay(new Alert("\u63d0\u793a", "\u5bf9\u4e0d\u8d77,\u4f60\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", null, AlertType.WARNING));
                return;
            }
            if ((MIDMain.deviceType > 120) && (MIDMain.deviceType < 130)) {
                registerForm.setCommandListener(null);
            }
            // No screen is passed, and the gender is sent as the text of the selected choice; the
            // remember flag comes from the login form's group even if that form was never opened.
            LoginScreen2.performAction(null, 14, nicknameField.getString(), registerPasswordField.getString(), genderGroup.getString(genderGroup.getSelectedIndex()), rememberGroup.isSelected(0));
            MIDMain.setDisplay(MainCanvas.getInstance());
        }
    }

    /**
     * Always returns true, so the pointer event is consumed whether or not the base class or the
     * menu handled it.
     */
    protected final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y)) {
            return true;
        }
        if (menu == null) {
            return true;
        } else {
            menu.handlePointer(x, y);
            return true;
        }
    }

    /**
     * Acts only when the release falls inside an area built from the menu's left and top, its byte
     * 1 and the item image's height; it then runs whatever byte 0 currently selects.
     */
    protected final void onPointerReleased(int x, int y) {
        if (menu == null) {
            return;
        }
        Image image = (Image) menu.getItem(0);
        if (GameUtil.isPointInRectSize(x, y, menu.getLeft(), menu.getTop() + 14, menu.getTop() + 14 + 19 * menu.getByte(1), image.getHeight() + 32)) {
            onMenuSelected();
        }
    }

    /**
     * Selection values other than 0 to 4 do nothing.
     */
    private void onMenuSelected() {
        switch (menu.getByte(0)) {
            case 0:
                showLoginForm();
                break;

            case 1:
                showRegisterForm();
                break;

            case 2:
                MIDMain.showScreen(new SettingsScreen(true));
                break;

            case 3:
                MIDMain.showScreen(new InfoScreen(0));
                break;

            case 4:
                MIDMain.exitApp(true);
                break;
        }
    }

    /**
     * The menu moves its selection before the FIRE check, so FIRE acts on the updated byte 0, and
     * every key is reported as handled.
     */
    protected final boolean handleKey(int keyCode) {
        if (super.handleKey(keyCode)) {
            return true;
        }
        menu.handleKey(keyCode);
        // Fire selects the highlighted entry after the menu has handled the key.
        if (gameAction(keyCode) == Canvas.FIRE) {
            onMenuSelected();
        }
        return true;
    }
}
