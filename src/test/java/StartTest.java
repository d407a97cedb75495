/*
 * Starts the game and checks that its canvas is the current screen and that the first four menu
 * labels read Start, Options, Credits and Exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertSame(phone.screen, phone.current());
        assertArrayEquals(new String[] {"Start", "Options", "Credits", "Exit"},
                Arrays.copyOf(phone.screen.menuLabels, 4));
    }
}
