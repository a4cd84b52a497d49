/*
 * Draws one TableScreen.pocketCache entry, looked up by itemKey. Mode 0 paints the entry's avatar
 * beside one or two rows of card items, and the user marks items by key or pointer. The other
 * modes paint only a nickname, avatar, count and text label. Nothing is drawn while the key is
 * null or has no cache entry. paintGrid stores each card's drawn position, and handlePointer
 * hit-tests against those positions, so taps follow the last paint. getSelected and getUnselected
 * return the marked or unmarked values in order.
 */
package ixrebex.pock;

import ixrebex.control.BaseScreen;
import ixrebex.control.Widget;
import ixrebex.game.CardGameScreen;
import ixrebex.game.MIDMain;
import ixrebex.game.TableScreen;
import ixrebex.util.GameUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPicker extends Widget
{
	/**
	 * 0 is the interactive card grid. 1 and 3 draw a label block, with 1 right-aligned and 3
	 * left-aligned. 2 draws a single line. Any other value draws nothing, and only mode 0 reacts
	 * to input.
	 */
	public int mode;
	// each entry holds the item value and its selected flag (0 or 1)
	private byte[][] items = null;
	// last drawn position of each item, used for pointer hits
	private int[][] positions = null;
	private String itemKey = null;
	/**
	 * columns, cellSize and rowSpacing are recomputed from the widget size inside paintGrid, and
	 * each paint starts from the previous results.
	 */
	private int columns = 11;
	private int cellSize = 12;
	private int rowSpacing = 16;
	private int selectedIndex = 0;
	/**
	 * Taken from pbImage. Used for centring the row and as the pointer hit box size.
	 */
	private int itemWidth = 20;
	private int itemHeight = 28;

	public ItemPicker(int style)
	{
		mode = style;
		// CardGameScreen.pbImage must already be loaded, since it is dereferenced here.
		itemWidth = CardGameScreen.pbImage.getWidth();
		itemHeight = CardGameScreen.pbImage.getHeight();
		textColor = 0x5566;
	}

	public final void setItemKey(String key)
	{
		itemKey = key;
		invalidate();
	}

	public final String getItemKey()
	{
		return itemKey;
	}

	public final void setItems(byte[] data)
	{
		// Null data clears the items but leaves positions and the cursor as they were. Otherwise
		// every item starts unmarked with the cursor on the first item.
		items = null;
		if (data != null)
		{
			items = new byte[data.length][2];
			positions = new int[data.length][2];
			for (int i = 0; i < data.length; i++)
			{
				items[i][0] = data[i];
				items[i][1] = 0;
			}
			selectedIndex = 0;
		}
		invalidate();
	}

	public final byte[] getUnselected()
	{
		return collectByState(0);
	}

	public final byte[] getSelected()
	{
		return collectByState(1);
	}

	public final int getCount()
	{
		if (items == null)
		{
			return 0;
		}
		return items.length;
	}

	public final byte getValue(int index)
	{
		if (items == null)
		{
			return 0;
		}
		// Both an out-of-range index and a real value of 0 return 0, so callers cannot tell them
		// apart.
		if (index <= -1 || index >= items.length)
		{
			return 0;
		}
		return items[index][0];
	}

	private byte[] collectByState(int state)
	{
		if (items == null)
		{
			return null;
		}
		// Two passes: the first counts matches so the result array is exact, and the second copies
		// them in order. For example, values {5,9,3} with marks {1,0,1} give {5,3} for state 1 and
		// {9} for state 0. No match returns null, not an empty array.
		int count = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i][1] == state)
			{
				count++;
			}
		}
		if (count == 0)
		{
			return null;
		}
		byte[] result = new byte[count];
		int index = 0;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i][1] == state)
			{
				result[index] = items[i][0];
				index++;
			}
		}
		return result;
	}

	public final void clearSelection()
	{
		if (items == null)
		{
			return;
		}
		boolean changed = false;
		for (int i = 0; i < items.length; i++)
		{
			if (items[i][1] == 1)
			{
				items[i][1] = 0;
				changed = true;
			}
		}
		// The cursor always returns to the first item, but a repaint is requested only if some
		// mark was actually cleared.
		selectedIndex = 0;
		if (changed)
		{
			invalidate();
		}
	}

	protected final void paint(Graphics g)
	{
		if (itemKey == null)
		{
			return;
		}
		g.setColor(textColor);
		if (mode == 0)
		{
			ItemPicker.paintGrid(this, g);
		}
		else
		{
			ItemPicker.paintLabel(this, g);
		}
	}

	private static void paintLabel(ItemPicker self, Graphics g)
	{
		if (self.mode == 1 || self.mode == 3)
		{
			ItemInfo cacheEntry;
			if ((cacheEntry = (ItemInfo)TableScreen.pocketCache.get(self.itemKey)) == null)
			{
				return;
			}
			int iconSize = MIDMain.iconImage.getHeight();
			// The icon is centred vertically and raised 4 px. On screens shorter than 144 px it
			// moves down by one text line plus 2 px.
			int iconY = self.top + (self.height - iconSize) / 2 - 4;
			if (self.getOwner().getScreenHeight() < 144)
			{
				iconY += font.getHeight() + 2;
			}
			int iconX = self.left;
			String[] wrappedLines;
			if ((wrappedLines = GameUtil.wrapText(cacheEntry.nickname, font, self.width - 2)) != null)
			{
				int lineY = iconY - font.getHeight();
				for (int off = wrappedLines.length > 1 ? 1 : wrappedLines.length - 1; off > -1; off--)
				{
					if (self.mode == 1)
					{
						iconX = self.left + self.width - font.stringWidth(wrappedLines[off]);
					}
					g.drawString(wrappedLines[off], iconX, lineY, 20);
					lineY -= font.getHeight();
				}
			}
			if (self.mode == 1)
			{
				iconX = self.left + self.width - iconSize;
			}
			g.setClip(iconX, iconY, iconSize, iconSize);
			Image img;
			int ix;
			if (cacheEntry.parts == null || cacheEntry.parts[2] == null)
			{
				img = MIDMain.iconImage;
				// The shared icon strip holds square frames side by side; shifting left by
				// iconSize*avatar under the clip shows frame number avatar, e.g. avatar 2 with
				// 16px icons shifts 32px.
				ix = iconX - iconSize * cacheEntry.avatar;
			}
			else
			{
				img = (Image)cacheEntry.parts[2];
				ix = iconX;
			}
			g.drawImage(img, ix, iconY, 20);
			// Exactly 144 px takes neither height adjustment, because both tests are strict.
			int textY = iconY + iconSize;
			if (self.getOwner().getScreenHeight() > 144)
			{
				textY += 5;
			}
			g.setClip(self.left, self.top, self.width, self.height);
			String cntStr = (String)cacheEntry.parts[0];
			iconX = self.left;
			if (self.mode == 1)
			{
				iconX = self.left + self.width - 15;
			}
			// parts[0] holds the count as a decimal string, and a negative value such as "-1"
			// hides it. textY then advances 10 px so the next text sits below the digits.
			if (Integer.parseInt(cntStr) > -1)
			{
				GameUtil.drawDigitString(g, cntStr, CardGameScreen.numsImage, iconX, textY, 8, 7);
				textY += 10;
			}
			g.setClip(self.left, self.top, self.width, self.height);
			if (cacheEntry.parts[1] != null)
			{
				iconX = self.left + 2;
				if (self.mode == 1)
				{
					// In mode 1 the text is right-aligned using the width of one fixed character
					// plus a 2 px margin, not the width of the text itself.
					iconX = self.left + self.width - font.stringWidth("\u5012") - 2;
				}
				g.drawString(GameUtil.decodeUtf8((byte[])cacheEntry.parts[1]), iconX, textY, 20);
			}
		}
		else if (self.mode == 2)
		{
			ItemInfo cacheEntry;
			if ((cacheEntry = (ItemInfo)TableScreen.pocketCache.get(self.itemKey)) == null)
			{
				return;
			}
			// Compact layout: the count is drawn at the bottom-left, the icon 16 px in from the
			// left, and the unwrapped nickname right of the icon.
			int iconSize = MIDMain.iconImage.getHeight();
			String cntStr;
			if (Integer.parseInt(cntStr = (String)cacheEntry.parts[0]) > -1)
			{
				GameUtil.drawDigitString(g, cntStr, CardGameScreen.numsImage, self.left, self.top + self.height - 12, 8, 7);
			}
			int iconX = self.left + 16;
			g.setClip(iconX, self.top, iconSize, iconSize);
			Image img;
			int ix;
			if (cacheEntry.parts == null || cacheEntry.parts[2] == null)
			{
				img = MIDMain.iconImage;
				ix = iconX - iconSize * cacheEntry.avatar;
			}
			else
			{
				img = (Image)cacheEntry.parts[2];
				ix = iconX;
			}
			g.drawImage(img, ix, self.top, 20);
			int strX = iconX + (iconSize + 1);
			g.setClip(self.left, self.top, self.width, self.height);
			g.drawString(cacheEntry.nickname, strX, self.top, 20);
		}
	}

	private static void paintGrid(ItemPicker self, Graphics g)
	{
		ItemInfo cacheEntry;
		if ((cacheEntry = (ItemInfo)TableScreen.pocketCache.get(self.itemKey)) == null)
		{
			return;
		}
		int iconSize = MIDMain.iconImage.getHeight();
		// Width left for cards after reserving the avatar and 6 px at the right.
		int totalWidth = self.width - iconSize - 6;
		int iconX = self.left + totalWidth + 2;
		int iconY = self.top + self.height - iconSize - 4;
		g.setColor(self.getOwner().backgroundColor);
		g.fillRect(self.left, self.top, self.width, self.height);
		g.setColor(self.textColor);
		g.setClip(iconX, iconY, iconSize, iconSize);
		Image img;
		int ix;
		if (cacheEntry.parts == null || cacheEntry.parts[2] == null)
		{
			img = MIDMain.iconImage;
			ix = iconX - iconSize * cacheEntry.avatar;
		}
		else
		{
			img = (Image)cacheEntry.parts[2];
			ix = iconX;
		}
		g.drawImage(img, ix, iconY, 20);
		if (self.items == null)
		{
			return;
		}
		if (self.height < 40)
		{
			// The tighter 14 px gap is never reset to 16, even if the widget grows later.
			self.rowSpacing = 14;
		}
		// Example with totalWidth 120 and itemWidth 20: 120 < 140, so cellSize = 98/9 = 10. Then
		// columns = 98/10 = 9, which is raised to 10, and cellSize = 98/10 = 9. With totalWidth
		// 178, no shrink happens, columns = 156/12 = 13 and cellSize stays 12.
		if (totalWidth < self.cellSize * 10 + self.itemWidth)
		{
			self.cellSize = (totalWidth - self.itemWidth - 2) / 9;
		}
		self.columns = (totalWidth - self.itemWidth - 2) / self.cellSize;
		if (self.columns < 10)
		{
			self.columns = 10;
		}
		self.cellSize = (totalWidth - self.itemWidth - 2) / self.columns;
		int rowX = 0;
		int rowY = 0;
		int rowLength = 0;

		// Up to columns+1 items fit one row placed at the bottom. More items start a first row at
		// the top.
		if (self.columns + 1 < self.items.length)
		{
			rowY = self.top + 5;
			rowLength = self.columns;
		}
		else
		{
			rowY = self.top + self.height - self.itemHeight - 2;
			rowLength = self.items.length;
		}
		// Centres the row using rowLength. For example, totalWidth 178, cellSize 12, itemWidth 20
		// and 5 items give (178-48-20)/2 = 55 px in. The row is clamped to left+1 when it would
		// not clear the left edge.
		if ((rowX = self.left + (totalWidth - (rowLength - 1) * self.cellSize - self.itemWidth) / 2) <= self.left)
		{
			rowX = self.left + 1;
		}
		// After this increment the first row holds columns+1 items. Every remaining item goes on
		// the second row, whatever its count.
		self.columns++;
		for (int i = 0; i < self.items.length; i++)
		{
			int col;
			int cellX;
			int cellY;
			if (i < self.columns)
			{
				col = i;
				cellX = rowX + i * self.cellSize;
				cellY = rowY;
			}
			else
			{
				// items past the first row go into a second, slightly shifted row
				col = i - self.columns;
				cellX = rowX + col * self.cellSize + 4;
				cellY = rowY + self.rowSpacing - 1;
			}
			int drawY = cellY;
			if (self.items[i][1] == 1)
			{
				// Marked cards are lifted 4 px. The lifted spot is what gets stored, so pointer
				// hits follow the raised card.
				drawY -= 4;
			}
			self.positions[i][0] = cellX;
			self.positions[i][1] = drawY;
			GameUtil.drawCard(CardGameScreen.pbImage, CardGameScreen.pwImage, CardGameScreen.pnImage, CardGameScreen.pcImage, self.items[i][0], cellX, drawY, self.top + self.height - 1, i == self.selectedIndex, g);
		}
		// Restores the clip narrowed for the avatar, in case no cards were drawn over it.
		g.setClip(self.left, self.top, self.width, self.height);
	}

	public final void handleKey(int keyCode)
	{
		if (mode != 0)
		{
			return;
		}
		if (items == null || items.length <= 0)
		{
			return;
		}
		switch (BaseScreen.gameAction(keyCode))
		{
			case Canvas.UP:
				// UP marks the current item and advances; an already marked item consumes the
				// key without repainting.
				if (items[selectedIndex][1] == 1)
				{
					return;
				}
				items[selectedIndex][1] = 1;
				moveSelection(1);
				break;
			case Canvas.LEFT:
				moveSelection(0);
				break;
			case Canvas.RIGHT:
				moveSelection(1);
				break;
			case Canvas.DOWN:
				// DOWN unmarks the current item only; the cursor stays put.
				if (items[selectedIndex][1] == 0)
				{
					return;
				}
				items[selectedIndex][1] = 0;
				break;
			default:
				break;
		}
		// Every key that passes the early returns, including unhandled ones, is forwarded to the
		// base widget and triggers a repaint.
		super.handleKey(keyCode);
		invalidate();
		getOwner().requestRepaint();
	}

	private void moveSelection(int direction)
	{
		// Direction 0 moves left and wraps from the first item to the last. Direction 1 moves
		// right and wraps from the last item to the first. For example, with 5 items, index 4
		// moving right gives 0. Out-of-range indices are pulled back into range, and any other
		// direction leaves the cursor unchanged.
		if (direction == 0)
		{
			if (selectedIndex > 0)
			{
				if (selectedIndex < items.length)
				{
					selectedIndex = selectedIndex - 1;
				}
				else
				{
					selectedIndex = 0;
				}
			}
			else
			{
				selectedIndex = items.length - 1;
			}
		}
		else if (direction == 1)
		{
			if (selectedIndex < 0)
			{
				selectedIndex = 0;
			}
			else if (selectedIndex < items.length - 1)
			{
				selectedIndex = selectedIndex + 1;
			}
			else if (selectedIndex == items.length - 1)
			{
				selectedIndex = 0;
			}
			else
			{
				selectedIndex = items.length - 1;
			}
		}
	}

	public final void handlePointer(int x, int y)
	{
		if (mode != 0 || items == null)
		{
			return;
		}
		// Scans from the last item so overlapping cards resolve to the later one, which is drawn
		// on top. The hit box excludes its left and top edges. Before the first paint all
		// positions are zero.
		int i = items.length - 1;
		while (i >= 0)
		{
			if (positions[i][0] >= x || x >= positions[i][0] + itemWidth || positions[i][1] >= y || y >= positions[i][1] + itemHeight)
			{
				i--;
				continue;
			}
			// A hit moves the cursor to the card and toggles its mark. A miss still forwards the
			// event and repaints.
			selectedIndex = i;
			if (items[i][1] == 0)
			{
				items[i][1] = 1;
			}
			else
			{
				items[i][1] = 0;
			}
			break;
		}
		super.handlePointer(x, y);
		invalidate();
		getOwner().requestRepaint();
	}
}
