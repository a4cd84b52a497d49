/*
 * Runs the main menu: a strip of tab icons that slides left or right, and a panel below it that
 * shows either a room list with a detail pane or a list of actions. The static menuData packet
 * holds every category as a 0xFE-marked header entry followed by its item entries. loadMenuData
 * appends three fixed categories, and mergeMenuData refreshes counts and titles from a server
 * packet. Key, pointer and soft-key input change selectedTab through moveTab or dispatch through
 * activateSelected. moveTab sets the slide flags, update() advances slideOffset, and paint redraws
 * only the parts its flags mark, using loadItemInfo to map the current tab to a range of menuData
 * entries.
 */
package ixrebex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.comm.Packet;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.util.GameUtil;

public final class MainMenuScreen extends ixrebex.control.BaseScreen {
	/**
	 * Starts true so the first paint draws the whole screen; command 3 sets it again to repaint
	 * over a closed dialog.
	 */
	private boolean needRedraw = true;
	/**
	 * True while the tab strip is animating; paint redraws the selector on every frame until
	 * drawSelector sees slideOffset reach cellSize and clears it.
	 */
	private boolean sliding = false;
	private boolean tabChanged = false;
	private boolean panelDirty = false;
	private Image tabSheet;
	int marginX = 0;
	/**
	 * Direction of the last step: true after RIGHT, so drawTabStrip slides the strip in from the
	 * right.
	 */
	private boolean scrollRight = false;
	/**
	 * Slide progress in pixels, from half a cell up to cellSize; equal to cellSize means the strip
	 * is at rest.
	 */
	private int slideOffset = 0;
	private int tabCount;
	private int visibleTabs;
	/**
	 * One-based tab number in the range 1..tabCount; tab n is also the n-th header in menuData.
	 */
	public static int selectedTab = 1;
	/**
	 * Must be assigned before loadMenuData runs. Header entries are laid out as 0xFE, mode, seats
	 * per table, two flag bytes, then a UTF-8 "title/total" string. Item entries are room id, row
	 * count, player count, one more byte, then a UTF-8 "name/..." string.
	 */
	public static ixrebex.comm.Packet menuData = null;
	/**
	 * Bounds of the current tab's items in menuData: firstItem inclusive, endItem exclusive, both
	 * set by loadItemInfo.
	 */
	private int firstItem = 0;
	private int endItem = 0;

	/**
	 * 1 while the exit confirmation is showing; pointer and key input are swallowed in that state.
	 */
	protected int exitState = 0;
	private Image iconSheet = null;
	private OptionList itemList = null;
	private OptionList detailText = null;
	private int listX = 0;
	private int cellSize = 28;
	/**
	 * Leaves 15 pixels for the arrow at each side of the tab bar.
	 */
	private int barWidth = getScreenWidth() - 30;
	/**
	 * Both are set in initLayout: barY is the top of the tab bar, just below the avatar, and
	 * panelY is the top of the panel, 16 pixels below the bar's cells.
	 */
	private int barY;
	private int panelY;

	public MainMenuScreen() {
		friendChatEnabled = true;

		initLayout();
	}

	private void initLayout() {
		// Soft keys 4 and 5 match handleCommand's activate and exit-prompt commands.
		messageBar.setSelection(4, 5);

		detailText = new OptionList(0);
		itemList = new OptionList(3);
		itemList.setCentered(false);
		
		Image coinIcon = null;
		Image amountDigits = null;
		try {
			coinIcon = Image.createImage("/p.png");
			amountDigits = Image.createImage("/nums.png");
			tabSheet = Image.createImage("/gt.png");

			iconSheet = Image.createImage("/hs.png");
			// The icon sheet is a row of square cells, each as wide as the sheet is high.
			itemList.setItemImage(iconSheet, iconSheet.getHeight(),
					iconSheet.getHeight());
			// The digit image is split into ten cells of equal width.
			itemList.setOverlayImage(amountDigits, amountDigits.getWidth() / 10,
					amountDigits.getHeight());

		} catch (Exception exception) {
		}
		// The tab cells are square and as tall as the tab sheet, so every later layout value
		// scales with that image.
		cellSize = tabSheet.getHeight();
		barY = MIDMain.iconImage.getHeight() + 6 + 4;
		panelY = barY + cellSize + 8 + 8;

		detailText.setText(null);
		detailText.setVisible(false);
		addControl(detailText);
		detailText.setColors(0xffeeee, 0x993300, 0xffdd44);


		addControl(itemList);
		itemList.setColors(0xffeeee, 0x993300, 0xffdd44);
		itemList.setBorderColors(0xf7b0dc, 0x993300, 0xeeaa77);

		MultiStateControl amountDisplay = new MultiStateControl(12);
		amountDisplay.setItems(new Object[] { coinIcon, amountDigits });
		amountDisplay.setInts(new int[] { GameUtil.coins, backgroundColor });
		// Right-aligns the coin icon and digits with a 5-pixel margin. For example, 120 coins,
		// 8-pixel glyphs and a 12-pixel icon give 3*7+2+12 = 35, so x is screen width minus 40.
		// The icon's bottom sits at avatar height plus 9.
		amountDisplay.setBounds(getScreenWidth()
				- ((String.valueOf(GameUtil.coins).length()
						* (amountDigits.getWidth() / 10 - 1)
						+ 2 + coinIcon.getWidth()) + 5),
				MIDMain.iconImage.getHeight() + 14 - 5 - coinIcon.getHeight(),
				0, 0);
		// The coin count is passed in here, at construction.
		addControl(amountDisplay);
		// With a 240-pixel screen, barWidth is 210 and a 28-pixel cell gives 7 visible tabs. A
		// 200-pixel screen gives 170/28 = 6, which the even check below lowers to 5 so there is a
		// middle cell.
		visibleTabs = barWidth / cellSize;
		// The sheet holds 2*tabCount cells in a row; drawSelector reads the highlighted icon from
		// the second half.
		tabCount = tabSheet.getWidth() / cellSize / 2;
		slideOffset = cellSize;
		if (visibleTabs > tabCount)
			visibleTabs = tabCount;
		if (visibleTabs > 3 && visibleTabs % 2 == 0)
			visibleTabs--;
		// Centres the visible cells inside the bar; listX is the x of the first visible cell.
		marginX = (barWidth - cellSize * visibleTabs) / 2;
		listX = 15 + marginX; 
		// The screen opens on the last tab, the fixed home category.
		selectedTab = tabCount;

		MIDMain.network.setDelay(0);
	}
	

	/**
	 * Appends three fixed categories after whatever menuData already holds. activateSelected and
	 * drawPanel treat the last three tabs as help, interaction and home, so these line up only
	 * when tabCount-3 headers come before them.
	 */
	public static void loadMenuData() {
		String helpTitle = "000新手帮助";

		// Category header entries are marked with a leading 0xFE byte
		byte[] helpDataBytes = GameUtil.encodeUtf8(helpTitle);
		byte[] helpData = new byte[helpDataBytes.length + 1];
		helpData[0] = (byte) 0xFE;
		System.arraycopy(helpDataBytes, 0, helpData, 1, helpDataBytes.length);
		menuData.add(helpData);
		// Item labels carry a digit prefix; drawItemPanel skips the first byte and parses the next
		// two digits as the icon index.
		menuData.add("006客服MM");
		menuData.add("005基本操作");
		menuData.add("005功能介绍");
		menuData.add("005聊天交友");
		menuData.add("005公会生活");

		String interactiveMenu = "000互动中心";
		byte[] interactiveMenuData = GameUtil.encodeUtf8(interactiveMenu);
		byte[] firstItemData = new byte[interactiveMenuData.length + 1];
		firstItemData[0] = (byte) 0xfe;
		System.arraycopy(interactiveMenuData, 0, firstItemData, 1,
				interactiveMenuData.length);
		menuData.add(firstItemData);
		menuData.add("009鱼鱼聊天室");
		menuData.add("011游戏排行榜");
		menuData.add("008公会总动员");
		menuData.add("010游乐园论坛");
		menuData.add("007快辣情报科");

		String homeMenu = "000我的家";
		byte[] homeMenuData = GameUtil.encodeUtf8(homeMenu);
		byte[] homeFirstItem = new byte[homeMenuData.length + 1];
		homeFirstItem[0] = (byte) 0xfe;
		System.arraycopy(homeMenuData, 0, homeFirstItem, 1,
				homeMenuData.length);
		menuData.add(homeFirstItem);
		menuData.add("003我的资料");
		menuData.add("002我的好友");
		menuData.add("008我的公会");
		menuData.add("004游戏设置");
	}
	
	protected final boolean handlePointer(int x, int y) {
		if (super.handlePointer(x, y))
			return true;
		if (exitState == 1)
			return true;
		// This circle matches the round highlight drawSelector paints behind the middle cell; a
		// tap inside it activates the current tab.
		if (GameUtil.isPointInCircle( x, y, listX + cellSize * ((visibleTabs - 1) / 2) - 11 + (cellSize + 20) / 2, barY - 5 + (cellSize + 20) / 2, (cellSize + 20) / 2)) {
			activateSelected();
			return true;
		}
		// half-1 is the index of the middle cell; a tap k cells to its left steps back (half-1-k) tabs,
		// and a tap at or right of the middle steps forward.
		int half = (visibleTabs - 1) / 2 + 1;
		// Stays -1 when no left cell is hit, so the LEFT loop below does nothing and the
		// right-hand search runs.
		int steps = -1;
		for (int k = 0; k < half - 1; k++)
			if (GameUtil.isPointInRectSize( x, y, listX + cellSize * k, barY + 6, cellSize, cellSize)) {
				steps = half - 1 - k;
				break;
			} 
		for (int k = 0; k < steps; k++)
			moveTab(Canvas.LEFT);
		if (steps > 0)
			return true;
		// Example with visibleTabs 5: half is 3, cells 0 and 1 step left by 2 and 1, cell 2 (the
		// middle) gives 0 steps and falls through, and cells 3 and 4 step right by 1 and 2.
		for (int k = half - 1; k < visibleTabs; k++)
			if (GameUtil.isPointInRectSize( x, y, listX + cellSize * k, barY + 6, cellSize, cellSize)) {
				steps = k - half + 1;
				break;
			} 
		for (int k = 0; k < steps; k++)
			moveTab(Canvas.RIGHT);
		if (steps > 0)
			return true;
		// These hit areas cover the arrow triangles drawSelector draws at each end of the bar.
		if (GameUtil.isPointInRectSize( x, y, 3, barY, 17, cellSize + 8)) {
			moveTab(Canvas.LEFT);
			return true;
		} 
		if (GameUtil.isPointInRectSize( x, y, getScreenWidth() - 16, barY, 17, cellSize + 8)) {
			moveTab(Canvas.RIGHT);
			return true;
		} 
		// These are the up and down arrows drawPanel draws at the top-right and bottom-right of
		// the panel.
		if (GameUtil.isPointInRectSize( x, y, getScreenWidth() - 25, panelY + 2, 20, 20)) {
			itemList.moveSelection(true);
			return true;
		} 
		if (GameUtil.isPointInRectSize( x, y, getScreenWidth() - 25, getScreenHeight() - MessageBar.barHeight - 15, 20, 20)) {
			itemList.moveSelection(false);
			return true;
		} 
		// The detail pane is refreshed only while it is enabled, which is true only on room tabs.
		// The selected index is relative, so firstItem is added to reach the menuData entry.
		if (hitsWidget(itemList, x, y)) {
			itemList.handlePointer(x, y);
			if (detailText.isEnabled() && itemList.getSelectedIndex() != -1)
				detailText.setText(buildItemText(firstItem + itemList.getSelectedIndex()));
			activateSelected();
			return true;
		}
		
		// Every tap is consumed, even one that hits nothing.
		return true;
	}

	protected final boolean handleKey(int keyCode) {
		if (super.handleKey(keyCode))
			return true;
		if (exitState == 1)
			return true;
		int action = gameAction(keyCode);
		// UP and DOWN move the list selection; every other action goes to moveTab, which handles
		// LEFT, RIGHT and FIRE and ignores the rest.
		if (action == Canvas.UP || action == Canvas.DOWN)
		{
			itemList.handleKey(keyCode);
			if (detailText.isEnabled()) {
				detailText.setText(buildItemText(firstItem + itemList.getSelectedIndex()));
				requestRepaint();
			}
		}
		else
			moveTab(action);
		return true;
	}

	/**
	 * Steps the tab with wrap-around: LEFT from 1 goes to tabCount, and RIGHT from tabCount goes
	 * to 1.
	 */
	private void moveTab(int direction) {
		switch (direction) {
		default:
			break;
		case Canvas.UP:
		case Canvas.DOWN:
			return;
		case Canvas.FIRE:
			activateSelected();
			break;
		case Canvas.LEFT:
			selectedTab--;
			if (selectedTab <= 0)
				selectedTab = tabCount;
			scrollRight = false;
			break;
		case Canvas.RIGHT:
			selectedTab++;
			if (selectedTab > tabCount)
				selectedTab = 1;
			scrollRight = true;
			break;
		}
		if (direction == Canvas.RIGHT || direction == Canvas.LEFT) {
			// inputBlock is raised on every step and cleared only in update() when the slide
			// finishes. Several steps from one tap therefore leave one slide.
			inputBlock++;
			// A step restarts the slide at half a cell; update() adds a quarter per tick until a
			// full cell is reached.
			slideOffset = cellSize / 4 * 2;
			// tabChanged makes the next paint reload and redraw the panel for the new tab.
			tabChanged = true;
			sliding = true;
			requestRepaint();
		}
	}
	
	protected final void paint(Graphics g) {
		g.setFont(font);
		// Full redraw on first paint, after command 3, or when the base class asks for it;
		// otherwise only the parts flagged below are drawn.
		if (needRedraw || fullRepaint) {
			needRedraw = false;
			drawBackground(g);
			drawHeader(g);
			drawSelector(g, selectedTab);
			drawPanel(g, false);
		}
		// Redrawn on every frame while the slide runs, so each slideOffset value from update()
		// appears.
		if (sliding)
			drawSelector(g, selectedTab);
		if (tabChanged) {
			tabChanged = false;
			drawPanel(g, false);
		} 
		if (panelDirty) {
			panelDirty = false;
			drawPanel(g, true);
		} 
		// Controls are painted last so they sit on top of the panel.
		super.paintControls(g);
	}
	
	private void activateSelected() {
		// The last three tabs dispatch to the fixed categories by list index; any earlier tab
		// enters the room last passed to buildItemText, which set TableScreen.roomId.
		if (selectedTab == tabCount - 2)
			openItemScreen(itemList.getSelectedIndex());
		else if (selectedTab == tabCount - 1)
			runInteractionAction(itemList.getSelectedIndex());
		else if (selectedTab == tabCount)
			runHomeAction(itemList.getSelectedIndex());
		else
			runRoomAction(0);
	}

	/**
	 * Index 0 opens the profile form; indexes 1 to 4 open InfoScreen pages 10 to 40. Any other
	 * index does nothing.
	 */
	private static void openItemScreen(int index) {
		switch (index) {
		default:
			break;
		case 0:
			MIDMain.setDisplay(new ProfileEditForm(101));
			break;
		case 1:
			MIDMain.showScreen(new InfoScreen(10));
			break;
		case 2:
			MIDMain.showScreen(new InfoScreen(20));
			break;
		case 3:
			MIDMain.showScreen(new InfoScreen(30));
			break;
		case 4:
			MIDMain.showScreen(new InfoScreen(40));
			break;
		}
	}

	private void runInteractionAction(int index) {
		switch (index) {
		default:
			break;
		case 0:
			// Input is blocked and a wait message is shown until the reply to packet {0, 25} is
			// handled.
			inputBlock++;
			Packet packet = new Packet(new byte[] { 0, 25 });
			MIDMain.network.send(packet);
			GameUtil.showMessageScreen("请稍候");
			requestRepaint();
			break;
		case 1:
			MIDMain.showScreen(new InfoScreen(2, iconSheet));
			break;
		case 2:
			MIDMain.instance.openPlatformRequest("http://wap.game.example/cst/gh/index.aspx?userid="
							+ MIDMain.playerData.userId + "&pwd="
							+ GameUtil.password + "&type=1");
			break;
		case 3:
			MIDMain.instance.openPlatformRequest("http://wap.game.example/bbs/Board.aspx?pre=1237&BoardID=6044");
			break;
		case 4:
			MIDMain.instance.openPlatformRequest("http://mg.game.example");
			break;
		}
	}

	/**
	 * Case 2 stops with a message when guild is -1 instead of opening the guild page.
	 */
	private void runHomeAction(int index) {
		switch (index) {
		default:
			break;
		case 0:
			inputBlock++;
			Packet packet = new Packet(new byte[] { 0, 39 });
			packet.add(MIDMain.playerData.userId);
			MIDMain.network.send(packet);
			GameUtil.showMessageScreen("请稍候");
			requestRepaint();
			break;
		case 1:
			MIDMain.showScreen(new FriendChat(0));
			break;
		case 2:
			if (MIDMain.playerData.guild == -1) {
				ixrebex.control.BaseScreen.showMessage(this, "提示", "您未加入公会,请先进入[公会总动员]加入公会");
				return;
			}
			MIDMain.instance.openPlatformRequest("http://wap.game.example/cst/gh/index.aspx?userid="
							+ MIDMain.playerData.userId + "&pwd="
							+ GameUtil.password + "&type=2");
			break;
		case 3:
			MIDMain.showScreen(new SettingsScreen(false));
			break;
		}
	}

	/**
	 * Only index 0 is handled. It sends a request of type 10 in the current mode with
	 * TableScreen.roomId as the single data byte.
	 */
	private void runRoomAction(int index) {
		switch (index) {
		default:
			break;
		case 0:
			inputBlock++;
			Packet packet = new Packet(new byte[] { TableScreen.currentMode, 10 });
			packet.add(new byte[] { TableScreen.roomId });
			LoginScreen2 waitScreen = new LoginScreen2();
			waitScreen.statusText = "进入房间";
			waitScreen.message = GameUtil.loadString("0_129");
			waitScreen.state = 20;
			waitScreen.initLayout();
			// The wait screen is shown in mode 1 before the request is sent.
			MIDMain.showScreenWithMode(waitScreen, 1);
			MIDMain.network.send(packet);
			break;
		}
	}

	protected final boolean handleCommand(int command) {
		if (super.handleCommand(command))
			return true;
		// Command 2 exits only while the confirmation is up; otherwise it is consumed and does
		// nothing.
		if (command == 2) {
			if (exitState == 1)
				MIDMain.exitApp(false);
			else
				return true;
		} else if (command == 4) {
			activateSelected();
		} else if (command == 5) {
			// Switches the soft keys to 2 (confirm exit) and 3 (cancel) while the dialog is
			// showing.
			exitState = 1;
			showConfirm(this, "提示", "是否退出游戏？");
			messageBar.setSelection(2, 3);
			requestRepaint();
		} else if (command == 3) {
			if (exitState == 1) {
				exitState = 0;
				closeDialog(this);
			}
			// Restores the menu's soft keys and forces a full redraw so the dialog area is
			// repainted.
			messageBar.setSelection(4, 5);
			needRedraw = true;
			requestRepaint();
		}
		return true;
	}

	public final void update() {
		// Sends packet {0, 24} whenever GameUtil.hasTimedOut(15) reports true.
		if (GameUtil.hasTimedOut(15))
			MIDMain.network.send(new Packet(new byte[] { 0, 24 }));
		if (sliding) {
			// Runs the whole slide inside this call, sleeping 100 ms per step. With cellSize 28
			// the offset goes 14, 21, 28, and input unblocks when it equals cellSize. That needs
			// cellSize to be a multiple of 4; otherwise it passes cellSize without matching.
			for (; slideOffset < cellSize; GameUtil.sleep(100)) {
				slideOffset += cellSize / 4;
				if (slideOffset == cellSize)
					inputBlock = 0;
				requestRepaint();
			}
		}
		if (overlay != null) {
			overlay.invalidate();
			requestRepaint();
		}
	}

	/**
	 * Rebuilds menuData in order under the same header. Items take successive byte pairs from
	 * field 0 into bytes 2 and 3, the player count and the byte after it. Headers take fields 1 to
	 * fieldCount-2 in turn as their new text after the last '/'. Once a source runs out, later
	 * entries keep their old bytes.
	 */
	public static void mergeMenuData(Packet packet) {
		int pos1 = 0;
		int pos2 = 1;
		Packet mergePacket = new Packet(menuData.getHeader());
		for (int index = 0; index < menuData.fieldCount(); index++) {
			byte[] data = menuData.get(index);
			if (index < menuData.fieldCount())
				if ((menuData.get(index)[0] & 0xff) != 254) {
					// Item entries take two bytes from the first packet field
					if (pos1 < packet.get(0).length) {
						data[2] = packet.get(0)[pos1];
						data[3] = packet.get(0)[pos1 + 1];
						pos1 += 2;
					}
				} else if (pos2 < packet.fieldCount() - 1) {
					// Header entries keep everything up to the last '/' and get the new suffix
					int slash = 0;
					// Scans back from the end but stops before index 3. If no slash is found,
					// slash stays 0 and only the 0xFE marker is kept before the new text.
					for (int k = data.length - 1; k > 2; k--)
						if (data[k] == '/') {
							slash = k;
							break;
						}
					// Example: a header ending in "/120" merged with field bytes "135" ends in
					// "/135".
					byte[] mergedData = new byte[slash + 1 + packet.get(pos2).length];
					System.arraycopy(data, 0, mergedData, 0, slash + 1);
					System.arraycopy(packet.get(pos2), 0, mergedData, slash + 1, packet.get(pos2).length);
					data = mergedData;
					pos2++;
				}
			mergePacket.add(data);
		}
		menuData = mergePacket;
	}

	private void loadItemInfo(int pos) {
		// Converts the one-based tab number to a zero-based header count.
		--pos;
		int categoryIndex = -1;
		endItem = -1;
		int count = menuData.fieldCount();
		for (int index = 0; index < count; index++) {
			if ((menuData.get(index)[0] & 0xff) == 254) {
				categoryIndex++;
				if (categoryIndex == pos + 1) {
					// Example: with headers at indexes 0, 5 and 9, tab 2 gives firstItem 6 and
					// endItem 9.
					endItem = (byte) index;
					break;
				}
				if (categoryIndex == pos) {
					firstItem = (byte) (index + 1);
					// These TableScreen fields are copied from the chosen header for later use by
					// room entry and buildItemText.
					TableScreen.currentMode = menuData.get(index)[1];
					TableScreen.slotCount = menuData.get(index)[2];
					TableScreen.categoryFlags[0] = menuData.get(index)[3];
					TableScreen.categoryFlags[1] = menuData.get(index)[4];
					byte[] titleBytes = new byte[menuData.get(index).length - 5];
					System.arraycopy(menuData.get(index), 5, titleBytes, 0, titleBytes.length);
					TableScreen.categoryTitle = GameUtil.decodeUtf8(titleBytes);
				}
			}
		}

		// The last category runs to the end of menuData.
		if (endItem == -1)
			endItem = (byte) menuData.fieldCount();
	}

	private void drawPanel(Graphics g, boolean keepRange) {
		// With keepRange false, the category range and TableScreen fields are reloaded for the current tab
		// before drawing.
		if (!keepRange)
			loadItemInfo(selectedTab);
		// Clips to the panel's inner area, between the tab bar and the message bar.
		g.setClip(7, panelY + 2, getScreenWidth() - 14, getScreenHeight() - MessageBar.barHeight - 4 - (panelY + 2));
		g.setColor(0xffeeee);
		g.fillRect(7, panelY + 2, getScreenWidth() - 14, getScreenHeight() - MessageBar.barHeight - 4 - (panelY + 2));
		// True for the last three tabs, which show action lists; lower tabs show rooms.
		if (selectedTab > tabCount - 3) {
			drawItemPanel(g);
		} else {
			drawItemList();
		}
		g.setColor(0xff9944);
		// Rows 0 to 7 draw two triangles that widen from 2 to 16 pixels, and rows 8 to 10 add a
		// 6-pixel stem. The top arrow points up and the bottom arrow down, inside the 20-pixel tap
		// boxes in handlePointer.
		for (int row = 0; row < 11; row++)
			if (row < 8) {
				g.drawLine(getScreenWidth() - (16 + row), panelY + 2 + row, getScreenWidth()
						- (15 - row), panelY + 2 + row);
				g.drawLine(getScreenWidth() - (16 + row),
						getScreenHeight() - MessageBar.barHeight - 6 - row, getScreenWidth() - (15 - row),
						getScreenHeight() - MessageBar.barHeight - 6 - row);
			} else {
				g.drawLine(getScreenWidth() - 18, panelY + 2 + row, getScreenWidth() - 13,
						panelY + 2 + row);
				g.drawLine(getScreenWidth() - 18,
						getScreenHeight() - MessageBar.barHeight - 6 - row, getScreenWidth() - 13,
						getScreenHeight() - MessageBar.barHeight - 6 - row);
			}

	}

	/**
	 * Also sets TableScreen.roomId, rowCount and roomName from the entry, which runRoomAction
	 * relies on.
	 */
	private static String buildItemText(int index) {
		byte[] itemData = menuData.get(index);
		TableScreen.roomId = itemData[0];
		TableScreen.rowCount = itemData[1] & 0xff;
		int amount = itemData[2] & 0xff;
		// Skips the four leading data bytes; byte 3 is not read here.
		byte[] textBytes = new byte[itemData.length - 4];
		System.arraycopy(itemData, 4, textBytes, 0, textBytes.length);
		StringBuffer text = new StringBuffer(GameUtil.decodeUtf8(textBytes));
		// The room text must contain '/', since the name is taken as everything before it.
		int separator = text.toString().indexOf('/');
		TableScreen.roomName = text.toString().substring(0, separator);
		text.delete(0, separator + 1);
		text.toString();
		String roomLine = TableScreen.roomName
				+ "\n" + "人数:" + amount + "人";
		int slash = TableScreen.categoryTitle.indexOf("/");
		String title = "";
		String total = "";
		if (slash > 0) {
			title = TableScreen.categoryTitle.substring(0, slash);
			total = TableScreen.categoryTitle.substring(slash + 1);
		}
		// Example: categoryTitle "Hall/300", room "Room1/x" and 12 players give "Hall[共300人]",
		// then "Room1", then "人数:12人" on separate lines.
		return title + "[共" + total + "人]" + "\n" + roomLine;
	}

	private void drawItemList() {
		// endItem must not be less than firstItem, or these array sizes are negative.
		int imageIndices[] = new int[endItem - firstItem];
		int overlayIndices[] = new int[endItem - firstItem];
		for (int index = firstItem; index < endItem; index++) {
			imageIndices[index - firstItem] = 0;
			// A room whose players fill every seat of its tables gets the full-room image.
			byte[] rowData = menuData.get(index);
			// Example: 5 rows with slotCount 4 and 20 players use image 1.
			if ((rowData[2] & 0xff) == (rowData[1] & 0xff) * TableScreen.slotCount)
				imageIndices[index - firstItem] = 1;
			// Overlay numbers are 1-based row positions, drawn with the digit image.
			overlayIndices[index - firstItem] = index - firstItem + 1;
		}

		itemList.setBorderColors(0xfe81d6, 0x993300, 0xeeaa77);
		// The list is a narrow column one icon wide, with the detail pane to its right.
		itemList.setBounds(11, panelY + 6, iconSheet.getHeight() + 4,
				getScreenHeight() - MessageBar.barHeight - 4 - (panelY + 6));
		itemList.setRowGap(-1);
		itemList.setImageIndices(imageIndices);
		itemList.setOverlayIndices(overlayIndices);
		itemList.setText(null);
		detailText.setBounds(7 + iconSheet.getHeight() + 10, panelY + 2,
				getScreenWidth() - iconSheet.getHeight() * 2 - 17,
				getScreenHeight() - MessageBar.barHeight - 4 - (panelY + 4));
		// The pane starts on the first room, so roomId is valid before any selection move.
		detailText.setText(buildItemText(firstItem));
		// Enabled so that key and pointer moves rebuild the detail text.
		detailText.setEnabled(true);
	}

	private void drawItemPanel(Graphics g) {
		int iconIndex = 0;
		int imageIndices[] = new int[endItem - firstItem];
		g.setColor(0x0077bb);

		if (selectedTab == tabCount - 2)
			g.drawString("[新手帮助]", 14, panelY + 4, Graphics.TOP | Graphics.LEFT);
		else if (selectedTab == tabCount - 1)
			g.drawString("[互动中心]", 14, panelY + 4, Graphics.TOP | Graphics.LEFT);
		else if (selectedTab == tabCount)
			g.drawString("[我的家]", 14, panelY + 4, Graphics.TOP | Graphics.LEFT);
  
		// Each entry starts with a two-digit icon index followed by its label
		StringBuffer lines = new StringBuffer();
		for (int index = firstItem; index < endItem; index++) {
			byte[] itemData = menuData.get(index);
			byte[] textBytes = new byte[itemData.length - 1];
			System.arraycopy(itemData, 1, textBytes, 0, textBytes.length);
			String line = GameUtil.decodeUtf8(textBytes);
			try {
				// Byte 0 is skipped, then the first two characters are parsed as the icon index
				// and the rest becomes the row label.
				iconIndex = Integer.parseInt(line.substring(0, 2));
				lines.append(line.substring(2) + "\n");
				imageIndices[index - firstItem] = iconIndex;
			} catch (Exception exception) {
				// If the prefix does not parse, icon 2 and a fixed label are used.
				imageIndices[index - firstItem] = 2;
				lines.append("我的好友" + "\n");
			}
		}
		// The list starts one text line below the category caption.
		int listY = panelY + 4 + (font.getHeight() + 2);
		itemList.setBorderColors(0xf7b0dc,  0x993300, 0xeeaa77 );
		itemList.setBounds(11, listY, getScreenWidth() - iconSheet.getHeight() * 2,
				getScreenHeight() - MessageBar.barHeight - 8 - listY);
		itemList.setTextShift(6);
		itemList.setRowGap(2);
		itemList.setImageIndices(imageIndices);
		itemList.setOverlayIndices(null);
		itemList.setText(lines.toString());
		// Disabled so list moves on these tabs do not call buildItemText on non-room entries.
		detailText.setEnabled(false);
	}

	private void drawTabStrip(Graphics g, int selected) {
		int startX = listX;
		// After RIGHT the strip starts one cell to the right and slides left as slideOffset grows,
		// and LEFT mirrors this. At slideOffset == cellSize, currentX equals listX.
		int currentX = scrollRight ? startX + cellSize - slideOffset : startX - cellSize + slideOffset;
		int totalHeight = cellSize + 4;
		int scrollDelta = 0;
		if (scrollRight)
			scrollDelta = -(cellSize - slideOffset);
		else
			scrollDelta = cellSize - slideOffset;
		g.setColor(16772846);
		// Clears the visible cells with the panel colour 0xffeeee.
		g.setClip(listX, barY + 6, cellSize * visibleTabs, cellSize);
		g.fillRect(listX, barY + 6, barWidth, totalHeight);
		int rightEdge = getScreenWidth() - listX;
		// Drawing the sheet at currentX - cellSize*leftmostVisible puts sheet cell selected-1 in
		// the middle slot, since leftmostVisible + (visibleTabs-1)/2 = selected-1.
		int leftmostVisible = selected - ((visibleTabs - 1) / 2 + 1);
		int rightmostVisible = selected + ((visibleTabs - 1) / 2 + 1);
		if (leftmostVisible >= 0 && rightmostVisible <= tabCount) {
			g.setClip(listX, barY + 6, rightEdge - listX, cellSize);
			g.drawImage(tabSheet, currentX - cellSize * leftmostVisible, barY + 6,
					Graphics.LEFT | Graphics.TOP);
		} else if (leftmostVisible < 0) {
			// Strip wraps around at the left end
			g.setClip(listX, barY + 6, cellSize * Math.abs(leftmostVisible) - scrollDelta, cellSize);
			// Example: tabCount 6, visibleTabs 5, tab 1 gives leftmostVisible -2. This draw fills
			// the first two slots with cells 4 and 5.
			g.drawImage(tabSheet, currentX - cellSize * (tabCount + leftmostVisible), barY + 6,
					Graphics.LEFT | Graphics.TOP);
			// The second draw starts cell 0 right after the wrapped cells, so tab 1 lands in the
			// middle.
			g.setClip(currentX + cellSize * Math.abs(leftmostVisible),
					barY + 6, rightEdge - (currentX + cellSize * Math.abs(leftmostVisible)), cellSize);
			g.drawImage(tabSheet, currentX + cellSize * Math.abs(leftmostVisible), barY + 6,
					Graphics.LEFT | Graphics.TOP);
		} else if (rightmostVisible >= tabCount) {
			// Strip wraps around at the right end
			int visibleStripWidth = Math.min(cellSize * (tabCount - leftmostVisible) - scrollDelta,
					rightEdge - listX);
			// The width is capped at the bar, and only the cells up to the sheet's first tabCount
			// are kept before the wrap.
			g.setClip(listX, barY + 6, visibleStripWidth, cellSize);
			g.drawImage(tabSheet, currentX - cellSize * leftmostVisible, barY + 6,
					Graphics.LEFT | Graphics.TOP);
			// Places cell 0 again right after the last tab; Math.max keeps the clip width from
			// going negative.
			g.setClip(currentX + cellSize * (tabCount - leftmostVisible),
					barY + 6, Math.max(rightEdge - (currentX + cellSize * (tabCount - leftmostVisible)), 0),
					cellSize);
			g.drawImage(tabSheet, currentX + cellSize * (tabCount - leftmostVisible), barY + 6,
					Graphics.LEFT | Graphics.TOP);
		}
		System.gc();
	}

	private void drawSelector(Graphics g, int selected) {
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(0x1199ff);
		// The large circle is drawn first, so the bar covers its middle and only its top and
		// bottom edges show.
		g.fillArc(listX + cellSize * ((visibleTabs - 1) / 2) - 11, barY - 5, cellSize + 20, cellSize + 20, 0, 360);
		g.setColor(0xffdd44);
		g.fillRect(5, barY, getScreenWidth() - 10, cellSize + 8);
		g.setColor(0xffeeee);
		g.fillRect(7, barY + 2, getScreenWidth() - 14, cellSize + 4);
		g.setColor(0xff9944);
		int arrowY = barY + (cellSize + 8) / 2;
		// Column i spans 2i+2 pixels, so the left triangle points left and the right triangle
		// points right.
		for (int i = 0; i < 8; i++) {
			g.drawLine(8 + i, arrowY - i, 8 + i, arrowY + 1 + i);
			g.drawLine(getScreenWidth() - 9 - i, arrowY - i, getScreenWidth() - 9 - i,
					arrowY + 1 + i);
		}

		drawTabStrip(g, selected);
		// Only at rest: draws the ringed highlight and the selected icon, taken from the sheet's
		// second half at cell tabCount-1+selected.
		if (slideOffset == cellSize) {
			g.setClip(0, 0, getScreenWidth(), getScreenHeight());
			g.setColor(0x003377);
			g.fillArc(listX + cellSize * ((visibleTabs - 1) / 2) - 8, barY - 2, cellSize + 16, cellSize + 16, 0, 360);
			g.setColor(0xDDEEFF);
			g.fillArc(listX + cellSize * ((visibleTabs - 1) / 2) - 8, barY - 4, cellSize + 16, cellSize + 16, 0, 360);
			g.setColor(0x55BBFF);
			g.fillArc(listX + cellSize * ((visibleTabs - 1) / 2) - 6, barY - 2, cellSize + 12, cellSize + 12, 0, 360);
			g.setClip(listX + cellSize * ((visibleTabs - 1) / 2), barY + 6, cellSize, cellSize);
			g.drawImage(tabSheet, listX + cellSize * ((visibleTabs - 1) / 2) - cellSize * (tabCount - 1 + selected), barY + 6,
					Graphics.LEFT | Graphics.TOP);
			// Ends the per-frame selector redraw in paint.
			sliding = false;
		}
	}

	private void drawBackground(Graphics g) {
		// Also draws the panel frame, from panelY down to 2 pixels above the message bar.
		GameUtil.fillBorderedRect( g, 0, 0, getScreenWidth(), getScreenHeight(),  0x1199FF, 0x66ccff    );
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(0xffdd44);
		g.fillRect(5, panelY, getScreenWidth() - 10, getScreenHeight() - MessageBar.barHeight - 2 - panelY);
		g.setColor(0xffeeee);
		g.fillRect(7, panelY + 2, getScreenWidth() - 14,
				getScreenHeight() - MessageBar.barHeight - 4 - (panelY + 2));
	}

	private void drawHeader(Graphics g) {
		g.setClip(0, 0, getScreenWidth(), barY);
		g.setColor(0xAADDFF);
		g.fillRect(5, 6, MIDMain.iconImage.getHeight() + 3,
				MIDMain.iconImage.getHeight() + 2);
		g.setColor(0x77CCFF);
		g.fillRect(6, 7, MIDMain.iconImage.getHeight() + 1,
				MIDMain.iconImage.getHeight());
		g.setClip(7, 7, MIDMain.iconImage.getHeight(), MIDMain.iconImage.getHeight());
		// The avatar image is a row of square cells; shifting left by avatar*height brings the
		// player's cell into the clip.
		g.drawImage(MIDMain.iconImage,
				7 - (MIDMain.iconImage.getHeight() * MIDMain.playerData.avatar), 7,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getScreenWidth(), barY);
		g.setColor(0xffffff);
		g.drawString(MIDMain.playerData.nickname, 9 + MIDMain.iconImage.getHeight() + 12, 6,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getScreenWidth(), getScreenHeight());
	}
}
