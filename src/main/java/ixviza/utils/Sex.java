/*
 * Integer codes for the stored sex setting, where Prefs defaults to BOY.
 */
package ixviza.utils;

public class Sex {

	public static final int BOY = 0;
	public static final int GIRL = 1;
	
}
