/*
 * Starts the game on resizable devices of three sizes and checks that each picks image and
 * resource set /1, /2 or /3, and that every screen has the expected number of layers.
 * everyScreenBuildsFrom walks through the main menu, options, credits, a paused game and game over
 * in one session, counting layers at each. The paused count depends on the equation and targets of
 * the moment, so pausedGameLayers derives it from the screen's fields. A 600 by 500 screen must
 * build no layers and end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

/** Each screen size picks its image set, and every screen builds all of its sprites from it. */
public class ScreenSetsTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Layers of a paused game: 25 feedback, background and cursor sprites, 7 of the score row, 4 of the pause menu, the equation and the targets. */
    private int pausedGameLayers() throws Exception {
        int count = 36;
        for (Sprite s : (Sprite[]) Phone.get(phone.screen, "equationSprites")) {
            count += s == null ? 0 : 1;
        }
        for (int i = 0; i < 12; i++) {
            if (phone.screen.tensDigits[i] != Byte.MIN_VALUE) {
                // Each live target has a ones sprite, a tens sprite when tens or hundreds are
                // nonzero, and a hundreds sprite when hundreds are nonzero: 7 gives 1, 40 gives 2,
                // 105 gives 3.
                count += 1 + (phone.screen.tensDigits[i] != 0 || phone.screen.hundredsDigits[i] != 0 ? 1 : 0)
                        + (phone.screen.hundredsDigits[i] != 0 ? 1 : 0);
            }
        }
        return count;
    }

    private void everyScreenBuildsFrom(String set, int creditsLayers, String... device) throws Exception {
        phone = Phone.start(device);
        assertEquals(set, Phone.get(phone.screen, "imageDir"));
        assertEquals(set, Phone.get(phone.screen, "resourceDir"));
        assertEquals("main menu", 4, phone.layerCount());
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("options", 11, phone.layerCount());
        // UP then FIRE leaves options by its last row, and two RIGHTs then FIRE open credits.
        phone.press(Phone.UP, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("credits", creditsLayers, phone.layerCount());
        // Go back from credits, start a game and pause it.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.GAME_A);
        assertEquals(GameScreen.STATE_GAME_PAUSED, phone.state());
        assertEquals("paused game", pausedGameLayers(), phone.layerCount());
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.playToGameOver();
        assertEquals("game over", 13, phone.layerCount());
    }

    @Test
    public void small128x160() throws Exception {
        everyScreenBuildsFrom("/1", 6, "--resizableDevice", "128", "160");
    }

    @Test
    public void medium176x220() throws Exception {
        everyScreenBuildsFrom("/2", 7, "--resizableDevice", "176", "220");
    }

    @Test
    public void large240x320() throws Exception {
        everyScreenBuildsFrom("/3", 7, "--resizableDevice", "240", "320");
    }

    @Test
    public void tooLargeAScreenShowsOnlyTheMessageAndEnds() throws Exception {
        phone = Phone.start("--resizableDevice", "600", "500");
        assertFalse((Boolean) Phone.get(phone.screen, "screenSizeValid"));
        assertEquals(0, phone.layerCount());
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.destroyed();
            }
        });
    }
}
