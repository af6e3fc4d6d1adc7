/*
 * Rounds a positive value up to the next half or whole power of ten; for example, 37 gives 50 and
 * 70 gives 100.
 */
package com.beltarex.gsmlib.util;

public class RoundingUtil {

    public static double roundToScale(double value) {
        double magnitudeOfValue = Math.pow(10, Math.ceil(Math.log10(value)));
        if (value <= (magnitudeOfValue / 2)) {
            return magnitudeOfValue / 2;
        }
        return magnitudeOfValue;
    }
}
