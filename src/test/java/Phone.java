import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.LayerManager;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts EDUBlaster under headless MicroEmulator in the test JVM, as the emulator
 * joins a MIDlet, and drives it through the display as a player's keys do.
 */
final class Phone {
    final EDUBlaster midlet;
    final GameScreen screen;

    private Phone(EDUBlaster midlet) throws Exception {
        this.midlet = midlet;
        this.screen = (GameScreen) get(midlet, "canvas");
    }

    /** Starts the MIDlet on a memory record store; device arguments such as --resizableDevice go first. */
    static Phone start(String... deviceArgs) throws Exception {
        String[] args = new String[deviceArgs.length + 3];
        System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
        args[deviceArgs.length] = "--appclassloader";
        args[deviceArgs.length + 1] = "system";
        args[deviceArgs.length + 2] = "EDUBlaster";
        Headless.main(args);
        return started();
    }

    /** Starts a new EDUBlaster on the emulator already running, with its record stores. */
    static Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    private static Phone started() throws Exception {
        final EDUBlaster m = await(new Callable<EDUBlaster>() {
            public EDUBlaster call() throws Exception {
                Object current = MIDletBridge.getCurrentMIDlet();
                return current instanceof EDUBlaster && get(current, "canvas") != null ? (EDUBlaster) current : null;
            }
        });
        final Phone phone = new Phone(m);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.layerCount() > 0;
            }
        });
        phone.frames(3);
        return phone;
    }

    /** Polls until the condition gives a value other than null or false, for up to 10 seconds. */
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases the key of a game action (Canvas.FIRE, ...) and lets a few frames pass. */
    void press(int gameAction) throws Exception {
        int code = screen.getKeyCode(gameAction);
        display().keyPressed(code);
        Thread.sleep(100);
        display().keyReleased(code);
        // past the 250 ms menu repeat interval, so the next press of the same key counts
        Thread.sleep(200);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return cooldown() == 0;
            }
        });
    }

    void press(int... gameActions) throws Exception {
        for (int action : gameActions) {
            press(action);
        }
    }

    /** Waits until the game loop has run n more frames of a menu screen (the arrows move each one). */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final Object before = get(screen, "arrowFrame");
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !before.equals(get(screen, "arrowFrame"));
                }
            });
        }
    }

    /** Runs a command of the MIDlet (a field of EDUBlaster) on the current screen. */
    void command(String field) throws Exception {
        display().commandAction((Command) get(midlet, field), current());
    }

    int cooldown() throws Exception {
        return ((Number) get(screen, "cooldown")).intValue();
    }

    int state() throws Exception {
        return ((Number) get(screen, "menuState")).intValue();
    }

    String label() throws Exception {
        return screen.menuLabels[((Number) get(screen, "menuIndex")).intValue()];
    }

    int layerCount() throws Exception {
        LayerManager layers = (LayerManager) get(screen, "layers");
        return layers == null ? 0 : layers.getSize();
    }

    boolean destroyed() throws Exception {
        return get(midlet, "canvas") == null;
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, GAME_A = Canvas.GAME_A;
}
