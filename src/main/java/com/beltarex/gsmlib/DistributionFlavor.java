/*
 * Exposes one public constant, fixed to AdUnits.Store.EGooglePlay, for other code to read.
 */
package com.beltarex.gsmlib;

import com.beltarex.gsmlib.util.AdUnits;

public final class DistributionFlavor {

    public static final AdUnits.Store flavor =
            AdUnits.Store.EGooglePlay;
}
