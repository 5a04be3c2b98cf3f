// Stand-in for e0_2, a class that the build merged into the Mobile Ads SDK's package (not served
// here); the headlines adapter only uses its chance test t(percent).
package com.google.android.gms.internal.ads;

import java.util.Random;

public final class e0_2 {

    public static final Random random = new Random();

    /** True with the given percent chance: t(70) is true for about 70 of 100 calls. */
    public static boolean t(int percent) {
        return random.nextInt(100) < percent;
    }
}
