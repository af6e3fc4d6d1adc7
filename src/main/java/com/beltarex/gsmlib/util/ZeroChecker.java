/*
 * Reports whether every element is zero; an empty array gives true.
 */
package com.beltarex.gsmlib.util;

public class ZeroChecker {
	
	public static boolean allZero(int[] values) {
		for (int value : values) if (value != 0) return false;
		return true;
	}
	
}
