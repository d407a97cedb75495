/*
 * Plays real games on the emulator, starting each from the main menu with selectedLevel written
 * directly and a FIRE press. Shots go through Phone.shoot, which freezes a right or wrong target
 * under the cursor. Results are read back by reflection: score, streak, missCount, level, tick and
 * the health bar's frame. The score row is checked by painting each sprite and matching its centre
 * colour against the placeholder digit images. The pause tests either hide and show the canvas or
 * use the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

/** A game in play: targets, hits, misses, levels, pause and game over. */
public class PlayTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** From the main menu, starts a game at the level given. */
    private void play(int level) throws Exception {
        phone = Phone.start();
        phone.screen.selectedLevel = (byte) level;
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_GAME_RUNNING, phone.state());
    }

    /**
     * Reads a numeric field of any width as an int.
     */
    private int number(String field) throws Exception {
        return ((Number) Phone.get(phone.screen, field)).intValue();
    }

    /** The digit that a score sprite shows, told by its colour: each placeholder digit has its own. */
    private int digitShown(Sprite sprite, String dir) throws Exception {
        // Paints the sprite alone onto a blank image the size of the screen, samples its centre,
        // and compares that with the centre pixel of each d_eq.png in the given resource
        // directory.
        Image painted = Image.createImage(phone.screen.getWidth(), phone.screen.getHeight());
        sprite.paint(painted.getGraphics());
        int colour = rgb(painted, sprite.getX() + sprite.getWidth() / 2, sprite.getY() + sprite.getHeight() / 2);
        for (int d = 0; d <= 9; d++) {
            Image digit = Image.createImage(dir + "/" + d + "_eq.png");
            if (rgb(digit, digit.getWidth() / 2, digit.getHeight() / 2) == colour) {
                return d;
            }
        }
        throw new AssertionError("no digit has colour " + Integer.toHexString(colour));
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so only the colour is compared.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void startShowsAnEquationAndMovingTargets() throws Exception {
        play(1);
        Sprite[] equation = (Sprite[]) Phone.get(phone.screen, "equationSprites");
        assertNotNull(equation[0]);
        assertNotNull(equation[1]);
        assertTrue(number("currentAnswer") >= 10);
        final Sprite[] ones = (Sprite[]) Phone.get(phone.screen, "onesSprites");
        // A slot is live when its tens digit is not the Byte.MIN_VALUE marker and its ones sprite
        // exists.
        final int slot = Phone.await(new Callable<Integer>() {
            public Integer call() {
                for (int i = 0; i < 12; i++) {
                    if (phone.screen.tensDigits[i] != Byte.MIN_VALUE && ones[i] != null) {
                        return i;
                    }
                }
                return null;
            }
        });
        final int x = ones[slot].getX();
        // Any change of x shows that the loop is moving targets.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() {
                return ones[slot].getX() != x;
            }
        });
    }

    @Test
    public void aRightHitRaisesScoreAndStreak() throws Exception {
        play(1);
        phone.shoot(true);
        assertTrue(phone.screen.score > 0);
        assertTrue(number("streak") > 0);
        assertEquals(0, phone.health());
    }

    @Test
    public void aWrongHitTakesAPointAndAHealthStepAndTheScoreRowFollows() throws Exception {
        play(1);
        String dir = (String) Phone.get(phone.screen, "resourceDir");
        Sprite[] row = (Sprite[]) Phone.get(phone.screen, "scoreSprites");
        // Setting displayedScore as well and calling updateScoreSprites makes the row show 10 at
        // once, with the 1 in row[5], the tens place.
        phone.screen.score = 10;
        phone.screen.displayedScore = 10;
        Phone.call(phone.screen, "updateScoreSprites");
        assertEquals(1, digitShown(row[5], dir));

        phone.shoot(false);
        assertTrue(phone.health() > 0);
        int score = phone.screen.score;
        assertTrue(score < 10);
        for (int i = 1; i <= 6; i++) {
            // Sprites 1 to 6 hold the digits, most significant first; for a score of 9, power runs
            // from 100000 down to 1, and only row[6] shows 9.
            int power = (int) Math.pow(10, 6 - i);
            assertEquals("digit " + i + " of " + score, score / power % 10, digitShown(row[i], dir));
        }
        assertEquals(0, number("streak"));
    }

    @Test
    public void wrongHitsAtNoScoreLeaveItAtZero() throws Exception {
        play(1);
        phone.shoot(false);
        phone.shoot(false);
        // Two wrong hits from zero must leave zero, not a negative score.
        assertEquals(0, phone.screen.score);
    }

    @Test
    public void escapedRightTargetsCountAsMisses() throws Exception {
        play(1);
        // Nothing is fired here, so the test waits for a miss or a lost health step from targets
        // left alone.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return number("missCount") > 0 || phone.health() > 0;
            }
        });
    }

    @Test
    public void withRepeatOffTheLevelAdvancesOnceItsTicksPass() throws Exception {
        play(0);
        // tick is set by reflection; the level must then reach 1, and after 1795 reach 2, while
        // repeat stays off.
        Phone.set(phone.screen, "tick", Long.valueOf(495));
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return number("level") == 1;
            }
        });
        Phone.set(phone.screen, "tick", Long.valueOf(1795));
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return number("level") == 2;
            }
        });
    }

    @Test
    public void pauseResumesTheSameGameOrLeavesForTheMenu() throws Exception {
        play(1);
        phone.shoot(true);
        int score = phone.screen.score;
        // GAME_A opens the pause menu with Resume selected; resuming must keep the score from the
        // hit.
        phone.press(Phone.GAME_A);
        assertEquals(GameScreen.STATE_GAME_PAUSED, phone.state());
        assertEquals("Resume", phone.label());
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_GAME_RUNNING, phone.state());
        assertEquals(score, phone.screen.score);

        // Pausing again and moving RIGHT selects MainMenu, which leaves the game.
        phone.press(Phone.GAME_A, Phone.RIGHT);
        assertEquals("MainMenu", phone.label());
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_MAIN_MENU, phone.state());
    }

    @Test
    public void hidingTheCanvasPausesTheLoopAndShowingItResumes() throws Exception {
        play(1);
        Phone.display().setCurrent(new Form("elsewhere"));
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Phone.get(phone.screen, "paused");
            }
        });
        // While paused is set, tick must not move over 300 ms.
        long tick = number("tick");
        Thread.sleep(300);
        assertEquals(tick, number("tick"));
        assertNotSame(phone.screen, phone.current());

        Phone.display().setCurrent(phone.screen);
        // Showing the canvas again restarts the loop but leaves the game in the pause menu;
        // frames(2) confirms that the loop runs.
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.state() == GameScreen.STATE_GAME_PAUSED && !(Boolean) Phone.get(phone.screen, "paused");
            }
        });
        phone.frames(2);
        assertSame(phone.screen, phone.current());
    }

    @Test
    public void fiveHealthStepsEndTheGameAndRestartBeginsAtZero() throws Exception {
        phone = Phone.start();
        // Game over comes at health frame 5 with Restart selected; FIRE then starts afresh with
        // score and health at zero.
        phone.playToGameOver();
        assertEquals(5, phone.health());
        assertEquals("Restart", phone.label());
        assertEquals("Exit", phone.screen.menuLabels[3]);
        phone.press(Phone.FIRE);
        assertEquals(GameScreen.STATE_GAME_RUNNING, phone.state());
        assertEquals(0, phone.screen.score);
        assertEquals(0, phone.health());
    }
}
