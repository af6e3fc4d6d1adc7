/*
 * Turns signal readings into HSV colors whose hue follows the input. The value 99, and
 * Integer.MAX_VALUE for RSRP, maps to hue 240.
 */
package com.beltarex.gsmlib.util;

import android.graphics.Color;

public final class SignalColors {
	
	public static int signalHue(int signal) {
		// The hue cycles through 18 steps of 20 degrees, with odd inputs shifted by ten steps: 3
		// becomes 13, giving hue 260, while 4 stays 4, giving hue 80.
		return Color.HSVToColor(new float[] {((signal + signal % 2 * 10) % 18) * 20, 0.6F, 1});
	}
	
	public static int signalHueFull(int signal) {
		return Color.HSVToColor(new float[] {(signal != 99) ? (signal * 4) : 240, 1, 1});
	}
	
	public static int signalColorDiscrete(int signal) {
		return (signal != 99) ? Color.HSVToColor(new float[] {(signal + 113) * 2, 1, 1}) : Color.HSVToColor(new float[] {240, 1, 1});
	}

	public static int signalColorScaled(int signal) {
		return Color.HSVToColor(new float[] {(signal != 99) ? (int)(1.2 * signal) : 240, 1, 1});
	}
	
	public static int signalColorFromRsrp(int rsrp) {
		// Signal is clamped to 0..97; an unknown RSRP maps to 99 (blue)
		int signal = (rsrp != Integer.MAX_VALUE) ? ((rsrp >= -140) ? Math.min(rsrp + 140, 97) : 0) : 99;
		return Color.HSVToColor(new float[] {signal != 99 ? (int)(1.2 * signal) : 240, 1, 1});
	}
	
}
