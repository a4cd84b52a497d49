/*
 * Drives a network handshake screen through a version check, then login or registration, then a
 * lobby data fetch. Each request is sent by performAction, and handleReply reads the matching
 * reply and usually sends the next request through performAction. The instance state field picks
 * what the soft-key commands do, and the static stage field records how far the handshake has got.
 * While it waits, paint draws a status line with animated dots and a sliding bar under a titled
 * message panel. Table and room replies switch to a fresh TableScreen or return to the previous
 * screen.
 */
package ixrebex.game;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen2 extends BaseScreen {

    /**
     * Body text of the message panel, shown below titleBar; setContent fills both.
     */
    private OptionList textBox;
    private MultiStateControl titleBar;
    public String statusText = "请等待";
    /**
     * Three bytes: device type, device parameter, then the version byte from the server's version
     * reply; persisted under "vs".
     */
    private byte[] versionRecord = {0, 0, 0};
    public String userName;
    public String password;
    public String gender;
    private int margin = 8;
    /**
     * Height of the status strip: one font height plus 17 pixels.
     */
    private int barHeight = (font.getHeight() + 17);
    public String message = "";
    public boolean rememberPassword = false;
    private int barX;
    private int barY;
    private int barWidth;
    
    /**
     * Starts at -1; every performAction call sets it to 10 (14 for registration), and handleReply
     * sets 5 or 9 when an update is offered.
     */
    public int state = -1;
    private String updateUrl = "";
    /**
     * Shared progress marker: 1 after the version reply, 2 after the login reply, 3 after lobby
     * data arrives.
     */
    public static int stage = 0;

    /**
     * Bar geometry: with margin 8, barX is 36 and barWidth is screen width minus 72, so 104 on a
     * 176-pixel-wide screen.
     */
    public LoginScreen2() {
        this.barX = (this.margin + 28);
        // Places the bar one strip height above the message bar, then one font height lower, so it
        // sits under the status text.
        this.barY = ((getScreenHeight() - MessageBar.barHeight) - this.barHeight + font.getHeight());
        this.barWidth = getScreenWidth() - (this.margin + 28) * 2;
        MIDMain.network.setDelay(8);
        // The icon is loaded once and shared through MIDMain; a load failure is ignored and leaves
        // it null.
        if (MIDMain.iconImage == null) {
            try {
                MIDMain.iconImage = Image.createImage("/h.png");
            } catch (Exception ex) {
            }
        }
        backgroundColor = 0x1199ff;
        // May be null when nothing is stored under this key; initLayout then substitutes the
        // built-in default text.
        message = GameUtil.loadString("0_128");
    }

    /**
     * Must run before setContent, handleKey or update, which use titleBar and textBox;
     * performAction calls it for a screen it creates itself.
     */
    public final void initLayout() {
        // While a request is pending (positive state other than 30) command 3 is offered on the
        // message bar; otherwise no command is selected.
        if ((state > 0) && (state != 30)) {
            messageBar.setSelection(-1, 3);
        } else {
            messageBar.setSelection(-1, -1);
        }
        titleBar = new MultiStateControl(1);
        titleBar.setBounds(10, 13, getScreenWidth() - 20, font.getHeight());
        addControl(titleBar);
        titleBar.setColors(0xffeeee, 0x1144ee, 0xffeeee);
        textBox = new OptionList(0);
        // Body height is the screen minus two message bars, the status strip and the title row,
        // less 2 pixels.
        textBox.setBounds(10, 13 + font.getHeight(), getScreenWidth() - 20, 
                          (getScreenHeight() - MessageBar.barHeight * 2 - barHeight - font.getHeight()) - 2);
        textBox.setVisible(false);
        textBox.setCentered(false);
        addControl(textBox);
        textBox.setColors(0xffeeee, 0x993300, 0xffdd44);
        if (message == null) {
            message = "[系统信息]\n欢迎您来到捉鱼游乐园!目前游戏完全免费.\n*键:查看新消息.\n#键:打开好友列表和聊天记录.\n第一次登录,需要读取资源,速度稍慢,请耐心等待.\n \n[无法连接]\n请修改网络设置.连接1,2均为WAP接入,请正确设置\"移动梦网\"接入点.";
        }
        setContent(message);
    }

    /**
     * Title is the text between a leading '[' and the first ']'; body is everything after the
     * first newline, or the whole text when there is none because indexOf gives -1. Example:
     * "[A]\nB" gives title "A" and body "B".
     */
    private void setContent(String text) {
        if (text == null) {
            text = "";
        }
        String title = "";
        if (text.startsWith("[")) {
            title = text.substring(1, text.indexOf("]"));
        }
        this.titleBar.setItems(new Object[]{title});
        this.textBox.setText(text.substring(text.indexOf("\n") + 1));

    }

    /**
     * Both animations come from frameCount alone, so they advance only as the screen repaints.
     */
    private void drawProgress(Graphics g) {
        g.setColor(0xFFDDCC);
        g.fillRect(this.margin + 2, getScreenHeight() - MessageBar.barHeight - 6 - this.barHeight, getScreenWidth() - 2 * this.margin - 4, this.barHeight);
        g.setColor(0xAA5511);
        g.drawString(this.statusText, this.margin + 28, getScreenHeight() - MessageBar.barHeight - this.barHeight, 0);
        // frameCount % 12 % 6 gives 0 to 5 dots, repeating every 6 frames.
        for (int dot = 0; dot < frameCount % 12 % 6; ++dot) {
            g.drawString(".", this.margin + 30 + font.stringWidth(this.statusText) + 4 * dot, getScreenHeight() - MessageBar.barHeight - this.barHeight, 20);
        }
        g.setColor(21930);
        g.fillRect(this.barX - 1, this.barY + 1, this.barWidth + 3, 5);
        g.setColor(5618687);
        g.fillRect(this.barX, this.barY, this.barWidth, 6);
        g.setColor(10083839);
        g.fillRect(this.barX + 1, this.barY + 1, this.barWidth - 2, 2);
        g.setColor(21930);
        g.drawRect(this.barX, this.barY, this.barWidth, 6);
        // The filled length wraps at barWidth - 2; with barWidth 104 at frame 7 it is 112 % 102 =
        // 10 pixels.
        g.fillRect(this.barX + 1, this.barY + 3, frameCount * 16 % (this.barWidth - 2), 3);
        g.setColor(4495854);
        g.fillRect(this.barX + 1, this.barY + 1, frameCount * 16 % (this.barWidth - 2), 2);
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // Background and panel are redrawn only on a full repaint; the progress strip and controls
        // are drawn on every paint.
        if (fullRepaint) {
            GameUtil.fillBorderedRect(g, 0, 0, getScreenWidth(), getScreenHeight(), backgroundColor, 6737151);
            g.setColor(0xffdd44);
            g.fillRect(6, 9, getScreenWidth() - 12, getScreenHeight() - MessageBar.barHeight - 13);
            g.setColor(0xffeeee);
            g.fillRect(8, 11, getScreenWidth() - 16, getScreenHeight() - MessageBar.barHeight - 17);
        }
        drawProgress(g);
        super.paintControls(g);
    }

    protected final boolean handlePointer(int x, int y) {
        return messageBar.handlePointer(this, x, y);
    }

    /**
     * Any key scrolls the body text by one page after base handling, and the key is always
     * reported as consumed.
     */
    protected final boolean handleKey(int keyCode) {
        super.handleKey(keyCode);
        this.textBox.pageScroll(false);
        return true;
    }

    protected final boolean handleCommand(int command) {
        if (super.handleCommand(command)) {
            return true;
        }
        // While an update is offered (state 5 or 9), command 2 opens updateUrl and exits, taking
        // precedence over the retry below.
        if (((state == 5) || (state == 9)) && (command == 2)) {
            MIDMain.instance.openPlatformRequest(updateUrl);
            MIDMain.exitApp(false);
            return true;
        }
        if (command == 2) {
            // Command 2 restarts the handshake from the version check with the stored credentials,
            // on this same screen.
            LoginScreen2.performAction(this, 0, this.userName, this.password, this.gender, this.rememberPassword);
            messageBar.setSelection(-1, 3);
            requestRepaint();

        } else if (command == 5) {
            MIDMain.exitApp(true);

        } else if (command == 3) {
            // Command 3 acts on the current state; states without a case leave the screen as it
            // is.
            switch (this.state) {
                default:
                    break;
                case 20:
                    this.state = -1;
                    this.statusText = "返回大厅";
                    messageBar.setSelection(-1, -1);
                    MIDMain.showScreenWithMode(new MainMenuScreen(), 1);
                    break;
                case 10:
                case 14:
                    // Device types 121 to 129 flip the pending mode: 3 becomes 1, any other value
                    // becomes 2.
                    if ((MIDMain.deviceType > 120) && (MIDMain.deviceType < 130)) {
                        LoginScreen.pendingListenerMode = ((LoginScreen.pendingListenerMode == 3) ? 1 : 2);
                    }

                    MIDMain.setDisplay(MIDMain.currentDisplay);
                    // Only returns when a previous screen exists; otherwise the display is just
                    // reset.
                    if (MainCanvas.getInstance().getPrevious() != null) {
                        MIDMain.showScreenWithMode(MainCanvas.getInstance().getPrevious(), 1);
                    }
                    break;
                case 21:
                    statusText = "返回聊天室列表";
                    messageBar.setSelection(-1, -1);
                    MainCanvas.getInstance().back();
                    break;
                case 25:
                    TableScreen table;
                    (table = new TableScreen()).initScreen();
                    MIDMain.showScreen(table);
                    break;
            }
        }
        return true;
    }

    /**
     * A null screen makes a new one holding the credentials and shows it first. Actions 0, 1 and
     * 14 send one packet; action 3 sends nothing and opens the main menu; any other action returns
     * without sending.
     */
    public static void performAction(LoginScreen2 screen, int action, String userName, String password, String gender, boolean remember) {
        if (screen == null) {
            screen = new LoginScreen2();
            screen.userName = userName;
            screen.password = password;
            screen.gender = gender;
            screen.rememberPassword = remember;
            screen.initLayout();
            MIDMain.showScreen(screen);
        }
        screen.state = 10;
        Packet packet;
        switch (action) {
            default:
                return;
            case 0:
                screen.statusText = "检测网络";
                screen.versionRecord = GameUtil.readFirstRecord("vs");
                // Only the stored version byte is kept; the first two bytes are always replaced by
                // the current device values, and with no record the version is 0.
                screen.versionRecord = ((screen.versionRecord == null) ? new byte[]{(byte) MIDMain.deviceType, (byte) MIDMain.deviceParam, 0} : new byte[]{(byte) MIDMain.deviceType, (byte) MIDMain.deviceParam, screen.versionRecord[2]});

                // Header {0, 10} is answered by the version-reply case in handleReply.
                packet = new Packet(new byte[]{0, 10});
                packet.add(screen.versionRecord);
                break;
            case 1:
                screen.statusText = "登录";
                // The saved entry may begin with a five-character store name and a NUL; e.g.
                // "user0", NUL, "bob\npw" sets the store to "user0" and leaves "bob\npw".
                String saved = GameUtil.loadString("u-p");
                int otherUser = 0;
                if (saved != null) {
                    if (saved.indexOf(0) != -1) {
                        GameUtil.saveStoreName = saved.substring(0, 5);
                        saved = saved.substring(6);
                    }
                    // A saved user name that differs from the one now logging in marks the login
                    // as a different user.
                    if (!saved.substring(0, saved.indexOf("\n")).equals(screen.userName)) {
                        otherUser = 1;
                    }
                }
                packet = new Packet(new byte[]{0, 20});
                packet.add(screen.userName);
                packet.add(screen.password);
                packet.add(MIDMain.description);
                // Device descriptor such as "5_2_" followed by the platform property.
                packet.add(new StringBuffer().append(MIDMain.deviceType).append("_").append(MIDMain.deviceParam).append("_").append(System.getProperty("microedition.platform")).toString());
                // flag the login when no saved data exists for this account
                if ((!GameUtil.recordStoreExists(GameUtil.saveStoreName)) || (otherUser != 0)) {
                    packet.add(new byte[]{1});
                }
                break;
            case 3:
                MainMenuScreen menu = new MainMenuScreen();
                GameUtil.sleep(200);
                MainMenuScreen.loadMenuData();
                GameUtil.sleep(200);
                MIDMain.showScreenWithMode(menu, 1);
                GameUtil.sleep(500);
                return;
            case 14:
                screen.state = 14;
                screen.statusText = "注册中";
                packet = new Packet(new byte[]{0, 14});
                packet.add(screen.userName);
                packet.add(screen.password);
                packet.add(screen.gender);
                break;
        }
        // The reply arrives later through handleReply.
        MIDMain.network.send(packet);
    }

    public final void handleReply(Packet packet) {
        if (packet.getHeader()[0] == 0) {
            // Subcodes above 127 store their first field under "0_" plus the code, e.g. 0x80
            // becomes "0_128"; no case below matches them, so they then return.
            if ((packet.getHeader()[1] & 0xFF) > 127) {
                statusText = "下载中";
                GameUtil.saveRecord(new StringBuffer().append("0_").append(packet.getHeader()[1] & 0xFF).toString(), packet.get(0));
            }
            int action;
            switch (packet.getHeader()[1] & 0xFF) {
                default:
                    return;
                // Login reply: fields 0 to 4 carry id, nickname, avatar, gender and coin count;
                // field 6 is optional.
                case 0x14:
                    messageBar.setSelection(-1, -1);
                    GameUtil.password = password;
                    MIDMain.playerData = new ItemInfo();
                    MIDMain.playerData.account = userName;
                    MIDMain.playerData.userId = packet.getString(0);
                    MIDMain.playerData.nickname = packet.getString(1);
                    MIDMain.playerData.avatar = packet.get(2)[0];
                    MIDMain.playerData.gender = packet.get(3)[0];
                    GameUtil.coins = Integer.parseInt(packet.getString(4));
                    packet.getString(5);
                    if (packet.fieldCount() > 6) {
                        MIDMain.playerData.guild = packet.get(6)[0];
                    }
                    // If the saved entry belongs to another user, that user's store is deleted and
                    // the store name alternates between "user0" and "user1".
                    GameUtil.saveStoreName = "user0";
                    String saved;
                    // saved entry: store name, NUL, user name, newline, password
                    if ((saved = GameUtil.loadString("u-p")) != null) {
                        if (saved.indexOf(0) != -1) {
                            GameUtil.saveStoreName = saved.substring(0, 5);
                            saved = saved.substring(6);
                        }
                        if (saved.indexOf("\n") != -1 && !saved.substring(0, saved.indexOf("\n")).equals(userName)) {
                            GameUtil.deleteRecordStore(GameUtil.saveStoreName);
                            GameUtil.saveStoreName = (GameUtil.stringsEqual("user0", GameUtil.saveStoreName) ? "user1" : "user0");
                        }
                    }
                    stage = 2;
                    // The password is written only when rememberPassword is set; otherwise the
                    // entry holds the store name, NUL and an empty user line.
                    GameUtil.saveString("u-p", rememberPassword ? new StringBuffer().append(GameUtil.saveStoreName).append(String.valueOf('\0')).append("").append(userName).append("\n").append(password).toString() : new StringBuffer().append(GameUtil.saveStoreName).append(String.valueOf('\0')).append("\n").toString());
                    statusText = "获取数据";
                    return;
                // Lobby data is kept for the menu, and action 3 then opens the main menu through
                // performAction.
                case 0x15:
                    MainMenuScreen.menuData = packet.copy();
                    stage = 3;
                    statusText = "进入大厅";
                    action = stage;
                    break;
                // Field 0 of the version reply carries a result code in byte 0 and the version in
                // byte 1.
                case 10:
                    stage = 1;
                    this.versionRecord[0] = ((byte) MIDMain.deviceType);
                    this.versionRecord[1] = ((byte) MIDMain.deviceParam);
                    this.versionRecord[2] = packet.get(0)[1];
                    if (this.versionRecord != null) {
                        GameUtil.saveRecord("vs", this.versionRecord);
                    }
                    // Result 1 moves on to login; 5 or 9 offers an update, and device type 1 gets
                    // only command 5 instead of the upgrade command 2.
                    if (packet.get(0)[0] == 1) {
                        setContent(this.message);
                        action = 1;
                        break;
                    }
                    if (packet.get(0)[0] == 5) {
                        state = 5;
                        updateUrl = packet.getString(1);
                        if (MIDMain.deviceType == 1) {
                            String updateMessage = "找到新版本。您的手机无法自动更新，请登录wap.gamesite.example/download下载。";
                            BaseScreen.showMessage(this, "", updateMessage);
                            messageBar.setSelection(-1, 5);
                        } else {
                            String updateMessage = "找到新版本，确定升级？";
                            BaseScreen.showMessage(this, "", updateMessage);
                            messageBar.setSelection(2, 5);
                        }
                    } else if (packet.get(0)[0] == 9) {
                        state = 9;
                        updateUrl = packet.getString(1);
                        if (MIDMain.deviceType == 1) {
                            String updateMessage = "找到新版本。您的手机无法自动更新，请登录wap.gamesite.example/download下载。";
                            BaseScreen.showMessage(this, "", updateMessage);
                            messageBar.setSelection(-1, 5);
                        } else {
                            String updateMessage = "找到新版本，确定升级？";
                            BaseScreen.showMessage(this, "", updateMessage);
                            messageBar.setSelection(2, 5);
                        }
                    }
                    return;
                // Shows the new credentials, then logs in with them.
                case 14:
                    BaseScreen.showMessage(this, "注册成功", new StringBuffer().append("\n 用户名：").append(userName).append("\n 密码：").append(password).append("\n 请牢记.").toString());
                    setContent(this.message);
                    action = 1;
                    break;
            }
            // Reached only by cases that break; sends the follow-up request chosen by action.
            LoginScreen2.performAction(this, action, this.userName, this.password, this.gender, this.rememberPassword);
        } else if (packet.getHeader()[0] == TableScreen.currentMode) {
            ++inputBlock;
            switch (packet.getHeader()[1] & 0xFF) {
                default:
                    break;
                // Clears the selected table and the player's seat before showing a fresh table
                // screen.
                case 14:
                    TableScreen.selectedTable = -1;
                    MIDMain.playerData.seat = -1;
                    TableScreen cleared;
                    (cleared = new TableScreen()).initScreen();
                    MIDMain.showScreenWithMode(cleared, 1);
                    break;
                case 10:
                    TableScreen table;
                    (table = new TableScreen()).initScreen();
                    MIDMain.showScreenWithMode(table, 1);
                    MIDMain.playerData.infoLine = GameUtil.decodeUtf8(packet.get(3));
                    break;
            }
        } else if ((packet.getHeader()[0] == 80) && ((packet.getHeader()[1] & 0xFF) == 10)) {
            ((MainScreen) MainCanvas.getInstance().getPrevious()).buildUi();
            MainCanvas.getInstance().back();
        }
    }

    /**
     * On every 30th frame (frameCount 29, 59, ...) the body scrolls a page instead of requesting a
     * repaint.
     */
    protected final void update() {
        if ((this.frameCount + 1) % 30 == 0) {
            this.textBox.pageScroll(false);
            return;
        }
        requestRepaint();
    }
}
