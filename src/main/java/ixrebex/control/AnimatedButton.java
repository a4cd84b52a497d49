package ixrebex.control;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated button: plays a rising animation, a pressed animation and a
 * final animation before reporting its action to the owner.
 */
public final class AnimatedButton extends SpriteAnimator {
	/**
	 * Without a press image, the final animation is skipped and the action is reported at once
	 * after the press animation.
	 */
	private Image normalImage;
	private Image hoverImage;
	private Image pressImage;

	private int[] frameSeq;
	private int[] finalFrames;

	private int risingFrames = 17;
	private int pressFrames = 9;

	private boolean rising = true;
	private boolean pressing = false;
	private boolean releasing = false;
	private int finalMode;
	private int actionId;
	private boolean hasPress = true;
	private int finalDuration;
	private int anchorX;
	private int anchorY;

	private int cellW;
	private int cellH;
	private int baseColor;
	private int finalLayout = FRAMES_DOWN;
	private boolean atAnchor = false;

	public AnimatedButton(Image normal, Image hover, Image press, int color, int cellWidth, int cellHeight) {
		normalImage = normal;
		hoverImage = hover;
		pressImage = press;
		baseColor = color;
		if (pressImage == null) {
			hasPress = false;
		}
		cellW = cellWidth;
		cellH = cellHeight;
	}

	public final void setFinalLayout(int value) {
		finalLayout = value;
	}

	/**
	 * Exit buttons use hover frames 0 to 2, others 3 to 5. Bounds are square, sized by the hover
	 * image height.
	 */
	public final void setupFrames(int[] start, int[] anchor, int action, boolean forExit, int[] finalFrames) {
		anchorX = anchor[0];
		anchorY = anchor[1];
		actionId = action;
		if (forExit) {
			frameSeq = new int[]{0, 1, 2};
		} else {
			frameSeq = new int[]{3, 4, 5};
		}
		this.finalFrames = finalFrames;
		super.setBounds(start[0], start[1], hoverImage.getHeight(), hoverImage.getHeight());
		// A button already at its anchor skips the rising and press stages in startAnimation.
		if (start[0] == anchor[0] && start[1] == anchor[1]) {
			atAnchor = true;
		}
	}

	private void moveToAnchor() {
		left = anchorX;
		top = anchorY;
		super.setBounds(left, top, width, height);
		setClipRects(new int[][]{{left, top, hoverImage.getHeight(), hoverImage.getHeight()}});
	}

	/**
	 * Starts the button's animation sequence.
	 * The two values are kept as mode and duration of the final animation.
	 */
	public final void startAnimation(int mode, int duration) {
		// finalMode and finalDuration become the mode and duration for the final animation in
		// startFinalAnimation.
		finalMode = mode;
		finalDuration = duration;
		if (atAnchor) {
			rising = false;
			pressing = false;
			startFinalAnimation();
		} else {
			setFrameImage(normalImage, normalImage.getWidth(), normalImage.getHeight());
			setTimeline(MODE_COUNTED, risingFrames, new int[][]{{0}});
			// Starts just below the button and rises 3 pixels per frame for risingFrames frames.
			setPositions(new int[]{left + (width - normalImage.getWidth()) / 2}, new int[]{top + height});
			setClipRects(new int[][]{{left, top, width, height}});
			setClipColors(new int[]{baseColor});
			setVelocities(new int[]{DIR_UP}, new int[]{3});
		}
	}

	private void commitAction() {
		getOwner().performAction(actionId);
	}

	private void notifyAction() {
		getOwner().onWidgetAction(this, actionId);
	}

	private void startFinalAnimation() {
		try {
			setFrameImage(pressImage, cellW, cellH);
			setPositions(new int[]{anchorX + (width - cellW) / 2}, new int[]{anchorY + (height - cellH) / 2});
			setClipRects(new int[][]{{left, top, width, height}});
			setClipColors(new int[]{baseColor});
			setFrameLayout(finalLayout);
			setVelocities(new int[]{0}, new int[]{0});
			// Called last so its mode governs the finish test; setVelocities has already reset the
			// clock.
			setTimeline(finalMode, finalDuration, new int[][]{finalFrames});
			if (hasPress) {
				releasing = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * State order: rising, pressing (hover frames), releasing (final frames), then each
	 * paint reports the action and draws nothing.
	 */
	public final void paint(Graphics g) {
		if (rising) {
			if (isFinished()) {
				rising = false;
				pressing = true;
				moveToAnchor();
				int frameW = hoverImage.getWidth() / 6;
				int frameH = hoverImage.getHeight();
				setFrameImage(hoverImage, frameW, frameH);
				setPositions(new int[]{anchorX + (width - frameW) / 2}, new int[]{anchorY + (height - frameH) / 2});
				setClipColors(new int[]{baseColor});
				setFrameLayout(FRAMES_ACROSS);
				setVelocities(new int[]{0}, new int[]{0});
				setTimeline(MODE_COUNTED, pressFrames, new int[][]{frameSeq});
				// -2 tells the owner the press stage has begun; it is not an action id.
				getOwner().onWidgetAction(this, -2);
			}
		} else if (pressing) {
			if (isFinished()) {
				pressing = false;
				// The action runs before the final animation, which only plays afterwards.
				commitAction();
				startFinalAnimation();
			}
		} else if (!releasing) {
			notifyAction();
			return;
		} else if (isFinished()) {
			releasing = false;
			notifyAction();
			return;
		}
		super.paint(g);
	}
}
