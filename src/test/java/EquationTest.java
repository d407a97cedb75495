/*
 * Checks the equations that GameScreen.generateEquation builds against an independent evaluation
 * of their digits. One emulator serves the whole class, with its game loop paused behind another
 * screen; each check sets level by reflection, calls generateEquation directly and reads back
 * currentAnswer and equationDigits. value() turns the digits into a numerator and denominator, so
 * a product is compared exactly and a division as a rounded quotient. The second test judges every
 * target from 0 to 999 both by the answer and by cross-multiplying against the true fraction, in
 * each mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The equations that generateEquation builds, and the answer that judges the targets. */
public class EquationTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start();
        // Another screen current pauses the game loop, so the equations built here are the only change.
        Phone.display().setCurrent(new Form("elsewhere"));
        Phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Phone.get(phone.screen, "paused");
            }
        });
    }

    @AfterClass
    public static void close() throws Exception {
        phone.close();
    }

    private static int generate(int level) throws Exception {
        // The level goes in as a Byte: Field.set can widen it to a wider field but will not narrow
        // an Integer into a byte field.
        Phone.set(phone.screen, "level", Byte.valueOf((byte) level));
        Phone.call(phone.screen, "generateEquation");
        return ((Number) Phone.get(phone.screen, "currentAnswer")).intValue();
    }

    /** The value of equationDigits as a fraction {numerator, denominator}: digits form numbers, -1 multiplies, -2 divides. */
    private static long[] value(byte[] digits) {
        long[] fraction = {1, 1};
        int op = -1;
        long number = 0;
        // Runs one step past the end with Byte.MIN_VALUE as an end marker, so the last number is
        // applied too; for example {1,2,-1,3} gives {36,1} and {8,-2,4} gives {8,4}.
        for (int i = 0; i <= digits.length; i++) {
            byte d = i < digits.length ? digits[i] : Byte.MIN_VALUE;
            if (d >= 0) {
                number = number * 10 + d;
                continue;
            }
            if (op == -1) {
                fraction[0] *= number;
            } else {
                fraction[1] *= number;
            }
            if (d == Byte.MIN_VALUE) {
                return fraction;
            }
            op = d;
            number = 0;
        }
        return fraction;
    }

    @Test
    public void everyLevelsDigitsEvaluateToItsAnswer() throws Exception {
        for (int level = 0; level <= 9; level++) {
            for (int i = 0; i < 30; i++) {
                int answer = generate(level);
                long[] v = value(phone.screen.equationDigits);
                String what = "level " + level + ": " + Arrays.toString(phone.screen.equationDigits);
                // For {7,2} the answer may be 3 or 4; every other level must give a whole product
                // equal to the answer.
                if (level == 4 || level == 7 || level == 9) {
                    // divisions: the quotient rounded one way or the other, by mode (next test)
                    assertTrue(what, answer == v[0] / v[1] || answer == (v[0] + v[1] - 1) / v[1]);
                } else {
                    assertEquals(what, 1, v[1]);
                    assertEquals(what, v[0], answer);
                }
            }
        }
    }

    @Test
    public void dividingLevelsJudgeTargetsAgainstTheTrueQuotient() throws Exception {
        for (int level : new int[] {4, 7, 9}) {
            int[] seen = new int[2];
            // Keeps generating until each mode has been seen 40 times, so both rounding directions
            // get checked.
            while (seen[0] < 40 || seen[1] < 40) {
                int answer = generate(level);
                boolean greater = phone.screen.greaterMode;
                seen[greater ? 1 : 0]++;
                long[] v = value(phone.screen.equationDigits);
                for (int target = 0; target < 1000; target++) {
                    boolean judgedRight = greater ? target > answer : target < answer;
                    // Cross-multiplying avoids rounding: for 7/2 in greater mode target 4 is
                    // right, so the answer must be 3, while in less mode target 3 is right, so the
                    // answer must be 4.
                    boolean right = greater ? target * v[1] > v[0] : target * v[1] < v[0];
                    assertEquals("level " + level + (greater ? " greater " : " less ")
                            + Arrays.toString(phone.screen.equationDigits) + " target " + target, right, judgedRight);
                }
            }
        }
    }
}
