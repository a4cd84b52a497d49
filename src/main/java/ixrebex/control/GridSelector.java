package ixrebex.control;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixrebex.util.GameUtil;

public final class GridSelector extends Widget {
	/**
	 * state follows the layout GameUtil.advanceScrollWindow takes and returns, so the order of
	 * indices matters.
	 */
	private int[] state = new int[5]; // state[0]/start/ state[1]/count/, state[2]/selected/, state[3]:position, state[4]: visible item count
	private Image image = null;
	private int cellWidth, cellHeight; // the size of image item
	private int visibleRows, visibleCols; //  the max number of visible items, (not relation with state[1])
	private int gapX = 10, gapY = 10;
	private boolean framed = true; // if true: draw a frame around the grid
	private int cellOriginX, cellOriginY; // the point draw first cell
	private int spaceY, spaceX;
	private int marginX = 6, marginY = 12;

	public GridSelector(Image image, int cellWidth, int cellHeight) {
		this.image = image;
		// The starting count is the number of frames across the strip. setCount can only lower it.
		state[1] = image.getWidth() / cellWidth;

		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	public final void setBounds(int x, int y, int w, int h) {
		if (image != null) {
			// visibleRows counts rows, from the height, and visibleCols counts columns, from the
			// width. spaceY and spaceX are paired with them the same way.
			visibleRows = (h - marginY * 2) / (cellHeight + gapY);
			visibleCols = (w - marginX * 2) / (cellWidth + gapX);

			// 空隙
			spaceY = ((h - marginY * 2) % (cellHeight + gapY)) / ((visibleRows - 1 == 0) ? 1 : visibleRows - 1);
			spaceX = ((w - marginX * 2) % (cellWidth + gapX)) / ((visibleCols - 1 == 0) ? 1 : visibleCols - 1);

			cellOriginX = x + marginX;
			cellOriginY = y + marginY;

			state[4] = visibleRows * visibleCols;
		}

		super.setBounds(x, y, w, h);
	}

	public final int getSelected() {
		return state[2];
	}

	public final void setCount(int count) {
		if (count < state[1]) {
			state[1] = count;
		}

		invalidate();
	}

	private void applyAction(int act) {
		switch (act) {
			case Canvas.UP:
				// Moves up one grid row. Going past the top wraps to the last item and shows the
				// final page.
				state[2] -= visibleCols;

				if (state[2] < 0) {
					state[3] = state[1] - state[4];
					state[2] = state[1] - 1;

					if (state[3] < state[0]) {
						state[3] = state[0];
						state[2] = state[1] - 1;
					}

					break;
				}

				if (state[2] < state[3] || state[2] > state[3] + state[4]) {
					//entree normal
					state[3] = state[2] + 1 - state[4];
					state[2] = state[3] + state[4] - 1;

					if (state[3] < state[0]) {
						state[3] = state[0];
					}
				}

				break;

			case Canvas.DOWN:
				// Moves down one grid row. Going past the end selects the last item, or moves to a
				// new window.
				state[2] += visibleCols;

				if (state[2] >= state[1]) {
					// select last item
					if ((state[2] - visibleCols + 1 < state[1]) && ((state[2] - visibleCols + 1 - state[3]) > state[4])) {
						// entree grande
						state[2] = state[2] - visibleCols + 1;
						state[3] = state[2];
					} else if ((state[2] - visibleCols + 1 < state[1]) && ((state[2] - visibleCols + 1 - state[3]) <= state[4])) {
						// entree petit
						state[2] = state[1] - 1;

						if (state[2] >= state[3] + state[4]) {
							state[3] += state[4];
						}
					} else {
						// blank
						state[2] = state[0];
						state[3] = state[0];
					}

					break;
				}

				if (state[2] >= state[3] + state[4]) {
					state[3] += state[4];
				}

				break;

			case 5: // right
				state = GameUtil.advanceScrollWindow(state, true);
				break;

			case 2: // left
				state = GameUtil.advanceScrollWindow(state, false);
				break;

			default:
		}

		invalidate();
	}

	public final void handleKey(int key) {
		applyAction(BaseScreen.gameAction(key));
	}

	public final void handlePointer(int x, int y) {
		// select an item
		int n = state[3] - 1;

		// Finds the cell under the pointer the same way paint lays the cells out, so the two loops
		// must stay in step.
		item: for (int i = 0; i < visibleRows; i++) {
			if (state[3] + i >= state[1]) {
				break;
			}

			for (int j = 0; j < visibleCols; j++) {
				if (++n >= state[1]) {
					break item;
				}

				if (GameUtil.isPointInRectSize(x, y, cellOriginX + (cellWidth + gapX + spaceX) * j, cellOriginY + (cellHeight + gapY + spaceY) * i, cellWidth + gapX, cellHeight + gapY)) {
					state[2] = n; // update selection
					invalidate();

					return;
				}
			}
		}

		// handle up/down buttons
		if (GameUtil.isPointInRectSize(x, y, width / 2 - 6, top + 2, 12, 12)) {
			applyAction(1);

			invalidate();
			return;
		} else if (GameUtil.isPointInRectSize(x, y, width / 2 - 6, top + height - 8, 12, 12)) {
			applyAction(6);

			invalidate();
			return;
		}

	}

	protected final void paint(Graphics g) {
		if (framed) {
			g.setColor(borderColor);
			g.fillRect(left, top, width, height);

			g.setColor(accentColor);
			g.fillRect(left, top + 1, width, 2);

			g.setColor(focusColor);
			g.fillRect(cellOriginX - 2, cellOriginY - 2, width - marginX * 2 + 4, height - marginY * 2 + 4);

			g.setColor(backgroundColor);
			g.fillRect(cellOriginX, cellOriginY, width - (marginX + 2) * 2 + 4, height - (marginY + 2) * 2 + 4);

			g.setColor(0xFFFFFF);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(left, top, width, height);

			g.setColor(0xFF9944);
		}

		// up/down swiping button
		for (int i = 0; i < 6; i++) {
			// up arrow
			g.drawLine(width / 2 - i, top + 3 + i, width / 2 + i, top + 3 + i);
			// down arrow
			g.drawLine(width / 2 - i, top + height - 2 - i, width / 2 + i, top + height - 2 - i);
		}

		// draw items
		int n = state[3] - 1;

		item: for (int i = 0; i < visibleRows; i++) {
			if (state[3] + i >= state[1]) {
				break;
			}

			for (int j = 0; j < visibleCols; j++) {
				if (++n >= state[1]) {
					break item;
				}

				// draw selected (highlight) item
				g.setClip(cellOriginX + (cellWidth + gapX + spaceX) * j, cellOriginY + (cellHeight + gapY + spaceY) * i, cellWidth + gapX, cellHeight + gapY);

				if (n == state[2]) {
					// draw high-light block
					g.setColor(highlightColor);
					g.fillRect(cellOriginX + (cellWidth + gapX + spaceX) * j, cellOriginY + (cellHeight + gapY + spaceY) * i, cellWidth + gapX, cellHeight + gapY);
				}

				g.setColor(textColor);
				g.fillRect(cellOriginX + (cellWidth + gapX + spaceX) * j + 2, cellOriginY + (cellHeight + gapY + spaceY) * i + 2, cellWidth + 6, cellHeight + 6);

				// draw item images
				g.setClip(cellOriginX + gapX / 2 + (cellWidth + gapX + spaceX) * j, cellOriginY + gapY / 2 + (cellHeight + gapY + spaceY) * i, cellWidth, cellHeight);
				// Item n is frame n of a horizontal strip, so the image is shifted left by cellWidth
				// times n and clipped to one cell.
				g.drawImage(image, cellOriginX + gapX / 2 + (cellWidth + gapX + spaceX) * j - cellWidth * n, cellOriginY + gapY / 2 + (cellHeight + gapY + spaceY) * i, 20);
			}
		}
	}
}
