/*
 * Runs the table screen of a networked card game: it lays out the player's hand, the other seats,
 * a bottom-card strip, a turn clock and per-seat bubbles, and then drives them from server
 * packets. onPacket dispatches on the header's action byte; for a turn update it walks every field
 * by its type byte to refresh hand, bottom cards, prompts, counts and played cards, while
 * handlingMessage holds off update and handleKey. update counts the turn clock down, sends an
 * automatic move on timeout, and between rounds readies this client when it is the last unready
 * seat. handleCommand checks a selected hand with parseCards and canPlayOver against the static
 * lastPlay before sending it. initGame loads the static card images and releaseImages drops them
 * when the player leaves.
 */
package ixrebex.game;

import ixrebex.comm.Packet;
import ixrebex.control.BaseScreen;
import ixrebex.control.ImageControl;
import ixrebex.control.MainCanvas;
import ixrebex.control.MessageBar;
import ixrebex.control.MultiStateControl;
import ixrebex.control.OptionList;
import ixrebex.pock.CardSet;
import ixrebex.pock.ItemInfo;
import ixrebex.pock.ItemPicker;
import ixrebex.util.GameUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Works through the BaseScreen members it inherits, such as messageBar, listPopup, confirmDialog,
 * font and frameCount, and through the static table data held by TableScreen.
 */
public final class CardGameScreen extends BaseScreen {
	/**
	 * Card images shared by bottomCards and by every card bubble as one four-item list; they are
	 * loaded in initGame and set to null in releaseImages.
	 */
	public static Image pcImage = null;
	public static Image pnImage = null;
	public static Image pwImage = null;
	public static Image pbImage = null;
	public static Image numsImage = null;

	/**
	 * Placed into part 2 of the highlighted seat's ItemInfo by highlightSeat.
	 */
	public Image frameImage = null;

	// 游戏区域
	int areaWidth = 80;
	int areaHeight = 80;

	/**
	 * Stays null when the mode is 103, so every use checks for null first.
	 */
	MultiStateControl bottomCards = null;

	/**
	 * Shown only while enabled; showTimer moves it next to a seat and sets its number.
	 */
	MultiStateControl clockList = null;

	/**
	 * Created lazily by showPrompt in screen mode '0', and removed and set to null once an answer
	 * is sent or the turn times out.
	 */
	OptionList choiceBox = null;

	/**
	 * Indexed by server seat number; the mode given to each ItemPicker (0 own hand, 1 right
	 * column, 2 top row, 3 left column) decides where showTimer and showBubble place things for
	 * that seat.
	 */
	ItemPicker[] seats = null;

	/**
	 * One slot per seat; a null entry means that seat shows no bubble.
	 */
	MultiStateControl[] bubbles = null;

	/**
	 * Exists only for modes below 103; item 0 holds the score text.
	 */
	MultiStateControl noticeList = null;

	int handAreaHeight = 48; // 主座位区域高度
	int margin = 20;

	int headerHeight = 32; // 顶部空间高度

	/**
	 * turnSeat is the seat whose play the current fields describe; updateCardCount and the
	 * card-play field index seats with it, so it must be a valid seat whenever those run.
	 */
	byte mySeat = -1;
	byte turnSeat = -1;
	/**
	 * Stays 45 unless bit 1 of the first category flag byte supplies a limit.
	 */
	int turnSeconds = 45;

	/**
	 * Taken from the first byte of each turn update; a value above 10 means a hand is in progress,
	 * which enables the clock, the forced-exit confirmation and the timeout move.
	 */
	int roomState = 0;
	/**
	 * Static so that the parsers and comparators can reach it; null means the next player may lead
	 * anything, because isBetterThan and isGreater accept any valid set against null.
	 */
	static CardSet lastPlay = null;

	/**
	 * Taken from byte 1 of a prompt field: '0' shows the choice box, and '2' lets commands 15 and
	 * 16 play or pass.
	 */
	char screenMode = '0';

	// 正在处理出牌消息
	boolean handlingMessage = false;

	// 0-无, 2-喇叭菜单, 9-强行退出确认
	int dialogState = 0;

	/**
	 * Used in mode 103: case 0x00 sets it to 1 when this client's turn is the first one (the first
	 * lead must then hold a specific card) and to 2 otherwise; it goes back to 0 when a seat is
	 * taken or left.
	 */
	int bigCardState = 0;

	// 0-正常, 1-托管中, 2-正在取消托管
	int trusteeMode = 0;

	/**
	 * Soft-key selection saved when the main menu opens, and restored when the forced-exit
	 * confirmation is cancelled.
	 */
	int[] savedSoftKeys = null;

	/**
	 * One entry per seat, 1 once that seat reported ready; cleared when cards are dealt and when a
	 * trustee game ends.
	 */
	int[] readyFlags = null;

	/**
	 * Created only on pointer devices; a tap on it opens FriendChat.
	 */
	ImageControl chatButton = null;

	/**
	 * Seconds left in the current turn; initialised from the default 45, since the field
	 * initialiser runs before initGame reads the flags.
	 */
	int countdown = turnSeconds;

	/**
	 * Between-round countdown from 10 to 0; update's ready branch runs only while it is above
	 * zero.
	 */
	int timeoutTicks = 0;
	/**
	 * The single unready occupied seat found by isAllButOneReady; the between-round clock counts
	 * down beside it.
	 */
	byte timeoutSeat = -1;

	/**
	 * initGame runs inside a catch, so the screen is still built even when an image or a layout
	 * step throws part way through.
	 */
	public CardGameScreen() {
		backgroundColor = 0xAACC;
		friendChatEnabled = true;
		textColor = 0x14553;
		animating = true;

		try {
			initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears everything that belongs to one hand; setSeatText(-1, null) writes "-1" as every
	 * occupied seat's count and keeps the names.
	 */
	private void resetRound() {
		this.trusteeMode = 0;
		this.setSeatText(-1, null);
		closeDialog(this);
		if (this.noticeList != null) {
			this.noticeList.setItem(0, "0分");
		}
		this.highlightSeat(-1);
		if (this.bottomCards != null) {
			this.bottomCards.setBytes(null);
		}

		this.turnSeat = -1;
		// Empties this client's own hand; the other seats' cards are not held as items.
		this.seats[this.mySeat].setItems(null);
		if (this.clockList.isEnabled()) {
			this.showTimer(-1, -1);
		}

		this.showBubble(-1, null, -1);
	}

	/**
	 * The order of steps matters: the images must load before headerHeight and handAreaHeight read
	 * pbImage, the area sizes must exist before any control is placed, and resetRound needs seats
	 * and clockList before it runs.
	 */
	private void initGame() {
		if (MainCanvas.pointerSupported) {
			Image image = null;
			try {
				image = Image.createImage("/vf.png");
			} catch (Exception ex) {
			}
			chatButton = new ImageControl();
			chatButton.setImage(image);
			// The button sits two pixels in from the right edge and three pixels below top.
			chatButton.setBounds(getScreenWidth() - 2 - image.getWidth(), top + 3, image.getWidth(),
					image.getHeight());
			addControl(chatButton, 1);
		}
		MIDMain.network.setDelay(6);
		mySeat = MIDMain.playerData.seat;
		try {
			pcImage = Image.createImage("/pc.png");
			pnImage = Image.createImage("/pn.png");
			pwImage = Image.createImage("/pw.png");
			pbImage = Image.createImage("/pb.png");
			frameImage = Image.createImage("/f.png");
			numsImage = Image.createImage("/nums.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The header takes the card image height, plus 2 when that height exceeds 144; four-seat
		// tables use the icon height plus 1 instead, since the top seat sits in that row.
		this.headerHeight = pbImage.getHeight();
		if (this.headerHeight > 144) {
			this.headerHeight += 2;
		}
		if (TableScreen.slotCount == 4) {
			this.headerHeight = MIDMain.iconImage.getHeight() + 1;
		}
		this.margin = MIDMain.iconImage.getHeight() + 2;

		// Example: a 20x28 card image gives 48, or 51 on a screen narrower than 144 pixels.
		this.handAreaHeight = pbImage.getHeight() + pbImage.getWidth();
		if (this.getScreenWidth() < 144) {
			this.handAreaHeight += 3;
		}

		// Example: a 208-pixel screen with a 32 header, a 48 hand area and a 20-pixel message bar
		// leaves 208 - 32 - 48 - 1 - 20 = 107.
		areaHeight = getScreenHeight() - headerHeight - handAreaHeight - 1;
		areaHeight -= this.messageBar.getHeight();
		
		areaWidth = getScreenWidth() - margin - margin - 2;

		// Byte 0 bit 2 and byte 1 of this payload set the turn limit and layout; categoryFlags must
		// hold at least two bytes.
		byte[] modeFlags = TableScreen.categoryFlags;
		// Modes below 103 get the score line and one image, mode 103 gets a different centred
		// image, and higher modes get neither.
		if (TableScreen.currentMode < 103) {
			noticeList = new MultiStateControl(1);
			noticeList.setItems(new Object[] { null });
			int innerGap = this.getScreenWidth() < 144 ? 2 : 10;
			this.noticeList.setBounds(innerGap, 3,
					(getScreenWidth() >> 1) - innerGap - 30, 20);
			this.addControl(noticeList);
			noticeList.setColors(backgroundColor, textColor, backgroundColor);

			ImageControl ruleNameView = new ImageControl("/dz.png");
			// Shift binds more loosely than minus, so the left edge is (screen width - image
			// width) >> 1; for example 176 and 60 give 58, which centres the image in the game
			// area.
			ruleNameView.setBounds(getScreenWidth() - (ruleNameView.getWidth()) >> 1,
					(headerHeight + ((areaHeight - ruleNameView.getHeight()) >> 1)),
					ruleNameView.getWidth(), ruleNameView.getHeight());
			this.addControl(ruleNameView);
		} else if (TableScreen.currentMode == 103) {
			ImageControl bigCard = new ImageControl("/cd.png");
			bigCard.setBounds(getScreenWidth() - (bigCard.getWidth()) >> 1,
					(headerHeight + ((areaHeight - bigCard.getHeight()) >> 1)),
					bigCard.getWidth(), bigCard.getHeight());
			this.addControl(bigCard);
		}

		readyFlags = new int[TableScreen.slotCount];
		seats = new ItemPicker[TableScreen.slotCount];

		// Seats are built by stepping currentSeat with GameUtil.nextCycle from mySeat: own hand
		// across the bottom, then the right half, then (at four-seat tables only) the top row,
		// then the left half.
		byte currentSeat = mySeat;
		this.seats[currentSeat] = new ItemPicker(0);
		this.seats[currentSeat].setBounds(0, this.headerHeight + areaHeight, this.getScreenWidth(),
				this.handAreaHeight);
		// The own seat is keyed by this player's id, and every other seat by the id of the pocket
		// at that table position, or null when it is empty.
		this.seats[currentSeat].setItemKey(MIDMain.playerData.userId);
		this.addControl(this.seats[currentSeat]);

		currentSeat = GameUtil.nextCycle(currentSeat);
		this.seats[currentSeat] = new ItemPicker(1);
		int midWidth = (this.getScreenWidth() >> 1) - 5;

		this.seats[currentSeat].setBounds(getScreenWidth() - midWidth - 1, this.headerHeight, midWidth,
				areaHeight);
		ItemInfo itemInfo = TableScreen.getPocket(TableScreen.selectedTable,
				currentSeat);
		this.seats[currentSeat]
				.setItemKey(itemInfo == null ? null : itemInfo.userId);
		this.addControl(this.seats[currentSeat]);

		if (TableScreen.slotCount == 4) {
			currentSeat = GameUtil.nextCycle(currentSeat);
			this.seats[currentSeat] = new ItemPicker(2);
			midWidth = (this.getScreenWidth() >> 1) + 30;
			this.seats[currentSeat].setBounds(getScreenWidth() - midWidth, 0, midWidth,
					MIDMain.iconImage.getHeight() + 1);
			itemInfo = TableScreen.getPocket(TableScreen.selectedTable, currentSeat);
			this.seats[currentSeat]
					.setItemKey(itemInfo == null ? null : itemInfo.userId);
			this.addControl(this.seats[currentSeat]);
		}

		currentSeat = GameUtil.nextCycle(currentSeat);
		this.seats[currentSeat] = new ItemPicker(3);
		midWidth = (getScreenWidth() >> 1) - 5;
		this.seats[currentSeat].setBounds(0, headerHeight, midWidth, areaHeight);
		itemInfo = TableScreen.getPocket(TableScreen.selectedTable, currentSeat);
		this.seats[currentSeat]
				.setItemKey(itemInfo == null ? null : itemInfo.userId);

		addControl(this.seats[currentSeat]);

		if (TableScreen.currentMode != 103) {
			this.bottomCards = new MultiStateControl(21);
			// Both ints start at 0; showBottomCards later writes flags into them.
			this.bottomCards.setInts(new int[] { 0, 0 });
			this.bottomCards.setItems(new Object[] { pbImage, pwImage, pnImage,
					pcImage });

			// With the high bit of flag byte 1 clear the strip sits in the header just left of
			// centre; with it set the strip is centred in the game area, for example rowWidth 118
			// with areaWidth 138, so left = margin + 10.
			if ((modeFlags[1] & 0x80) == 0) {
				this.bottomCards.setBounds((getScreenWidth() >> 1) - 30, 0, 3
						* pbImage.getWidth() + 6, headerHeight + 2);
			} else {
				int rowWidth = areaWidth - 20;
				this.bottomCards.setBounds(
						margin + ((areaWidth - rowWidth) >> 1),
						(areaHeight - MIDMain.iconImage.getHeight()) >> 1, rowWidth,
						headerHeight);
			}
			addControl(this.bottomCards);
		}

		bubbles = new MultiStateControl[TableScreen.slotCount];

		try {
			this.clockList = new MultiStateControl(6);
			this.clockList.setEnabled(false);
			Image image = Image.createImage("/clock.png");
			this.clockList.setItems(new Object[] { image,
					Image.createImage("/sNums.png") });
			// Items are the clock face and the digit strip; int 0 starts at -1 so that the first
			// showTimer call places the clock.
			this.clockList.setBytes(new byte[] { 4, 7 });
			this.clockList
					.setBounds(0, 0, image.getWidth(), image.getHeight());
			this.clockList.setInts(new int[] { -1 });
			addControl(this.clockList, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 服务器下发的出牌时限
		if ((modeFlags[0] & 2) != 0) {
			// Low seven bits of byte 1 give the turn time in seconds; the high bit picks the
			// alternate bottomCards placement.
			turnSeconds = modeFlags[1] & 0x7f;
		}
		// MusicPlayer.play(n) picks by index from this list: 0 start, 1 notice, 2 error, 3 over.
		MusicPlayer.setTracks(new String[] { "/start.mid",
				"/notice.mid", "/error.mid",
				"/over.mid" });

		// The screen readies itself as soon as it opens, so readyFlags already counts this client
		// on the first call of isAllButOneReady.
		resetRound();
		// 进来即要准备
		sendReady();
		messageBar.setColors(0xBBDD, 0x66EEFF, 0xFFEE88, 0x7799);
	}

	/**
	 * Seat -1 hides the clock. Otherwise the clock is moved beside the seat when int 0 differs
	 * from seat, then int 0 receives time and the clock is shown; an unknown seat mode leaves it
	 * at -30, -30, off screen.
	 */
	private void showTimer(int seat, int time) {
		if (seat == -1) {
			if (this.clockList.isEnabled()) {
				this.clockList.setEnabled(false);
			}
			return;
		}

		if (this.clockList.getInt(0) != seat) {
			int left = -30;
			int top = -30;

			if (this.seats[seat].mode == 0) {
				// Shift binds after subtraction, so this centres the clock: a 176-pixel screen and
				// a 24-pixel clock give 76 - 2 = 74.
				left = (this.getScreenWidth() - (this.clockList.getWidth()) >> 1) - 2;
				top = (this.seats[seat].getTop() - this.clockList
						.getHeight()) - 5;
			} else if (this.seats[seat].mode == 1) {
				left = (this.getScreenWidth() - this.margin - this.clockList
						.getWidth()) - 7;
				top = ((this.headerHeight + ((this.areaHeight - this.clockList
						.getHeight()) >> 1)) - 2);
			} else if (this.seats[seat].mode == 2) {
				left = (this.getScreenWidth() - (this.clockList.getWidth()) >> 1) - 2;
				top = this.headerHeight;
			} else if (this.seats[seat].mode == 3) {
				left = this.margin + 6;
				top = ((this.headerHeight + ((this.areaHeight - this.clockList
						.getHeight()) >> 1)) - 2);
			}

			this.clockList.setBounds(left, top, this.clockList.getWidth(),
					this.clockList.getHeight());
		}

		this.clockList.setInt(0, time);
		if (!this.clockList.isEnabled()) {
			this.clockList.setEnabled(true);
		}
	}

	/**
	 * Clears part 2 on every occupied seat and then sets frameImage on the given seat; -1 only
	 * clears. Each cached ItemInfo reached here needs its parts array already created, which
	 * setSeatText and applySeatTaken do.
	 */
	private void highlightSeat(int seat) {
		for (int i = 0; i < this.seats.length; i++) {
			if (this.seats[i] != null && this.seats[i]
					.getItemKey() != null) {
				ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
						.get(this.seats[i].getItemKey());
				if (itemInfo != null) {
					// 索引位置2为选中边框
					itemInfo.parts[2] = null;
				}
				this.seats[i].invalidate();
			}
		}
		if (seat != -1 && this.seats[seat] != null) {
			ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
					.get(this.seats[seat].getItemKey());
			if (itemInfo != null) {
				itemInfo.parts[2] = frameImage;
			}
			this.seats[seat].invalidate();
		}
	}

	/**
	 * Writes the card count into part 0 of every occupied seat, creating the three-part array when
	 * absent; a null name leaves part 1 as it was.
	 */
	private void setSeatText(int count, String name) {
		for (int i = 0; i < this.seats.length; i++) {
			if (this.seats[i] != null && this.seats[i]
					.getItemKey() != null) {
				ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
						.get(this.seats[i].getItemKey());
				if (itemInfo != null) {
					if (itemInfo.parts == null) {
						// Builds the parts array on first use, with "-1" as the count placeholder.
						itemInfo.parts = new Object[] { "-1", null, null };
					}
					itemInfo.parts[0] = String.valueOf(count);
					if (name != null) {
						itemInfo.parts[1] = GameUtil
								.encodeUtf8(name);
					}
				}
				this.seats[i].invalidate();
			}
		}
	}

	/**
	 * Seat -1 removes all bubbles. kind 1 shows UTF-8 text, kind 2 shows cards; any other kind
	 * just removes that seat's bubble.
	 */
	private void showBubble(int seat, byte[] data, int kind) {
		if (seat == -1) {
			for (int i = 0; i < bubbles.length; i++) {
				if (bubbles[i] != null) {
					this.removeControl(bubbles[i]);
					bubbles[i] = null;
				}
			}
			return;
		}
		// The old bubble is removed first; the same control object is reused below and re-added,
		// so a seat never shows two bubbles.
		if (bubbles[seat] != null) {
			this.removeControl(bubbles[seat]);
		}

		int left = this.margin + 2;
		int top = this.headerHeight + 2;
		int width;
		int[] ints;
		int height;
		if (kind == 1) {
			String text = GameUtil.decodeUtf8(data);
			// A text bubble is the string width plus 2 by one font line; each seat mode picks an
			// edge of the game area, and mode 3 keeps the left margin of margin + 2.
			width = font.stringWidth(text) + 2;

			height = font.getHeight();

			if (this.seats[seat].mode == 0) {
				left += ((this.areaWidth - width) >> 1);
				top = this.headerHeight + this.areaHeight - height - 2;
			} else if (this.seats[seat].mode == 1) {
				left = this.margin + this.areaWidth - width - 2;
				top = (this.headerHeight + ((this.areaHeight - font.getHeight()) >> 1));
			} else if (this.seats[seat].mode == 2) {
				left = this.margin + ((this.areaWidth - width) >> 1);
				top = (this.headerHeight + 1);
			} else if (this.seats[seat].mode == 3) {
				top = (this.headerHeight + ((this.areaHeight - font.getHeight()) >> 1));
			}

			ints = new int[] { kind };
		} else if (kind == 2) {
			// Example: areaWidth 138, 20-pixel cards and 12 cards: 11 * 10 + 20 = 130 fits in 136,
			// so gapX stays 10, cols = 116 / 10 = 11, rows = (12 + 10) / 11 = 2, height = card
			// height + 9.
			int gapX = 10;
			width = pbImage.getWidth();
			int imgHeight = pbImage.getHeight();

			int length = data.length;
			// 牌放不下时压缩间距，最小 8
			if ((length - 1) * 10 + width > (this.areaWidth - 2)) {
				// Example with 20 cards: 19 * 10 + 20 = 210 exceeds 136, so gapX = 116 / 19 = 6,
				// which is raised to 8; cols = 116 / 8 = 14 and rows = 2.
				gapX = (this.areaWidth - 2 - width) / (length - 1);

				if (gapX < 8) {
					gapX = 8;
				}
			}
			int cols = (this.areaWidth - 2 - width) / gapX;

			if (cols > length) {
				cols = length;
			}
			// Rows is length divided by columns rounded up, at least 1, with each extra row
			// adding 9 pixels of height; a single card gives division by length minus one of zero
			// only if the width check passes, which it cannot for one card.
			int rows = (length + cols - 1) / cols;
			if (rows < 1) {
				rows = 1;
			}

			height = imgHeight + (rows - 1) * 9;

			if (this.seats[seat].mode == 0) {
				left = this.margin + ((this.areaWidth - (cols - 1) * gapX - width) >> 1) - 4;
				top = this.headerHeight + this.areaHeight - height - 1;
			} else if (this.seats[seat].mode == 1) {
				left = this.margin + this.areaWidth - (cols - 1) * gapX - width - 1;
				top = (this.headerHeight + ((this.areaHeight - height) >> 1)) - 4;
			} else if (this.seats[seat].mode == 2) {
				left = this.margin + ((this.areaWidth - (cols - 1) * gapX - width) >> 1) - 4;
				top = this.margin + 1;
			} else if (this.seats[seat].mode == 3) {
				top = (this.headerHeight + ((this.areaHeight - height) >> 1)) + 2;
			}

			// The bubble control draws from kind, spacing and column count in this order.
			ints = new int[] { kind, gapX, cols };
		} else {
			return;
		}

		if (bubbles[seat] == null) {
			bubbles[seat] = new MultiStateControl(22);
		}

		bubbles[seat].setInts(ints);
		// Text bubbles carry no images; card bubbles get the same four images as bottomCards.
		bubbles[seat].setItems(kind == 1 ? null : new Object[] {
				pbImage, pwImage, pnImage, pcImage });

		bubbles[seat].setBytes(data);
		bubbles[seat].setBounds(left, top, width, height);
		this.addControl(bubbles[seat]);
	}

	/**
	 * The item data follows the last zero byte (the type byte at index 0 when there is no later
	 * one), so any bytes up to that zero are skipped. A second byte of 254 clears the hand.
	 */
	private void setMyCards(byte[] data) {
		if (data == null) {
			this.seats[mySeat].setItems(null);
			return;
		}

		int lastZero = 0;
		// Scans backwards and stops before index 0. Example: {0, 5, 0, 17, 18} finds the zero at
		// index 2 and copies {17, 18}; with no later zero the copy starts at index 1.
		for (int i = data.length - 1; i > 0; i--) {
			if (data[i] == 0) {
				lastZero = i;
				break;
			}
		}

		if ((data[1] & 0xFF) == 254) {
			this.seats[mySeat].setItems(null);
			return;
		}

		byte[] newData = new byte[data.length - lastZero - 1];
		System.arraycopy(data, lastZero + 1, newData, 0, newData.length);
		this.seats[mySeat].setItems(newData);
		requestRepaint();
	}

	private void showBottomCards(byte[] data) {
		// The arithmetic shift of byte 1 is non-zero for any value from 0x10 up and for any
		// negative byte; in that case only int 1 is set and the shown cards stay as they were.
		if (data[1] >> 4 != 0) {
			this.bottomCards.setInt(1, 1);
			return;
		}

		// Bytes from index 2 are the cards. Example: {1, 1, a, b, c} shows {a, b, c} and sets int
		// 0 to 1; byte 1 equal to 0 sets it to 0.
		if (data.length > 2) {
			byte[] cards = new byte[data.length - 2];
			System.arraycopy(data, 2, cards, 0, cards.length);
			this.bottomCards.setBytes(cards);
		} else {
			this.bottomCards.setBytes(null);
		}

		if (data.length > 1) {
			this.bottomCards.setInt(0, (data[1] & 0xFF) == 0 ? 0 : 1);
		}
		requestRepaint();
	}

	/**
	 * Field layout: byte 0 separator, byte 1 mode character, then UTF-8 text. A mode other than
	 * '0' or '2' only updates screenMode.
	 */
	private void showPrompt(byte[] content) {
		this.screenMode = (char) content[1];
		String text = null;
		if (this.screenMode == '0') {
			messageBar.setSelection(0, 2);
			byte[] textData = new byte[content.length - 2];
			System.arraycopy(content, 2, textData, 0, textData.length);
			text = GameUtil.decodeUtf8(textData);
			// 首字节为换行分隔符
			text = text.replace((char) content[0], '\n');
			if (this.choiceBox == null) {
				this.choiceBox = new OptionList(5);
				this.choiceBox.setHorizontal(true);
				this.choiceBox.setColors(0x22CC11, 0x000000, 0xFFCC11);
				this.choiceBox.setBorderColors(0xFFFF99, 0x884400, 0x118800);
			}

			// Full width first so that setText can split the items; the box is then narrowed to
			// item count * (row height + 2), so 3 items with 30-pixel rows give 96, and centred
			// above the clock area over the hand.
			this.choiceBox.setBounds(0, 0, this.getScreenWidth(), 20);
			this.choiceBox.setText(text);
			int rows = this.choiceBox.getItemCount();
			int width = rows * (this.choiceBox.getRowHeight() + 2);
			int height = font.getHeight() + 2;

			this.choiceBox.setBounds(((this.getScreenWidth() - width) >> 1) - 1,
					(this.seats[mySeat].getTop() - this.clockList.getHeight())
							- height - 10, width, height);

			this.addControl(this.choiceBox);
		} else if (this.screenMode == '2') {
			byte[] textData = new byte[content.length - 2];
			System.arraycopy(content, 2, textData, 0, textData.length);
			text = GameUtil.decodeUtf8(textData);

			// Soft keys become 15 (play) with 1, or 15 with 16 (pass) when the separator character
			// appears in the text.
			if (text.indexOf(String.valueOf((char) content[0])) < 0) {
				messageBar.setSelection(15, 1);
			} else {
				messageBar.setSelection(15, 16);
			}
			return;
		}
	}

	/**
	 * Byte 2 is the card count (0 to 255) and bytes from 3 the name; when byte 1 is 50 every seat gets
	 * them, otherwise only the current turnSeat, which must be a valid seat.
	 */
	private void updateCardCount(byte[] data) {
		int count = -1;
		String name = null;
		if (data.length > 2) {
			count = data[2] & 0xFF;
		}
		if (data.length > 3) {
			byte[] nameData = new byte[data.length - 3];
			System.arraycopy(data, 3, nameData, 0, nameData.length);
			name = GameUtil.decodeUtf8(nameData);
		}
		// Any other byte-1 value updates only turnSeat; that seat's ItemInfo must already have its
		// parts array.
		if (50 == data[1]) {
			setSeatText(count, name);
			return;
		}
		ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
				.get(this.seats[this.turnSeat].getItemKey());
		if (itemInfo != null) {
			itemInfo.parts[0] = String.valueOf(count);
			if (name != null) {
				itemInfo.parts[1] = GameUtil.encodeUtf8(name);
			}
		}
		this.seats[this.turnSeat].invalidate();
	}

	/**
	 * Applies only to the shown table: fills the seat from slotTable, resets its score parts and
	 * shows "OK" when readyState is 1.
	 */
	public static void applySeatTaken(CardGameScreen screen, int[] info) {
		// info[0] is the table and info[1] the seat; updates for any other table are ignored. The
		// seat's parts are rebuilt, so an earlier count or name is dropped.
		if (info[0] == TableScreen.selectedTable) {
			ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
					.get(TableScreen.slotTable[info[0]][info[1]]);
			itemInfo.parts = new Object[] { "-1", null, null };

			screen.seats[info[1]].setItemKey(itemInfo.userId);
			if (itemInfo.readyState == 1) {
				screen.showBubble(info[1], "OK".getBytes(), 1);
			} else {
				screen.showBubble(info[1], null, -1);
			}

			screen.bigCardState = 0;
			screen.requestRepaint();
		}
	}

	/**
	 * Same info layout as applySeatTaken. When a hand is in progress the round ends at once: over
	 * sound, lastPlay cleared, leave/ready soft keys and roomState 0; the leaver's parts are then
	 * dropped and the seat emptied.
	 */
	public static void applySeatLeft(CardGameScreen screen, int[] info) {
		if (info[0] == TableScreen.selectedTable) {
			if (screen.roomState > 10) {
				MusicPlayer.play(3);
				lastPlay = null;
				screen.messageBar.setSelection(5, 14);
				screen.roomState = 0;
			}

			ItemInfo itemInfo = (ItemInfo) TableScreen.pocketCache
					.get(screen.seats[info[1]].getItemKey());
			itemInfo.parts = null;

			screen.seats[info[1]].setItemKey(null);
			screen.showBubble(info[1], null, -1);
			screen.requestRepaint();
			screen.bigCardState = 0;

		}
	}

	/**
	 * Header byte 0 must equal the current game mode and header byte 1 chooses the action; packets
	 * for another mode are dropped.
	 */
	public final void onPacket(Packet packet) {
		if (packet.getHeader()[0] != TableScreen.currentMode) {
			return;
		}

		switch (packet.getHeader()[1] & 0xFF) {
		case 22: {
			// Field 0 byte 0 is the seat that became ready; the bubble is shown before the range
			// check, which guards only readyFlags.
			byte readySeat = packet.get(0)[0];
			showBubble(readySeat, "OK".getBytes(), 1);
			if (readySeat >= 0 && readySeat < TableScreen.slotCount) {
				this.readyFlags[readySeat] = 1;
			}
			return;
		}
		case 25: {
			// Set for the whole turn update so update and handleKey skip their work while the
			// parts are being applied.
			this.handlingMessage = true;

			byte currentSeat = -1;
			try {
				// Field 0 holds roomState, the seat whose play follows (turnSeat) and the seat
				// that acts next (currentSeat); a short field leaves currentSeat at -1.
				this.roomState = packet.get(0)[0] & 0xFF;
				this.turnSeat = packet.get(0)[1];
				currentSeat = packet.get(0)[2];
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// When this client acts next: notice sound, popup menu hidden, dialog state
				// cleared, any dialog closed unless the server is playing for it, and the screen
				// brought to front.
				if (currentSeat == this.mySeat) {
					MusicPlayer.play(1);
					if (indexOf(listPopup) != -1) {
						if (listPopup.isEnabled()) {
							listPopup.setEnabled(false);
						}
					}
				
					this.dialogState = 0;

					if (trusteeMode == 0) {
						closeDialog(this);
					}
					
					GameUtil.showScreen(this);
				}
			} catch (Exception ex) {
				// 清理失败不影响后面的牌面刷新
			}
			// Every turn update restarts the clock at turnSeconds before the fields are applied.
			resetCountdown();

			boolean promptShown = false;
			int idx = 1;

			try {
				for (; idx < packet.fieldCount(); idx++) {

					// Fields from index 1 onward are applied in order, each chosen by its byte 0.
					int type = packet.get(idx)[0];

					switch (type & 0xFF) {
					case 0x00:
						// The start sound plays only for roomState 11 or 12.
						if (10 < this.roomState && this.roomState < 13) {
							MusicPlayer.play(0);
						}

						// Arms the between-round countdown, which update starts once roomState
						// drops below 11.
						this.timeoutTicks = 10;

						if (TableScreen.currentMode == 103
								&& this.bigCardState < 1) {
							this.bigCardState = (this.turnSeat == this.mySeat) ? 1
									: 2;
						}

						// 清空准备状态
						for (int i = 0; i < this.readyFlags.length; i++) {
							this.readyFlags[i] = 0;
						}

						this.setMyCards(packet.get(idx));
						break;
					case 0x01:
						// Mode 103 has no bottomCards, so bottom-card fields are ignored there.
						if (this.bottomCards != null) {
							this.showBottomCards(packet.get(idx));
						}
						break;
					case 0x02:
						// While the server is playing for this client no prompt is shown;
						// promptShown keeps the default soft keys below from overwriting a
						// prompt's keys.
						if (this.trusteeMode == 0) {
							promptShown = true;
							this.showPrompt(packet.get(idx));
						}
						break;
					case 0x03:
						updateCardCount(packet.get(idx));
						break;
					case 0x04:
						if (this.noticeList != null) {
							// Shows the field's text without its first character.
							this.noticeList.setItem(0,
									packet.getString(idx).substring(1));
						}

						break;
					case 0x05:
						this.highlightSeat(this.turnSeat);
						break;
					case 0x06:
						// End of hand: dialogs and popup closed, result text shown, trustee mode
						// and lastPlay cleared, and soft keys 5 and 14 offered, which
						// handleCommand treats as leave and ready.
						MusicPlayer.play(3);
						closeDialog(this);
						this.dialogState = 0;
						if (indexOf(listPopup) != -1) {
							if (listPopup.isEnabled()) {
								listPopup.setEnabled(false);
							}
						}
						
						BaseScreen.showConfirm(this, null, packet.getString(idx).substring(1));

						this.trusteeMode = 0;
						lastPlay = null;
						GameUtil.showScreen(this);
						
						highlightSeat(-1);
						this.messageBar.setSelection(5, 14);
						break;
					case 0x07:
						// Bytes from index 2 belong to turnSeat; byte 1 equal to 0x32 marks a card
						// play, which becomes lastPlay and a card bubble, and any other value is
						// shown as text.
						byte[] cardData = new byte[packet.get(idx).length - 2];
						System.arraycopy(packet.get(idx), 2, cardData, 0,
								cardData.length);
						if (0x32 == packet.get(idx)[1]) {
							lastPlay = parseCards(cardData);
							lastPlay.prepare();
							showBubble(this.turnSeat, cardData, 2);
						} else {
							showBubble(this.turnSeat, cardData, 1);
						}

						break;
					case 0x08:
						// Byte 1 equal to 0x30 clears every bubble and lastPlay, so the next
						// player may lead freely.
						if (packet.get(idx)[1] == 0x30) {
							showBubble(-1, null, -1);
							lastPlay = null;
						}
						break;
					case 0x09:
						// Byte 1 names the seat and bytes from index 3 are its cards.
						byte[] shownCards = new byte[packet.get(idx).length - 3];
						System.arraycopy(packet.get(idx), 3, shownCards, 0,
								shownCards.length);
						showBubble(packet.get(idx)[1], shownCards, 2);
						break;
					}
				}

				// The default play soft keys are restored only when this client acts next, the
				// table screen is in front, no popup or prompt is open, a hand is in progress, the
				// server is not playing for it and no dialog is open.
				if (currentSeat == this.mySeat
						&& GameUtil.display.getCurrent() instanceof MainCanvas) {
					if (MainCanvas.getInstance().getCurrent() instanceof CardGameScreen) {
						if (listPopup == null || (listPopup != null && !listPopup.isEnabled())){
							if (promptShown == false && this.roomState > 11
									&& this.trusteeMode == 0
									&& this.dialogState == 0) {
								this.messageBar.setSelection(0, 1);
							}
						}
					}
				}

				// The next actor's old bubble is cleared and it becomes turnSeat; this client's
				// own clock starts 5 lower, so a 30-second limit shows 25 here while other seats
				// show 30.
				if (this.roomState > 10) {
					this.showBubble(currentSeat, null, -1);
					this.turnSeat = currentSeat;

					if (this.turnSeat == this.mySeat) {
						countdown -= 5;
					}
					this.showTimer(currentSeat, this.countdown);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Reached even when a field fails, since the loop's exceptions are caught above, so
			// input is never left blocked.
			this.handlingMessage = false;
			requestRepaint();
			break;
		}

		// The server took over after a timeout; the next key or tap asks to cancel by sending
		// action 0x28 and moves trusteeMode to 2 until action 41 arrives.
		case 40:
			this.trusteeMode = 1;
			if (indexOf(listPopup) != -1) {
				if (listPopup.isEnabled()) {
					listPopup.setEnabled(false);
				}
			}
			GameUtil.showScreen(this);
			closeDialog(this);
			showConfirm(this, null, "你出牌超时,服务器托管中...按任意键取消");
			this.messageBar.setSelection(-1, 2);
			requestRepaint();
			return;
		case 41:
			// Confirms the cancellation; restores the play soft keys only if the screen was in a
			// trustee state.
			if (this.trusteeMode != 0) {
				closeDialog(this);
				this.messageBar.setSelection(0, 1);
				this.trusteeMode = 0;
			}
			requestRepaint();
			return;
		case 42:
			// End of a game the server played for this client: resets the same state as field
			// 0x06, plus ready flags, roomState and dialog state.
			closeDialog(this);
			this.timeoutTicks = 10;

			// 清空准备状态
			for (int i = 0; i < this.readyFlags.length; i++) {
				this.readyFlags[i] = 0;
			}

			showMessage(this, null, "托管游戏结束...");
			MusicPlayer.play(3);
			lastPlay = null;
			this.messageBar.setSelection(5, 14);
			this.trusteeMode = 0;
			this.roomState = 0;
			this.dialogState = 0;
			requestRepaint();
			return;
		default:
		}
	}

	protected final void update() {
		// The between-round branch runs only on every fifth frame while roomState is below 11 and
		// timeoutTicks is positive; all other frames run the turn clock here.
		if (frameCount % 5 != 0 || this.roomState >= 11 || this.timeoutTicks <= 0) {
			if (this.handlingMessage) {
				return;
			}

			if (this.clockList.isEnabled()) {
				// The clock ticks every fifth frame on this client's own turn and every sixth
				// frame otherwise.
				if (frameCount % (this.turnSeat == this.mySeat ? 5 : 6) == 0) {
					if (this.roomState > 10 && countdown > 0) {
						this.countdown--;
						this.showTimer(this.turnSeat, this.countdown);
					}
				}
			}

			// 出牌超时
			if (this.countdown < 1 && this.roomState > 10) {
				this.messageBar.setSelection(0, 1);
				this.resetCountdown();

				if (this.choiceBox != null) {
					removeControl(this.choiceBox);
					this.choiceBox = null;
				}
				if (this.trusteeMode == 0) {
					if (this.turnSeat == this.mySeat) {
						Packet packet = new Packet(new byte[] {
								TableScreen.currentMode, 0x19 });
						packet.add(new byte[] { -3 });
						MIDMain.network.send(packet);

						if (TableScreen.currentMode == 103) {
							if (this.bigCardState == 1) {
								this.bigCardState = 2;
							}
						}
					}
				}
			}
			return;
		}

		// Waits with the clock hidden until exactly one occupied seat is unready.
		if (!this.isAllButOneReady()) {
			this.showTimer(-1, -1);
			return;
		}

		GameUtil.showScreen(this);

		if (this.timeoutTicks < 1) {
			this.timeoutTicks = 10;
		}

		this.timeoutTicks--;

		// The first step (10 down to 9) clears the table and offers the leave and ready keys to
		// the unready client; at 0 an unready client readies itself. Each step takes five frames.
		if (this.timeoutTicks == 9) {
			this.resetRound();

			if (this.timeoutSeat == this.mySeat) {
				this.messageBar.setSelection(5, 14);
			}
		}

		this.showTimer(this.timeoutSeat, this.timeoutTicks);

		// 自己是最后未准备的人，倒计时结束自动准备
		if (this.timeoutSeat == this.mySeat) {
			if (this.timeoutTicks < 1) {
				sendReady();
			}
		}
	}

	/**
	 * Mirrors handleKey for the trustee states, then tries base controls, the chat button, the
	 * choice box and the own hand in that order; taps are always consumed.
	 */
	protected final boolean handlePointer(int x, int y)
	{
		if(this.trusteeMode == 2) return true;
		if(this.trusteeMode == 1)
		{
			this.confirmDialog.setText("取消托管,请稍候...");
			MIDMain.network.send(new Packet(new byte[]{TableScreen.currentMode,0x28}));
			this.trusteeMode = 2;
			return true;
		}
		
		if (super.handlePointer(x, y))
			return true;

		if (this.chatButton != null
				&& hitsWidget(this.chatButton, x, y)) {
			MainCanvas.getInstance().showScreen(new FriendChat(0), 0);
			return true;
		}

		if (this.choiceBox != null) {
			if (hitsWidget(this.choiceBox, x, y)) {
				this.choiceBox.handlePointer(x, y);
				return true;
			}
		}
		if (hitsWidget(this.seats[this.mySeat], x, y)) {
			this.seats[this.mySeat].handlePointer(x, y);
		}
		return true;
	}

	protected final void onSelect(int sel) {
		listPopup.setEnabled(false);
		// dialogState 2 is the horn menu from command 1: entry 0 opens the free-text form, and any
		// other entry sends its index minus one, so entry 3 sends field {0, 2}.
		if (this.dialogState == 2) {
			this.messageBar.refresh();

			this.dialogState = 0;
			if (sel == 0) {
				MIDMain
						.setDisplay(new ProfileEditForm(3, "0"));
				return;
			}

			Packet packet = new Packet(new byte[] { 0x00, 0x1E });
			packet.add(new byte[] { 0x03 });
			packet.add(new byte[] { 0x03 });
			packet.add(new byte[] { 0x00, (byte) (sel - 1) });
			MIDMain.network.send(packet);

			return;

		}
		if (sel == 0) {
			this.messageBar.refresh();
			GameRoom.showPlayerInfo(TableScreen.selectedTable);
		} else if (sel == 1) {
			this.messageBar.refresh();
			MIDMain
					.setDisplay(new ProfileEditForm(1, "0"));
		} else if (sel == 2) {
			this.messageBar.refresh();
			MIDMain
					.showScreen(new SettingsScreen(false));
		} else if (sel == 3) {
			this.messageBar.refresh();
			MIDMain.showScreen(new InfoScreen(
					TableScreen.currentMode));
		} else if (sel == 4) {
			// Leaving during a hand first asks for confirmation through dialogState 9, which
			// command 2 accepts and command 3 cancels; otherwise the images are dropped and the
			// room shown at once.
			if (roomState > 10) {
				this.dialogState = 9;
				showConfirm(this, "! 提示",
						"强行退出,会扣双倍积分,[确定]退出");
				this.messageBar.setSelection(2, 3);
			} else {
				this.releaseImages();
				GameUtil.returnToRoom(this);
			}
		}
	}

	/**
	 * Counts ready seats and remembers the last unready occupied seat in unreadySeat; true when exactly
	 * one occupied seat is unready, which is stored in timeoutSeat.
	 */
	private boolean isAllButOneReady() {
		int readyCount = 0;
		int unreadySeat = -1;

		for (int i = 0; i < this.readyFlags.length; i++) {
			// When seats[i] is null, unreadySeat is still -1 on a first unready pass, so this indexes
			// seats[-1]; the check depends on the own seat being filled before any empty seat is
			// reached.
			if (this.seats[i] == null
					&& this.seats[unreadySeat].getItemKey() == null) {
				continue;
			}

			if (this.readyFlags[i] != 0) {
				readyCount++;
			} else {
				unreadySeat = i;
			}
		}

		// Example: four seats with flags {1, 1, 0, 1} give readyCount 3, which equals 4 - 1, and
		// unreadySeat 2, so if seat 2 is occupied it becomes timeoutSeat.
		if (readyCount == this.readyFlags.length - 1
				&& (this.seats[unreadySeat] != null && this.seats[unreadySeat]
						.getItemKey() != null)) {
			this.timeoutSeat = (byte) unreadySeat;
			return true;
		}

		return false;
	}

	/**
	 * The own flag is set before sending so isAllButOneReady counts this client at once; action
	 * 0x16 is the same value 22 that the server uses to report a ready seat.
	 */
	private void sendReady() {
		this.readyFlags[this.mySeat] = 1;
		this.showTimer(-1, -1);
		Packet packet = new Packet(new byte[] {
				TableScreen.currentMode, 0x16 });
		MIDMain.network.send(packet);
		this.messageBar.setSelection(0, 1);
	}

	private void resetCountdown() {
		this.showTimer(-1, -1);
		this.countdown = this.turnSeconds;
	}

	/**
	 * Classifies ascending card values into a CardSet type string; no sort is done, so callers
	 * must pass the cards in ascending value order. Shapes that match nothing keep a null type,
	 * which isBetterThan rejects; an exception is printed and the partly filled set returned.
	 */
	private static CardSet parseCards(byte[] data) {
		if (TableScreen.currentMode == 103) {
			return parseSpecialHand(data);
		}

		CardSet cardSet = new CardSet();

		try {
			int[] vs = new int[data.length];
			for (int i = 0; i < data.length; i++) {
				// Low nibbles 0 and 1 are lifted: bytes below 0x50 add 13 and others add 15, so
				// 0x21 becomes 14, 0x50 becomes 15 and 0x51 becomes 16.
				if ((vs[i] = 0x0F & data[i]) < 2) {
					if (data[i] < 0x50) {
						vs[i] += 13;
					} else {
						vs[i] += 15;
					}
				}
			}

			cardSet.cardCount = vs.length;

			if (cardSet.cardCount == 1) {
				cardSet.type = "1";
				cardSet.rank = vs[0];
			} else if (cardSet.cardCount == 2) {
				// The two values must come in this order to match.
				if (vs[0] == 15 && vs[1] == 16) {
					cardSet.type = "2W";
				} else if (vs[0] == vs[1]) {
					cardSet.type = "2";
					cardSet.rank = vs[0];
				}
			} else if (cardSet.cardCount == 3) {
				if ((vs[0] == vs[1]) && vs[0] == vs[2]) {
					cardSet.type = "3";
					cardSet.rank = vs[0];
				}
			} else if (cardSet.cardCount == 4) {
				int sizeEq;
				// countMostCommon also writes the most frequent value into rank, so four equal
				// cards or three plus one both get the rank of their group.
				if ((sizeEq = countMostCommon(vs, cardSet)) == 4) {
					cardSet.type = "4";
				} else if (sizeEq == 3) {
					cardSet.type = "3+n";
					cardSet.attachType = 1;
				}
			} else if (cardSet.cardCount >= 5) {
				int sizeEq;
				if ((sizeEq = countMostCommon(vs, cardSet)) == 1) {
					// 顺子
					boolean ok = true;
					// Example: 3,4,5,6,7 rises by one with nothing above 13, giving chain length
					// 5.
					for (int i = 1; i < vs.length; i++) {
						if ((vs[i - 1] + 1) != vs[i] || vs[i] > 13) {
							ok = false;
							break;
						}
					}
					if (ok) {
						cardSet.type = "1*N";
						cardSet.chainLength = vs.length;
					}
				} else if (sizeEq == 2) {
					if (cardSet.cardCount > 5) {
						// 连对
						boolean ok = true;
						// k advances by two per pass through the loop body's k++, so 3,3,4,4,5,5
						// checks pairs at 0, 2 and 4 and gives chain length 3.
						for (int k = 0; k < vs.length; k++) {
							if (vs[k] != vs[k + 1]) {
								ok = false;
								break;
							} else {
								if ((k > 0 && vs[k] != (vs[k - 1] + 1))
										|| (vs[k] > 13)) {
									ok = false;
									break;
								}
							}
							k++;
						}

						if (ok) {
							cardSet.type = "2*N";
							cardSet.chainLength = vs.length >> 1;
						}
					}
				} else if (sizeEq == 3) {
					// Five cards: a triple plus two more of one value, such as 7,7,7,9,9, gives
					// attachType 2.
					if (vs.length < 6) {
						// 三带一对
						boolean ok = true;
						int twin = 0;
						for (int i = 0; i < vs.length; i++) {
							if (cardSet.rank == vs[i])
								continue;
							if (twin > 0) {
								if (twin != vs[i]) {
									ok = false;
									break;
								}
							} else {
								twin = vs[i];
							}
						}

						if (ok) {
							cardSet.type = "3+n";
							cardSet.attachType = 2;
						}
					} else {
						// 飞机：逐段取出连续的三张
						int blocks = 0;
						int tmp;
						// sizeEq is reused as the value being removed. Example: 5,5,5,6,6,6,3,4
						// removes the 5s, then the 6s, then finds no 7s, leaving blocks 2 and vs
						// {3, 4}.
						sizeEq = cardSet.rank;
						while (true) {
							if (vs.length <= 0)
								break;
							tmp = 0;
							for (int k = 0; k < vs.length; k++) {
								if (sizeEq == vs[k])
									tmp++;
							}

							if (tmp != 3)
								break;

							for (int k = 0; k < vs.length; k++) {
								if (sizeEq == vs[k]) {
									int[] rest = new int[vs.length - 1];

									System.arraycopy(vs, 0, rest, 0,
											rest.length);

									System.arraycopy(vs, k + 1, rest, k,
											rest.length - k);

									vs = rest;

									k--;
								}
							}
							blocks++;
							sizeEq++;
						}

						if (blocks > 1) {
							if (vs.length > 0) {
								// tmp keeps the lowest triple's value, because countMostCommon
								// overwrites rank; {3, 4} has most-common count 1 and length 2
								// equal to blocks, giving attachType 1 and chain length 2.
								tmp = cardSet.rank;
								if ((sizeEq = countMostCommon(vs, cardSet)) == 1) {
									if (vs.length == blocks) {
										cardSet.type = "(3+n)*N";
										cardSet.attachType = 1;
										cardSet.chainLength = blocks;
										cardSet.rank = tmp;
									}
								} else if (sizeEq == 2) {
									if (vs.length == blocks) {
										cardSet.type = "(3+n)*N";
										cardSet.attachType = 1;
										cardSet.chainLength = blocks;
										cardSet.rank = tmp;
									} else if ((vs.length >> 1) == blocks) {
										// 带的必须全是对子
										int checkBlocks = 0;
										while (sizeEq == 2) {
											for (int k = 0; k < vs.length; k++) {
												if (cardSet.rank == vs[k]) {
													int[] rest = new int[vs.length - 1];
													System.arraycopy(vs, 0,
															rest, 0, rest.length);
													System.arraycopy(vs,
															k + 1, rest, k,
															rest.length - k);
													vs = rest;
													k--;
												}
											}
											checkBlocks++;

											if (vs.length > 0) {
												sizeEq = countMostCommon(vs,
														cardSet);
											} else {
												sizeEq = 0;
											}
										}

										if (blocks == checkBlocks && vs.length == 0) {
											cardSet.type = "(3+n)*N";
											cardSet.attachType = 2;
											cardSet.chainLength = blocks;
											cardSet.rank = tmp;
										}
									}
								}
							} else {
								// Triples with nothing attached give attachType 0 and keep the
								// lowest triple's rank.
								cardSet.type = "(3+n)*N";
								cardSet.attachType = 0;
								cardSet.chainLength = blocks;
							}
						}
					}
				} else if (sizeEq == 4) {
					// 四带二
					for (int i = 0; i < vs.length; i++) {
						// Example: 8,8,8,8,3,3,5,5 removes the 8s; four remaining cards that split
						// into exactly two pairs give attachType 2 with rank 8 restored from tmp,
						// and two remaining cards give attachType 1.
						if (cardSet.rank == vs[i]) {
							int[] rest = new int[vs.length - 1];
							System.arraycopy(vs, 0, rest, 0, rest.length);
							System.arraycopy(vs, i + 1, rest, i, rest.length - i);
							vs = rest;
							i--;
						}
					}

					if (vs.length == 2) {
						cardSet.type = "4+n";
						cardSet.attachType = 1;
					} else if (vs.length == 4) {
						int checkBlocks = 0;
						int tmp = cardSet.rank;

						for (;;) {
							if ((sizeEq = countMostCommon(vs, cardSet)) == 2) {
								for (int k = 0; k < vs.length; k++) {
									if (cardSet.rank == vs[k]) {
										int[] rest = new int[vs.length - 1];
										System.arraycopy(vs, 0, rest, 0,
												rest.length);
										System.arraycopy(vs, k + 1, rest, k,
												rest.length - k);
										vs = rest;
										k--;
									}
								}
							} else {
								break;
							}
							checkBlocks++;
							if (vs.length == 0) {
								break;
							}
						}

						if (checkBlocks == 2 && vs.length == 0) {
							cardSet.type = "4+n";
							cardSet.attachType = 2;
							cardSet.rank = tmp;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cardSet;
	}

	/**
	 * Counts, for each position, the equal values after it; a strictly greater count replaces the
	 * record, so the first value wins ties. Example: {4, 4, 9, 9} returns 2 and sets rank 4.
	 */
	private static int countMostCommon(int[] vs, CardSet cardSet) {
		int big = 0;
		for (int i = 0; i < vs.length; i++) {
			int size = 1;
			for (int j = i + 1; j < vs.length; j++) {
				if (vs[i] == vs[j]) {
					size++;
				}
			}
			if (size > big) {
				cardSet.rank = vs[i];
				big = size;
			}
		}
		return big;
	}

	/**
	 * Used for mode 101: "2W" beats everything, "4" beats a lower "4" and any type except "2W",
	 * and other sets win only with the same type, the same card count and a higher rank.
	 */
	private static boolean isBetterThan(CardSet cur, CardSet newer) {
		if (newer.type == null) {
			return false;
		}

		if (cur == null) {
			return true;
		}

		if ("2W".equals(newer.type)) {
			return true;
		}

		if ("4".equals(newer.type)) {
			if ("4".equals(cur.type)) {
				if (newer.rank > cur.rank) {
					return true;
				} else {
					return false;
				}
			} else {
				if ("2W".equals(cur.type)) {
					return false;
				} else {
					return true;
				}
			}
		}

		if (newer.type.equals(cur.type) && newer.cardCount == cur.cardCount
				&& newer.rank > cur.rank) {

			return true;
		}

		return false;
	}

	/**
	 * Modes other than 101 and 103 never allow a play. In mode 101, a room whose name holds the
	 * city text rejects triple, plane and four-with sets whose attachType is above 1.
	 */
	private static boolean canPlayOver(CardSet prev, CardSet after, byte modeType) {
		boolean beat = false;
		if (101 == (modeType & 0xff)) {
			beat = isBetterThan(prev, after);
			// 成都规则：三带、飞机、四带不能带对子
			if (TableScreen.roomName.indexOf("成都") != -1) {
				if (beat) {
					if (("3+n".equals(after.type)
							|| "(3+n)*N".equals(after.type) || "4+n"
								.equals(after.type))) {
						if (after.attachType > 1) {
							beat = false;
						}
					}
				}
			}
		} else if (103 == (modeType & 0xff)) {
			beat = isGreater(prev, after);
		}

		return beat;
	}

	/**
	 * Each value must equal the first plus its index, so {9, 10, 11, 12, 13} passes and an
	 * unsorted run fails.
	 */
	private static boolean isConsecutive(byte[] vs) {
		boolean ok = true;

		for (int i = 0; i < vs.length; i++) {
			if (((vs[0]) + i) != vs[i]) {
				ok = false;
				break;
			}
		}

		return ok;
	}

	/**
	 * Mode 103 classifier: more than five cards return an unclassified set. Type codes are numeric
	 * strings so isGreater can compare five-card types as numbers, from "51" to "55".
	 */
	private static CardSet parseSpecialHand(byte[] vs) {
		CardSet cardSet = new CardSet();
		if (vs.length > 5) {
			return cardSet;
		} else {
			cardSet.rank = -1;
		}

		try {
			byte keyCard = -1;
			String valueText = "";
			byte[] faces = new byte[vs.length];
			for (int i = 0; i < vs.length; i++) {
				// Here only nibbles 0 and 1 are lifted, by 13, to 13 and 14.
				faces[i] = (byte) (vs[i] & 0x0F);
				if (faces[i] < 2) {
					faces[i] += 13;
				}

				// valueText is the concatenated lifted values, used below to recognise two fixed
				// five-card sequences that isConsecutive cannot see because of the lifted values.
				valueText = valueText + String.valueOf(faces[i]);
			}

			cardSet.cardCount = vs.length;

			switch (vs.length) {
			case 1:
				// For one to four cards keyCard is the last card of the group.
				keyCard = vs[0];
				cardSet.type = "1";
				break;
			case 2:
				if (faces[0] == faces[1]) {
					keyCard = vs[1];
					cardSet.type = "2";
				}
				break;
			case 3:
				if (faces[0] == faces[1]
						&& faces[1] == faces[2]) {
					keyCard = vs[2];
					cardSet.type = "3";
				}
				break;
			case 4:
				if (faces[0] == faces[1]
						&& faces[1] == faces[2]
						&& faces[2] == faces[3]) {
					keyCard = vs[3];
					cardSet.type = "4";
				}
				break;
			case 5:
				// Three of one value plus a pair, in either order; keyCard picks a card from the
				// triple so its rank and suit decide comparisons.
				if ((faces[0] == faces[1]
						&& faces[2] == faces[3] && faces[3] == faces[4])
						|| (faces[4] == faces[3]
								&& faces[0] == faces[1] && faces[1] == faces[2])) {

					keyCard = (byte) ((faces[2] == faces[3]) ? vs[4]
							: vs[2]);
					cardSet.type = "53";
				}
				else if ((faces[0] == faces[1]
						&& faces[1] == faces[2] && faces[2] == faces[3])
						|| (faces[1] == faces[2]
								&& faces[2] == faces[3] && faces[3] == faces[4])) {
					// Four of a kind plus one: keyCard is taken from the four.
					keyCard = (byte) ((faces[0] == faces[1]) ? vs[3]
							: vs[4]);
					cardSet.type = "54";
				} else if (isConsecutive(faces)) {
					keyCard = vs[4];
					cardSet.type = "51";
					if (isSameSuit(vs)) {
						cardSet.type = "55";
					}
				} else if (valueText.equals("2341314"))
				{
					keyCard = vs[2];
					cardSet.type = "51";
					if (isSameSuit(vs)) {
						cardSet.type = "55";
					}
				} else if (valueText.equals("234514"))
				{
					keyCard = vs[3];
					cardSet.type = "51";
					if (isSameSuit(vs)) {
						cardSet.type = "55";
					}
				} else if (isSameSuit(vs)) {
					keyCard = vs[4];
					cardSet.type = "52";
				}
				break;
			}

			// keyCard stays -1 when nothing matched, which clears type so the hand is rejected;
			// otherwise rank and suit come from that single card byte.
			if (keyCard == -1) {
				cardSet.type = null;
			} else {
				cardSet.rank = keyCard & 0x0F;
				if (cardSet.rank < 2) {
					cardSet.rank += 13;
				}

				// Suit is the key card's high nibble after an arithmetic shift.
				cardSet.suit = keyCard >> 4;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cardSet;
	}

	/**
	 * A set of the same type wins with a higher rank, or with equal rank and a higher suit;
	 * between five-card types (codes above 50) a higher code wins whatever the ranks. Example: a
	 * "52" of rank 7 beats a "51" of rank 9.
	 */
	private static boolean isGreater(CardSet prev, CardSet after) {
		if (after.type == null) {
			return false;
		}

		if (prev == null) {
			return true;
		}

		int afterType = Integer.parseInt(after.type);
		int prevType = Integer.parseInt(prev.type);

		if (afterType == prevType) {
			if (after.rank == prev.rank) { // 点数相等，比较花色
				if (after.suit > prev.suit) {
					return true;
				}
			} else {
				if (after.rank > prev.rank) {
					return true;
				}
			}
		}

		// 五张牌型之间按牌型大小比较
		if (afterType > 50 && prevType > 50) {
			if ((afterType - prevType) > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Example: a first card 0x23 gives 0x20, so 0x2C (difference 12) matches and 0x31 (difference
	 * 17) does not.
	 */
	private static boolean isSameSuit(byte[] vs) {
		boolean ok = true;

		// Compares each card against the high nibble of the first card; a difference from 0 to 15
		// counts as the same suit.
		int suit = vs[0] & 0xF0;
		for (int i = 0; i < vs.length; i++) {
			if ((vs[i] - suit) < 0 || (vs[i] - suit) > 15) {
				ok = false;
				break;
			}
		}

		return ok;
	}

	/**
	 * Commands: 0 main menu, 1 horn menu, 2 confirm, 3 cancel, 5 leave, 14 ready, 15 play and 16
	 * pass; play and pass act only in screen mode '2'. Unhandled commands are still reported as
	 * handled.
	 */
	public final boolean handleCommand(int cmd) {
		if (super.handleCommand(cmd)) {
			return true;
		}

		if (cmd == 0) {
			String[] items = new String[] { "查看资料", "发送喇叭", "游戏设置", "游戏帮助",
					"返回房间", };
			// During a hand the last menu entry becomes the forced exit, which onSelect handles as
			// entry 4.
			if (roomState > 10) {
				items = new String[] { "查看资料", "发送喇叭", "游戏设置", "游戏帮助",
						"强行退出", };
			}

			showMenu(this, items);
			this.savedSoftKeys = this.messageBar.getPreviousSelection();

			return true;
		} else if (cmd == 5) {
			this.releaseImages();
			GameUtil.returnToRoom(this);
			return true;
		} else if (cmd == 2) {
			if (this.dialogState == 9) {
				this.dialogState = 0;
				this.releaseImages();
				GameUtil.returnToRoom(this);
				return true;
			} else if (indexOf(listPopup) != -1 && listPopup.isEnabled()) {
				this.onSelect(listPopup.getSelectedIndex());
				return true;
			} else if (screenMode == '0') {

				if (this.choiceBox == null) {
					return true;
				}
				// The chosen entry of the choice box is sent with action 25 and the box is then removed.
				Packet packet = new Packet(new byte[] {
						TableScreen.currentMode, 25 });
				packet.add(this.choiceBox.getContentBytes());
				MIDMain.network.send(packet);
				this.messageBar.setSelection(0, 1);
				if (this.choiceBox != null) {
					removeControl(this.choiceBox);
					this.choiceBox = null;
				}

				return true;
			}
		} else if (cmd == 3) {
			if (this.dialogState == 9) {
				closeDialog(this);
				this.messageBar.setSelection(this.savedSoftKeys[0],
						this.savedSoftKeys[1]);

				this.dialogState = 0;
				return true;
			} else if (indexOf(listPopup) != -1) {
				if (listPopup.isEnabled()) {
					this.dialogState = 0;
					this.listPopup.setEnabled(false);
					this.messageBar.refresh();
					return true;
				}
			}
		} else if (cmd == 14) {
			this.resetRound();
			this.sendReady();
			return true;
		} else if (cmd == 1) {
			this.dialogState = 2;
			showMenu(this, new String[] { "自写信息", "[你好]",
					"[催促]", "[愤怒]", "[开心]", "[哭泣]", "[夸奖]", "[闪人]", });
			return true;
		} else {
			byte[] data = null;

			if (screenMode == '2') {

				if (cmd == 15) {
					data = this.seats[this.mySeat].getSelected();

					if (data == null) {
						MusicPlayer.play(2);
						showMessage(this, "提示", "请选择牌");
						return true;
					}

					// If the comparison throws, the error is printed and the play still goes on to
					// the mode-103 checks and the send.
					CardSet cardSet = parseCards(data);
					try {
						if (!canPlayOver(lastPlay, cardSet,
								TableScreen.currentMode)) {
							MusicPlayer.play(2);
							showMessage(this, "提示", "牌型不正确!");
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (TableScreen.currentMode == 103) {
						if (this.bigCardState == 1) {
							// 首次出牌必须含方块3
							if (data[0] != 0x12) {
								showMessage(this, "提示", "牌型不正确,需含方块3");
								return true;
							}
						} else {
							// With more than one card in hand, the next-seat rule from
							// checkBeatRule applies.
							if (this.seats[this.mySeat].getCount() > 1) {
								if (!checkBeatRule(cardSet)) {
									showMessage(this, "提示", "牌型不正确,必须出最大牌");
									return true;
								}
							}
						}
					}

					this.resetCountdown();

					// The played cards leave the hand and appear in a bubble locally before any
					// server reply, and bigCardState moves past the first lead.
					this.seats[this.mySeat]
							.setItems(this.seats[this.mySeat]
									.getUnselected());
					this.showBubble(this.mySeat, data, 2);
					this.bigCardState = 2;
				} else if (cmd == 16) {
					if (TableScreen.currentMode == 103) {
						if (!this.checkBeatRule(null)) {
							showMessage(this, "提示", "必须选择牌,且为最大牌");
							return true;
						}
					}

					this.resetCountdown();

					// A pass sends a single zero byte and clears the selection.
					data = new byte[] { 0 };
					this.seats[this.mySeat].clearSelection();
					this.showBubble(this.mySeat, GameUtil.encodeUtf8("不出"), 1);

				} else {
					return true;
				}
			} else {
				return true;
			}

			if (this.choiceBox != null) {
				removeControl(this.choiceBox);
				this.choiceBox = null;
			}

			if (data == null) {
				return true;
			}

			// Plays and passes share action 0x19 with the automatic timeout move in update.
			Packet packet = new Packet(new byte[] {
					TableScreen.currentMode, 0x19 });
			packet.add(data);
			MIDMain.network.send(packet);
			this.messageBar.setSelection(0, 1);
			return true;
		}
		return true;
	}

	// 下家只剩一张牌时，单张必须出最大的牌
	private boolean checkBeatRule(CardSet cardSet) {
		boolean canChupai = true;

		// The next seat's count is read from its part 0 string, as written by setSeatText or
		// updateCardCount.
		byte downSeat = GameUtil.nextCycle(mySeat);

		if (this.seats[downSeat].getItemKey() != null) {
			ItemInfo itemInfo = TableScreen.getPocket(
					TableScreen.selectedTable, downSeat);
			if (itemInfo != null) {
				if (itemInfo.parts != null) {
					if (Integer.parseInt((String) itemInfo.parts[0]) == 1) {
						if (cardSet != null) {
							if (cardSet.cardCount == 1) {
								byte[] data = this.seats[this.mySeat]
										.getSelected();
								// A single must equal the hand's last item, getValue(count - 1),
								// which this rule takes as the highest card.
								if (data[0] != this.seats[this.mySeat]
										.getValue(this.seats[this.mySeat]
												.getCount() - 1)) {
									canChupai = false;
								}
							}
						} else {
							// For a pass, refused when lastPlay is a single that the hand's last
							// card would beat under isGreater.
							if (lastPlay != null) {
								if (lastPlay.cardCount == 1) {
									byte maxCard = this.seats[this.mySeat]
											.getValue(this.seats[this.mySeat]
													.getCount() - 1);

									CardSet maxSingle = new CardSet();
									maxSingle.type = "1";

									maxSingle.rank = maxCard & 0x0F;
									// The same lift as in parseSpecialHand: low nibbles 0 and 1
									// (A and 2) rank above the others.
									if (maxSingle.rank < 2) {
										maxSingle.rank += 13;
									}
									maxSingle.suit = maxCard >> 4;

									if (isGreater(lastPlay, maxSingle)) {
										canChupai = false;
									}
								}
							}
						}
					}
				}
			}
		}

		return canChupai;
	}

	/**
	 * Returns true for every key. Precedence: a confirm dialog in mode 0 takes keys through the
	 * message bar, then the busy and trustee states, then the exit confirmation, then base
	 * controls.
	 */
	protected final boolean handleKey(int keyCode) {
		if (indexOf(this.confirmDialog) != -1) {
			if (this.confirmDialog.getMode() == 0) {
				this.messageBar.handleKey(this, keyCode);
				return true;
			}
		}
		if (this.handlingMessage) {
			return true;
		}

		if (trusteeMode == 2) {
			return true;
		}

		if (trusteeMode == 1) {
			this.confirmDialog.setText("取消托管,请稍候...");
			MIDMain.network.send(new Packet(new byte[]{TableScreen.currentMode,0x28}));
			trusteeMode = 2;
			return true;
		}
		if (this.dialogState == 9) {
			super.handleKey(keyCode);
			return true;
		} else if (super.handleKey(keyCode)) {
			return true;
		}

		int action = gameAction(keyCode);

		// On screens narrower than 144 pixels, before a hand starts, up and down page a mode-2
		// confirm dialog instead of closing it.
		if (getScreenWidth() < 144 && roomState < 10) {
			if (indexOf(confirmDialog) != -1) {
				if (this.confirmDialog.getMode() == 2) {
					if (action == Canvas.UP) {
						this.confirmDialog.pageScroll(true);
						return true;
					} else if (action == Canvas.DOWN) {
						this.confirmDialog.pageScroll(false);
						return true;
					}
				}
			}
		}

		closeDialog(this);

		if (this.choiceBox != null) {
			// && binds tighter than ||, so the right soft key alone, or fire while soft-key index
			// 2 is selected, sends the choice through command 2.
			if (action == Canvas.LEFT || action == Canvas.RIGHT) {
				this.choiceBox.handleKey(keyCode);
			} else if (action == Canvas.FIRE && messageBar.getIndex(false) == 2
					|| MessageBar.isRightKey(keyCode)) {
				handleCommand(2);
			}
			return true;
		}

		if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
			this.seats[this.mySeat].handleKey(keyCode);
		} else if (action == Canvas.FIRE) {
			// Fire plays when the left soft key shows command 15, or readies when index 14 is
			// shown.
			if (15 == messageBar.getLeftSelection()) {
				handleCommand(15);
				return true;
			} else if (14 == messageBar.getIndex(false)) {
				handleCommand(14);
				return true;
			}
		}

		return true;
	}

	/**
	 * Drops the shared static card images and the frame, and leaves trustee mode; called before
	 * every return to the room.
	 */
	private void releaseImages() {
		pcImage = null;
		pnImage = null;
		pwImage = null;
		pbImage = null;
		this.frameImage = null;
		this.trusteeMode = 0;
	}

}
