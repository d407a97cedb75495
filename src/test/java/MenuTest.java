/*
 * Drives the menus by key presses as a player would, reading the menu state, selection and option
 * fields back by reflection after each press. Each test starts its own emulator, and the After
 * method closes it. The options test swaps in a proxy music player to see which calls turning the
 * sound off makes. The settings test exits through the menu and restarts on the same record stores
 * to read the chosen values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The main menu, options and credits screens, and the settings kept between sessions. */
public class MenuTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    private int optionRow() throws Exception {
        return ((Number) Phone.get(phone.screen, "optionIndex")).intValue();
    }

    @Test
    public void mainMenuSelectionWrapsAndFireOpensEachScreen() throws Exception {
        phone = Phone.start();
        // LEFT from Start wraps round to Exit, the last of the four entries.
        phone.press(Phone.LEFT);
        assertEquals("Exit", phone.label());
        phone.press(Phone.RIGHT);
        assertEquals("Start", phone.label());

        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(GameScreen.STATE_OPTIONS, phone.state());
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(GameScreen.STATE_MAIN_MENU, phone.state());

        // Two RIGHTs reaching Credits shows that returning from options put the selection back on
        // Start.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameScreen.STATE_CREDITS, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_MAIN_MENU, phone.state());

        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_GAME_RUNNING, phone.state());
    }

    @Test
    public void optionsRowsAndValues() throws Exception {
        phone = Phone.start();
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, optionRow());
        phone.press(Phone.UP);
        assertEquals(3, optionRow());
        assertEquals("Back", phone.screen.menuLabels[1]);
        phone.press(Phone.DOWN);
        assertEquals(0, optionRow());

        // LEFT wraps the level from 0 to 9, and RIGHT wraps it back to 0.
        phone.press(Phone.LEFT);
        assertEquals(9, phone.screen.selectedLevel);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.screen.selectedLevel);

        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, optionRow());
        assertEquals(1, phone.screen.repeatOption);

        phone.press(Phone.DOWN);
        // No sound line here, so the game's own music never started; a player stands in for it.
        final List<String> calls = new ArrayList<String>();
        // The proxy records each method name in order and returns null, which the void Player
        // calls ignore.
        Phone.set(phone.screen, "musicPlayer", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Player.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                }));
        phone.press(Phone.LEFT);
        // Turning the sound off must stop before deallocating, and then drop both player fields.
        assertEquals(Arrays.asList("stop", "deallocate"), calls);
        assertEquals(2, optionRow());
        assertEquals(0, phone.screen.soundOption);
        assertNull(Phone.get(phone.screen, "musicPlayer"));
        assertNull(Phone.get(phone.screen, "sfxPlayer"));

        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(GameScreen.STATE_MAIN_MENU, phone.state());
    }

    @Test
    public void settingsChosenLastIntoTheNextSession() throws Exception {
        phone = Phone.start();
        phone.press(Phone.RIGHT, Phone.FIRE);
        // Three LEFTs take the level 0, 9, 8, 7; the next line sets repeat on and sound off.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        phone.press(Phone.DOWN, Phone.FIRE);
        // Back on the main menu, LEFT wraps from Start to Exit, and FIRE ends the MIDlet.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertTrue(phone.destroyed());

        // The new MIDlet runs on the same emulator and record stores, so it must load what the
        // first one saved.
        phone = Phone.restart();
        assertEquals(7, phone.screen.selectedLevel);
        assertEquals(1, phone.screen.repeatOption);
        assertEquals(0, phone.screen.soundOption);
    }

    @Test
    public void creditsBackAndExit() throws Exception {
        phone = Phone.start();
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("Back", phone.label());
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_MAIN_MENU, phone.state());

        // From Start, two LEFTs pass Exit and land on Credits.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(GameScreen.STATE_CREDITS, phone.state());
        phone.press(Phone.RIGHT);
        assertEquals("Exit", phone.label());
        phone.press(Phone.FIRE);
        assertTrue(phone.destroyed());
    }
}
