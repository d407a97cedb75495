import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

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
                return phone.layerCount() > 0 || !(Boolean) get(phone.screen, "screenSizeValid");
            }
        });
        if (phone.layerCount() > 0) {
            phone.frames(3);
        }
        return phone;
    }

    /** Polls until the condition gives a value other than null or false, for up to 20 seconds. */
    static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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

    /**
     * Presses and releases the key of a game action (Canvas.FIRE, ...), waits until the game loop
     * has taken the press and its repeat interval has passed, so that the next press counts too.
     */
    void press(int gameAction) throws Exception {
        int found = 0;
        while (ACTIONS[found] != gameAction) {
            found++;
        }
        final int index = found;
        final long[] times = (long[]) get(screen, "lastKeyTime");
        final long before = times[index];
        int code = screen.getKeyCode(gameAction);
        // A short tap: the canvas latches the press until the loop reads it, and a key held past
        // the 70 ms repeat interval of play would fire twice.
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(10);
        display.keyReleased(code);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return times[index] != before;
            }
        });
        Thread.sleep(Math.max(0, times[index] + 260 - System.currentTimeMillis()));
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return cooldown() == 0 || !(Boolean) get(screen, "running") || current() != screen;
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

    /** Whether hitting the live target in this slot counts as right under the current equation. */
    boolean correct(int slot) throws Exception {
        int answer = ((Number) get(screen, "currentAnswer")).intValue();
        return screen.greaterMode ? screen.targetValues[slot] > answer : screen.targetValues[slot] < answer;
    }

    /**
     * Waits for a live target that is right (or wrong) to hit, stops it, puts the cursor on it and
     * fires. The equation is held steady meanwhile: a change under way is waited out, and the idle
     * count restarts so that none begins before the shot. Nothing is fired once play has ended.
     */
    void shoot(final boolean right) throws Exception {
        final Sprite[] ones = (Sprite[]) get(screen, "onesSprites");
        int slot = await(new Callable<Integer>() {
            public Integer call() throws Exception {
                if (state() != GameScreen.STATE_GAME_RUNNING) {
                    return -1;
                }
                if (((Number) get(screen, "transitionFrames")).intValue() != 0) {
                    return null;
                }
                set(screen, "idleCounter", Short.valueOf((short) 0));
                for (int i = 0; i < 12; i++) {
                    if (live(ones, i) && ones[i].getRefPixelX() > 8 && ones[i].getRefPixelX() < screen.getWidth() - 8
                            && correct(i) == right && alone(ones, i)) {
                        return i;
                    }
                }
                return null;
            }
        });
        if (slot < 0) {
            return;
        }
        screen.targetDx[slot] = 0;
        screen.targetDy[slot] = 0;
        Sprite cursor = (Sprite) get(screen, "cursor");
        cursor.setRefPixelPosition(ones[slot].getRefPixelX(), ones[slot].getRefPixelY());
        press(FIRE);
    }

    private boolean live(Sprite[] ones, int slot) {
        return screen.tensDigits[slot] != Byte.MIN_VALUE && ones[slot] != null;
    }

    /** Whether no other live target is near enough to be hit by the same shot. */
    private boolean alone(Sprite[] ones, int slot) {
        for (int j = 0; j < 12; j++) {
            if (j != slot && live(ones, j) && Math.abs(ones[j].getRefPixelY() - ones[slot].getRefPixelY()) < 20
                    && Math.abs(ones[j].getRefPixelX() - ones[slot].getRefPixelX()) < 50) {
                return false;
            }
        }
        return true;
    }

    int health() throws Exception {
        return ((Sprite) get(screen, "healthBar")).getFrame();
    }

    /** From the main menu: starts a game at level 9, where targets are many, and shoots wrong targets until the game is over. */
    void playToGameOver() throws Exception {
        screen.selectedLevel = 9;
        press(FIRE);
        while (state() == GameScreen.STATE_GAME_RUNNING) {
            shoot(false);
        }
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == GameScreen.STATE_GAME_OVER && cooldown() == 0;
            }
        });
        frames(2);
    }

    /** Ends the MIDlet as the platform does, if it is still running. */
    void close() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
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

    /** Runs a method of the game's own that takes no arguments, such as GameScreen.generateEquation. */
    static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, GAME_A = Canvas.GAME_A;
    /** The game actions in the order of GameScreen's key arrays. */
    private static final int[] ACTIONS = {UP, LEFT, DOWN, RIGHT, FIRE, GAME_A};
}
