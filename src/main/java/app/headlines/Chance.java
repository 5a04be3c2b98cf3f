/*
 * Random yes-or-no decisions drawn from one shared Random.
 */
package app.headlines;

import java.util.Random;

/** The headlines adapter's random layout choices. */
public final class Chance {

    public static final Random random = new Random();

    /** True with the given percent chance: percent(70) is true for about 70 of 100 calls. */
    public static boolean percent(int percent) {
        // nextInt(100) gives 0 to 99, so percent(0) is never true and percent(100) is always true.
        return random.nextInt(100) < percent;
    }
}
