/*
 * Abstract base for a seated game room screen. It fills per-seat player data from TableScreen's
 * pocket cache for the selected table and reacts to packets whose first header byte matches the
 * current mode. It also runs a ready countdown and turns keys, taps and soft-key commands into
 * seat targeting and plays. Subclasses supply the game-specific parts through the abstract hooks
 * and the empty overridable methods such as onPlayed, onOptionToggled and isPlayable. The field
 * state chooses which input paths and soft-key labels apply, and setState keeps the message bar in
 * step. In each seat panel, item 0 is the avatar (null means empty), int 1 the chosen option, int
 * 2 the ready value, int 3 the target highlight and int 5 the value compared by selectNextSeat.
 */
package ixrebex.game;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.ImageControl;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.ProgressMeter;
import ixrebex.pock.ItemInfo;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameRoom extends BaseScreen
{
	/**
	 * One panel per seat index. Entries start null and every method here dereferences them without
	 * checks, so they must be assigned before input or packets are handled.
	 */
	protected MultiStateControl[] seats = new MultiStateControl[TableScreen.slotCount];
	/**
	 * Indexed by menu value minus one, as in the showIconMessage calls; menu value 1 shows
	 * menuItems[0].
	 */
	protected String[] menuItems = null;
	/**
	 * Seat-indexed player info, filled in the constructor and replaced or cleared by packets 12,
	 * 16 and 17.
	 */
	protected ItemInfo[] players = null;
	/**
	 * Seat targeted by the next play, or -1 when no seat qualifies; the FIRE key and command 2
	 * leave the item unplayed on -1.
	 */
	protected int selectedSeat = -1;
	/**
	 * Starts null and is used unguarded in handleKey, handlePacket, handlePointer and
	 * handleCommand, so it must be set before those run.
	 */
	protected ProgressMeter menu = null;
	
	/**
	 * handleCommand, handlePointer and handleKey branch on values 0 to 6, and updateControlBar
	 * maps them to soft keys; change it through setState so the bar follows.
	 */
	protected int state = 0;
	
	protected MultiStateControl timerView = null;
	/**
	 * -1 marks that isIntervalElapsed has not yet taken its first time reading.
	 */
	private long lastTickTime = -1;
	
	protected boolean countingDown;
	protected boolean emoteOpen = false;
	
	/**
	 * Only origin[0] and origin[1] are read here, as the x and y base of the option list drawn in
	 * paintSeatList and hit-tested in handlePointer.
	 */
	protected int[] origin = new int[4];
	
	protected Image groupImage = null;
	protected Image sliderImage = null;
	protected Image clockImage;
	
	/**
	 * Reset to 5 when the countdown starts and lowered by tickCountdown.
	 */
	protected int countdown = 5;
	
	/**
	 * While set, updateControlBar shows selection 2,3 regardless of state, and commands 2 and 3
	 * close the confirm dialog.
	 */
	protected boolean exitPending = false;
	
	/**
	 * Static, so all rooms share it; the constructor clears it when record store "prop" holds "0",
	 * and confirmPlay reads it.
	 */
	public static boolean autoUseItems = true;
	
	/**
	 * Only created on pointer devices; handlePointer skips the chat hit test while it is null.
	 */
	ImageControl chatButton = null;
	
	public GameRoom()
	{
		friendChatEnabled = true;
		animating = true;
		
		// Modes 105 and 106 get their own palette; any other mode keeps the colours the base
		// screen already has.
		switch (TableScreen.currentMode)
		{
		case 105:
			{
			backgroundColor = 0xf19212;
			highlightColor = 0xfeae50;
			borderColor = 0xb65509;
			focusColor = 0xb65509;
			accentColor = 0xfdd8b1;
			textColor = 0xffffff;
			break;
			}
		case 106:
			{
			backgroundColor = 0x00bbdd;
			highlightColor = 0x55ccdd;
			borderColor = 0x008899;
			focusColor = 0x008899;
			accentColor = 0xaaffff;
			textColor = 0xffffff;
			break;
			}
		}
		
		if (MainCanvas.pointerSupported)
		{
		
		Image buttonImage = null;
		
		try {
 		buttonImage = Image.createImage("/vf.png"); // load button image
		} catch (Exception ex) {}
		
		chatButton = new ImageControl();
		
		chatButton.setImage(buttonImage);
		
        // Places the button 2 pixels in from the right edge and 2 pixels above the message bar.
        chatButton.setBounds(getScreenWidth() - 2 - buttonImage.getWidth(),
        					  getScreenHeight() - MessageBar.barHeight - 2 - buttonImage.getHeight(),
        					  buttonImage.getWidth(),
        					  buttonImage.getHeight());
        
        addControl(chatButton, 1);
		}
		
		players = new ItemInfo[TableScreen.slotCount];
		
		// Read information of players.
		byte seat = MIDMain.playerData.seat;
		
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			// Filling starts at the player's own seat and walks the ring with nextCycle, so after
			// TableScreen.slotCount steps every seat index has been visited exactly once.
			players[seat] = TableScreen.getPocket(TableScreen.selectedTable, seat);
			seat = GameUtil.nextCycle(seat);
		}
		
		// The timer view starts disabled from this class's point of view; tickCountdown enables
		// and adds it, and packet 23 disables and removes it.
		timerView = new MultiStateControl(6);
		
        // All four images load in one try block, so a failure skips the remaining loads and the
        // setItems call, while setBytes below still runs.
        try {
        groupImage = Image.createImage("/group.png");
        clockImage = Image.createImage("/clock.png");
        sliderImage = Image.createImage("/sl.png");
        timerView.setItems(new Object[] { clockImage,
                Image.createImage("/sNums.png") });
        } catch (Exception ex) {}
        timerView.setBytes(new byte[] { 4, 7 });
        
        // The saved value only turns auto-use off; any other stored value, or no store, leaves the
        // current static value unchanged.
        if (GameUtil.recordStoreExists("prop"))
        {
        	String savedProperty = GameUtil.loadString("prop");
        	if (GameUtil.stringsEqual(savedProperty, "0"))
        	{
        		autoUseItems = false;
        	}
        }
	}
	
	/**
	 * Unlike the constructor, which stores by seat index, this fills names and texts in ring order
	 * starting from the player's own seat, so index 0 is always the player. An empty seat gets the
	 * marker "-2" and empty text. Each filled entry joins nickname, a gender label chosen by
	 * gender == 1, and infoLine with newlines, and the arrays go to an InfoScreen with id 902.
	 */
	public static void showPlayerInfo(int groupId)
	{
		ItemInfo info = null;
		String[] names = new String[TableScreen.slotCount];
		String[] texts = new String[TableScreen.slotCount];
		byte seat = MIDMain.playerData.seat;
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			info = TableScreen.getPocket(groupId, seat);
			if (info == null)
			{
				names[i] = "-2";
				texts[i] = "";
			}
			else
			{
				names[i] = info.userId;
				String gender = "男";
				if (info.gender == 1)
				{
					gender = "女";
				}
				texts[i] = info.nickname + "\n" + gender + "\n" + info.infoLine;
			}
			seat = GameUtil.nextCycle(seat);
		}
		MIDMain.showScreen(new InfoScreen(902, names, texts));
	}
	
	/**
	 * Handles a choice from the list popup. Emote entries are matched first; because emote labels
	 * match none of the menu labels below, an emote only sends its packet and then reaches
	 * onChoiceChanged.
	 */
	protected final void onSelect(int sIndex)
	{
		listPopup.setEnabled(false);
		
		// Emotion
		
		if (emoteOpen)
		{
			emoteOpen = false;
			
			if (sIndex == 0)
			{
				MIDMain.setDisplay(new ProfileEditForm(3, "0"));
			}
			else
			{
				// Emote packet with header 0,30, then two one-byte fields of 3, then the emote
				// index. For example, choosing sIndex 2 sends the bytes 0,1.
				Packet emoteMessage = new Packet(new byte[] { 0, 30 });
				
				emoteMessage.add(new byte[] { 3 });
				
				emoteMessage.add(new byte[] { 3 });
				
				// Emote index is offset by one.
				emoteMessage.add(new byte[] { 0, (byte)(sIndex - 1) });
				MIDMain.network.send(emoteMessage);
			}
		}
		
		// These labels must match the strings built in handleCommand exactly, or the choice only
		// reaches onChoiceChanged.
		if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "查看资料"))
		{
			showPlayerInfo(TableScreen.selectedTable);
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "发送喇叭"))
		{
			MIDMain.setDisplay(new ProfileEditForm(1, "0"));
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "游戏帮助"))
		{
			MIDMain.showScreen(new InfoScreen(TableScreen.currentMode));
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "游戏设置"))
		{
			MIDMain.showScreen(new SettingsScreen(false));
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "返回房间"))
		{
			GameUtil.returnToRoom(this);
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "退出练习"))
		{
			onPracticeExit();
		}
		else if (GameUtil.stringsEqual(listPopup.getSelectedItem(), "强行退出"))
		{
			exitPending = true;
			// exitPending is set first so that command 2 treats the next confirm as the forced
			// exit.
			showConfirm(this, "提示", "是否强行退出,扣双倍积分？");
		}
		
		// Runs for every selection, emotes and menu entries alike, with id 2.
		onChoiceChanged(2, sIndex);
	}
	
	/**Starts the ready countdown once all other seated players are ready,
	 * and advances it while running.
	 * @return true while counting down.
	 */
	protected final boolean tickCountdown()
	{
		// No countdown while playing or in state 1.
		
		if (state == 3 || state == 1)
		{
			countingDown = false;
		}
		else if (!countingDown)
		{
			if (state == 4)
			{
				// In state 4 a shown message popup is removed before readiness is checked.
				if (indexOf(messagePopup) > 0)
				{
					removeControl(messagePopup);
				}
			}
			
			if (allOthersReady())
			{
				MainCanvas.getInstance().back();
				
				// Put down the player's status before counting down starts.
				
				countdown = 5;
				// The player's own option goes back to 0 when the countdown begins.
				seats[MIDMain.playerData.seat].setInt(1, 0);
				
				emoteOpen = false;
				
				state = 0;
				countingDown = true;
				resetOverlays();
				messageBar.setSelection(0, 1);
				MusicPlayer.play(1);
				
				// Display the countdown.
		    	
				timerView.setInts(new int[] { countdown });
				timerView.setEnabled(true);
				addControl(timerView);
				
				// Returns at once, so the first decrement happens on a later call.
				return countingDown;
			}
		}
		
		// Steps only on calls where frameCount is a multiple of 5. From 5 the view shows 4, 3, 2
		// and 1; the fifth step reaches 0, ends the countdown and calls onOptionToggled(false).
		// The timer view is not removed here.
		if (countingDown && frameCount % 5 == 0)
		{
			countdown--;
			if (countdown < 1)
			{
				countingDown = false;
				resetOverlays();
				onOptionToggled(false);
			}
			else
			{
				timerView.setInts(new int[] { countdown });
			}
		}
		return countingDown;
	}
	
	/**Plays the given choice directly when the option is enabled,
	 *else passes it to the menu.
	 */
	protected final void confirmPlay(int item)
	{
		// When auto-use is on, the item is aimed through selectTarget and played at once, and the
		// highlight set by selectTarget is cleared first. Otherwise the item is added to the menu
		// for the player to use by hand.
		if (autoUseItems)
		{
			selectTarget(item);
			if (selectedSeat == -1) return; // no target seat: the item is dropped
			seats[selectedSeat].setInt(3, 0);
			
			// Make the play!
			
			onPlayed(MIDMain.playerData.seat, selectedSeat, item);
		}
		else
		{	
			menu.addImageIndex(item);
		}
	}
	
	public final void resetOverlays()
	{
		// The confirm dialog is removed only if it is in the control list; the list popup is only
		// disabled and stays in place.
		if (confirmDialog != null)
		{
			if (indexOf(confirmDialog) != -1)
			{
				removeControl(confirmDialog);
			}
		}
		if (listPopup != null)
		{
			if (indexOf(listPopup) != -1)
			{
				listPopup.setEnabled(false);
			}
		}
	}
	
	public final void handlePacket(Packet pack)
	{
		// Packets for another mode, and sub-codes of this mode not listed below, go to
		// onExtraPacket. The sub-code is read as unsigned, so bytes above 127 still compare as 128
		// to 255.
		if (pack.getHeader()[0] == TableScreen.currentMode)
		{
			ItemInfo info = null;
			switch (pack.getHeader()[1] & 0xff)
			{
			case 12:
				{
				// Returns null when the update cannot be applied, and the packet is then dropped.
				info = TableScreen.applyPocketUpdate(pack);
				if (info == null)
				{
					return;
				}
				
				// Look for the seat of the player with this name.
				
				int seatChanged = -1;
				
				for (int i = 0; i < TableScreen.slotCount; i++)
				{
					// The seat is found by matching userId against the selected table's slot
					// names. The own seat is skipped but the search continues, and only the first
					// other match is updated.
					if (info.userId.equals(TableScreen.slotTable[TableScreen.selectedTable][i]))
					{
						if (i == MIDMain.playerData.seat)
						{
							continue;
						}
						
						players[i] = info;
						
						seats[i].setItem(0, 
								GameUtil.createAvatarImage(info.avatar, backgroundColor));
						
						seats[i].setInt(2, info.readyState);
						// The changed seat's option goes back to 0 while its avatar and ready
						// value are refreshed.
						seats[i].setInt(1, 0);
						seatChanged = i;
						break;
					}
				}
				if (seatChanged != -1)
				{
					refreshSeats();
				}
				return;
				}
			case 16:
				{
				// The table number is the first byte without its low two bits; for example 0x0D
				// gives table 3.
				int table = pack.get(0)[0] & 0xff;
				
				table >>= 2;
				int seatAndState = pack.get(1)[0] & 0xff;
				// The upper nibble is the seat within the group and the lower nibble is the ready
				// flag. For example, 0x21 gives seat 2 and ready flag 1.
				int seat = seatAndState >> 4;
				int readyState = seatAndState & 0x0f;
				
				String key = pack.getString(2);
				// The third field is the key into the shared pocket cache; unknown keys drop the
				// packet.
				info = (ItemInfo)TableScreen.pocketCache.get(key);
				if (info == null)
				{
					return;
				}
				// The ready flag is stored on the shared info before the group and self filters run,
				// so it is updated even when this room ignores the event.
				info.readyState = (byte)readyState;
				
				// Make sure only the group members receive this event.
				if (table != TableScreen.selectedTable)
				{
					return;
				}
				// Make sure the player does not receive this event.
				if (seat == MIDMain.playerData.seat)
				{
					return;
				}
				players[seat] = info;
				
				seats[seat].setItem(0, 
						GameUtil.createAvatarImage(info.avatar, backgroundColor));
				seats[seat].setInt(2, info.readyState);
				refreshSeats();
				return;
				}
			// A player left the seat.
			
			case 17:
				{
				int table = pack.get(0)[0] & 0xff;
				table >>= 2;
				// Unlike packet 16, the seat here is the whole byte, with no nibble split.
				int seat = pack.get(1)[0] & 0xff;
				
				if (table != TableScreen.selectedTable)
				{
					return;
				}
				
				// Make sure the player does not receive this event.
				if (seat == MIDMain.playerData.seat)
				{
					return;
				}
				
				// Empty the slot.
				players[seat] = null;
				// Clearing item 0 is what makes the seat count as empty for allOthersReady,
				// findSeatAt and the targeting methods.
				seats[seat].setItem(0, null);
				seats[seat].setInt(1, 0);
				seats[seat].setInt(2, 0);
				seats[seat].setInt(3, 0);
				
				// Everyone else has left during the game.
				
				if (state == 3 && isOtherSeatsEmpty())
				{
					setState(4);
					if (this.menu.isActive())
					{
						messageBar.nextMessage();
						this.menu.setPressed(false);
					}
					menu.setImageIndices(null);
					// The message is shown only after the state moves to 4 and the item menu is
					// closed and emptied.
					showMessage("其他玩家已强退!");
				}
				refreshSeats();
				return;
				}
			case 22:
				{
				// The first field carries the seat in byte 0 and its option in byte 1; the ready
				// value is forced to 1.
				byte readySeat = pack.get(0)[0];
				seats[readySeat].setInt(2, 1);
				seats[readySeat].setInt(1, pack.get(0)[1]);
				refreshSeats();
				return;
				}
			case 23:
				// Ignored in state 3; otherwise overlays, the emote flag and the timer are cleared
				// before the subclass handles it.
				if (state == 3)
				{
					return;
				}
				
				MainCanvas.getInstance().back();
				resetOverlays();
				emoteOpen = false;
				timerView.setEnabled(false);
				removeControl(timerView);
				
				onRoomPacket(pack);
				return;
			case 25:
				onMatchPacket(pack);
				return;
			case 26:
				// Plays are only applied in state 3; the first field holds from-seat, to-seat and
				// item as signed bytes.
				if (state != 3)
				{
					return;
				}
				onPlayed(pack.get(0)[0], pack.get(0)[1], pack.get(0)[2]);
				return;
			case 28:
				if (listPopup != null)
					listPopup.setEnabled(false);
				// Ends the round the same way as the all-left case of packet 17, but shows the
				// text from field 0.
				setState(4);
				if (this.menu.isActive())
				{
					messageBar.nextMessage();
					this.menu.setPressed(false);
				}
				this.menu.setImageIndices(null);
				showMessage(pack.getString(0));
				return;
			}
		}
		
		onExtraPacket(pack);
	}
	
	/**Whether at least one other seat is occupied and all occupied
	 *other seats are ready.
	 */
	protected final boolean allOthersReady()
	{
		// An empty table returns false, so the countdown never starts with the player alone. For
		// example, two other seats with ready values 1 and 1 give true, while 1 and 0 give false.
		boolean atLeastOne = false;
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			if (i != MIDMain.playerData.seat)
			{
				if (seats[i].getItem(0) != null)
				{
					atLeastOne = true;
					if (seats[i].getInt(2) != 1)
					{
						return false;
					}
				}
			}
		}
		return atLeastOne;
	}
	
	protected void onPracticeExit()
	{
		
	}
	
	protected void onExtraPacket(Packet packet)
	{
			
	}
	
	public abstract void onRoomPacket(Packet packet);
	
	public abstract void onMatchPacket(Packet packet);
	
	public abstract void showMessage(String baseText);
	
	/**Notified of menu choices and commands.
	 */
	public abstract void onChoiceChanged(int id, int value);
	
	/**
	 * Returning true means the item targets the player's own seat; the default makes every item
	 * target another seat.
	 */
	protected boolean isPlayable(int item)
	{
		return false;
	}
	
	/**Updates the message bar buttons for the current state.
	 */
	public final void updateControlBar()
	{
		// Check along with game state, if exit requested.
		
		if (exitPending)
		{
			// Selection 2,3 is kept while the forced-exit confirm is pending, whatever the state.
			messageBar.setSelection(2, 3);
			return;
		}
		
		switch (state)
		{
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
			messageBar.setSelection(0, 1);
			return;
		case 3:
			messageBar.setSelection(0, 8);
			return;
		case 4:
			messageBar.setSelection(2, -1);
			return;
		// Any state outside 0 to 6 leaves the bar as it is.
		default:
			return;
		}
	}
	
	/**Sets the room state and the soft keys that go with it.
	 */
	protected final void setState(int newState)
	{
		state = newState;
		updateControlBar();
	}
	
	/**Repaints every seat panel.
	 */
	protected void refreshSeats()
	{
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			seats[i].invalidate();
		}
	}
	
	protected void onPlayed(int fromSeat, int toSeat, int item)
	{
		
	}
	
	protected void onOptionToggled(boolean practice)
	{
		
	}
	
	/**If none of the slots is filled, except for this player's.
	 */
	protected final boolean isOtherSeatsEmpty()
	{
		// The loop walks the TableScreen.slotCount - 1 seats after the own seat in ring order, so the own
		// seat is never tested.
		byte slot = GameUtil.nextCycle(MIDMain.playerData.seat);
		for (int i = 0; i < TableScreen.slotCount - 1; i++)
		{
			if (seats[slot].getItem(0) != null)
			{
				return false;
			}
			slot = GameUtil.nextCycle(slot);
		}
		return true;
	}
	
	/**
	 * The first call only records the time and returns false. Later calls return true once
	 * strictly more than seconds * 1000 ms have passed since the last true, and that moment
	 * becomes the new baseline. For example, with 2 seconds a call 2001 ms later returns true.
	 */
	protected final boolean isIntervalElapsed(int seconds)
	{
		if (lastTickTime == -1)
		{
			lastTickTime = System.currentTimeMillis();
			return false;
		}
		long currentTime = System.currentTimeMillis();
	    if (currentTime - lastTickTime > (seconds) * 1000)
	    {
	    	lastTickTime = currentTime;
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	/**Returns the index of the occupied seat whose rectangle contains
	 * the point, or -1.
	 */
	private int findSeatAt(int px, int py)
	{
		// Returns the first occupied seat in index order; a tap on an empty seat's rectangle
		// counts as a miss.
		int slot = -1;
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			if (GameUtil.isPointInRectSize(px, py, 
					seats[i].getLeft(), seats[i].getTop(),
					seats[i].getWidth(), seats[i].getHeight()))
			{
				if (seats[i].getItem(0) != null)
				{
					slot = i;
					break;
				}
			}
		}
		return slot;
	}
	
	/**
	 * Checks run in a fixed order: base controls, chat button, state-3 seat taps and the item
	 * menu, the state-0 option list, state 5, then onAreaTap. Every path returns true.
	 */
	protected final boolean handlePointer(int x, int y)
	{
		if (super.handlePointer(x, y))
		{
			return true;
		}
		
		if (chatButton != null)
        {
        	if (hitsWidget(chatButton, x, y))
        	{
        		MainCanvas.getInstance().showScreen(new FriendChat(0), 0);
        		return true;
        	}
        }
		
		if (state == 3)
		{
			int seat = -1;
			if ((seat = findSeatAt(x, y)) != -1 && this.menu.isActive())
			{
				if (isPlayable(this.menu.getSelectedValue()))
				{
					// For an own-side item, the tap is consumed without a play when the own option
					// is 0 and another seat was tapped, or when the tapped seat has a different
					// option and ready value 2.
					if (
						(seats[seat].getInt(1) != seats[MIDMain.playerData.seat].getInt(1)
							&& seats[MIDMain.playerData.seat].getInt(1) != 0
							&& seats[seat].getInt(2) == 2
						) || (seats[MIDMain.playerData.seat].getInt(1) == 0
								&& seat != MIDMain.playerData.seat)
					)
					{
						return true;
					}
				}
				else
				{
					// For another-seat item, the tap is consumed without a play when the own
					// option is 0 and the own seat was tapped, or when the tapped seat shares the
					// own nonzero option and has ready value 2.
					if (
						(seats[MIDMain.playerData.seat].getInt(1) != 0
							&& (seats[seat].getInt(1) == 
								seats[MIDMain.playerData.seat].getInt(1) &&
								seats[seat].getInt(2) == 2)
						) || (seats[MIDMain.playerData.seat].getInt(1) == 0
								&& seat == MIDMain.playerData.seat)
					)
					{
						return true;
					}
				}
				
				// Apply.
				
				seats[MIDMain.playerData.seat].invalidate();
				
				onPlayed(MIDMain.playerData.seat, seat, this.menu.getSelectedValue());
				this.menu.removeImageIndex(this.menu.getSelectedIndex());
				
				// Clears every highlight, since the tap may have played on a seat other than
				// selectedSeat.
				for (int i = 0; i < TableScreen.slotCount; i++)
				{
					seats[i].setInt(3, 0);
				}
				
				messageBar.nextMessage();
				this.menu.setPressed(false);
				
				messageBar.setSelection(0, 8);
				
				return true;
			}
			
			// A tap that hits no seat first closes an open menu. It is then passed to the menu,
			// which may open it again.
			if (this.menu.isActive())
			{
				this.menu.setPressed(false);
				
				if (selectedSeat != -1) seats[selectedSeat].setInt(3, 0);
				
				messageBar.nextMessage();
				
				messageBar.setSelection(0, 8);
			}
			
			this.menu.handlePointer(x, y);
			if (this.menu.isActive())
			{
				// Cursor position updated in menu selection.
				
				selectTarget(menu.getSelectedValue());
				messageBar.showIconMessage(this.menu.getSelectedValue() - 1, menuItems[this.menu.getSelectedValue() - 1]);
				messageBar.setSelection(2, 3);
				return true;
			}
		}
		
		if (state == 0)
		{
			// Check which of the options is selected.
			
			int sIndex;
			// Rows are groupImage height / 4 tall with a 5-pixel gap; with height 80 they start at
			// y offsets 11, 36, 61 and 86. The fourth row exists only when no countdown is
			// running.
			for (sIndex = 0; sIndex < (countingDown ? 3 : 4); sIndex++)
			{
				if (GameUtil.isPointInRectSize(x, y, 
						origin[0] + 19, origin[1] + 11 + sIndex * (5 + (groupImage.getHeight() / 4)), 
						groupImage.getWidth(), groupImage.getHeight() / 4))
				{
					seats[MIDMain.playerData.seat].setInt(1, sIndex);
					onOptionToggled(((countingDown || sIndex != 3) ? false : true));
					return true;
				}
			}
		}
		
		if (state == 5)
		{
			if (GameUtil.isPointInRectSize(x, y, 
				origin[0] + 19, origin[1] + 11, 
				groupImage.getWidth(), groupImage.getHeight()))
			{
				onOptionToggled(true);
			}
			// State 5 consumes every tap, even one outside the option area.
			return true;
		}
		
		if (state == 3 || state == 2)
		{
			onAreaTap(x, y);
		}
		return true;
	}
	
	/**Focuses the own seat when the choice is playable there,
	 *else selects a target seat.
	 */
	protected final void selectTarget(int item)
	{
		if (isPlayable(item))
		{
			this.selectedSeat = MIDMain.playerData.seat;
			seats[MIDMain.playerData.seat].setInt(3, 1);
		}
		else
		{
			selectNextSeat();
		}
	}
	
	/**
	 * Key checks run in order: star and pound are swallowed while the menu is open, then the base
	 * screen, state 5 FIRE, state 0, the open menu, then onKeyAction. State 0 consumes every key.
	 */
	protected final boolean handleKey(int keyCode)
	{
		// Star and pound are ignored while the menu is active.
		
		if (this.menu.isActive() && (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND))
		{
			return true;
		}
		
		if (super.handleKey(keyCode))
		{
			return true;
		}
		
		int gameAction = gameAction(keyCode);
		
		if (state == 5)
		{
			if (gameAction == Canvas.FIRE)
			{
				onOptionToggled(true);
				return true;
			}
		}
		
		if (state == 0)
		{
			// Changes state of the choice bar.
			
			adjustSelectedState(gameAction);
			return true;
		}
		
		if (this.menu.isActive())
		{
			handleMenuKey(keyCode);
			return true;
		}
		
		if (state == 3 || state == 2 || state == 6)
		{
			onKeyAction(gameAction);
		}
		// Also returns false after onKeyAction, so unhandled actions stay visible to the caller.
		return false;
	}
	
	protected abstract void onAreaTap(int x, int y);
	
	protected abstract void onKeyAction(int action);
	
	protected void selectNextSeat()
	{
		int ratingMax = -1;
		int slot = -1;
		
		// With own option 0 any occupied other seat qualifies; otherwise only seats whose option
		// differs from the player's.
		if (seats[MIDMain.playerData.seat].getInt(1) == 0)
		{
			for (int i = 0; i < TableScreen.slotCount; i++)
			{
				if (i == MIDMain.playerData.seat)
				{
					continue;
				}
				if (seats[i].getItem(0) != null)
				{
					// The strict comparison keeps the lowest seat index on ties; int 5 values 3,
					// 7, 7 pick the first 7.
					if (ratingMax < seats[i].getInt(5))
					{
						ratingMax = seats[i].getInt(5);
						slot = i;
					}
				}
			}
		}
		else
		{
			// Choose the highest value among the other team.
			for (int i = 0; i < TableScreen.slotCount; i++)
			{
				if (i == MIDMain.playerData.seat)
				{
					continue;
				}
				if (seats[i].getInt(1) !=
					seats[MIDMain.playerData.seat].getInt(1))
				{
					if (seats[i].getItem(0) != null)
					{
						if (ratingMax < seats[i].getInt(5))
						{
							ratingMax = seats[i].getInt(5);
							slot = i;
						}
					}
				}
			}
		}
		
		selectedSeat = slot;

		// If no seat qualifies, slot stays -1 and no seat is highlighted.
		if (selectedSeat != -1) seats[selectedSeat].setInt(3, 1);
	}
	
	protected final void handleMenuKey(int keyCode)
	{
		int gameAction = gameAction(keyCode);
		
		switch (gameAction)
		{
		// Move the seat selector until a playable seat is found.
		
		case Canvas.UP:
			// Up and down move only between other seats, so they do nothing for own-side items or
			// when no target exists.
			if (isPlayable(this.menu.getSelectedValue()) || selectedSeat == -1)
			{
				return;
			}
			seats[selectedSeat].setInt(3, 0);
			
			// Previous seat.
			
			moveSeatSelection(-1);
			
			seats[selectedSeat].setInt(3, 1);
			
			break;
		case Canvas.LEFT:
		case Canvas.RIGHT:
			if (selectedSeat != -1) seats[selectedSeat].setInt(3, 0);
			// Clears the old highlight before the menu changes item, then aims the new item and
			// shows its label.
			this.menu.handleKey(keyCode);
			selectTarget(this.menu.getSelectedValue());
			messageBar.showIconMessage(this.menu.getSelectedValue() - 1, menuItems[this.menu.getSelectedValue() - 1]);
			break;
		case Canvas.DOWN:
			if (isPlayable(this.menu.getSelectedValue()) || selectedSeat == -1)
			{
				return;
			}
			seats[selectedSeat].setInt(3, 0);
			
			// Next seat.
			
			moveSeatSelection(1);
			
			seats[selectedSeat].setInt(3, 1);
			
			break;
		case Canvas.FIRE:
			
			if (selectedSeat == -1) break; // no target seat: the item stays in the bar
			// onPlayed runs before the item leaves the menu, while command 2 removes it first and
			// plays afterwards.
			onPlayed(MIDMain.playerData.seat, selectedSeat, this.menu.getSelectedValue());
			this.menu.removeImageIndex(this.menu.getSelectedIndex());
			
			seats[selectedSeat].setInt(3, 0);
			
			messageBar.nextMessage();
			messageBar.setSelection(0, 8);
			break;	
		}
		refreshSeats();
	}
	
	/**Moves the focus position to the next active seat.
	 */
	
	public final void moveSeatSelection(int di)
	{
		// Walks at most slotCount steps in the given direction, skipping the own seat. The first
		// occupied seat that qualifies ends the search, and it is selected only if its ready value
		// is 2; otherwise selectedSeat stays where it was.
		int slot = selectedSeat;
		for (int i = 0; i < TableScreen.slotCount; i++)
		{
			if (di > 0)	{ slot = GameUtil.nextCycle((byte)slot); }
			else { slot = GameUtil.previousCycle((byte)slot); }
			if (slot == MIDMain.playerData.seat)
			{
				// Player cannot move the timer to own seat.
				continue;
			}
			if (seats[slot].getItem(0) != null)
			{
				if (
					seats[MIDMain.playerData.seat].getInt(1) == 0)
				{
					if (seats[slot].getInt(2) == 2)
					{
						this.selectedSeat = slot;
					}
					return;
				}
				else if (seats[MIDMain.playerData.seat].getInt(1) != 0 &&
					seats[slot].getInt(1) !=
						seats[MIDMain.playerData.seat].getInt(1))
				{
					if (seats[slot].getInt(2) == 2)
					{
						this.selectedSeat = slot;
					}
					return;
				}
			}
		}
	}
	
	/**Updates the selected option of the player's own seat.
	 */
	protected final void adjustSelectedState(int gameAction)
	{
		int sIndex = 0;
		switch (gameAction)
		{
		case Canvas.UP:
			sIndex = seats[MIDMain.playerData.seat].getInt(1);
			sIndex = sIndex - 1;
			// Up wraps from 0 to the last row: 2 while counting down, else 3.
			if (sIndex < 0)
			{
				if (countingDown)
				{
					sIndex = 2;
				}
				else
				{
					sIndex = 3;
				}
			}
			break;
		case Canvas.DOWN:
			sIndex = seats[MIDMain.playerData.seat].getInt(1);
			sIndex = sIndex + 1;
			// Down wraps past the last row to 0; for example, option 2 during a countdown goes to
			// 0.
			if (countingDown)
			{
				if (sIndex > 2)
				{
					sIndex = 0;
				}
			}
			else
			{
				if (sIndex > 3)
				{
					sIndex = 0;
				}
			}
			break;
		case Canvas.FIRE:
			sIndex = seats[MIDMain.playerData.seat].getInt(1);
			// FIRE on row 3 calls onOptionToggled(true); any other row stops the countdown and
			// calls onOptionToggled(false).
			if (sIndex == 3)
			{
				onOptionToggled(true);
			}
			else
			{
				countingDown = false;
				onOptionToggled(false);
			}
			break;
		}
		// Only up and down store the new option and report it with id 4; FIRE leaves the option
		// unchanged.
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
		{
			seats[MIDMain.playerData.seat].setInt(1, sIndex);
			onChoiceChanged(4, sIndex);
		}
	}
	
	/**Draws the option list of the own seat and its slider.
	 */
	protected final void paintSeatList(Graphics g)
	{
		if (state == 5)
		{
			// Shows only the last quarter of groupImage by drawing it three row heights above the
			// clip.
			g.setClip(origin[0] + 19, origin[1] + 11, 
					groupImage.getWidth(), groupImage.getHeight() / 4);
			g.drawImage(groupImage, 
					origin[0] + 19, origin[1] + 11 - (groupImage.getHeight() / 4) * 3,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(origin[0] + 8, origin[1] + 8,
					sliderImage.getWidth(), sliderImage.getHeight());
			g.drawImage(sliderImage, 
					origin[0] + 8, origin[1] + 8, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			int selectedOption = 0;
			selectedOption = seats[MIDMain.playerData.seat].getInt(1);
			
			// Vertical centering of the slide indicator.
			
			int bMargin = (groupImage.getHeight() / 4 - sliderImage.getHeight()) / 2;
			for (int sIndex = 0; sIndex < (countingDown ? 3 : 4); sIndex++)
			{
				g.setClip(origin[0] + 19, origin[1] + 11 + sIndex * (5 + (groupImage.getHeight() / 4)), 
						groupImage.getWidth(), groupImage.getHeight() / 4);
				// The clip moves by sIndex * (5 + h/4) while the image moves only by sIndex * 5,
				// so row sIndex shows the sIndex-th quarter. With h = 80, row 1 clips from offset
				// 36 and draws from 16, showing image rows 20 to 39.
				g.drawImage(groupImage, 
						origin[0] + 19, origin[1] + 11 + sIndex * 5,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(origin[0] + 8, 
					origin[1] + 11 + selectedOption * (5 + (groupImage.getHeight() / 4)) + bMargin,
					sliderImage.getWidth(), sliderImage.getHeight());
			g.drawImage(sliderImage, 
					origin[0] + 8, origin[1] + 11 + selectedOption * (5 + (groupImage.getHeight() / 4)) + bMargin,
					Graphics.TOP | Graphics.LEFT);
			
			if (timerView.isEnabled())
			{
				timerView.invalidate();
			}
		}
	}
	
	protected final boolean handleCommand(int commandType)
	{
		if (super.handleCommand(commandType))
		{
			return true;
		}
		
		// Command 0 opens a state-dependent menu whose last entry differs by state. State 4 gets
		// no menu, but the command is still consumed.
		if (commandType == 0)
		{
			switch (state)
			{
			case 0:
			case 1:
			case 5:
				showMenu(this, new String[] {
					"查看资料",
					"发送喇叭",
					"游戏帮助",
					"游戏设置",
					"返回房间"
				});
				return true;
			case 2:
			case 6:
				showMenu(this, new String[] {
					"查看资料",
					"发送喇叭",
					"游戏帮助",
					"游戏设置",
					"退出练习"
				});
				return true;
			case 3:
				showMenu(this, new String[] {
					"查看资料",
					"发送喇叭",
					"游戏帮助",
					"游戏设置",
					"强行退出"
				});
				return true;
			}
			
			return true;
		}
		
		if (commandType == 2)
		{
			if (exitPending)
			{
				exitPending = false;
				closeDialog(this);
				GameUtil.returnToRoom(this);
				return true;
			}
			
			
			// The emote list is checked before state 4, so emote choices still work after a round
			// ends.
			if (this.emoteOpen && (listPopup != null) && listPopup.isEnabled())
			{
				onSelect(listPopup.getSelectedIndex());
				return true;
			}
			
			if (state == 4)
			{
				messageBar.setSelection(0, 1);
			}
			else
			{
				if ((listPopup != null) && listPopup.isEnabled())
				{
					onSelect(listPopup.getSelectedIndex());
					listPopup.setEnabled(false);
					return true;
				}
				
				if (this.menu.isActive())
				{
					// Here the item is removed and the highlight cleared before onPlayed runs.
					if (selectedSeat == -1) return true; // no target seat: the item stays in the bar
					int selectedChoice = this.menu.getSelectedValue();
					this.menu.removeImageIndex(this.menu.getSelectedIndex());
					
					seats[selectedSeat].setInt(3, 0);
					
					messageBar.nextMessage();
					messageBar.setSelection(0, 8);
					onPlayed(MIDMain.playerData.seat, selectedSeat, selectedChoice);
					return true;
				}
			}
		}
		else if (commandType == 8)
		{
			if (state == 3)
			{
				// setPressed's result gates selectTarget, so the highlight and labels change only
				// when the menu actually opened.
				if (this.menu.setPressed(true))
				{
					selectTarget(menu.getSelectedValue());
					messageBar.showIconMessage(this.menu.getSelectedValue() - 1, menuItems[this.menu.getSelectedValue() - 1]);
					messageBar.setSelection(2, 3);
					refreshSeats();
				}
			}
			
			return true;
		}
		else if (commandType == 1)
		{
			emoteOpen = true;
			
			// Entry 0 opens the free-text form; onSelect maps entries 1 to 7 to emote bytes 0 to
			// 6.
			showMenu(this, new String[] {
				"自写信息",
				"[你好]",
				"[催促]",
				"[愤怒]",
				"[开心]",
				"[哭泣]",
				"[夸奖]",
				"[闪人]"
			});
			return true;
		}
		if (commandType == 3)
		{
			if (exitPending)
			{
				exitPending = false;
				closeDialog(this);
			}
			
			if ((listPopup != null) && listPopup.isEnabled())
			{
				listPopup.setEnabled(false);
			}
			
			if (emoteOpen)
			{
				emoteOpen = false;
			}
			
			if (this.menu.isActive())
			{
				this.menu.setPressed(false);
				
				if (selectedSeat != -1) seats[selectedSeat].setInt(3, 0);
				
				messageBar.nextMessage();
				messageBar.setSelection(0, 8);
				refreshSeats();
				return true;
			}
		}
		
		// Reached by command 2 in state 4 or with nothing open, by command 3 when no menu is
		// active, and by any other command type.
		onChoiceChanged(1, commandType);
		return true;
	}
}
