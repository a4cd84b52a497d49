package ixrebex;

import ixrebex.control.BaseScreen;
import ixrebex.control.MainCanvas;
import ixrebex.control.MultiStateControl;
import ixrebex.game.LoginScreen;
import ixrebex.game.MIDMain;
import ixrebex.game.MainMenuScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import gameserver.StandInServer;

import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless runner inside the test JVM (system class
 * loader, so the test sees the MIDlet's own classes) at 240x320, pointed at the server stand-in on
 * loopback, and drives it with keys and taps.
 */
public final class Emulator {
    private static boolean started = false;
    /** The server stand-in on loopback that the MIDlet is pointed at. */
    public static StandInServer server;

    private Emulator() {
    }

    /** Starts the emulator and the MIDlet once per JVM and waits for the MIDlet's first screen. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        server = StandInServer.start(0, 0, 0);
        // Set before the runner thread starts, so they are in place before any of the MIDlet's
        // code runs.
        System.setProperty("ixrebex.server", "127.0.0.1:" + server.getHttpPort());
        System.setProperty("ixrebex.gateway", "127.0.0.1:" + server.getGatewayPort());
        System.setProperty("ixrebex.socket", "127.0.0.1:" + server.getSocketPort());
        Thread runner = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                        MIDMain.class.getName()});
            }
        });
        // A daemon thread, so the emulator running on it does not keep the test JVM alive once the
        // tests end.
        runner.setDaemon(true);
        runner.start();
        // Both checks are needed: the other helpers dereference MIDMain.instance and the canvas's
        // current screen.
        waitFor("MIDlet started", new Callable<Boolean>() {
            public Boolean call() {
                return MIDMain.instance != null && MainCanvas.getInstance().getCurrent() != null;
            }
        });
    }

    /**
     * The MIDlet's next start: the emulator ends the MIDlet if it still runs and starts it again,
     * its classes loaded afresh by the emulator's own MIDlet class loader (new statics, as a phone
     * starts it), with the same record stores. The new run is not the one the static references of
     * a test name: reach it through the returned display (keys, commands, screens) and get/set; its
     * classes count each reflective call of a method, so call no method of theirs over 15 times.
     */
    public static org.microemu.DisplayAccess restart() throws Exception {
        org.microemu.app.Common emulator = (org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator();
        set(get(emulator, "mIDletClassLoaderConfig"), "delegationType", Integer.valueOf(1)); // the default loader
        emulator.initMIDlet(true);
        // The display of the new run, whose classes are not the ones this class refers to
        // statically.
        return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Fires the command with this label on the form, through the form's own command listener. */
    public static void command(final Displayable form, String label) throws Exception {
        // The form can be on the display before its listener is set; waiting here keeps the call
        // below from failing on null.
        waitFor("a command listener on " + form.getTitle(), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return invoke(form, "getCommandListener") != null;
            }
        });
        java.util.Vector commands = (java.util.Vector) invoke(form, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Labels match exactly; with two alike, the first in the list fires.
            if (c.getLabel().equals(label)) {
                ((CommandListener) invoke(form, "getCommandListener")).commandAction(c, form);
                return;
            }
        }
        // An AssertionError, so the test fails and names the missing label.
        throw new AssertionError("no command " + label + " on " + form.getTitle());
    }

    /** From the start menu: picks entry 0..4 with the keys, as a player does. */
    public static void startMenu(final int entry) throws Exception {
        final LoginScreen start = (LoginScreen) screen();
        final MultiStateControl menu = (MultiStateControl) get(start, "menu");
        // Keys are sent only once the menu is enabled.
        waitFor("start menu enabled", new Callable<Boolean>() {
            public Boolean call() {
                return menu.isEnabled();
            }
        });
        // Has no timeout: entry must be a value the menu's byte 0 reaches by DOWN, or this keeps
        // pressing.
        while (menu.getByte(0) != entry) {
            action(DOWN);
        }
        action(FIRE);
    }

    /** Logs in from the start menu's login form and waits for the lobby. */
    public static void login(String name, String password) throws Exception {
        // Taken before the menu is used, because the FIRE it sends puts a form on the display.
        final LoginScreen start = (LoginScreen) screen();
        startMenu(0);
        start.nameField.setString(name);
        start.passwordField.setString(password);
        // Fires the form's command with this label, then waits for the lobby screen to replace the
        // start screen.
        command(form(), "\u767b\u5f55");
        waitFor("the lobby", new Callable<Boolean>() {
            public Boolean call() {
                return screen() instanceof MainMenuScreen;
            }
        });
    }

    public static BaseScreen screen() {
        return MainCanvas.getInstance().getCurrent();
    }

    /** Waits for a Form (an LCDUI screen shown with MIDMain.setDisplay) and returns it. */
    public static Form form() throws Exception {
        waitFor("a form on the display", new Callable<Boolean>() {
            public Boolean call() {
                return displayed() instanceof Form;
            }
        });
        return (Form) displayed();
    }

    public static Displayable displayed() {
        return Display.getDisplay(MIDMain.instance).getCurrent();
    }

    /** Polls the condition every 50 ms for up to 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 15000, condition);
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // With millis of 0 or less the condition is never checked and the wait fails at once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // A RuntimeException from the condition counts as not yet, as while a screen is still
            // being built; checked exceptions end the wait.
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException notYet) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** Waits until the screen has been drawn (some fill their lists as they paint) and takes keys. */
    public static void drawn(final BaseScreen screen) throws Exception {
        waitFor("the screen drawn and taking keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // fullRepaint false means the screen has finished a full paint since one was asked
                // for.
                return screen.inputBlock == 0 && get(screen, "fullRepaint") == Boolean.FALSE;
            }
        });
    }

    /** Presses and releases the key that the device maps to the given game action. */
    public static void action(int gameAction) throws Exception {
        // The device maps the action to a key code, so no test depends on the code itself.
        key(MainCanvas.getInstance().getKeyCode(gameAction));
    }

    public static void key(int keyCode) throws Exception {
        // Press and release run on the calling thread, not the display's event thread.
        invoke(MainCanvas.getInstance(), "keyPressed", keyCode);
        invoke(MainCanvas.getInstance(), "keyReleased", keyCode);
    }

    public static void tap(int x, int y) throws Exception {
        invoke(MainCanvas.getInstance(), "pointerPressed", x, y);
        invoke(MainCanvas.getInstance(), "pointerReleased", x, y);
    }

    /**
     * Paints the current screen in full into a 240x320 image, as the canvas does when shown, on the
     * event thread after the paints already queued there (a paint of the canvas's own would clear
     * fullRepaint halfway through).
     */
    public static int[] paint() throws Exception {
        return paint(screen());
    }

    public static int[] paint(final BaseScreen screen) throws Exception {
        // Same size as the device the emulator was started with, so every pixel of the screen
        // lands in the image.
        final Image image = Image.createImage(240, 320);
        serially(new Callable<Object>() {
            public Object call() throws Exception {
                set(screen, "fullRepaint", Boolean.TRUE);
                return invoke(screen, "paint", image.getGraphics());
            }
        });
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Runs the task on the display's event thread, in order with its own paints, and waits for it. */
    public static void serially(final Callable<Object> task) throws Exception {
        // An array, because the anonymous task can capture only final locals; it carries the
        // task's exception back to the waiting thread.
        final Exception[] failed = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDMain.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.call();
                } catch (Exception e) {
                    failed[0] = e;
                } finally {
                    // In finally, so the waiting thread is released even when the task throws.
                    done.countDown();
                }
            }
        });
        // Waits without a timeout; must not be called on the event thread, where the task would
        // queue behind this wait and never run.
        done.await();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    public static int distinctColours(int[] rgb) {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops alpha, so one colour counts once whatever its alpha.
            set.add(Integer.valueOf(rgb[i] & 0xffffff));
        }
        return set.size();
    }

    /** Reads a field (any access) of the object, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field, with null as the instance.
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks up the superclasses, so inherited private fields are found; the nearest
        // declaration of a name wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method (any access) by name with matching argument count. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only: among overloads of equal count, the one
        // getDeclaredMethods lists first is called; a subclass's method comes before its
        // superclass's.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the reflective wrapper, so the test sees the method's own
                        // exception; a non-Exception cause is thrown still wrapped.
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int FIRE = Canvas.FIRE;
}
