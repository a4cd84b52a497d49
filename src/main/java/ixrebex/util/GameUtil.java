/*
 * Static helpers for the game: UTF-8 conversion between strings and byte arrays, one-record
 * storage in the device record store, text wrapping, hit tests, drawing of cards, digit strips,
 * outlined text and checkerboards, and switching screens. String storage is built on the byte
 * encoder and decoder: saveString encodes into a store's single record, and loadString or
 * readString reads the first record back and decodes it. The saved player list is a delimited
 * string in the store named by saveStoreName; saveEntry appends to it, saveTable rewrites it and
 * loadTable parses it into a Hashtable. Static fields are shared by every caller, including the
 * timer behind hasTimedOut and the display that showScreen needs set beforehand.
 */
package ixrebex.util;

import ixrebex.comm.Packet;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.control.BaseScreen;
import ixrebex.game.MIDMain;
import ixrebex.game.LoginScreen2;
import ixrebex.game.TableScreen;
import ixrebex.game.MusicPlayer;
import ixrebex.pock.ItemInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{

	public GameUtil()
	{
	}

	/**
	 * Builds the result one byte at a time through appendByte, so every byte copies the array. A
	 * null string returns null, and so does an empty one, because nothing is ever appended.
	 * Example: 'é' (0xE9) takes the two-byte branch: lead 192 + (0xE9 >> 6) = 195 (0xC3), then one
	 * continuation byte 128 + (0xE9 & 0x3F) = 169 (0xA9).
	 */
	public static byte[] encodeUtf8(String s)
	{
		if (s == null)
			return null;
		byte bytes[] = null;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int extraBytes = 0;
			if ('\0' <= c && c <= '\177')
			{
				bytes = appendByte(bytes, (byte)c);
			} else
			if ('\200' <= c && c <= '\u07FF')
			{
				bytes = appendByte(bytes, (byte)(192 + (c >> 6)));
				extraBytes = 1;
			} else
			if ('\u0800' <= c && c <= '\uFFFF')
			{
				bytes = appendByte(bytes, (byte)(224 + (c >> 12)));
				extraBytes = 2;
			} else
			if (65536 <= c && c <= 0x1fffff)
			{
				bytes = appendByte(bytes, (byte)(240 + (c >> 18)));
				extraBytes = 3;
			} else
			if (0x200000 <= c && c <= 0x3ffffff)
			{
				bytes = appendByte(bytes, (byte)(248 + (c >> 24)));
				extraBytes = 4;
			} else
			if (0x4000000 <= c && c <= 0x7fffffff)
			{
				bytes = appendByte(bytes, (byte)(252 + (c >> 30)));
				extraBytes = 5;
			}
			if (extraBytes > 0)
				bytes = appendUtf8Bytes(bytes, c, extraBytes);
		}

		return bytes;
	}

	/**
	 * Appends count continuation bytes of the form 10xxxxxx, most significant six bits first.
	 */
	private static byte[] appendUtf8Bytes(byte bytes[], int c, int count)
	{
		// Precedence makes this c >> (6 * k) & 0x3f. Example for the euro sign 0x20AC with count
		// 2: k = 1 gives 128 + 2 = 0x82, and k = 0 gives 128 + 0x2C = 0xAC, after the lead 0xE2.
		for (int k = count - 1; k >= 0; k--)
			bytes = appendByte(bytes, (byte)(128 + (c >> 6 * k & 0x3f)));

		return bytes;
	}

	/**
	 * Returns a new array one byte longer and treats null as empty, so callers must keep the
	 * returned array.
	 */
	private static byte[] appendByte(byte bytes[], byte b)
	{
		int length = 0;
		if (bytes != null)
			length = bytes.length;
		byte grown[] = new byte[length + 1];
		if (bytes != null)
			System.arraycopy(bytes, 0, grown, 0, length);
		grown[length] = b;
		return grown;
	}

	/**
	 * Multi-byte leads consume their continuation bytes by advancing i. Before any character has
	 * been decoded, a non-start byte appends '~'. The code is cast to char, so only its low 16
	 * bits survive. A sequence cut short at the end of the array throws
	 * ArrayIndexOutOfBoundsException. Example: C3 A9 gives (0xC3 & 0x1F) * 64 + (0xA9 & 0x3F) = 3
	 * * 64 + 41 = 233, which is 'é'.
	 */
	public static String decodeUtf8(byte bytes[])
	{
		StringBuffer stringbuffer = new StringBuffer();
		// a byte that starts no character repeats the previous one
		char c = '~';
		for (int i = 0; i < bytes.length; i++)
		{
			int lead;
			// Masking with 0xff turns the signed byte into 0 to 255, so the range tests below
			// compare unsigned values.
			if ((lead = bytes[i] & 0xff) < 128)
				c = (char)lead;
			else
			if (lead > 192)
			{
				int code;
				if (lead < 224)
				{
					code = (lead & 0x1f) * 64 + (bytes[i + 1] & 0x3f);
					i += 1;
				}
				else
				if (lead <= 239)
				{
					code = (lead & 0xf) * 4096 + (bytes[i + 1] & 0x3f) * 64 + (bytes[i + 2] & 0x3f);
					i += 2;
				}
				else
				if (lead <= 247)
				{
					code = (lead & 0xf) * 0x40000 + (bytes[i + 1] & 0x3f) * 4096 + (bytes[i + 2] & 0x3f) * 64 + (bytes[i + 3] & 0x3f);
					i += 3;
				}
				else
				if (lead <= 251)
				{
					code = (lead & 0xf) * 0x1000000 + (bytes[i + 1] & 0x3f) * 0x40000 + (bytes[i + 2] & 0x3f) * 4096 + (bytes[i + 3] & 0x3f) * 64 + (bytes[i + 4] & 0x3f);
					i += 4;
				}
				else
				{
					code = (lead & 0xf) * 0x40000000 + (bytes[i] & 0x3f) * 0x1000000 + (bytes[i + 1] & 0x3f) * 0x40000 + (bytes[i + 2] & 0x3f) * 4096 + (bytes[i + 3] & 0x3f) * 64 + (bytes[i + 4] & 0x3f);
					i += 5;
				}
				c = (char)code;
			}
			stringbuffer.append(c);
		}

		return stringbuffer.toString();
	}

	/**
	 * Breaks at '\n' and wherever adding the next char would make the line wider than maxWidth.
	 * Empty lines are dropped. Null input gives a one-element array holding null.
	 */
	public static String[] wrapText(String text, Font font, int maxWidth)
	{
		if (text == null)
			return new String[1];
		Vector lines = new Vector();
		String line = "";
		for (int j = 0; j < text.length(); j++)
		{
			char c;
			if ((c = text.charAt(j)) == '\n')
			{
				if (line.length() > 0)
				{
					lines.addElement(line);
					line = "";
				}
				continue;
			}
			// A single char wider than maxWidth raises maxWidth to that char's width. So each char
			// fits on a line of its own, and the check below never pushes an empty line.
			if (maxWidth < font.stringWidth((new StringBuffer()).append("").append(c).toString()))
				maxWidth = font.stringWidth((new StringBuffer()).append("").append(c).toString());
			if (font.stringWidth((new StringBuffer()).append(line).append(c).toString()) > maxWidth)
			{
				lines.addElement(line);
				line = "";
			}
			line = (new StringBuffer()).append(line).append(c).toString();
		}

		// Flushes the trailing partial line, which has no '\n' after it.
		if (line.length() > 0)
			lines.addElement(line);
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		System.gc();
		return result;
	}

	/**
	 * An interruption is swallowed, so the pause may end early without any signal.
	 */
	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (Exception exception)
		{
		}
	}

	public static void saveString(String name, String value)
	{
		// An empty string is mapped to a zero-length array because encodeUtf8 returns null for it,
		// and saveRecord needs data.length. A null value still reaches saveRecord as null, where
		// the exception is swallowed and nothing is written.
		saveRecord(name, "".equals(value) ? new byte[0] : encodeUtf8(value));
	}

	/**
	 * Keeps one record per store. The store is created if missing, the first save adds a record,
	 * and later saves overwrite record ID 1. Every failure is ignored and the store is closed if
	 * it was opened.
	 */
	public static void saveRecord(String name, byte data[])
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(name, true);
			if (recordstore.getNumRecords() == 0)
				recordstore.addRecord(data, 0, data.length);
			else
				recordstore.setRecord(1, data, 0, data.length);
		}
		catch (Exception exception) { }
		finally
		{
			try
			{
				if (recordstore != null)
					recordstore.closeRecordStore();
			}
			catch (Exception exception) { }
		}
	}

	/**
	 * Failures, including a store that does not exist, are ignored.
	 */
	public static void deleteRecordStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Returns null when the store has no record or the read fails.
	 */
	public static String loadString(String name)
	{
		return loadRecordString(name);
	}

	public static String readString(String name)
	{
		return loadRecordString(name);
	}

	/**
	 * Wraps forward over TableScreen.slotCount seats. Example with slotCount 4: seat 3 gives 4,
	 * which is above 3, so the result is 0.
	 */
	public static byte nextCycle(byte seat)
	{
		byte next;
		if ((next=(byte)(seat + 1)) > TableScreen.slotCount - 1 )
			next = 0;
		return next;
	}

	/**
	 * The seat is read as unsigned 0 to 255 before stepping back. Example with slotCount 4: seat 0
	 * gives -1, which wraps to 3.
	 */
	public static byte previousCycle(byte seat)
	{
		int previous;
		if ((previous=(seat & 0xff) - 1) < 0)
			previous = TableScreen.slotCount - 1;
		return (byte)previous;
	}

	private static String loadRecordString(String name)
	{
		byte data[];
		if ((data = readFirstRecord(name)) != null)
			return decodeUtf8(data);
		else
			return null;
	}

	/**
	 * Opens without creating. A missing store makes openRecordStore throw, which is caught, so the
	 * result stays false.
	 */
	public static boolean recordStoreExists(String name)
	{
		RecordStore recordstore = null;
		boolean exists = false;
		try
		{
			exists = (recordstore = RecordStore.openRecordStore(name, false)) != null;
		}
		catch (Exception exception) { }
		finally
		{
			try
			{
				if (recordstore != null)
					recordstore.closeRecordStore();
			}
			catch (Exception exception) { }
		}
		return exists;
	}

	/**
	 * Opening with create set to true means a missing name leaves behind a new empty store. On an
	 * empty store nextRecord throws, and the caught exception leaves null as the result. With no
	 * comparator, the enumeration order is not defined, so "first" is only certain for
	 * single-record stores such as those written by saveRecord.
	 */
	public static byte[] readFirstRecord(String name)
	{
		byte data[] = null;
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(name, true);
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
			data = recordenumeration.nextRecord();
		}
		catch (Exception exception) { }
		finally
		{
			try
			{
				if (recordstore != null)
					recordstore.closeRecordStore();
			}
			catch (Exception exception) { }
		}
		return data;
	}

	/**
	 * Two nulls are equal and one null is not. Otherwise the assignment inside the loop condition
	 * stops the loop at the first differing char and leaves equal false.
	 */
	public static boolean stringsEqual(String a, String b)
	{
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		boolean equal = true;
		if (a.length() == b.length()){
			for (int i = 0; i < a.length() && (equal=( equal && a.charAt(i) == b.charAt(i))); i++)
				;
		}else{
			equal = false;
		}
		return equal;
	}

	public static boolean isPointInRect(int px, int py, int left, int top, int right, int bottom)
	{
		// All four edges are inclusive.
		return px >= left && px <= right && py >= top && py <= bottom;
	}

	public static boolean isPointInRectSize(int px, int py, int left, int top, int width, int height)
	{
		// Because the edges are inclusive, the test spans width + 1 pixels. Example: left 10 and
		// width 5 accept x from 10 to 15.
		return isPointInRect(px, py, left, top, left + width, top + height);
	}

	public static boolean isPointInCircle(int px, int py, int centerX, int centerY, int radius)
	{
		// Tests the bounding square of side 2 * radius, corners included.
		return isPointInRectSize(px, py, centerX - radius, centerY - radius, radius * 2, radius * 2);
	}

	/**
	 * Uses one shared timer. The first call only starts it. A later call returns true once more
	 * than the given seconds have passed and resets the timer, so the call after that starts a new period.
	 */
	public static boolean hasTimedOut(int seconds)
	{
		if (timerStart == 0L)
		{
			timerStart = System.currentTimeMillis();
			return false;
		}
		if (System.currentTimeMillis() - timerStart > seconds * 1000)
		{
			timerStart = 0L;
			return true;
		} else
		{
			return false;
		}
	}

	public static void fillBorderedRect(Graphics g, int x, int y, int width, int height, int fillColor, int stripColor)
	{
		g.setColor(fillColor);
		// Fills the whole rectangle, then paints a strip two pixels high, inset by one pixel,
		// along the top.
		g.fillRect(x, y, width, height);
		g.setColor(stripColor);
		g.fillRect(x + 1, y + 1, width - 2, 2);
	}

	/**
	 * iconImage is read as a row of square frames whose side equals its height. Frame index is
	 * shifted into a one-square clip over a background of color, with anchor 20 (TOP | LEFT). If
	 * createImage fails, null is returned.
	 */
	public static Image createAvatarImage(int index, int color)
	{
		Image image = null;
		try
		{
			image = Image.createImage(MIDMain.iconImage.getHeight(), MIDMain.iconImage.getHeight());
			Graphics g = image.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setClip(0, 0, MIDMain.iconImage.getHeight(), MIDMain.iconImage.getHeight());
			g.drawImage(MIDMain.iconImage, -MIDMain.iconImage.getHeight() * index, 0, 20);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		System.gc();
		return image;
	}

	/**
	 * Reads one byte at a time. A missing resource makes getResourceAsStream return null, and the
	 * caught exception yields an empty array. A failure partway through returns the bytes read so
	 * far.
	 */
	public static byte[] readResourceBytes(String path)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try
		{
			InputStream inputstream = MIDMain.instance.getClass().getResourceAsStream(path);
			int b;
			while ((b = inputstream.read()) != -1)
			{
				buffer.write(b);
			}
			inputstream.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return buffer.toByteArray();
	}

	/**
	 * Each column flips the starting color, then each cell alternates, filling from the bottom row
	 * up. With rows 2, column 0 draws color2 then color1 and column 1 draws color1 then color2.
	 * When clip is false, the caller's clip stays in force.
	 */
	public static void fillCheckerboard(Graphics g, int startX, int startY, int columns, int rows, int cellWidth, int cellHeight, int color1, int color2, boolean clip)
	{
		boolean firstColor = true;
		if (clip)
			g.setClip(startX, startY, columns * cellWidth, rows * cellHeight);
		for (int col = 0; col < columns; col++)
		{
			firstColor = !firstColor;
			for (int row = rows - 1; row >= 0; row--)
			{
				g.setColor(firstColor ? color1 : color2);
				firstColor = !firstColor;
				g.fillRect(col * cellWidth + startX, row * cellHeight + startY, cellWidth, cellHeight);
			}

		}

	}

	public static void showScreen(BaseScreen screen){
		// The canvas is made current only when another displayable is showing. display must
		// already be set, or this throws.
		if (!(display.getCurrent() instanceof MainCanvas))
		{
			display.setCurrent(MainCanvas.getInstance());
			// For device types 121 to 129, the display is set again after a one-second pause.
			if(MIDMain.deviceType > 120 && MIDMain.deviceType < 130){
				GameUtil.sleep(1000);
				display.setCurrent(MainCanvas.getInstance());
			}
		}
		// The canvas is asked to show the screen, with mode 1, only when that screen is not
		// already current.
		if (MainCanvas.getInstance().getCurrent() != screen)
		{
			MainCanvas.getInstance().showScreen(screen, 1);
		}
	}

	/**
	 * Clears the table selection and shows a LoginScreen2 in state 30, whose message is loaded
	 * from the store named "0_130". It then resets the seat slots and sends a packet with header
	 * bytes currentMode and 14 and body byte 9. Last, it stops the given screen's ticker and the
	 * music.
	 */
	public static void returnToRoom(BaseScreen screen){
		TableScreen.selectedTable = -1;
		LoginScreen2 loadingScreen = new LoginScreen2();
		loadingScreen.message = GameUtil.loadString("0_130");
		loadingScreen.state = 30;
		loadingScreen.initLayout();
		loadingScreen.statusText = "\u8FD4\u56DE\u623F\u95F4";
		MIDMain.showScreenWithMode(loadingScreen, 1);
		TableScreen.resetSlots();
		Packet packet = new Packet(new byte[] {
				TableScreen.currentMode, 14
		});
		packet.add(new byte[] {
				9
		});
		MIDMain.network.send(packet);
		screen.ticker.stop();
		MusicPlayer.stop();
	}

	public static void drawCard(Image cardBack, Image jokers, Image ranks, Image suits, int card, int x, int y, int clipBottom, boolean selected, Graphics g)
	{
		// The clip reaches one pixel around the card but is cut off at clipBottom, so cards lower
		// in a stack are partly hidden.
		g.setClip(x - 1, y - 1, cardBack.getWidth() + 2, y + cardBack.getHeight() + 1 > clipBottom ? clipBottom - y + 1 : cardBack.getHeight() + 2);
		g.setColor(0);
		g.drawRect(x, y, cardBack.getWidth() - 1, cardBack.getHeight() - 1);
		if (selected)
		{
			// A selected card gets an outer frame in 0xCC33BB and a 0xBBBBBB face instead of
			// white.
			g.setColor(13382587);
			g.drawRect(x - 1, y - 1, cardBack.getWidth() + 1, cardBack.getHeight() + 1);
		}
		g.setColor(selected ? 12303291 : 16777215);
		g.fillRect(x + 1, y + 1, cardBack.getWidth() - 2, cardBack.getHeight() - 2);
		// card packs the suit above the low four bits and the rank in them. For example, 0x23
		// gives suit 2 and rank 3. A suit above 4 is a joker: it draws frame rank of jokers and
		// returns.
		int suit = card >> 4;
		int rank = card & 0xf;
		if (suit > 4)
		{
			g.setClip(x, y, cardBack.getWidth(), y + cardBack.getHeight() > clipBottom ? clipBottom - y : cardBack.getHeight());
			g.drawImage(jokers, x - rank * cardBack.getWidth(), y, 0x14);
			return;
		}
		// The ranks image has two columns: the left one for the top-left glyph and the right one
		// for the copy drawn at the bottom right. It has 26 rows of rankHeight each.
		int rankWidth = ranks.getWidth() >> 1;
		int rankHeight = ranks.getHeight() / 26;
		g.setClip(x + 2, y + 2, rankWidth, rankHeight);
		int dstx = x + 2;
		int dsty = y + 2;
		// Rows come in two sets of 13. Odd suits use the first set and even suits use the
		// second.
		int srcy = (rank + (suit - 1) % 2 * 13) * rankHeight;
		g.drawImage(ranks, dstx, dsty - srcy, 20);
		dstx = x + 2;
		dsty = y + rankHeight + 2;
		// Cards narrower than 20 pixels skip the second rank glyph. Wider cards draw it in the
		// bottom-right corner from the right column.
		if (cardBack.getWidth() < 20)
		{
			g.setClip(dstx, dsty, rankHeight, y + cardBack.getHeight() - rankHeight - 2 > clipBottom ? clipBottom - y - -rankHeight - 2 : rankHeight);
		} else
		{
			dsty = y + cardBack.getHeight() - rankHeight - 2;
			dstx = x + cardBack.getWidth() - rankWidth - 1;
			g.setClip(dstx, dsty, rankWidth, y + cardBack.getHeight() > clipBottom ? clipBottom - dsty : rankHeight);
			g.drawImage(ranks, dstx - rankWidth, dsty - srcy, 20);
			g.setClip(x + 2, y + rankHeight + 2, suits.getWidth(), suits.getHeight() >> 2);
		}
		// The suits image holds four rows of a quarter of its height each, and suit s uses row s -
		// 1.
		srcy = (suit - 1) * (suits.getHeight() >> 2);
		g.drawImage(suits, x + 2, y + rankHeight + 2 - srcy, 20);
	}

	/**
	 * Always rejects '%', '@', '`', DEL and the apostrophe. Chars above 0x7F are rejected only
	 * when allowNonAscii is false.
	 */
	public static boolean containsInvalidChar(String text, boolean allowNonAscii)
	{
		// Stops at the first match. An empty string gives false.
		boolean found = false;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '%' || text.charAt(i) == '@' || text.charAt(i) == '`' || text.charAt(i) == '\177' || text.charAt(i) == 39 || text.charAt(i) > '\177' && !allowNonAscii)
			{
				found = true;
				break;
			}

		return found;
	}

	/**
	 * Strips taller than 20 pixels are read as vertical, one digit per row; others are read as
	 * horizontal. Each char is drawn shifted so that digit (char - '0') falls inside a one-cell
	 * clip, and cells step by charWidth - 1, so neighbours overlap by one pixel. Example,
	 * horizontal with charWidth 8 and "25" at 0: cell 0 draws at -16 and cell 1 at 7 - 40 = -33.
	 * Draw errors are swallowed per char.
	 */
	public static void drawDigitString(Graphics g, String text, Image digits, int startX, int startY, int charWidth, int charHeight)
	{
		boolean horizontal = true;
		int srcx = 0;
		int srcy = 0;
		int dstx=0;
		int dsty=0;
		if (digits.getHeight() > 20)
			horizontal = false;
		for (int i = 0; i < text.length(); i++)
		{
			dstx = startX + i * (charWidth - 1);
			dsty = startY;
			g.setClip(dstx, dsty, charWidth, charHeight);
			srcx = horizontal ? dstx - (text.charAt(i) - 48) * charWidth : dstx;
			srcy = horizontal ? startY : startY - (text.charAt(i) - 48) * charHeight;
			try
			{
				g.drawImage(digits, srcx, srcy, 20);
			}
			catch (Exception exception) { }
		}

	}

	/**
	 * Anchor 0 is treated by MIDP as TOP | LEFT.
	 */
	public static void drawOutlinedString(Graphics g, int x, int y, String text, int outlineColor, int textColor)
	{
		g.setColor(outlineColor);
		// Draws at offsets (-1,0), (0,-1), (1,1) and (0,0) before drawing the text on top in
		// textColor.
		for (int k = 0; k < 4; k++)
			g.drawString(text, x + (k / 3 + k % 3 - 1), y + (k / 2 - k % 2), 0);

		g.setColor(textColor);
		g.drawString(text, x, y, 0);
	}

	// window holds {first index, item count, cursor, first visible index, visible count}
	public static int[] advanceScrollWindow(int[] window, boolean forward)
	{
		// The array is changed in place and returned. A null array or one shorter than five is
		// returned unchanged.
		if (window == null || window.length < 5)
			return window;
		if (forward)
		{
			// Going past the last item wraps to the first index and the first page. Crossing the
			// bottom of the window pages it forward by a whole page. Example {0,10,4,0,5}: cursor
			// 5 reaches 0 + 5, so the first visible index becomes 5.
			window[2]++;
			if (window[2] >= window[1])
			{
				window[2] = window[0];
				window[3] = window[0];
			}
			else
			if (window[2] >= window[3] + window[4])
				window[3] = window[3] + window[4];
		}
		else
		{
			window[2]--;
			// Example {0,10,0,0,5}: cursor -1 wraps to 9 and the first visible index becomes 10 -
			// 5 = 5, clamped so it is never below the first index.
			if (window[2] < 0)
			{
				window[3] = window[1] - window[4];
				window[2] = window[1] - 1;
				if (window[3] < window[0])
				{
					window[3] = window[0];
					window[2] = window[1] - 1;
				}
			}
			else
			if (window[2] < window[3] || window[2] > window[3] + window[4])
			{
				// Places the cursor on the last visible row. Example {0,10,4,5,5}: first visible
				// becomes 4 + 1 - 5 = 0, and the cursor stays 4.
				window[3] = window[2] + 1 - window[4];
				window[2] = window[3] + window[4] - 1;
				if (window[3] < window[0])
				{
					window[3] = window[0];
					window[2] = window[0];
				}
			}
		}
		return window;
	}

	public static void showMessageScreen(String text)
	{
		// Needs a current screen on the canvas. Layer 3 is cleared, then a full-screen
		// MultiStateControl of kind 11 holding the text is kept in screen.overlay and added there.
		BaseScreen screen = MainCanvas.getInstance().getCurrent();
		screen.clearLayer(3);
		screen.overlay = new MultiStateControl(11);
		screen.overlay.setBounds(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
		screen.overlay.setItems(new Object[] {
				text
		});
		screen.addControl(screen.overlay, 3);
	}

	/**
	 * Appends one entry to the stored string. Gender and guild are written as decimal numbers, and
	 * loadTable reads gender as a single digit, so gender must be 0 to 9. A nickname must not
	 * contain NUL and a userId must not contain 0x01, or parsing splits them. Saving the same
	 * userId twice stores both entries.
	 */
	public static void saveEntry(ItemInfo item)
	{
		String stored = "";
		if (recordStoreExists(saveStoreName))
			stored = readString(saveStoreName);
		// An empty record reads back as null; it holds no entries.
		if (stored == null)
			stored = "";
		StringBuffer entry = new StringBuffer();
		// Entry layout: avatar as a char, gender, guild, '*', nickname, NUL, userId, then 0x01 as
		// the entry terminator.
		entry.append((char)item.avatar).append(item.gender).append(item.guild).append('*').append(item.nickname).append('\0').append(item.userId).append('\001');
		stored = (new StringBuffer()).append(stored).append(entry).toString();
		saveString(saveStoreName, stored);
	}

	/**
	 * Rewrites the whole list with one entry per value, in the Hashtable's own order and in
	 * saveEntry's layout. An empty table stores an empty record.
	 */
	public static void saveTable(Hashtable hashtable)
	{
		StringBuffer stringbuffer = new StringBuffer();
		for (Enumeration enumeration = hashtable.elements(); enumeration.hasMoreElements();)
		{
			ItemInfo item = (ItemInfo)enumeration.nextElement();
			stringbuffer.append((char)item.avatar).append(item.gender).append(item.guild).append('*').append(item.nickname).append('\0').append(item.userId).append('\001');
		}

		saveString(saveStoreName, stringbuffer.toString());
	}

	public static Hashtable loadTable()
	{
		Hashtable hashtable = new Hashtable();
		if (!recordStoreExists(saveStoreName))
			return hashtable;
		String s = readString(saveStoreName);
		for (; s != null && s.length() != 0; s = s.substring(s.indexOf('\001') + 1))
		{
			ItemInfo item = new ItemInfo();
			item.avatar = (byte)s.charAt(0);
			item.gender = (byte)(s.charAt(1) - '0');
			s = s.substring(2);
			item.guild = (byte)Integer.parseInt(s.substring(0, s.indexOf("*")));
			s = s.substring(s.indexOf("*") + 1);
			item.nickname = s.substring(0, s.indexOf('\0'));
			s = s.substring(s.indexOf('\0') + 1);
			item.userId = s.substring(0, s.indexOf('\001'));
			// Entries are keyed by userId, so a later entry with the same userId replaces the
			// earlier one.
			hashtable.put(item.userId, item);
		}

		return hashtable;
	}

	/**
	 * Zero means no timing period is running.
	 */
	private static long timerStart = 0L;
	public static int coins = 0;
	public static String password;
	/**
	 * Name of the record store that holds the saved player list.
	 */
	public static String saveStoreName = "fi";
	private static byte iend[] = new byte[] {
			73, 69, 78, 68, -82, 66, 96, -126
	};
	private static byte pngHeader[] = new byte[] {
			-119, 80, 78, 71, 13, 10, 26, 10
	};
	public static int state = 0;
	/**
	 * Must be set before showScreen is called.
	 */
	public static Display display;

}
