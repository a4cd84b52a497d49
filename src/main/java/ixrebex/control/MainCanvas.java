/*
 * Keeps one full-screen canvas that shows one BaseScreen at a time and remembers at most one
 * previous screen for back(). Key and pointer events go to the current screen. A background
 * thread, started by the first showScreen call, drives each tick: it updates the current screen,
 * counts frames, checks connection timeouts, fires the timed-widget callback, refreshes the
 * message bar and repaints when the screen is dirty. The previous screen can keep animating on the
 * same thread. The loop ends once GameUtil.state becomes 2.
 */
package ixrebex.control;

import com.nokia.mid.ui.FullCanvas;

import ixrebex.comm.Connection;
import ixrebex.game.MIDMain;
import ixrebex.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * get the canvas.
     */
    private static MainCanvas instance = null;

    protected BaseScreen current = null;
    protected BaseScreen previous = null;

    public static boolean pointerSupported = false;
    public Graphics g = null;
    private boolean started = false;

    private MainCanvas() {
        pointerSupported = hasPointerEvents();
    }

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }

        return instance;
    }

    // policy 0: keep the current screen as previous, 1: drop the previous screen
    public final void showScreen(BaseScreen screen, int policy) {
        // A policy other than 0 or 1 leaves previous unchanged. Policy 0 with no current screen
        // also keeps the old previous.
        if (policy == 0) {
            if (current != null) {
                previous = current;
            }
        } else if (policy == 1) {
            previous = null;
        }

        screen.fullRepaint = true;
        current = screen;

        // The thread is started only once. Later calls only swap screens, which the running loop
        // then picks up.
        if (started == false) {
            started = true;
            (new Thread(this)).start();
        }

        current.activate();
    }

    public final boolean back() {
        GameUtil.display.setCurrent(getInstance());

        // For MIDMain device types 121 to 129 the display is set a second time after a one-second pause.
        if (MIDMain.deviceType > 120 && MIDMain.deviceType < 130) {
            GameUtil.sleep(1000);
            GameUtil.display.setCurrent(getInstance());
        }

        // back() calls showScreen with policy 1, which clears previous. A second back() in a row
        // therefore returns false unless another screen was shown with policy 0.
        if (previous == null) {
            return false;
        }

        showScreen(previous, 1);

        return true;
    }

    public final BaseScreen getPrevious() {
        return previous;
    }

    public final BaseScreen getCurrent() {
        return current;
    }

    // override
    protected final void keyPressed(int keyCode) {
        if (current == null) {
            return;
        }

        // Exceptions from screen key handling are swallowed, so a failing handler cannot stop
        // event delivery.
        try {
            current.handleKey(keyCode);
        } catch (Exception e) {
        }

    }

// override
    protected final void keyReleased(int keyCode) {
        if (current == null) {
            return;
        }

        try {
            current.onKeyReleased();
        } catch (Exception e) {
        }

    }

// override
    protected final void keyRepeated(int keyCode) {
        if (current == null) {
            return;
        }
    }

    // override
    protected final void pointerPressed(int x, int y) {
        if (current == null) {
            return;
        }

        current.handlePointer(x, y);
    }

// override
    protected final void pointerReleased(int x, int y) {
        if (current == null) {
            return;
        }

        current.onPointerReleased(x, y);
    }

// override
    protected final void pointerDragged(int x, int y) {
        if (current == null) {
            return;
        }
    }

    protected final void showNotify() {
        // Clearing g lets the next paint capture a fresh Graphics after the canvas is shown again.
        g = null;

        if (current == null) {
            return;
        }

        try {
            current.fullRepaint = true;
            current.activate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected final void paint(Graphics g) {
        // Only the first Graphics after each showNotify is kept in the public field g.
        if (this.g == null) {
            this.g = g;
        }

        g.getClipHeight();

        if (current != null) {
            current.paint(g);
        }
    }

    /**
     * Waits on this canvas's monitor, so the tick delay can be ended early by a notify on the
     * canvas.
     */
    private synchronized void sleep(int millis) {
        try {
            wait(millis);
        } catch (Exception e) {
        }
    }

    public final void run() {
        int count = 0;

        // state 2: exiting
        while (GameUtil.state != 2) {
            if (current == null) {
                sleep(100);
            } else {
                try {
                    // The current screen's tickDelay sets the loop speed, and the timed-widget
                    // limit below depends on it.
                    sleep(current.tickDelay);

                    // update runs only while the screen has animating set, but frameCount advances
                    // on every tick regardless.
                    if (current.animating == true) {
                        current.update();
                    }

                    ++current.frameCount;

                    // Wraps to 1, not 0, so a wrapped count never reads as zero.
                    if (current.frameCount > 10000) {
                        current.frameCount = 1;
                    }

                    Connection.checkTimeout();

                    // the timed widget is handled after about 4 seconds on screen
                    if (current.indexOf(current.timedWidget) != -1) {
                        ++count;

                        // Counts frames rather than time. With a tickDelay of 50, for example,
                        // the limit is 80 frames, which is about 4000 ms. The count restarts
                        // whenever the timed widget leaves the screen.
                        if (count > 4000 / current.tickDelay) {
                            current.onWidgetTimeout(current.timedWidget);
                            count = 0;
                        }
                    } else {
                        count = 0;
                    }

                    // State -1 gets one last invalidation and is then parked at -2, after which
                    // the bar is no longer refreshed every tick.
                    if (MessageBar.state != -2) {
                        if (current.indexOf(current.messageBar) != -1) {
                            current.messageBar.invalidate();
                        }

                        if (MessageBar.state == -1) {
                            MessageBar.state = -2;
                        }
                    }

                    // repaint only while this canvas is the one shown
                    if ((current.dirty || current.fullRepaint) && (GameUtil.display.getCurrent() instanceof MainCanvas) && getInstance().isShown()) {
                        // Errors in any tick step are caught here, so one failing screen does not
                        // end the loop.
                        repaint();
                    }
                } catch (Exception e) {
                }
            }

            try {
                // keep the previous screen animating in the background
                if (previous != null) {
                    // The previous screen is updated each pass only if it asked to animate in the
                    // background; it is never repainted here.
                    if (previous.animateInBackground) {
                        previous.update();

                        ++previous.frameCount;

                        if (previous.frameCount > 10000) {
                            previous.frameCount = 1;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
