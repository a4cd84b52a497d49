/*
 * Base for on-screen controls: it holds bounds, colors, enabled and focus flags and a dirty flag,
 * and links each widget to the BaseScreen that owns it. invalidate and the setters mark both the
 * widget and its owner dirty, so the screen repaints them. render wraps a subclass's paint with
 * font and clip setup and clears dirty afterwards.
 */
package ixrebex.control;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    int layer = -1;

    protected int left = 0;
    protected int top = 0;
    protected int width = 40;
    protected int height = 20;
    private boolean visible = true;
    public boolean dirty = true;
    protected boolean enabled = true;
    protected boolean focusable = true;
    private BaseScreen owner = null;
    /**
     * One small system font is shared by all widgets; render sets it before each paint.
     */
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 相关颜色
    protected int backgroundColor = 0xFFFFFF;
    protected int highlightColor = 0x339999;
    protected int textColor = 0x00;
    protected int borderColor = 0x339999;
    protected int accentColor = 0x00;
    protected int focusColor = 0xFFFFFF;


    /**
     * The constructor calls the overridable setBounds, so a subclass override runs before the
     * subclass's own field initializers. GridSelector passes because image is still null, and
     * ScrollList because itemCount is still 0.
     */
    public Widget() {
        setBounds(0, 0, getWidth(), getHeight());
    }

    public final void setColors(int backgroundColor, int textColor, int highlightColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.highlightColor = highlightColor;
        invalidate();
    }

    public final void setBorderColors(int borderColor, int focusColor, int accentColor) {
        this.borderColor = borderColor;
        this.accentColor = accentColor;
        this.focusColor = focusColor;
        invalidate();
    }

    public boolean isActive() {
        // A widget counts as active only when it is visible, focusable and enabled at once.
        if ((visible == true) && (focusable == true) && (enabled == true)) {
            return true;
        }
        return false;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void setOwner(BaseScreen owner) {
        this.owner = owner;
    }

    public final BaseScreen getOwner() {
        return owner;
    }

    public void handleKey(int key) {
    }

    public void handlePointer(int x, int y) {
    }

    protected abstract void paint(Graphics g);

    /**
     * Exceptions thrown by paint are printed and not rethrown, so dirty is still cleared and the
     * owner keeps rendering.
     */
    void render(Graphics g) {
        g.setFont(font);
        g.setClip(left, top, width, height);

        try {
            paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subclass paint calls may move the clip, so it is set back to the widget's bounds
        // afterwards.
        g.setClip(left, top, width, height);
        dirty = false;
    }

    public final void invalidate() {
        dirty = true;

        // Without an owner only the widget's own flag changes.
        if (owner != null) {
            owner.dirty = true;
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        left = x;
        top = y;
        this.width = width;
        this.height = height;

        if (owner != null) {
            // Moving or resizing sets the owner's fullRepaint as well as dirty; setEnabled does
            // the same.
            owner.fullRepaint = true;
        }

        invalidate();
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (owner != null) {
            owner.fullRepaint = true;
        }

        invalidate();
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
