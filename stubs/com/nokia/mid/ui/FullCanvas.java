/*
 * Stand-in for Nokia's device UI API (com.nokia.mid.ui.FullCanvas), which no package registry serves.
 * Not Nokia's code: a plain MIDP Canvas that switches itself to full-screen mode, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
