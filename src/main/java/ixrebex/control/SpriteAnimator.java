/*
 * Draws one or more sprites cut from a strip image and moves them frame by frame. Entry i of the
 * clip rectangles, clip colours, positions and step arrays describes sprite i, and each render
 * call paints once, then advances the shared frameIndex. Counted mode ends after duration renders,
 * and timed mode after more than duration whole seconds. isFinished reports the end and stops
 * drawing until the next render. Setup order matters: setFrameImage clears the flags set by
 * setFrameLayout, and setTimeline zeroes the steps set by setVelocities.
 */
package ixrebex.control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator extends Widget {
	public static int MODE_TIMED = 0;
	public static int MODE_COUNTED = 1;

	public static int DIR_LEFT = 1;
	public static int DIR_RIGHT = 2;
	public static int DIR_UP = 3;
	public static int DIR_DOWN = 4;

	public static int FRAMES_ACROSS = 0;
	public static int FRAMES_DOWN = 1;

	private Image frameImage;
	/**
	 * For each sprite, the strip cell indices to cycle through; sprites beyond this array reuse
	 * its last list.
	 */
	private int[][] frameOffsets;
	private int frameIndex = 0;
	private int mode;
	private int duration;
	private int[] stepX;
	private int[] stepY;
	private long startTime;

	private int frameWidth;
	private int frameHeight;
	/**
	 * Pixel distance per frame, cycled by frameIndex and multiplied by each sprite's direction
	 * step.
	 */
	private int[] timeline = null;
	private int[] posX;
	private int[] posY;

	private int framesAcross = 0;
	private int framesDown = 0;

	private boolean looping = false;
	private int[][] clipRects;
	private int[] clipColors;
	private boolean painting = false;
	private boolean finished = false;

	public SpriteAnimator() {
	}

	public final void setFrameImage(Image frameImage, int frameW, int frameH) {
		framesAcross = 0;
		framesDown = 0;
		this.frameImage = frameImage;
		frameWidth = frameW;
		frameHeight = frameH;
	}

	public final void setTimeline(int mode, int duration, int[][] frameOffsets) {
		this.mode = mode;
		this.duration = duration;
		this.frameOffsets = frameOffsets;
		stepX = new int[frameOffsets.length];
		stepY = new int[frameOffsets.length];
		if (mode == MODE_TIMED) {
			startTime = System.currentTimeMillis();
		}
	}

	public final void setPositions(int[] xPositions, int[] yPositions) {
		posX = xPositions;
		posY = yPositions;
	}

	public final void setLooping(boolean looping) {
		this.looping = looping;
	}

	public final void setClipRects(int[][] clipRects) {
		this.clipRects = clipRects;
	}

	public final void setClipColors(int[] clipColors) {
		this.clipColors = clipColors;
	}

	public final void setVelocities(int[] velocityCodes, int[] timeline) {
		stepX = new int[velocityCodes.length];
		stepY = new int[velocityCodes.length];
		for (int i = 0; i < velocityCodes.length; i++) {
			// DIR_UP with distances {3} gives stepY -1, so each paint moves the sprite 3 pixels
			// up.
			if (velocityCodes[i] == DIR_LEFT) {
				stepX[i] = -1;
			} else if (velocityCodes[i] == DIR_RIGHT) {
				stepX[i] = 1;
			}

			if (velocityCodes[i] == DIR_UP) {
				stepY[i] = -1;
			} else if (velocityCodes[i] == DIR_DOWN) {
				stepY[i] = 1;
			}
		}
		// Also restarts the clock used by timed mode.
		startTime = System.currentTimeMillis();
		this.timeline = timeline;
	}

	public final void setFrameLayout(int layout) {
		if (layout == FRAMES_ACROSS) {
			// Sets only one flag and never clears the other; setFrameImage resets both, so call
			// this after it.
			framesAcross = 1;
		} else {
			framesDown = 1;
		}
	}

	private long elapsedSeconds() {
		long now = System.currentTimeMillis();
		return (now - startTime) / 1000;
	}

	public final boolean isFinished() {
		if (mode == MODE_TIMED) {
			// Counts whole seconds, so a duration of 2 ends after 3 s. Timed mode keeps returning
			// true from then on, while counted mode reports the end once and clears it.
			if (elapsedSeconds() > duration) {
				frameIndex = 0;
				finished = true;
				painting = false;
				return true;
			}
		} else if (finished) {
			finished = false;
			frameIndex = 0;
			painting = false;
			return true;
		}
		return false;
	}

	protected final void render(Graphics g) {
		g.setClip(left, top, width, height);
		painting = true;
		paint(g);
		frameIndex++;
		// With a duration of 17, the 17th render sets finished, and frameIndex stays clamped at
		// 17.
		if (mode == MODE_COUNTED && frameIndex >= duration) {
			frameIndex = duration;
			finished = true;
		}
	}

	public void paint(Graphics g) {
		if (!painting)
			return;
		for (int i = 0; i < clipRects.length; i++) {
			g.setClip(clipRects[i][0], clipRects[i][1], clipRects[i][2], clipRects[i][3]);
			g.setColor(clipColors[i]);
			g.fillRect(clipRects[i][0], clipRects[i][1], clipRects[i][2], clipRects[i][3]);
		}

		for (int i = 0; i < clipRects.length; i++) {
			int nextX;
			int nextY;
			// Movement stops once finished. Positions are written back below, so the steps add up
			// across paints.
			if (!finished && timeline != null) {
				nextX = posX[i] + stepX[i] * timeline[frameIndex % timeline.length];
				nextY = posY[i] + stepY[i] * timeline[frameIndex % timeline.length];
			} else {
				nextX = posX[i];
				nextY = posY[i];
			}
			// Moving non-looping sprites are clipped to the widget; other sprites are clipped to
			// one cell at their position, so only that cell of the strip shows.
			if ((stepX[i] != 0 || stepY[i] != 0) && !looping) {
				g.setClip(left, top, width, height);
			} else {
				g.setClip(nextX, nextY, frameWidth, frameHeight);
			}
			int frameSource = i < frameOffsets.length ? i : frameOffsets.length - 1;
			// The layout flags pick the axis along which the strip is shifted; with a flag of 0 the
			// frame offset has no effect on that axis.
			g.drawImage(frameImage, nextX - frameWidth * frameOffsets[frameSource][frameIndex % frameOffsets[frameSource].length] * framesAcross, nextY - frameHeight * frameOffsets[frameSource][frameIndex % frameOffsets[frameSource].length] * framesDown, Graphics.TOP | Graphics.LEFT);
			posX[i] = nextX;
			posY[i] = nextY;
		}
	}
}
