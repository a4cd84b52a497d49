/*
 * Shows a vertical feed of entries, each an icon cell from a frame strip with a title, followed by
 * a subtitle wrapped to the list width. addItem measures each entry with drawText and stores
 * absolute y positions, and it shifts older entries up so the newest one ends inside the view.
 * scroll moves all stored positions by a pixel amount and clamps so that neither end overshoots.
 * setImages must be called before addItem or paint, which otherwise throw IllegalStateException.
 */
package ixrebex.control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList extends Widget {
	/**
	 * addItem keeps at most MAX_ITEM - 1 entries; once the array fills, the oldest entry is
	 * dropped.
	 */
	final static int MAX_ITEM = 13;
	int textIndent = 25;
	int itemGap = 5;

	/**
	 * Holds the y just below the last entry plus itemGap, which is where the next entry starts;
	 * scroll moves it along with itemY.
	 */
	int nextY = top;
	int itemCount = 0;
	int[] itemY = new int[MAX_ITEM];
	int[] itemFrame = new int[MAX_ITEM];
	int[] itemColor = new int[MAX_ITEM];
	String[] itemTitle = new String[MAX_ITEM];
	String[] itemSubtitle = new String[MAX_ITEM];

	private Image frameImage;
	private Image markerImage;
	int frameWidth, frameHeight;
	int iconWidth, iconHeight;

	public ScrollList() {
		left = 0;
		top = 0;
		width = 180;
		height = 250;
		nextY = top;
	}

	public final void setBounds(int x, int y, int w, int h) {
		left = x;
		height = h;

		// A change of width or top with items present re-adds every item, so the subtitles wrap
		// again at the new width. addItem writes index itemCount while the loop reads index i,
		// which is at least itemCount, so the in-place rebuild never overwrites an entry before it
		// is read.
		if (width == w && top == y || itemCount == 0) {
			top = y;
			width = w;
		} else {
			top = y;
			width = w;
			int n = itemCount;
			itemCount = 0;
			nextY = top;

			for (int i = 0; i < n; i++) {
				addItem(itemFrame[i], itemTitle[i], itemSubtitle[i], itemColor[i]);
			}

		}

		// An empty list starts its next entry at the top; a filled one goes on below its last.
		if (itemCount == 0) nextY = top;
	}

	public final void setImages(Image imgFrame, int frameW, int frameH, Image imgMarker, int markerW, int markerH) {
		frameImage = imgFrame;
		frameWidth = frameW;
		frameHeight = frameH;

		markerImage = imgMarker;
		iconWidth = markerW;
		iconHeight = markerH;
	}

	public final void addItem(int icon, String title, String subtitle, int color) {
		if (frameImage == null || markerImage == null) {
			throw new IllegalStateException();
		}

		// 新条目超出可视区域时, 把所有条目向上移动多出的高度数
		if (itemCount > 0) {
			// Measures where the new entry's subtitle would end, starting below its frame row.
			int subtitleY = nextY + frameHeight;
			// 计算最后一个条目 subtitle 的高度是否超出屏幕的高度
			int lastItemH = drawText(left, subtitleY, width, subtitle, null, null);

			if (lastItemH > top + height) {
				// 多出的高度数
				int appendHeight = lastItemH - (top + height);

				// 递减所有条目的高度数
				for (int i = 0; i < itemCount; i++) {
					itemY[i] -= appendHeight;
				}

				// 求出最后一个条目 subtitle 的高度
				nextY = drawText(left, itemY[itemCount - 1] + frameHeight, width, itemSubtitle[itemCount - 1], null, null);
				nextY += itemGap;
			}
		}

		// The entry's frame row starts at nextY. Its subtitle is measured from just under that
		// row, and nextY then moves past the subtitle and one itemGap.
		itemY[itemCount] = nextY;
		itemFrame[itemCount] = icon;
		itemTitle[itemCount] = title;
		nextY += frameHeight;
		itemSubtitle[itemCount] = subtitle;
		nextY = drawText(left, nextY, width, subtitle, null, null);
		itemColor[itemCount] = color;
		nextY += itemGap;

		// With 13 slots, adding the 13th entry shifts indices 1 to 12 down to 0 to 11 and keeps
		// the count at 12. The leftover slot 12 is ignored because only itemCount entries are
		// read.
		if (++itemCount >= MAX_ITEM) {
			itemCount--;

			for (int i = 0; i < MAX_ITEM - 1; i++) {
				itemY[i] = itemY[i + 1];
				itemFrame[i] = itemFrame[i + 1];
				itemColor[i] = itemColor[i + 1];
				itemTitle[i] = itemTitle[i + 1];
				itemSubtitle[i] = itemSubtitle[i + 1];
			}

		}
	}

	// 1: scroll down
	// -1: scroll up
	public final void scroll(int direction) {
		if (itemCount <= 0) {
			return;
		}

		// A negative direction moves entries up and stops once the bottom of the last entry is
		// already within the view. A positive direction moves entries down and stops once the
		// first entry is at or below top.
		if (direction < 0 && nextY <= top + height) {
			return;
		}

		if (direction > 0 && itemY[0] >= top) {
			return;
		}

		// Example with top 0 and height 250: if nextY is 300 and direction is -248, then 300 - 248
		// = 52 is below 250, so offset becomes -248 + 198 = -50 and nextY ends at 250. If itemY[0]
		// is -100 and direction is 248, then 148 is past 0, so offset becomes 248 - 148 = 100 and
		// itemY[0] ends at 0.
		int offset = direction;

		// 如果(要向上滚动 && 最后一个条目下移direction的距离后, 最后一个条目仍然是看不到的), 就使最后一个条目能刚好看到
		if (direction < 0 && nextY + direction < top + height) {
			offset += top + height - (nextY + direction);
		}
		else if (direction > 0 && itemY[0] + direction > top) {
			// 如果(要向下滚动 && 第一个条目上移direction的距离后, 第一个条目已经移出屏幕(滚动到屏幕以上)), 就使第一个条目能刚好看到
			offset -= (itemY[0] + direction - top);
		}

		for (int i = 0; i < itemCount; i++) {
			itemY[i] += offset;
		}

		nextY += offset;
	}

	public final void paint(Graphics g) {
		if (frameImage == null || markerImage == null) {
			throw new IllegalStateException();
		}

		g.setFont(font);
		g.setClip(left, top, width, height);

		g.setColor(backgroundColor);

		g.fillRect(left, top, width, height);
		// draw items
		g.setColor(highlightColor);

		for (int i = 0; i < itemCount; i++) {
			// 使用frameImage填充
			drawImageAligned(frameImage, frameWidth * itemFrame[i], 0, frameWidth, frameHeight, left, itemY[i], 20, g);
			// 输出主标题
			g.setColor(textColor);

			// The title sits inside the frame row, indented by textIndent, with its text line
			// ending at the row's bottom. Icons in the title are taken from frameImage.
			drawText(left + this.textIndent, itemY[i] + frameHeight - font.getHeight(), width, itemTitle[i], frameImage, g);
			// 输出副标题
			g.setColor(itemColor[i]);

			// The subtitle uses the entry's own color and takes icons from markerImage.
			drawText(left, itemY[i] + frameHeight, width, itemSubtitle[i], markerImage, g);
		}

	}

	// if g is null, only measure; returns the y below the text
	private char chars[];

	/**
	 * Wraps s into lines no wider than maxWidth and returns the y below the last line. The same
	 * code path both measures and draws, so addItem's layout matches what paint shows. A '/'
	 * followed by a char below 0x16 takes iconWidth and draws cell number (that char) of img, for
	 * example char 3 reads source x 3 * iconWidth.
	 */
	private int drawText(int x, int y, int maxWidth, String s, Image img, Graphics g) {
		int fontHeight = font.getHeight();

		chars = s.toCharArray();

		int prev = 0;
		int oldX = x;
		int lineX = x;
		int i = 0;
		boolean lineEnd = false;
		int charWidth, icon = 0;
		boolean lineHasIcon = false;

		while (true) {
			// '/' followed by a char below 0x16 marks an icon from img
			if (chars[i] == '/' && (chars[i] != '/' || i != chars.length - 1) && (chars[i] != '/' || chars[i + 1] < '\u0016')) {
				charWidth = iconWidth;
				lineHasIcon = true;

				i++;
			}
			else {
				charWidth = font.charWidth(chars[i]);
			}

			// A line is flushed when the next char would pass maxWidth or when the last char has
			// been reached. Char i is not consumed on overflow, so it starts the next line.
			if (lineX + charWidth > oldX + maxWidth || lineEnd == true) {
				// draw prev~i char to screen
				int baseline = font.getBaselinePosition();

				// On the final flush, end includes the last char; on an overflow flush, char i
				// stays for the next line.
				int end = lineEnd ? i + 1 : i;

				// A line that contains an icon taller than the font baseline is pushed down by the
				// difference, so the icon does not overlap the line above.
				if (iconHeight > baseline && lineHasIcon == true) {
					y += iconHeight - baseline;
				}

				for (int j = prev; j < end; j++) {
					if (chars[j] == '/' && (chars[j] != '/' || j != chars.length - 1) && (chars[j] != '/' || chars[j + 1] < '\u0016')) {
						// If the icon marker's '/' is the last char before the break, i steps back
						// onto it, so the whole marker moves to the next line instead of being
						// split.
						if (j == end - 1) {
							i--;
							continue;
						}

						icon = chars[j + 1];

						if (g != null) {
							// Anchor 36 puts the icon's bottom at the given y. A tall icon sits on
							// the baseline, and a short one is lowered by the font height minus
							// the icon height.
							if (iconHeight > fontHeight) {
								drawImageAligned(img, icon * iconWidth, 0, iconWidth, iconHeight, x, y + baseline, 36, g);
							}
							else {
								drawImageAligned(img, icon * iconWidth, 0, iconWidth, iconHeight, x, y + (fontHeight - iconHeight) + baseline, 36, g);
							}

						}

						x += iconWidth;
						j++;
					}
					else {
						if (g != null) {
							g.drawChar(chars[j], x, y, 20);
						}

						x += font.charWidth(chars[j]);
					}
				}

				prev = i;
				lineX = oldX;
				x = oldX;
				y += fontHeight;
				lineHasIcon = false;

				// end of text
				if (lineEnd) {
					return y;
				}

				continue;
			}

			// next char
			if (i < chars.length - 1) {
				i++;
				lineX += charWidth;
				continue;
			}

			// reached the last char
			lineEnd = true;
		}

	}

	/**
	 * Draws the w by h cell at (xsrc, ysrc) of img. The whole image is placed so that this cell
	 * lands at the anchored point, and the clip is narrowed to the cell. With anchor 20 the cell's
	 * top-left is at (xdst, ydst), and with 36 its bottom-left is there.
	 */
	private static void drawImageAligned(Image img, int xsrc, int ysrc, int w, int h, int xdst, int ydst, int anchor, Graphics g) {
		int x0 = xdst - xsrc;
		int clipX = xdst;

		if ((anchor & 2) != 0) {
			x0 -= w / 2;
			clipX = clipX - w / 2;
		}
		else if ((anchor & 8) != 0) {
			x0 -= w;
			clipX = clipX - w;
		}

		int y0 = ydst - ysrc;
		int clipY = ydst;

		if ((anchor & 1) != 0) {
			y0 -= h / 2;
			clipY = clipY - h / 2;
		}
		else if ((anchor & 0x20) != 0) {
			y0 -= h;
			clipY = clipY - h;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// clipRect intersects with the current clip, so the cell also stays inside the list's clip
		// set in paint. The saved clip is restored afterwards.
		g.clipRect(clipX, clipY, w, h);
		g.drawImage(img, x0, y0, 20);
		g.setClip(cx, cy, cw, ch);
		return;
	}

	public final void handleKey(int key) {
		key = BaseScreen.gameAction(key);

		if (key == Canvas.UP) {
			// UP moves entries down by almost a full view height (height - 2), showing earlier
			// entries; DOWN moves the other way. Every key invalidates, even unhandled ones.
			scroll(height - 2);
			invalidate();
		}
		else if (key == Canvas.DOWN) {
			scroll(-(height - 2));
			invalidate();
		}
		else {
			invalidate();
		}

	}
}
