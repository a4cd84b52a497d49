/*
 * Draws a bottom command bar with a command icon at each end and a message area between them. Each
 * icon is cut from a vertical strip by the selected command index. The message area shows one
 * message at a time, and scrolls it left when it is wider than the area. Message state is static,
 * so postMessage works without an instance. While one message shows, later ones wait in
 * pendingTexts as "type-text" strings until drawMessage calls nextMessage, when a message expires
 * or finishes scrolling. Key and pointer input on the end buttons becomes the selected command
 * index and is passed to the owner screen's handleCommand.
 */
package ixrebex.control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ixrebex.game.GameRoom;
import ixrebex.game.TableScreen;
import ixrebex.util.GameUtil;

/**
 * A message bar that displays scrolling text.
 * Allows queuing of multiple messages.
 */
public final class MessageBar extends Widget {
	/**
	 * The pair replaced by the last setSelection, which refresh restores.
	 */
	private int[] previousSelection = new int[2];

	/**
	 * Command indices for the left and right end icons; -1 hides that icon and lets its key and
	 * pointer input fall through.
	 */
	private int selectedLeft = -1;
	private int selectedRight = -1;

	private static String text = null;

	/**
	 * Horizontal strip of square icons for icon messages; drawMessage picks the cell by currentId.
	 */
	public Image icon;
	private Image commandImage;

	/**
	 * Paint counter for the current message: -1 means nothing to show; otherwise drawMessage
	 * counts it up to time expiry and the blinking icon.
	 */
	public static int state = -1;

	private static int textY = 0;
	/**
	 * Text width minus the message-area width; a negative value means the text fits and stands
	 * still, otherwise it scrolls.
	 */
	private static int textOverflow;

	private static int textX = 0;
	public static int textType = 0;

	/**
	 * Waiting messages, each encoded as type, a hyphen and the text, and decoded by nextMessage.
	 */
	private static String[] pendingTexts = null;

	/**
	 * Icon cell of the shown icon message, -1 when none; showIconMessage ignores repeats of this
	 * id.
	 */
	private int currentId = -1;

	private static int keyMode;

	private Image barImage = null;

	/**
	 * Time of the last scroll step; 0 lets the next canScroll call pass at once.
	 */
	private long lastScrollTime = 0;

	public static int barHeight = 20;

	private static int iconWidth = 0;

	public MessageBar() {
		try {
			commandImage = Image.createImage("/command.png");
			barImage = Image.createImage("/bar.png");
		} catch (Exception ex) {
		}

		if (textY <= 0) {
			textY = 0;
		}
		// The command strip holds 18 stacked cells, each barHeight - 7 pixels tall; for example a
		// 234-pixel strip gives 234 / 18 + 7 = 20.
		barHeight = (commandImage.getHeight() / 18) + 7;
		iconWidth = commandImage.getWidth();
	}

	public final void setBounds(int left, int top, int width, int height) {
		// The height is always forced to barHeight, whatever the caller passes.
		super.setBounds(left, top, width, barHeight);
	}

	public static void setKeyMode(int mode) {
		keyMode = mode;
	}

	/**
	 * Sets the actions for left and right softkeys.
	 * @param left left softkey index
	 * @param right right softkey index
	 */
	public final void setSelection(int left, int right) {
		// Saving the old pair before overwriting it is what lets refresh go back; a second refresh
		// swaps back again, because each call saves the pair it replaces.
		previousSelection = new int[]{selectedLeft, selectedRight};
		selectedLeft = left;
		selectedRight = right;
		invalidate();
	}

	public final int[] getPreviousSelection() {
		return previousSelection;
	}

	public final void refresh() {
		setSelection(previousSelection[0], previousSelection[1]);
		invalidate();
	}

	public final boolean handleKey(BaseScreen owner, int keyCode) {
		int command;
		// A key counts only if it matches a side that has a command; returning false lets the
		// caller handle the key. A code that matches both sides, such as -21 in the default mode,
		// gives the left command because only isLeftKey is asked.
		if (isLeftKey(keyCode) || isRightKey(keyCode)) {
			if ((command = getIndex(isLeftKey(keyCode))) == -1)
				return false;
		} else {
			return false;
		}
		owner.handleCommand(command);
		return true;
	}

	public final boolean handlePointer(BaseScreen owner, int px, int py) {
		int command = -1;
		// The left box is tested first, so a point inside both boxes gives the left command; the
		// right box starts 30 pixels before the right edge.
		if (isInLeftButton(px, py)) {
			command = getIndex(true);
		} else if (isInRightButton(px, py)) {
			command = getIndex(false);
		}

		if (command == -1)
			return false;
		owner.handleCommand(command);
		return true;
	}

	public final boolean isInTextArea(int px, int py) {
		if (GameUtil.isPointInRectSize(px, py, left + iconWidth + 2, top + 2, width - ((iconWidth * 2) + 4), barHeight - 6))
			return true;
		return false;
	}

	private boolean isInLeftButton(int px, int py) {
		return GameUtil.isPointInRectSize(px, py, left + 5, top + 4, iconWidth, barHeight);
	}

	private boolean isInRightButton(int px, int py) {
		return GameUtil.isPointInRectSize(px, py, left + width - 30, top + 4, iconWidth, barHeight);
	}

	// Key codes of the left softkey depend on the configured key mode.
	private static boolean isLeftKey(int keyCode) {
		boolean matches = false;
		// Modes 2 and 3 mirror each other: 21 and -21 mean left in mode 2 and right in mode 3, and
		// 22 works the other way. Any mode other than 0, 2 or 3 accepts a wider set, in which -21
		// also matches isRightKey.
		switch (keyMode) {
			case 0:
				matches = keyCode == -6;
				break;
			case 2:
				matches = keyCode == -21 || keyCode == 21;
				break;
			case 3:
				matches = keyCode == -22 || keyCode == 22;
				break;
			default:
				matches = keyCode == 49 || keyCode == -6 || keyCode == 6 || keyCode == -21 || keyCode == 21 || keyCode == -20;
				break;
		}
		return matches;
	}

	public static boolean isRightKey(int keyCode) {
		boolean matches = false;
		switch (keyMode) {
			case 0:
				matches = keyCode == -7;
				break;
			case 2:
				matches = keyCode == -22 || keyCode == 22;
				break;
			case 3:
				matches = keyCode == -21 || keyCode == 21;
				break;
			default:
				matches = keyCode == 51 || keyCode == -7 || keyCode == 7 || keyCode == -22 || keyCode == 22 || keyCode == -21;
				break;
		}
		return matches;
	}

	public final int getLeftSelection() {
		return selectedLeft;
	}

	public final void setColors(int backgroundColor, int highlightColor, int textColor, int borderColor) {
		this.backgroundColor = backgroundColor;
		this.highlightColor = highlightColor;
		this.textColor = textColor;
		this.borderColor = borderColor;
		invalidate();
	}

	/**
	 * Returns the index of either left or right item.
	 * @param side true for left item, false for right
	 * @return index of the specified side
	 */
	public final int getIndex(boolean side) {
		return side ? selectedLeft : selectedRight;
	}

	/**
	 * Queues a message to display.
	 * @param message text content
	 * @param type display mode
	 */
	public static void postMessage(String message, int type) {
		// While a message shows, the new one goes to the tail of the queue in type-hyphen-text
		// form; it is shown at once only when nothing is current.
		if (MessageBar.text != null) {
			message = type + "-" + message;
			if (pendingTexts == null) {
				pendingTexts = new String[]{message};
			} else {
				synchronized (pendingTexts) {
					String[] newArray = new String[pendingTexts.length + 1];
					System.arraycopy(pendingTexts, 0, newArray, 0, pendingTexts.length);
					newArray[pendingTexts.length] = message;
					pendingTexts = newArray;
				}
			}
			return;
		}
		MessageBar.text = message;
		textType = type;
		state = 0;
		// Overflow is measured against the canvas width minus both icons and a 4-pixel gap; textX
		// starts at the right end of that area, so scrolling text enters from the right.
		textOverflow = font.stringWidth(text) - (MainCanvas.getInstance().getWidth() - (iconWidth * 2 + 4));
		textY = (barHeight - font.getHeight()) / 2 + 1;
		textX = MainCanvas.getInstance().getWidth() - (iconWidth * 2 + 4);
	}

	/**
	 * Shows a message with an icon identifier at once, putting the current
	 * message back at the front of the queue.
	 * Ignored if a message with the same id is already shown.
	 * @param id message identifier
	 * @param message text content
	 */
	public final void showIconMessage(int id, String message) {
		if (currentId == id)
			return;
		// The interrupted message goes to the front of the queue so it comes back next; a current
		// icon message (type 3) is dropped rather than requeued.
		if (text != null && textType != 3) {
			text = textType + "-" + text;
			if (pendingTexts == null) {
				pendingTexts = new String[]{text};
			} else {
				synchronized (pendingTexts) {
					String[] newArray = new String[pendingTexts.length + 1];
					System.arraycopy(pendingTexts, 0, newArray, 1, pendingTexts.length);
					newArray[0] = text;
					pendingTexts = newArray;
				}
			}
		}
		currentId = id;
		textType = 3;
		lastScrollTime = 0;
		state = 0;
		text = message;
		// Unlike postMessage, this measures against the bar's own width, not the canvas width.
		textOverflow = font.stringWidth(text) - (width - ((iconWidth * 2) + 4));
		textY = height / 2 - font.getHeight() / 2 + 1;
		textX = width - (iconWidth * 2 + 4);
	}

	/**
	 * Advances to the next queued message, if any.
	 */
	public final void nextMessage() {
		// Everything is cleared first, so with an empty queue no message shows and state stays -1.
		lastScrollTime = 0;
		state = -1;
		currentId = -1;
		text = null;
		if (pendingTexts != null) {
			synchronized (pendingTexts) {
				text = pendingTexts[0];
				if (pendingTexts.length == 1)
					pendingTexts = null;
				if (pendingTexts != null) {
					String[] newArray = new String[pendingTexts.length - 1];
					System.arraycopy(pendingTexts, 1, newArray, 0, newArray.length);
					pendingTexts = newArray;
				}
			}
		}
		if (text != null) {
			// The entry is split at the first hyphen only, so hyphens inside the text survive; an
			// entry without a hyphen leaves state at -1, and nothing is drawn.
			int separatorIndex = text.indexOf("-");
			if (separatorIndex == -1)
				return;
			textType = Integer.parseInt(text.substring(0, separatorIndex));
			text = text.substring(separatorIndex + 1);
			state = 0;
			textOverflow = font.stringWidth(text) - (width - ((iconWidth * 2) + 4));
			textY = (height - font.getHeight()) / 2 + 1;
			textX = width - (iconWidth * 2 + 4);

		}
	}

	private void drawMessage(Graphics g) {
		if (state <= -1 || text == null)
			return;

		if (TableScreen.currentMode == 105 && MainCanvas.getInstance().getCurrent() instanceof GameRoom) {
			g.setColor(12940300);
		} else {
			g.setColor(225963);
		}

		g.fillRect(
				left + iconWidth + 2,
				top + 2,
				width - ((iconWidth * 2) + 4),
				barHeight - 2
		);

		// state starts at 0, so the first paint of a message makes it 1.
		state++;

		// Type 2 text has no leading icon and starts right after the left command icon; other
		// types reserve a square as tall as barImage for their icon.
		int textBaseX = textType == 2 ? iconWidth : iconWidth + barImage.getHeight();

		// Text that fits stands still. A non-icon message moves on when state reaches 25, that is
		// on its 25th paint, while an icon message stays until it is replaced.
		if (textOverflow < 0) {
			if (textType != 3 && state % 25 == 0) {
				nextMessage();
				return;
			}
			textX = left + textBaseX;
		} else {
			// Text scrolls until textX has passed the overflow. The single & runs canScroll on
			// every paint, so its timer also updates on the paint that ends the scroll. At the end
			// an icon message restarts from the right, any other message gives way to the next,
			// and nothing more is drawn on that paint.
			boolean beforeEnd = textX > left + textBaseX - textOverflow - (width - iconWidth * 2 + 4);
			if (beforeEnd & canScroll())
				textX -= 12;
			else if (!beforeEnd) {
				if (textType == 3)
					textX = width - iconWidth * 2 - 2;
				else
					nextMessage();
				return;
			}
		}

		// The icon is skipped on paints where state is a multiple of 5, which makes it blink. In
		// that branch state goes back to 0 once it is past 25, so state stays between 0 and 30.
		if (state % 5 != 0 && textType != 2) {
			g.setClip(left + iconWidth, top + 4, barImage.getHeight(), barImage.getHeight());

			if (textType == 0) {
				g.drawImage(barImage, left + iconWidth, top + 4, Graphics.LEFT | Graphics.TOP);
			} else {
				// An icon message shows cell currentId of icon, centred vertically. Other types
				// shift barImage left by 0, 14 or 28 pixels, so the square clip shows a different
				// part of it.
				if (textType == 3) {
					g.setClip(left + iconWidth, top + ((height - icon.getHeight()) / 2 + 1), icon.getHeight(), icon.getHeight());
					g.drawImage(icon, left + iconWidth - icon.getHeight() * currentId, top + ((height - icon.getHeight()) / 2 + 1), Graphics.LEFT | Graphics.TOP);
				} else if (textType == 4 || textType == 5) {
					g.drawImage(barImage, left + iconWidth - 28, top + 4, Graphics.LEFT | Graphics.TOP);
				} else if (textType == 6) {
					g.drawImage(barImage, left + iconWidth, top + 4, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(barImage, left + iconWidth - 14, top + 4, Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			if (state > 25)
				state = 0;
		}

		g.setColor(textColor);

		// Type 2 text is clipped from the left icon edge; other types are clipped to start after
		// the icon square, so scrolled text never covers the icon.
		if (textType == 2) {
			g.setClip(left + iconWidth, top + textY, width - ((iconWidth * 2) + 4), barHeight - 2);
			g.drawString(text, textX + 2, top + textY, Graphics.LEFT | Graphics.TOP);
		} else {
			g.setClip(left + iconWidth + barImage.getHeight(), top + textY, width - ((iconWidth * 2) + barImage.getHeight()), barHeight - 2);
			g.drawString(text, textX, top + textY, Graphics.LEFT | Graphics.TOP);
		}
		// Restores a clip over the whole widget for later drawing.
		g.setClip(0, 0, getWidth(), getHeight());
	}

	private boolean canScroll() {
		// Passes at most once every 150 ms, so text scrolls 12 pixels per 150 ms; the first call
		// after a reset passes at once.
		if (lastScrollTime == 0) {
			lastScrollTime = System.currentTimeMillis();
			return true;
		}
		long now = System.currentTimeMillis();
		if (now - lastScrollTime >= 150) {
			lastScrollTime = now;
			return true;
		}
		return false;
	}

	protected final void paint(Graphics g) {
		// Draws a 1-pixel highlight line on top, with the background fill below it.
		g.setColor(highlightColor);
		g.fillRect(left, top, width, 1);
		g.setColor(backgroundColor);
		g.fillRect(left, top + 1, width, height);

		drawMessage(g);

		if (getLeftSelection() != -1) {
			g.setClip(left, top + 3, iconWidth, barHeight - 7);
			g.setColor(backgroundColor);
			g.fillRect(left, top + 3, iconWidth, barHeight - 7);

			// Each command cell is barHeight - 7 pixels tall, and index s moves the strip up by s
			// cells. With barHeight 20 and index 2, the strip is drawn at top + 3 - 26, so the
			// clip shows its third cell.
			g.drawImage(commandImage, left, top + 3 - getLeftSelection() * (barHeight - 7), Graphics.LEFT | Graphics.TOP);
		}
		if (selectedRight != -1) {
			g.setClip(width - iconWidth, top + 3, iconWidth, barHeight - 7);
			g.setColor(backgroundColor);
			g.fillRect(width - iconWidth, top + 3, iconWidth, barHeight - 7);

			g.drawImage(commandImage, width - iconWidth, top + 3 - selectedRight * (barHeight - 7), Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(left, top, width, height);
	}
}
